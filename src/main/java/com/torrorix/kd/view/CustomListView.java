package com.torrorix.kd.view;

import java.text.SimpleDateFormat;
import java.util.Date;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torrorix.kd.R;

/**
 * ListView with a pull-to-refresh header (refresh_head) as row 0, so adapter items sit at
 * position - 1. Pulling the header down past its own height and letting go calls
 * OnRefreshListener.onRefresh; onRefreshComplete hides the header again.
 */
public class CustomListView extends ListView {

	/**
	 * 下拉刷新监听
	 */
	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final int DONE = 0;// 头部隐藏
	private static final int PULL_TO_REFRESH = 1;// 下拉中,未到松开刷新的距离
	private static final int RELEASE_TO_REFRESH = 2;// 松开即可刷新
	private static final int REFRESHING = 3;// 正在刷新

	// The header follows a third of the finger's travel.
	private static final int RATIO = 3;

	private LinearLayout headView;
	private ImageView arrowImageView;
	private ProgressBar progressBar;
	private TextView tipsTextView;
	private TextView lastUpdatedTextView;
	private RotateAnimation turnUpAnimation;
	private RotateAnimation turnDownAnimation;

	private int headHeight;
	private int state = DONE;
	private boolean recording = false;
	private int startY;
	private boolean canLoadMore = false;
	private OnRefreshListener refreshListener;

	public CustomListView(Context context) {
		super(context);
		init(context);
	}

	public CustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CustomListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		headView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.refresh_head, null);
		arrowImageView = (ImageView) headView.findViewById(R.id.head_arrowImageView);
		progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		tipsTextView = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);
		tipsTextView.setText(R.string.p2refresh_pull_to_refresh);

		// The header is measured once and kept above the top edge by a negative top padding.
		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// The height is read once, so later changes to the header content do not update it.
		headHeight = headView.getMeasuredHeight();
		// A top padding of minus the height hides the header above the list.
		headView.setPadding(0, -headHeight, 0, 0);
		// The header is row 0 and cannot be selected.
		addHeaderView(headView, null, false);

		turnUpAnimation = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		turnUpAnimation.setDuration(250);
		// Fill-after keeps the arrow at its final rotation.
		turnUpAnimation.setFillAfter(true);
		turnDownAnimation = new RotateAnimation(-180, 0, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		turnDownAnimation.setDuration(250);
		turnDownAnimation.setFillAfter(true);
	}

	public void setOnRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	/**
	 * Every screen turns load-more off; the list has no footer, so only the flag is kept.
	 */
	public void setCanLoadMore(boolean canLoadMore) {
		this.canLoadMore = canLoadMore;
	}

	/**
	 * 刷新完成: 隐藏头部并记下刷新时间
	 */
	public void onRefreshComplete() {
		// The state is reset before the header is hidden. Calling this while not refreshing still
		// leaves the header hidden.
		changeState(DONE);
		headView.setPadding(0, -headHeight, 0, 0);
		lastUpdatedTextView.setText(getResources().getString(R.string.p2refresh_refresh_lasttime)
				+ new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A pull is only tracked when the header row is the first visible row.
			if (getFirstVisiblePosition() == 0) {
				recording = true;
				startY = (int) event.getY();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			int y = (int) event.getY();
			// A row may have taken the down event, so the pull can also start on a move.
			if (!recording && getFirstVisiblePosition() == 0) {
				recording = true;
				startY = y;
			}
			// While refreshing, moves leave the header at padding 0 until onRefreshComplete.
			if (recording && state != REFRESHING) {
				// Example: with headHeight 60, a 240 px drag gives offset 80, which is at least
				// 60, so RELEASE_TO_REFRESH with padding 20. A 90 px drag gives offset 30, so
				// PULL_TO_REFRESH with padding -30.
				int offset = (y - startY) / RATIO;
				if (offset > 0) {
					changeState(offset >= headHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
					headView.setPadding(0, offset - headHeight, 0, 0);
				} else if (state != DONE) {
					changeState(DONE);
					headView.setPadding(0, -headHeight, 0, 0);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// CANCEL is handled like UP, so a cancelled gesture past the threshold still
			// refreshes.
			if (state == RELEASE_TO_REFRESH) {
				changeState(REFRESHING);
				headView.setPadding(0, 0, 0, 0);
				if (refreshListener != null)
					refreshListener.onRefresh();
			} else if (state == PULL_TO_REFRESH) {
				changeState(DONE);
				headView.setPadding(0, -headHeight, 0, 0);
			}
			// Tracking ends with every gesture, so the next pull takes a new startY.
			recording = false;
			break;
		}
		// Always forwarded, so the list keeps scrolling as normal.
		return super.onTouchEvent(event);
	}

	/**
	 * 根据状态更新头部的箭头、进度条和提示文字
	 */
	private void changeState(int newState) {
		// Returning early on the same state keeps animations from restarting on every move.
		if (newState == state)
			return;
		int oldState = state;
		state = newState;
		// Any running rotation is stopped before the next one starts or the arrow is hidden.
		arrowImageView.clearAnimation();
		switch (state) {
		case RELEASE_TO_REFRESH:
			arrowImageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			arrowImageView.startAnimation(turnUpAnimation);
			tipsTextView.setText(R.string.p2refresh_release_refresh);
			break;
		case PULL_TO_REFRESH:
			arrowImageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			// Coming back from "release" the arrow turns down again.
			if (oldState == RELEASE_TO_REFRESH)
				arrowImageView.startAnimation(turnDownAnimation);
			tipsTextView.setText(R.string.p2refresh_pull_to_refresh);
			break;
		case REFRESHING:
			arrowImageView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			tipsTextView.setText(R.string.p2refresh_doing_head_refresh);
			break;
		case DONE:
			arrowImageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			tipsTextView.setText(R.string.p2refresh_pull_to_refresh);
			break;
		}
	}
}

/*
 * Draws a vertical index strip of symbols and letters and turns touches into letter choices.
 * onDraw splits the height into equal slots and highlights the slot at currentIndex.
 * dispatchTouchEvent maps the touch y to a slot, shows a background and an optional hint TextView,
 * and tells the listener when the slot changes. Release or cancel clears the highlight and hides
 * the hint.
 */
package com.torrorix.kd.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.torrorix.kd.R;

/**
 * 自定义侧滑导航控件
 * 
 * 
 */
public class SideBar extends View {

	/**
	 * Public and static: both drawing and touch mapping use its current length.
	 */
	public static String[] LETTERS = { "☆", "#", "A", "B", "C", "D", "E", "F",
			"G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S",
			"T", "U", "V", "W", "X", "Y", "Z" };

	private OnLetterChangedListener listener;

	private int currentIndex = -1; // 当前下标

	private Paint paint = new Paint();

	private TextView hintView;

	public SideBar(Context context) {
		super(context);
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setTextView(TextView hintView) {
		this.hintView = hintView;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		/**
		 * 计算每个字母的高度
		 */
		int height = getHeight();
		int width = getWidth();
		// Integer division: a 560px height over 28 entries gives 20px slots.
		int singleHeight = height / LETTERS.length;

		if (!isInEditMode()) {
			for (int i = 0; i < LETTERS.length; i++) {

				paint.setColor(getResources().getColor(R.color.gray3));
				paint.setTypeface(Typeface.DEFAULT_BOLD);
				paint.setAntiAlias(true);
				paint.setTextSize(20);

				if (i == currentIndex) {
					paint.setColor(getResources().getColor(R.color.yellow2));
					paint.setFakeBoldText(true);
				}

				float xPos = width / 2 - paint.measureText(LETTERS[i]) / 2;
				// y is the baseline at the bottom of each slot, so entry 0 is drawn at 20 and
				// entry 1 at 40.
				float yPos = singleHeight * i + singleHeight;

				canvas.drawText(LETTERS[i], xPos, yPos, paint);
				// Resetting stops the highlight colour and bold from carrying over to the next
				// entry.
				paint.reset();
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {

		int action = event.getAction();
		float y = event.getY();
		int lastIndex = currentIndex;
		OnLetterChangedListener listener = this.listener;
		// For example, y = 250 in a 560px view gives 12.5, truncated to 12, which is "K". Values
		// outside 0–27 are ignored below.
		int nowIndex = (int) (y / getHeight() * LETTERS.length);

		switch (action) {

		case MotionEvent.ACTION_UP:// 抬起
		case MotionEvent.ACTION_CANCEL:
			// On release or cancel the background is cleared, the highlight removed and the hint hidden.
			setBackgroundDrawable(new ColorDrawable(0));
			currentIndex = -1;
			invalidate();

			if (hintView != null) {
				hintView.setVisibility(View.INVISIBLE);
			}
			break;
		default:
			// 1.改变当前控件背景颜色
			setBackgroundResource(R.drawable.sidebar_background);
			setAlpha(0.7f);
			// 2.改变当前显示的字母
			if (lastIndex != nowIndex) {
				if (nowIndex >= 0 && nowIndex < LETTERS.length) {
					if (listener != null) {
						listener.onLetterChanged(LETTERS[nowIndex]);
					}
					if (hintView != null) {
						hintView.setText(LETTERS[nowIndex]);
						hintView.setVisibility(View.VISIBLE);
					}
					currentIndex = nowIndex;
					invalidate();
				}
			}
			break;
		}
		// Every event is consumed, so the whole gesture stays with this view.
		return true;
	}

	/**
	 * 为SideBar 设置触屏监听器
	 * 
	 * @param listener
	 */
	public void setOnTouchingLetterChangedListener(
			OnLetterChangedListener listener) {
		this.listener = listener;
	}

	/**
	 * SiderBar与外部交互的接口
	 */
	public interface OnLetterChangedListener {
		void onLetterChanged(String letter);
	}

}

/*
 * Builds a feed list screen on the community SDK's FeedListFragment. It supplies its own layout, a
 * presenter made through an overridable factory, a post button routed through a login listener, a
 * back button that reports 0 to the listener given to setOnResultListener, and a search header
 * above the list. After each refresh it shows or hides an empty view by the adapter's count. When
 * the user unfollows someone, it drops every feed by that creator from the adapter's data.
 */
package com.torrorix.kd.community;

import android.content.Intent;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.umeng.comm.core.beans.CommUser;
import com.umeng.comm.core.beans.FeedItem;
import com.umeng.comm.core.listeners.Listeners;
import com.umeng.comm.core.utils.CommonUtils;
import com.umeng.comm.core.utils.ResFinder;
import com.umeng.comm.ui.activities.PostFeedActivity;
import com.umeng.comm.ui.activities.SearchActivity;
import com.umeng.comm.ui.adapters.FeedAdapter;
import com.umeng.comm.ui.fragments.FeedListFragment;
import com.umeng.comm.ui.imagepicker.presenter.BaseFragmentPresenter;
import com.umeng.comm.ui.imagepicker.presenter.impl.FriendFeedPresenter;
import com.umeng.comm.ui.imagepicker.widgets.BaseView;

import java.util.Iterator;
import java.util.List;

public class KdFriendsFragment extends FeedListFragment {

	protected Listeners.OnResultListener resultListener;
	protected BaseView emptyView = null;

	@Override
	protected int getFragmentLayout() {
		return ResFinder.getLayout("umeng_comm_friends_frag_kd");
	}

	@Override
	protected BaseFragmentPresenter createPresenters() {
		return createFriendFeedPresenter();
	}

	/**
	 * createPresenters goes through this factory, so a subclass can supply a different presenter
	 * by overriding only this method, as KdRealTimeFeedFragment does.
	 */
	protected FriendFeedPresenter createFriendFeedPresenter() {
		return new FriendFeedPresenter(KdFriendsFragment.this);
	}

	@Override
	protected void initWidgets() {
		super.initWidgets();
		mFeedsListView.setFooterDividersEnabled(false);
		mPostBtn.setVisibility(View.VISIBLE);
		// Clicks are handled by the SDK's LoginOnViewClickListener, whose doAfterLogin hook opens
		// the post screen.
		mPostBtn.setOnClickListener(new Listeners.LoginOnViewClickListener() {

			@Override
			protected void doAfterLogin(View v) {
				startPostFeed();
			}
		});
		mRootView.findViewById(ResFinder.getId("umeng_comm_title_setting_btn")).setVisibility(View.GONE);
		TextView title = (TextView) mRootView.findViewById(ResFinder.getId("umeng_comm_title_tv"));
		title.setText(ResFinder.getString("umeng_comm_recommend_friends"));
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		mRootView.findViewById(ResFinder.getId("umeng_comm_title_back_btn")).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// resultListener must be set through setOnResultListener before the back button is
				// pressed, or this call throws a NullPointerException.
				resultListener.onResult(0);
			}
		});

		// updateEmptyView uses this view, so it relies on initWidgets having run first.
		emptyView = (BaseView) mRootView.findViewById(ResFinder.getId("umeng_comm_baseview"));
		// With clipping off, the 6 dp top padding leaves a gap above the first row while still
		// letting rows scroll through that gap.
		mFeedsListView.setClipToPadding(false);
		mFeedsListView.setPadding(0, CommonUtils.dip2px(getActivity(), 6), 0, 0);
	}

	/**
	 * 添加header
	 */
	@Override
	protected void initAdapter() {
		View view = LayoutInflater.from(getActivity()).inflate(ResFinder.getLayout("umeng_comm_search_header_view"), null);
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (getActivity() != null) {
					Intent searchIntent = new Intent(getActivity(), SearchActivity.class);
					getActivity().startActivity(searchIntent);
				}
			}
		});
		// The header is added before super.initAdapter, so it is already in the list when the base
		// class attaches the adapter.
		mFeedsListView.addHeaderView(view);
		super.initAdapter();
	}

	public void setOnResultListener(Listeners.OnResultListener listener) {
		this.resultListener = listener;
	}

	protected void updateEmptyView() {
		// mFeedLvAdapter is cast to FeedAdapter here and in onCancelFollowUser, so both rely on
		// the base class using that adapter type.
		if (((FeedAdapter) mFeedLvAdapter).getCount() == 0) {
			emptyView.showEmptyView();
		} else {
			emptyView.hideEmptyView();
		}
	}

	@Override
	public void onRefreshEnd() {
		super.onRefreshEnd();
		updateEmptyView();
	}

	@Override
	protected void onCancelFollowUser(CommUser user) {
		super.onCancelFollowUser(user);
		List<FeedItem> data = ((FeedAdapter) mFeedLvAdapter).getDataSource();
		// An Iterator is used so that items can be removed during the walk; removing through the
		// list inside a for-each loop would throw ConcurrentModificationException. Every feed
		// whose creator id equals the unfollowed user's id is dropped, and then the adapter is
		// told to redraw.
		Iterator<FeedItem> iterator = data.iterator();
		while (iterator.hasNext()) {
			FeedItem next = iterator.next();
			if (next.creator.id.equals(user.id)) {
				iterator.remove();
			}
		}
		((FeedAdapter) mFeedLvAdapter).notifyDataSetChanged();
	}

	public static KdFriendsFragment createFriendsFragment() {
		return new KdFriendsFragment();
	}

    @Override
    protected void postFeedComplete(FeedItem feedItem) {
        updateForwardCount(feedItem, 1);
    }

	@Override
	public void onRefreshStart() {
		// The spinner is skipped when there is no activity or it is finishing. Otherwise its end
		// offset is 24 dp converted to pixels for the screen density, for example 48 px at density
		// 2.0.
		if(getActivity() != null && !getActivity().isFinishing()){
			mRefreshLayout.setProgressViewOffset(false, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));
			mRefreshLayout.setRefreshing(true);
		}
	}

	private void startPostFeed(){
		// getActivity returns null while the fragment is detached, so the post screen is started
		// only while the fragment is attached.
		if(getActivity() != null){
			Intent postIntent = new Intent(getActivity(), PostFeedActivity.class);
			startActivity(postIntent);
		}
	}
}

/*
 * Reuses the whole KdFriendsFragment screen and swaps only its presenter for a
 * KdRealTimeFeedPresenter, so the list shows top feeds ahead of real-time feeds.
 */
package com.torrorix.kd.community;

import com.umeng.comm.ui.imagepicker.presenter.impl.FriendFeedPresenter;

public class KdRealTimeFeedFragment extends KdFriendsFragment {

	@Override
	protected FriendFeedPresenter createFriendFeedPresenter() {
		return new KdRealTimeFeedPresenter(KdRealTimeFeedFragment.this);
	}

	@Override
	protected void initWidgets() {
		super.initWidgets();
	}

	public static KdRealTimeFeedFragment createRealTimeFeedFragment() {
		return new KdRealTimeFeedFragment();
	}
}

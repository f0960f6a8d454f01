/*
 * Loads the feed list in two chained requests. fetchTopFeeds fills topFeeds and marks each item
 * with isTop = 1, and then fetchRealTimeFeed delivers to realTimeListener. That listener puts the
 * top feeds at the head of the response, merges the result into the view's bound list, and sorts
 * it. loadMoreData reuses the same listener with the stored next page URL. topFeeds is shared
 * between the two requests and is emptied once merged, so later pages carry no top feeds.
 */
package com.torrorix.kd.community;

import android.text.TextUtils;

import com.umeng.comm.core.beans.FeedItem;
import com.umeng.comm.core.listeners.Listeners;
import com.umeng.comm.core.nets.responses.FeedsResponse;
import com.umeng.comm.core.nets.uitls.NetworkUtils;
import com.umeng.comm.ui.imagepicker.mvpview.MvpFeedView;
import com.umeng.comm.ui.imagepicker.presenter.impl.FriendFeedPresenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class KdRealTimeFeedPresenter extends FriendFeedPresenter {

	protected List<FeedItem> topFeeds = new ArrayList<FeedItem>();

	public KdRealTimeFeedPresenter(MvpFeedView view) {
		super(view);
	}

	@Override
	public void loadDataFromServer() {
		mCommunitySDK.fetchTopFeeds(new Listeners.FetchListener<FeedsResponse>() {

			@Override
			public void onStart() {
				mFeedView.onRefreshStart();
				// Clearing at start keeps top feeds from an earlier load from being merged again
				// if this fetch fails.
				if (topFeeds != null) {
					topFeeds.clear();
				}
			}

			@Override
			public void onComplete(final FeedsResponse response) {
				// A failed top-feed fetch leaves topFeeds empty, and the real-time request still
				// runs.
				if (response.errCode == 0) {
					// topFeeds now refers to the response's own list object, so clearing it later
					// in addTopFeedToHeader empties that same list.
					topFeeds = response.result;
					for (int i = 0; i < topFeeds.size(); i++) {
						topFeeds.get(i).isTop = 1;
					}
				}
				requestRealTimeFeed();
			}
		});
	}

	private void requestRealTimeFeed() {
		mCommunitySDK.fetchRealTimeFeed(realTimeListener);
	}

	@Override
	public void loadDataFromDB() {
		// do nothing
	}

	@Override
	public void loadMoreData() {
		// A null or empty next page URL means there are no further pages, so only the refresh
		// indicator is ended.
		if (!TextUtils.isEmpty(mNextPageUrl)) {
			mCommunitySDK.fetchNextPageData(mNextPageUrl, FeedsResponse.class, realTimeListener);
		} else {
			mFeedView.onRefreshEnd();
		}
	}

	protected Listeners.FetchListener<FeedsResponse> realTimeListener = new Listeners.SimpleFetchListener<FeedsResponse>() {

		@Override
		public void onStart() {
		}

		@Override
		public void onComplete(FeedsResponse response) {
			handleResponse(response);
		}

		public void handleResponse(FeedsResponse response) {
			// Returns early only when NetworkUtils.handleResponseAll returns true and no top feeds
			// are waiting. If top feeds are pending, the response is still processed so that they
			// reach the list.
			if (NetworkUtils.handleResponseAll(response) && (topFeeds == null || topFeeds.isEmpty())) {
				mFeedView.onRefreshEnd();
				return;
			}
			if (isNeedRemoveOldFeeds.get()) {
				mNextPageUrl = response.nextPageUrl;
			}
			beforeDeliveryFeeds(response);
			List<FeedItem> feeds = response.result;
			addTopFeedToHeader(feeds);
			int feedAdd = appendFeedItemsToHeader(feeds);
			if (mOnResultListener != null) {
				mOnResultListener.onResult(feedAdd);
			}
			saveDataToDB(feeds);
			mFeedView.onRefreshEnd();
		}

	};

	@Override
	protected void beforeDeliveryFeeds(FeedsResponse response) {
	}

	@Override
	protected void addTopFeedToHeader(List<FeedItem> feedItems) {
		if (topFeeds == null || topFeeds.isEmpty()) {
			return;
		}
		// Removing and then prepending moves a top feed already present in the response to the
		// front without duplicating it, with matches decided by FeedItem.equals. For a response
		// [a, t1, b] and top feeds [t1, t2], the result is [t1, t2, a, b].
		feedItems.removeAll(topFeeds);
		feedItems.addAll(0, topFeeds);
		topFeeds.clear();
	}

	@Override
	protected int appendFeedItemsToHeader(List<FeedItem> feedItems) {
		feedItems = super.doFilte(feedItems);
		List<FeedItem> oldFeeds = mFeedView.getBindDataSource();
		// 计算更新前后Feed的偏差位置
		int originSize = oldFeeds.size();
		// Uses the same remove-then-prepend merge on the bound list, so feedAdd counts only truly
		// new items. With 10 bound feeds and 5 incoming, 3 of them already bound, the list grows
		// to 12 and feedAdd is 2.
		oldFeeds.removeAll(feedItems);
		oldFeeds.addAll(0, feedItems);
		int feedAdd = oldFeeds.size() - originSize;
		reorderTopFeeds(feedItems, true);
		// This full sort after reorderTopFeeds sets the final order: top items first, then the
		// remaining items by publishTime.
		sortFeedItems(mFeedView.getBindDataSource());
		mFeedView.notifyDataSetChanged();
		return feedAdd;
	}

	/**
	 * Collects every bound item with isTop = 1 and, when hasNew is true, removes them from the
	 * bound list. Incoming top items are moved to the end of the collected list, and the collected
	 * list is then put back at the front of the bound list.
	 */
	private void reorderTopFeeds(List<FeedItem> feedItems, boolean hasNew) {
		List<FeedItem> list = new ArrayList<FeedItem>();
		for (FeedItem feedItem : mFeedView.getBindDataSource()) {
			if (feedItem.isTop == 1) {
				list.add(feedItem);
			}
		}

		if (hasNew) {
			mFeedView.getBindDataSource().removeAll(list);
		}
		for (FeedItem feedItem : feedItems) {
			if (feedItem.isTop == 1) {
				list.remove(feedItem);
				list.add(feedItem);
			}
		}

		if (list == null || list.isEmpty()) {
			return;
		}
		mFeedView.getBindDataSource().removeAll(list);
		mFeedView.getBindDataSource().addAll(0, list);
	}

	@Override
	public void sortFeedItems(List<FeedItem> feedItems) {
		Comparator<FeedItem> comparator = getFeedCompartator();
		// A subclass that returns null from getFeedCompartator leaves the list unsorted.
		if (comparator != null) {
			Collections.sort(feedItems, comparator);
		}
	}

	protected Comparator<FeedItem> feedComparator = new Comparator<FeedItem>() {

		@Override
		public int compare(FeedItem lhs, FeedItem rhs) {
			return compareFeeds(lhs, rhs);
		}

		public int compareFeeds(FeedItem lhs, FeedItem rhs) {
			int result = -1;
			// The larger isTop sorts first. A top lhs (1) against a plain rhs (0) gives 0 - 1 =
			// -1, so lhs comes first. Ties fall back to the reverse of publishTime's natural
			// order.
			result = rhs.isTop - lhs.isTop;
			result = result == 0 ? rhs.publishTime.compareTo(lhs.publishTime) : result;
			return result;
		}
	};

	@Override
	protected Comparator<FeedItem> getFeedCompartator() {
		return feedComparator;
	}
}

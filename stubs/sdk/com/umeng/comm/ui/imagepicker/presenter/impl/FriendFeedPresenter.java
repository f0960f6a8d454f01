/*
 * Stand-in for the Umeng community SDK (not served by any registry): loads a friend's feed into
 * an MvpFeedView. There is no following here, so the friend is the signed-in user and the feed
 * is that user's own posts (empty with no one signed in). Subclasses (community/
 * KdRealTimeFeedPresenter) load other lists through the same steps.
 */
package com.umeng.comm.ui.imagepicker.presenter.impl;

import android.text.TextUtils;

import com.umeng.comm.core.beans.CommConfig;
import com.umeng.comm.core.beans.FeedItem;
import com.umeng.comm.core.listeners.Listeners;
import com.umeng.comm.core.nets.responses.FeedsResponse;
import com.umeng.comm.core.nets.uitls.NetworkUtils;
import com.umeng.comm.ui.imagepicker.mvpview.MvpFeedView;
import com.umeng.comm.ui.imagepicker.presenter.BaseFragmentPresenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class FriendFeedPresenter extends BaseFragmentPresenter {

    protected MvpFeedView mFeedView;
    /** Where the next page comes from; empty when there is none. */
    protected String mNextPageUrl;
    /** True while a load replaces the shown feeds, false while it appends a page. */
    protected AtomicBoolean isNeedRemoveOldFeeds = new AtomicBoolean(true);
    /** Told how many feeds a load added. */
    protected Listeners.OnResultListener mOnResultListener;

    public FriendFeedPresenter(MvpFeedView view) {
        mFeedView = view;
    }

    @Override
    public void loadDataFromServer() {
        isNeedRemoveOldFeeds.set(true);
        mCommunitySDK.fetchUserFeeds(CommConfig.getConfig().loginedUser.id, feedsListener);
    }

    @Override
    public void loadMoreData() {
        if (TextUtils.isEmpty(mNextPageUrl)) {
            mFeedView.onRefreshEnd();
            return;
        }
        isNeedRemoveOldFeeds.set(false);
        mCommunitySDK.fetchNextPageData(mNextPageUrl, FeedsResponse.class, feedsListener);
    }

    private final Listeners.FetchListener<FeedsResponse> feedsListener = new Listeners.FetchListener<FeedsResponse>() {

        @Override
        public void onStart() {
            mFeedView.onRefreshStart();
        }

        @Override
        public void onComplete(FeedsResponse response) {
            if (isNeedRemoveOldFeeds.get()) {
                mFeedView.getBindDataSource().clear();
                mFeedView.notifyDataSetChanged();
            }
            mNextPageUrl = response.nextPageUrl;
            if (NetworkUtils.handleResponseAll(response)) {
                mFeedView.onRefreshEnd();
                return;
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

    /** Hook: runs on each answer before its feeds are shown. */
    protected void beforeDeliveryFeeds(FeedsResponse response) {
    }

    /** Hook: puts the pinned feeds first. A friend's feed has none. */
    protected void addTopFeedToHeader(List<FeedItem> feedItems) {
    }

    /** Merges feedItems into the shown feeds, sorts them and returns how many were new. */
    protected int appendFeedItemsToHeader(List<FeedItem> feedItems) {
        feedItems = doFilte(feedItems);
        List<FeedItem> oldFeeds = mFeedView.getBindDataSource();
        int originSize = oldFeeds.size();
        oldFeeds.removeAll(feedItems);
        oldFeeds.addAll(0, feedItems);
        sortFeedItems(oldFeeds);
        mFeedView.notifyDataSetChanged();
        return oldFeeds.size() - originSize;
    }

    /** feedItems without repeats of the same feed. */
    protected List<FeedItem> doFilte(List<FeedItem> feedItems) {
        List<FeedItem> filtered = new ArrayList<FeedItem>();
        for (FeedItem feedItem : feedItems) {
            if (!filtered.contains(feedItem)) {
                filtered.add(feedItem);
            }
        }
        return filtered;
    }

    /** Saves feeds locally. The feeds already live in the in-memory community, so nothing is saved. */
    protected void saveDataToDB(List<FeedItem> feedItems) {
    }

    public void sortFeedItems(List<FeedItem> feedItems) {
        Comparator<FeedItem> comparator = getFeedCompartator();
        if (comparator != null) {
            Collections.sort(feedItems, comparator);
        }
    }

    /** Newest first. */
    protected Comparator<FeedItem> getFeedCompartator() {
        return new Comparator<FeedItem>() {
            @Override
            public int compare(FeedItem lhs, FeedItem rhs) {
                return rhs.publishTime.compareTo(lhs.publishTime);
            }
        };
    }
}

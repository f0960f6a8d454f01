/*
 * Stand-in for the Umeng community SDK (not served by any registry): the base of a feed list
 * screen (community/KdFriendsFragment). It inflates getFragmentLayout(), whose views it finds by
 * name with ResFinder: the ListView "listView", the post button
 * "umeng_comm_new_post_btn" and the RefreshLayout "umeng_comm_swipe_layout" around the list.
 * The presenter reloads the list each time the screen resumes and loads the next page when the
 * list is scrolled to its end.
 */
package com.umeng.comm.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.umeng.comm.core.beans.CommUser;
import com.umeng.comm.core.beans.FeedItem;
import com.umeng.comm.core.utils.ResFinder;
import com.umeng.comm.ui.adapters.FeedAdapter;
import com.umeng.comm.ui.imagepicker.mvpview.MvpFeedView;
import com.umeng.comm.ui.imagepicker.presenter.BaseFragmentPresenter;
import com.umeng.comm.ui.imagepicker.widgets.RefreshLayout;

import java.util.List;

public abstract class FeedListFragment extends Fragment implements MvpFeedView {

    protected View mRootView;
    protected ListView mFeedsListView;
    protected View mPostBtn;
    protected FeedAdapter mFeedLvAdapter;
    protected RefreshLayout mRefreshLayout;
    protected BaseFragmentPresenter mPresenter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ResFinder.initContext(getActivity());
        mRootView = inflater.inflate(getFragmentLayout(), container, false);
        initWidgets();
        initAdapter();
        mPresenter = createPresenters();
        mPresenter.attach(getActivity());
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mPresenter.loadDataFromServer();
    }

    protected abstract int getFragmentLayout();

    protected abstract BaseFragmentPresenter createPresenters();

    protected void initWidgets() {
        mFeedsListView = (ListView) mRootView.findViewById(ResFinder.getId("listView"));
        mPostBtn = mRootView.findViewById(ResFinder.getId("umeng_comm_new_post_btn"));
        mRefreshLayout = (RefreshLayout) mRootView.findViewById(ResFinder.getId("umeng_comm_swipe_layout"));
        mFeedsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1) {
                    mPresenter.loadMoreData();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    protected void initAdapter() {
        mFeedLvAdapter = new FeedAdapter(getActivity());
        mFeedsListView.setAdapter(mFeedLvAdapter);
    }

    @Override
    public void onRefreshStart() {
        mRefreshLayout.setRefreshing(true);
    }

    @Override
    public void onRefreshEnd() {
        mRefreshLayout.setRefreshing(false);
    }

    @Override
    public List<FeedItem> getBindDataSource() {
        return mFeedLvAdapter.getDataSource();
    }

    @Override
    public void notifyDataSetChanged() {
        mFeedLvAdapter.notifyDataSetChanged();
    }

    /** Adds count to the forward count of the shown feed that is feedItem. */
    protected void updateForwardCount(FeedItem feedItem, int count) {
        List<FeedItem> feeds = getBindDataSource();
        int index = feeds.indexOf(feedItem);
        if (index >= 0) {
            feeds.get(index).forwardCount += count;
            notifyDataSetChanged();
        }
    }

    /** Hook: a feed was forwarded from this list. There is no forwarding here, so nothing calls it. */
    protected void postFeedComplete(FeedItem feedItem) {
    }

    /** Hook: the user stopped following user. There is no following here, so nothing calls it. */
    protected void onCancelFollowUser(CommUser user) {
    }
}

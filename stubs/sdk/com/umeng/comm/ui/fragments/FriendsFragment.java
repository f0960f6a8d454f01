/*
 * Stand-in for the Umeng community SDK (not served by any registry): the friends' feed screen,
 * in the layout "umeng_comm_feeds_frgm_layout" (views as FeedListFragment names them).
 */
package com.umeng.comm.ui.fragments;

import com.umeng.comm.core.utils.ResFinder;
import com.umeng.comm.ui.imagepicker.presenter.BaseFragmentPresenter;
import com.umeng.comm.ui.imagepicker.presenter.impl.FriendFeedPresenter;

public class FriendsFragment extends FeedListFragment {

    @Override
    protected int getFragmentLayout() {
        return ResFinder.getLayout("umeng_comm_feeds_frgm_layout");
    }

    @Override
    protected BaseFragmentPresenter createPresenters() {
        return new FriendFeedPresenter(this);
    }
}

/*
 * Stand-in for the Umeng community SDK (not served by any registry): what a feed presenter needs
 * from the screen that shows its feeds.
 */
package com.umeng.comm.ui.imagepicker.mvpview;

import com.umeng.comm.core.beans.FeedItem;

import java.util.List;

public interface MvpFeedView {

    void onRefreshStart();

    void onRefreshEnd();

    /** The feeds shown; the presenter changes this list, then calls notifyDataSetChanged. */
    List<FeedItem> getBindDataSource();

    void notifyDataSetChanged();
}

/*
 * Stand-in for the Umeng community SDK (not served by any registry): the community service, kept
 * in memory. It holds the feeds posted in this process and answers the feed lists in pages, newest
 * first. A page's nextPageUrl is "<list>?start=<index>", which fetchNextPageData reads back.
 * Listeners are answered at once, on the caller's thread.
 */
package com.umeng.comm.core.impl;

import android.content.Context;

import com.umeng.comm.core.beans.CommConfig;
import com.umeng.comm.core.beans.CommUser;
import com.umeng.comm.core.beans.FeedItem;
import com.umeng.comm.core.listeners.Listeners.FetchListener;
import com.umeng.comm.core.login.LoginListener;
import com.umeng.comm.core.nets.responses.FeedsResponse;
import com.umeng.comm.core.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class CommunitySDK {

    private static final int PAGE_SIZE = 20;
    private static final String START = "?start=";

    /** Every posted feed, newest first. */
    private final List<FeedItem> feeds = new ArrayList<FeedItem>();

    CommunitySDK() {
    }

    public void postFeed(FeedItem feed) {
        feeds.add(0, feed);
    }

    /** Signs the current user out; reports 200 and the user who was signed in. */
    public void logout(Context context, LoginListener listener) {
        listener.onStart();
        CommUser user = CommConfig.getConfig().loginedUser;
        CommonUtils.logout();
        listener.onComplete(200, user);
    }

    /** The first page of all feeds. */
    public void fetchRealTimeFeed(FetchListener<FeedsResponse> listener) {
        listener.onStart();
        listener.onComplete(page("realtime", 0));
    }

    /** The first page of the feeds pinned to the top. */
    public void fetchTopFeeds(FetchListener<FeedsResponse> listener) {
        listener.onStart();
        listener.onComplete(page("top", 0));
    }

    /** The first page of the feeds posted by the user with id uid. */
    public void fetchUserFeeds(String uid, FetchListener<FeedsResponse> listener) {
        listener.onStart();
        listener.onComplete(page("user/" + uid, 0));
    }

    /** The page at url (a nextPageUrl); only feed pages exist, so clazz is FeedsResponse. */
    public <T> void fetchNextPageData(String url, Class<T> clazz, FetchListener<T> listener) {
        int at = url.lastIndexOf(START);
        listener.onStart();
        listener.onComplete(clazz.cast(page(url.substring(0, at), Integer.parseInt(url.substring(at + START.length())))));
    }

    /** Every feed whose text contains keyword, newest first. */
    public List<FeedItem> searchFeeds(String keyword) {
        List<FeedItem> found = new ArrayList<FeedItem>();
        for (FeedItem feed : feeds) {
            if (feed.text.contains(keyword)) {
                found.add(feed);
            }
        }
        return found;
    }

    /** The feeds of list from index start on, at most PAGE_SIZE of them. */
    private FeedsResponse page(String list, int start) {
        List<FeedItem> listed = new ArrayList<FeedItem>();
        for (FeedItem feed : feeds) {
            if (list.equals("realtime")
                    || (list.equals("top") && feed.isTop == 1)
                    || (list.startsWith("user/") && list.substring(5).equals(feed.creator.id))) {
                listed.add(feed);
            }
        }
        FeedsResponse response = new FeedsResponse();
        int end = Math.min(start + PAGE_SIZE, listed.size());
        response.result.addAll(listed.subList(start, end));
        if (end < listed.size()) {
            response.nextPageUrl = list + START + end;
        }
        return response;
    }
}

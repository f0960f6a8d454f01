/*
 * Stand-in for the Umeng community SDK (not served by any registry): one page of feeds.
 */
package com.umeng.comm.core.nets.responses;

import com.umeng.comm.core.beans.FeedItem;

import java.util.ArrayList;
import java.util.List;

public class FeedsResponse {

    /** 0 = the request succeeded. */
    public int errCode;
    /** The page's feeds, newest first; a fresh list the caller may change. */
    public List<FeedItem> result = new ArrayList<FeedItem>();
    /** Where the next page is fetched from (CommunitySDK.fetchNextPageData), null after the last. */
    public String nextPageUrl;
}

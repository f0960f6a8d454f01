/*
 * Stand-in for the Umeng community SDK (not served by any registry): one post (feed). Two items
 * are the same feed when their ids are equal, which the list code's removeAll/indexOf rely on.
 */
package com.umeng.comm.core.beans;

public class FeedItem {

    public String id;
    public String text;
    /** "yyyy-MM-dd HH:mm:ss", so comparing the strings compares the times. */
    public String publishTime;
    /** 1 when the feed is pinned to the top of the lists. */
    public int isTop;
    public int forwardCount;
    public CommUser creator;

    @Override
    public boolean equals(Object o) {
        return o instanceof FeedItem && id != null && id.equals(((FeedItem) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}

/*
 * Stand-in for the Umeng community SDK (not served by any registry): the rows of a feed list,
 * each the poster's name and the feed's text.
 */
package com.umeng.comm.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.umeng.comm.core.beans.FeedItem;

import java.util.ArrayList;
import java.util.List;

public class FeedAdapter extends BaseAdapter {

    private final Context context;
    private final List<FeedItem> feeds = new ArrayList<FeedItem>();

    public FeedAdapter(Context context) {
        this.context = context;
    }

    /** The feeds shown; change it, then call notifyDataSetChanged. */
    public List<FeedItem> getDataSource() {
        return feeds;
    }

    @Override
    public int getCount() {
        return feeds.size();
    }

    @Override
    public FeedItem getItem(int position) {
        return feeds.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        FeedItem feed = feeds.get(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(feed.creator.name);
        ((TextView) view.findViewById(android.R.id.text2)).setText(feed.text);
        return view;
    }
}

/*
 * Lists feedback entries, each row with a user avatar, nickname, feedback time, key update time
 * and content from a GoodsInfo item. setItems replaces the adapter's own list and triggers a
 * redraw. getView reuses row views through a ViewHolder and binds the item at that position.
 * Avatars load asynchronously through the shared ImageLoader singleton, which must be initialised
 * before the first row is drawn, using options built once in the constructor.
 */
package com.torrorix.kd.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.torrorix.kd.R;
import com.torrorix.kd.bean.GoodsInfo;

import java.util.ArrayList;

/**
 * Adapter for feedback rows; the avatar URL is taken straight from each item's avatarUrl.
 */
public class FeedbackAdapter extends BaseAdapter {
	private Context context = null;
	/**
	 * Owned list that is never null after construction, so getCount needs no null guard.
	 */
	private ArrayList<GoodsInfo> items = null;
	private DisplayImageOptions displayOptions=null; 
	public FeedbackAdapter(Context context) {
		this.context = context;
		items = new ArrayList<GoodsInfo>();

		// Same placeholders as the other adapters, but with cacheOnDisk(false) instead of cacheOnDisk(true).
		displayOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.h001) //图片正在加载
		.showImageForEmptyUri(R.drawable.h001) //图片地址为空        
		.showImageOnFail(R.drawable.h001)  //图片加载失败				                      
		.bitmapConfig(Bitmap.Config.RGB_565) 
		.imageScaleType(ImageScaleType.EXACTLY)
		.cacheInMemory(true)
		.cacheOnDisk(false)
		.considerExifParams(true)
		.displayer(new FadeInBitmapDisplayer(300))
		.build();
		
	}
	
	/**
	 * A null list clears all rows.
	 */
	public void setItems(ArrayList<GoodsInfo> list) {
		items.clear();
		if (list != null)
			items.addAll(list);
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// The position doubles as the id, so this returns items.get(position).
		return items.get((int) getItemId(position));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	private class ViewHolder{
		ImageView avatar=null;
		TextView nickView=null;
		TextView fedTimeView=null;
		TextView keyUpTimeView=null;
		TextView contentView=null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder=null;
		if (convertView == null) {
			// Inflating with the parent but false borrows the parent's layout params; the list
			// view itself adds the row.
			convertView = LayoutInflater.from(this.context).inflate(R.layout.listitem_displayfeedback, parent,false);
			viewHolder = new ViewHolder();
			viewHolder.avatar =(ImageView)convertView.findViewById(R.id.usericon);
			viewHolder.nickView =(TextView)convertView.findViewById(R.id.UserNick_tv);
			viewHolder.fedTimeView=(TextView)convertView.findViewById(R.id.fedpushtime_tv);
			viewHolder.keyUpTimeView=(TextView)convertView.findViewById(R.id.keyUpTime_phoneTv);
			viewHolder.contentView=(TextView)convertView.findViewById(R.id.FeedContentTv);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// With no items getCount is 0, so this guard matters only when getView is called directly.
		if(items!=null && items.size()>=1){
			// The placeholder is shown while loading, for an empty URL and on failure; with no
			// disk cache, an avatar is fetched again once it drops out of the memory cache.
			ImageLoader.getInstance().displayImage(items.get(position).getAvatarUrl(), viewHolder.avatar, displayOptions);
			viewHolder.nickView.setText(items.get(position).getNickname());
			viewHolder.fedTimeView.setText(items.get(position).getFeedbackTime());
			viewHolder.keyUpTimeView.setText(items.get(position).getKeyUpdateTime());
			viewHolder.contentView.setText(items.get(position).getContent());
		}
		return convertView;
	}
}

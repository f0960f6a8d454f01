/*
 * Lists videos, each row with a name and a picture from a PageInfo. setItems copies the list and
 * builds picture URLs from each id at the same index. getView binds the name and loads
 * imageUrls[position] through the shared ImageLoader. Row views are reused via a ViewHolder kept
 * in the row's tag.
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
import com.torrorix.kd.bean.PageInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for video rows, each with an image from a URL built from the id.
 */
public class VideoCenterAdapter extends BaseAdapter{
	private Context context=null;
	private ArrayList<PageInfo> items=null;
	/**
	 * Both caches are off, so each bind loads the image from its URL again, including when a row
	 * scrolls back into view.
	 */
	private DisplayImageOptions displayOptions=null;//配置图片加载及显示选项
	/**
	 * Same length and order as items; set only when a non-null list arrives.
	 */
	private String[] imageUrls=null;//图片通过Url加载
	
	public  VideoCenterAdapter(Context context){
		this.context=context;
		items=new ArrayList<PageInfo>();	
		displayOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.h001) //图片正在加载
		.showImageForEmptyUri(R.drawable.h001) //图片地址为空
		.showImageOnFail(R.drawable.h001) //图片加载失败
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.EXACTLY)
		.cacheInMemory(false)
		.cacheOnDisk(false)
		.considerExifParams(true)
		.displayer(new FadeInBitmapDisplayer(300))
		.build();
		
	}
	
	/**
	 * A null list clears the rows and keeps the old URLs, which are not read while the count is 0.
	 */
	public void setItems(ArrayList<PageInfo> list){
		items.clear();
		
		if(list!=null){
			items.addAll(list);
			imageUrls=buildImageUrls(list);
		}	
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get((int)getItemId(position));
	}

	@Override
	public long getItemId(int position) {
		 return position;
	}
	
	private class ViewHolder{
		ImageView iconView=null;
		TextView nameView=null;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder=null;
        
		if(convertView==null){
			convertView=LayoutInflater.from(this.context).inflate(R.layout.listitem_videocenter, parent, false);
			holder=new ViewHolder();
			holder.iconView=(ImageView) convertView.findViewById(R.id.videoicon);
			holder.nameView=(TextView) convertView.findViewById(R.id.videoname_tv);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder) convertView.getTag();
		}
		
		// With an empty list getCount is 0, so this check skips binding only when getView is
		// called directly.
		if(items!=null && items.size()>=1){
			holder.nameView.setText(items.get(position).getVideoName());
			ImageLoader.getInstance().displayImage(imageUrls[position], holder.iconView, displayOptions);//imgLoad"imgUrl"					
		}
		
		return convertView;
	}
	
	/**
	 * For an id of 3 the placeholder keyID becomes 3, giving a file named 3.png.
	 */
	private String[] buildImageUrls(List<PageInfo> list) {
		String[] imageUrl=new String[list.size()];
		// Same template as the product pictures in NewProductAdapter, so a video and a product
		// with the same id resolve to the same URL.
		String headUrl="http://203.0.113.8:8088/mobileKD/kdImg/Product/keyID.png";
		int i=0;
		while(i<list.size()){
			// replaceAll takes keyID as a regular expression; it is plain letters, so it matches
			// literally.
			imageUrl[i]=headUrl.replaceAll("keyID", String.valueOf(list.get(i).getId()));
			i++;
		}
		
		return imageUrl;
	}

}

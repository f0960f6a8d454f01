/*
 * Shows CartItem entries as a grid or list of thumbnails with names. setVideos copies the list and
 * builds one thumbnail URL per item from its id. getView uses the row position to pick both the
 * item and its URL, and loads the image through Universal Image Loader.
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

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.torrorix.kd.R;
import com.torrorix.kd.bean.CartItem;

import java.util.ArrayList;
import java.util.List;

public class VideoCenterAdapter2 extends BaseAdapter{

	private Context context=null;
	private ArrayList<CartItem> videos=null;
	private DisplayImageOptions displayOptions=null;	
	/**
	 * Parallel to videos: index i holds the thumbnail URL for videos.get(i).
	 */
	private String[] imageUrls=null;
	
	private class ViewHolder{
		ImageView thumbnail=null;
		TextView nameText=null;
	}
	
	
	public VideoCenterAdapter2(Context ctx){
		context=ctx;
		videos=new ArrayList<CartItem>();
		// Same placeholder and fade as the other adapters, but with memory and disk caching turned
		// off. Each bind loads the thumbnail again.
		displayOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.h001)
		.showImageForEmptyUri(R.drawable.h001)
		.showImageOnFail(R.drawable.h001)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.EXACTLY)
		.cacheInMemory(false)
		.cacheOnDisk(false)
		.considerExifParams(true)
		.displayer(new FadeInBitmapDisplayer(300))						
		.build();		
	}
	public void setVideos(ArrayList<CartItem> videos){
		this.videos.clear();
		if(videos!=null){
			this.videos.addAll(videos);	
			// Built from the argument list in the same order as the copy, keeping positions
			// aligned.
			imageUrls=buildImageUrls(videos);
		}
		notifyDataSetChanged();
	}
	
	// the "keyID" placeholder in the URL is replaced by each item's id
	private String[] buildImageUrls(List<CartItem> list){
		String url="http://203.0.113.10:8088/mobileKD/kdImg/AppData/keyID.png";
		String[] temp=new String[list.size()];
		for (int i=0;i<list.size();i++){
			// Example: an id of 5 turns the file name keyID.png into 5.png. The pattern has no
			// regex metacharacters, so replaceAll matches it literally.
			temp[i]=url.replaceAll("keyID", String.valueOf(list.get(i).getId()));
		}
		return temp;
	}
	
	@Override
	public int getCount() {
		return videos.size();
	}

	@Override
	public Object getItem(int position) {
		return videos.get((int)getItemId(position));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {	
		ViewHolder holder=null;
		if(convertView==null){
			convertView = LayoutInflater.from(this.context)
					.inflate(R.layout.listitem_videocenter, parent,false);
			holder=new ViewHolder();
			holder.thumbnail=(ImageView)convertView.findViewById(R.id.videoicon);
			holder.nameText=(TextView)convertView.findViewById(R.id.videoname_tv);
			convertView.setTag(holder);	
		}else{
			 holder=(ViewHolder)convertView.getTag();
		}
		
		if((videos!=null)&&(videos.size()>=1)){
			holder.nameText.setText(videos.get(position).getName());
			// Loads asynchronously into the recycled thumbnail view, showing the placeholder until
			// the download finishes or fails.
			ImageLoader.getInstance().displayImage(imageUrls[position], holder.thumbnail, displayOptions);	
		}
		
		return convertView;
	}
}

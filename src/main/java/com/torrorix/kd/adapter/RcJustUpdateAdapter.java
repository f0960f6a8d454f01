/*
 * Shows OrderRecord entries with a key number, version, update time and an icon. setUpdates copies
 * the list and builds a parallel array of image URLs from each record's key id. getView indexes
 * both by position and hands the URL to Universal Image Loader.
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
import com.torrorix.kd.bean.OrderRecord;

import java.util.ArrayList;

public class RcJustUpdateAdapter extends BaseAdapter{
	
	private Context context=null;
	private ArrayList<OrderRecord> updates=null;
	/**
	 * Parallel to updates: index i holds the icon URL for updates.get(i).
	 */
	private String[] imageUrls=null;
	private DisplayImageOptions displayOptions=null;	
	
	public RcJustUpdateAdapter(Context ctx){
		super();
		this.context=ctx;
		this.updates=new ArrayList<OrderRecord>();
		
		// One drawable serves as the loading, empty-URI and failure image. RGB_565 uses 2 bytes
		// per pixel against 4 for ARGB_8888. Images are cached in memory and on disk and fade in
		// over 300 ms.
		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.h001)
				.showImageForEmptyUri(R.drawable.h001)
				.showImageOnFail(R.drawable.h001)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300))						
				.build();
			
	}
	
	
	public void setUpdates(ArrayList<OrderRecord> updates){
		this.updates.clear();
		if(updates!=null){
			this.updates.addAll(updates);	
			// The URLs are built from the same list, in the same order, that was just copied, so
			// the indices line up.
			imageUrls=buildImageUrls(updates);		 
		}
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return updates.size();
	}

	@Override
	public Object getItem(int position) {
		return updates.get((int)getItemId(position));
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
					.inflate(R.layout.listitem_showrcjustupdate, parent,false);
			holder=new ViewHolder();
			holder.icon=(ImageView)convertView.findViewById(R.id.icon);
			holder.kNoText=(TextView)convertView.findViewById(R.id.KNo_title);
			holder.versionText=(TextView)convertView.findViewById(R.id.ver_title);
			holder.dateText=(TextView)convertView.findViewById(R.id.ver_date);
			convertView.setTag(holder);	
		}else{
			 holder=(ViewHolder)convertView.getTag();
		}
		
		if((updates!=null)&&(updates.size()>=1)){
			// Status "0" colors the key number red; anything else is black. Both branches set a
			// color because a recycled row keeps its previous one.
			if (updates.get(position).getStatus().equals("0")) {
				holder.kNoText.setTextColor(this.context.getResources().getColor(R.color.red));
			} else {
				holder.kNoText.setTextColor(this.context.getResources().getColor(R.color.black));
			}	
			holder.kNoText.setText(updates.get(position).getKeyNo());	
			holder.versionText.setText(updates.get(position).getVersion());
			// Concatenating with an empty string renders any value as text, including a null as
			// "null".
			holder.dateText.setText(updates.get(position).getUpdateTime()+"");
			// Loads asynchronously into the row's ImageView, showing the placeholder until the
			// image arrives.
			ImageLoader.getInstance().displayImage(imageUrls[position], holder.icon, displayOptions);	
		}
		
		return convertView;
	}
	
	static final class ViewHolder{
		ImageView icon;
		TextView kNoText;
		TextView versionText;
		TextView dateText;
	}
	
	
	// the "keyID" placeholder in the URL is replaced by each item's key id
	private String[] buildImageUrls(ArrayList<OrderRecord> list){
		String url="http://203.0.113.10:8088/mobileKD/kdimg/key/keyID.png";
		String[] urls=new String[list.size()];
		for (int i=0;i<list.size();i++){
			// replaceAll reads "keyID" as a regex; it has no metacharacters, so it matches
			// literally. Example: key id 42 turns the file name keyID.png into 42.png.
			urls[i]=url.replaceAll("keyID", String.valueOf(list.get(i).getKeyId()));
		}
		return urls;
	}
	
}

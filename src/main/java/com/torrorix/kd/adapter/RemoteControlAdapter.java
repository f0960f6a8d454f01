/*
 * Shows MemberInfo entries as remote-control rows with a title, icon, frequency, type and change
 * date. setRemoteControls copies the list and builds an array of icon URLs from each member's id,
 * aligned by index with the list. getView reads both by position, picks the title text and its
 * color, and hands the URL to Universal Image Loader with shared display options.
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
import com.torrorix.kd.bean.MemberInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter for remote controls; the title is the custom name or the default name, colored by
 * grade.
 */
public class RemoteControlAdapter extends BaseAdapter{
	
	private Context context=null;
	/**
	 * The adapter owns this list; setRemoteControls clears it and copies the caller's entries in.
	 */
	private ArrayList<MemberInfo> remoteControls=null;
	private boolean showCustomName=true;
	/**
	 * Parallel to remoteControls: index i is the icon URL for remoteControls.get(i).
	 */
	private String[] imageUrls=null;
	private DisplayImageOptions displayOptions=null;	
	
	public RemoteControlAdapter(Context ctx){
		super();
		context=ctx;
		remoteControls=new ArrayList<MemberInfo>();
		
		// One placeholder covers loading, an empty URI and failure. Images use RGB_565 at 2 bytes
		// per pixel, are cached in memory and on disk, and fade in over 300 ms.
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
	
	
	public void setRemoteControls(ArrayList<MemberInfo> remoteControls,boolean showCustomName){
		this.remoteControls.clear();
		if(remoteControls!=null){
			this.remoteControls.addAll(remoteControls);	
			this.showCustomName=showCustomName;
			// Built from the same argument list just copied, so positions match the copied
			// entries.
			imageUrls=buildImageUrls(remoteControls);		 
		}
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return remoteControls.size();
	}

	@Override
	public Object getItem(int position) {
		return remoteControls.get((int)getItemId(position));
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
					.inflate(R.layout.listitem_remotecontrols, parent,false);
			holder=new ViewHolder();
			holder.titleText=(TextView)convertView.findViewById(R.id.title);
			holder.icon=(ImageView)convertView.findViewById(R.id.icon);
			holder.frequencyText=(TextView)convertView.findViewById(R.id.frequency_tv);
			holder.typeText=(TextView)convertView.findViewById(R.id.kdrc_type_tv);
			holder.changeDateText=(TextView)convertView.findViewById(R.id.change_date_tv);
			convertView.setTag(holder);	
		}else{
			 holder=(ViewHolder)convertView.getTag();
		}
		
		if((remoteControls!=null)&&(remoteControls.size()>=1)){
				
					// fall back to the default name when no custom name is set
					if((remoteControls.get(position).getCustomPartNo().equals(""))||(remoteControls.get(position).getCustomPartNo().equals(" "))){
						// Only "" and a single space count as blank. Example: "  " (two spaces) is
						// not blank, so it becomes the title.
						holder.titleText.setText(remoteControls.get(position).getName()+"");
					} else{
						holder.titleText.setText(remoteControls.get(position).getCustomPartNo()+"");
					}
					
					// Grade "0" marks the title red; anything else is black. A null grade
					// throws.
					if(remoteControls.get(position).getGrade().equals("0")){
						holder.titleText.setTextColor(this.context.getResources().getColor(R.color.red));
					} else {
						holder.titleText.setTextColor(this.context.getResources().getColor(R.color.black));
					}
					
																		
					// Concatenating with an empty string makes each value text whatever its type,
					// and shows null as "null".
					holder.frequencyText.setText(remoteControls.get(position).getFrequency()+"");					
					holder.typeText.setText(remoteControls.get(position).getType()+"");
					holder.changeDateText.setText(remoteControls.get(position).getKeyUpdateTime()+"");
					
					// Fetches the icon asynchronously into the recycled ImageView, showing the
					// placeholder meanwhile.
					ImageLoader.getInstance().displayImage(imageUrls[position], holder.icon, displayOptions);	
				}
		
		return convertView;
	}
	
	static final class ViewHolder{
		TextView titleText;
		ImageView icon;
		TextView frequencyText;
		TextView typeText;
		TextView changeDateText;
	}
	
	// the "keyID" placeholder in the URL is replaced by each item's key id
	private String[] buildImageUrls(List<MemberInfo> list){
		String url="http://203.0.113.10:8088/mobileKD/kdimg/key/keyID.png";
		String[] urls=new String[list.size()];
		for (int i=0;i<list.size();i++){
			// Example: a member id of 7 turns the file name keyID.png into 7.png. replaceAll
			// matches "keyID" literally because it has no regex metacharacters.
			urls[i]=url.replaceAll("keyID", String.valueOf(list.get(i).getId()));
		}
		return urls;
	}
	
}

/*
 * Lists history records, each row with an image, part number, system and date from a ProductInfo.
 * setItems copies the list and builds one image URL per record from its id, at the same index as
 * the items, so getView can load imageUrls[position]. Rows reuse views through a ViewHolder stored
 * in the row's tag. Images load through the shared ImageLoader with memory and disk caching.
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
import com.torrorix.kd.bean.ProductInfo;

import java.util.ArrayList;
import java.util.List;

public class RcGenHistoryAdapter extends BaseAdapter {
	private Context context=null;
	/**
	 * Owned copy filled by setItems.
	 */
	private ArrayList<ProductInfo> items=null;
	
	/**
	 * Same length and order as items; left unchanged when setItems gets null, which then leaves
	 * zero rows.
	 */
	private String imageUrls[]=null;//图片通过Url加载
	private DisplayImageOptions displayOptions=null;//配置图片加载及显示选项
	
	public RcGenHistoryAdapter(Context context){
		
		this.context=context;
		items=new ArrayList<ProductInfo>();
		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.h001) //图片正在加载
				.showImageForEmptyUri(R.drawable.h001) //图片地址为空
				.showImageOnFail(R.drawable.h001) //图片加载失败
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300)).build();
	}
	
	/**
	 * A null list clears the rows and keeps the older URLs, which are not read while the count is
	 * 0.
	 */
	public void setItems(ArrayList<ProductInfo> list){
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
	
	/**
	 * As a static nested class it holds no reference to the adapter.
	 */
	private static final class ViewHolder{		
		ImageView icon;
		TextView partNoView;
		TextView osView;//Operate System
		TextView dateView;//reportDate
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder=null;
		if(convertView==null){
			convertView=LayoutInflater.from(this.context).inflate(R.layout.listitem_displayrcgenhistroy, parent, false);			
			viewHolder=new ViewHolder();//用来获取UI控件		
			viewHolder.icon=(ImageView) convertView.findViewById(R.id.icon);
			viewHolder.partNoView=(TextView) convertView.findViewById(R.id.partNo_title);
			viewHolder.osView=(TextView)convertView.findViewById(R.id.os_title);
			viewHolder.dateView=(TextView) convertView.findViewById(R.id.report_date);			
		     convertView.setTag(viewHolder);//ViewHolder与View对象进行关联

		}else{
			viewHolder= (ViewHolder) convertView.getTag(); //通过存get取出来ViewHolder
		}
		if (items!=null && items.size()>=1) {
			// Position indexes both imageUrls and items because setItems filled them from the same
			// list.
			ImageLoader.getInstance().displayImage(imageUrls[position], viewHolder.icon, displayOptions);//logoLoad
			viewHolder.partNoView.setText(items.get(position).getPartNo());
			viewHolder.osView.setText(items.get(position).getSystem());
			viewHolder.dateView.setText(items.get(position).getDate());
		}		
		return convertView;
	}

	/**
	 * Puts each record's id in place of keyID in a fixed template; e.g. id 5 gives a path ending
	 * key/5.png.
	 */
	private String[] buildImageUrls(List<ProductInfo> list) {
		String[] imageUrl=new String[list.size()];
		String headUrl="http://203.0.113.8:8088/mobileKD/kdimg/key/keyID.png";
		int i=0;
		while(i<list.size()){
			imageUrl[i]=headUrl.replaceAll("keyID", String.valueOf(list.get(i).getId()));
			i++;
		}	
		return imageUrl;
	}

}

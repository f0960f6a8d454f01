/*
 * Lists new products, each row with a name, an optional series and remark, and an optional
 * picture. setItems copies the UserInfo list, records whether pictures are shown, and builds one
 * image URL per item from its product id at the same index. getView binds the text through a
 * cached ViewHolder. Only when pictures are on does it ask the shared ImageLoader to load
 * imageUrls[position] into the row.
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
import com.torrorix.kd.bean.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class NewProductAdapter extends BaseAdapter {
	private Context context=null;
	private ArrayList<UserInfo> items=null;
	
	/**
	 * Index-aligned with items; rebuilt only when a non-null list is passed.
	 */
	private String imageUrls[]=null;//图片通过Url加载
	private DisplayImageOptions displayOptions=null;//配置图片加载及显示选项
	/**
	 * When false, getView never touches the image view, so it keeps the layout's image or the one
	 * left on a recycled row.
	 */
	private boolean showImage=false;
	
	public NewProductAdapter(Context context){
		this.context=context;
		items=new ArrayList<UserInfo>();
		// Keeps images in the memory cache only, with no disk cache.
		displayOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.h001) //图片正在加载
		.showImageForEmptyUri(R.drawable.h001) //图片地址为空
		.showImageOnFail(R.drawable.h001) //图片加载失败
		 .bitmapConfig(Bitmap.Config.RGB_565)
		 .imageScaleType(ImageScaleType.EXACTLY)
		 .cacheInMemory(true)
		 .cacheOnDisk(false)
		 .considerExifParams(true)
		 .displayer(new FadeInBitmapDisplayer(300))
		 .build();
	}
	
	/**
	 * showImage is updated even when the list is null; a null list leaves zero rows, so the old
	 * URLs are not read.
	 */
	public void setItems(ArrayList<UserInfo> list, boolean showImage){
		items.clear();
		this.showImage=showImage;
		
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
		ImageView imageView;//图片加载
		TextView nameView;//productName
		TextView seriesView;//productSeries
		TextView noteView;//productNote
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	
		ViewHolder holder = null;	
		if(convertView==null){
			convertView=LayoutInflater.from(this.context).inflate(R.layout.listitem_kdnewproduct, parent,false);
			  holder=new ViewHolder();//用来获取UI控件
			   holder.imageView=(ImageView) convertView.findViewById(R.id.kd_imgIv);//图片加载			
			   holder.nameView=(TextView) convertView.findViewById(R.id.kd_proNameTv);
			   holder.seriesView=(TextView)convertView.findViewById(R.id.kd_proSeriesTv);
			   holder.noteView=(TextView)convertView.findViewById(R.id.kd_proNoteTv);
			convertView.setTag(holder); //ViewHolder与View对象进行关联
		
		}else {
			 holder=  (ViewHolder)convertView.getTag(); //通过存get取出来ViewHolder
		}
		
	    if(items!=null && items.size()>=1){
				// Concatenating with "" converts the name to text before it is set.
				holder.nameView.setText(items.get(position).getName()+""); 
				// An empty series hides the series line; a null series throws here.
				if(!items.get(position).getSeries().equals("")){
					holder.seriesView.setVisibility(View.VISIBLE);
				    holder.seriesView.setText(items.get(position).getSeries());
				}else{
					holder.seriesView.setVisibility(View.GONE);
				}
				// An empty remark hides the note line; a null remark throws here.
				if(!items.get(position).getRemark().equals("")){
					holder.noteView.setVisibility(View.VISIBLE);
				    holder.noteView.setText(items.get(position).getRemark());
				}else{
					holder.noteView.setVisibility(View.GONE);
				}
				if (showImage) {
			ImageLoader.getInstance().displayImage(imageUrls[position], holder.imageView, displayOptions);//imgLoad"imgUrl"					
				}
			}
		
			return convertView;
	}

	/**
	 * Puts each product id in place of the keyID token in a fixed template; e.g. id 7 gives a path
	 * ending Product/7.png. The loop runs once per item, so the array length equals list.size().
	 */
	private String[] buildImageUrls(List<UserInfo> list) {
		String[] imageUrl=new String[list.size()];
		String headUrl="http://203.0.113.8:8088/mobileKD/kdImg/Product/keyID.png";
		int i=0;
		while(i<list.size()){
			imageUrl[i]=headUrl.replaceAll("keyID", String.valueOf(list.get(i).getProductId()));
			i++;
		}
		
		return imageUrl;
	}
}

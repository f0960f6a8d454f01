/*
 * Shows car brands in a list, each row with a logo loaded by URL, a name, and a letter header over
 * the first row of each initial letter. setBrands copies the list and builds one logo URL per
 * brand at the same index, so getView can fetch logoUrls[position]. A section number is the
 * upper-cased first char of a brand's letter field. getView calls getSectionForPosition and then
 * getPositionForSection to decide whether its row is the first of its section. Rows with the same
 * letter are grouped under one header only if the caller passes them sorted by letter.
 */
package com.torrorix.kd.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.torrorix.kd.R;
import com.torrorix.kd.bean.StatusInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BrandListAdapter extends BaseAdapter  implements SectionIndexer{
	private Context context;
	/**
	 * Owned copy; setBrands clears and refills it and does not keep the caller's list.
	 */
	private List<StatusInfo> brands = null;
	/**
	 * Built once; it shows the same placeholder while loading, for an empty URL and on failure,
	 * and caches in memory and on disk.
	 */
	private DisplayImageOptions displayOptions = null;//配置图片加载及显示选项
	private boolean sectionEnabled = true;

	/**
	 * One entry per brand in the same order as brands; rebuilt only when a non-null list arrives.
	 */
	private String[] logoUrls=null;//图片通过Url加载

	public BrandListAdapter(Context context) {
		this.context = context;
		brands = new ArrayList<StatusInfo>();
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
	 * A null list empties the rows but keeps the earlier section flag and URL array; with zero
	 * rows the old URLs are never read.
	 */
	public void setBrands(List<StatusInfo> brands, boolean enableSections) {
		this.brands.clear();
		if (brands != null) {
			this.brands.addAll(brands);
			sectionEnabled = enableSections;
			
			logoUrls=buildLogoUrls(brands);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return brands.size();
	}

	@Override
	public Object getItem(int position) {
		return brands.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

private static final class BrandViewHolder {
	TextView titleView;
	TextView catalogView;
	ImageView iconView;
}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		BrandViewHolder viewHolder;
		StatusInfo brand=brands.get(position);
		
		if(convertView ==null){
			viewHolder=new BrandViewHolder();
			// Inflating with a null parent means the parent's layout params are not applied to the
			// row.
			convertView=LayoutInflater.from(context).inflate(R.layout.listitem_carbrand, null);
			viewHolder.titleView=(TextView) convertView.findViewById(R.id.title);
			viewHolder.catalogView=(TextView)convertView.findViewById(R.id.catalog);
			viewHolder.iconView=(ImageView)convertView.findViewById(R.id.icon);
			convertView.setTag(viewHolder);
		}else{
			viewHolder=(BrandViewHolder) convertView.getTag();
		}
		
		if (brands.size()>0) {
			// Example: for letters A, B, b, rows 1 and 2 both have section 'B' (66);
			// getPositionForSection(66) returns 1, so only row 1 shows the B header.
			int section = getSectionForPosition(position);
			// The header shows only on the first row whose letter starts with this row's letter.
			if (position == getPositionForSection(section)) {
				viewHolder.catalogView.setVisibility(View.VISIBLE);
				viewHolder.catalogView.setText(brand.getLetter());
			} else {
				viewHolder.catalogView.setVisibility(View.GONE);
			}
			viewHolder.titleView.setText(brands.get(position).getBrandName());//title
			// Position indexes logoUrls directly because both it and brands were filled from the
			// same list in setBrands.
			ImageLoader.getInstance().displayImage(logoUrls[position], viewHolder.iconView, displayOptions);//logoLoad
		}
		
		return convertView;
	}
	/**
	 * Get the section letter for the provided position in the list
	 */
	@Override
	public int getSectionForPosition(int position) {
		// Upper-cased as getPositionForSection compares it, so a lower-case letter still matches.
		return brands.get(position).getLetter().toUpperCase(Locale.getDefault()).charAt(0);
	}

	/**
	 * Get the position in the list for the provided section letter
	 */
	@SuppressLint("DefaultLocale")
	@Override
	public int getPositionForSection(int section) {
		// Linear scan from the top; returns the first match, or -1 when no letter starts with that
		// char.
		for(int i=0;i<getCount();i++){
			// Each letter must be non-empty, because charAt(0) throws on an empty string.
			String sortStr=brands.get(i).getLetter();
			char firstChar=sortStr.toUpperCase(Locale.getDefault()).charAt(0);
			if(firstChar==section)return i;
		}
		return -1;
	}
	
	/**
	 * Trims the string, then returns its first char upper-cased when it is A–Z and "#" otherwise;
	 * e.g. " bmw" gives "B" and "3 series" gives "#". A string that is empty after trimming
	 * throws.
	 */
	private String firstLetterOf(String source) {
		// Extract first letter
		String letter = source.trim().substring(0, 1).toUpperCase();
		if (!letter.matches("[A-Z]")) // Non English alphabet
			letter = "#";
		return letter;
	}
	
	/**
	 * Puts each brand id in place of the LOGO token in a fixed template; e.g. id 12 gives a path
	 * ending brand/12.png. replaceAll treats LOGO as a regex, and since it is plain letters it
	 * matches literally.
	 */
	public  String[] buildLogoUrls(List<StatusInfo> brands){
		String[] imageUrl=new String[brands.size()];
		String logoUrl="http://203.0.113.8:8088/mobileKD/kdimg/brand/LOGO.png";
		
		for (int i=0;i<brands.size();i++) {
			imageUrl[i]=logoUrl.replaceAll("LOGO", String.valueOf(brands.get(i).getBrandId()));
			}
		return imageUrl;
	}
	
	@Override
	public Object[] getSections() {
		return null;
	}

}

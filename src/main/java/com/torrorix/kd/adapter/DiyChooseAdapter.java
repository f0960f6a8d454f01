/*
 * Shows a single-choice list of text options with a check icon on the selected one. setOptions
 * sets the options and the starting selection together, and setSelectedIndex moves the check and
 * redraws. The selection is held as an index and compared with each row's position in getView.
 */
package com.torrorix.kd.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrorix.kd.R;

public class DiyChooseAdapter extends BaseAdapter {
	private Context context = null;
	private String[] options;
	/**
	 * -1 means no row is checked, since no position ever equals it.
	 */
	private int selectedIndex=-1;
	
	public DiyChooseAdapter(Context context) {
		this.context = context;
	
		}
	
	/**
	 * A null list keeps the earlier options and selection but still triggers a redraw.
	 */
	public void setOptions(String[] list, int val) {
		
		if(list!=null){		
			options=list;
			selectedIndex=val;
			}
		notifyDataSetChanged();
	}
	
	/**
	 * Any int is accepted; a value outside the option range simply checks no row.
	 */
	public void setSelectedIndex(int index){
		selectedIndex=index;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		if (options==null || options.length<=0) {
			return 0;
		}else{
			return options.length;
		}
	}

	@Override
	public Object getItem(int position) {
		if (options==null) {
			return null;
		}else{
			return options[(int)getItemId(position)];
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	private class ViewHolder{		
		TextView textView=null;
		ImageView checkIcon=null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder=null;
		if (convertView == null) {
			convertView = LayoutInflater.from(this.context).inflate(R.layout.listitem_diychoose, parent,false);
			viewHolder = new ViewHolder();
			viewHolder.textView =(TextView)convertView.findViewById(R.id.msgTv);
			viewHolder.checkIcon= (ImageView)convertView.findViewById(R.id.image_tag);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		if (options!=null && options.length>=1) {
			viewHolder.textView.setText(options[position]+"");
			if (selectedIndex==position) {
				viewHolder.checkIcon.setVisibility(View.VISIBLE);
			}else{
				// INVISIBLE keeps the icon's space, so the text stays aligned whether or not its
				// row is checked.
				viewHolder.checkIcon.setVisibility(View.INVISIBLE);
			}
		}		
		return convertView;
	}

}

/*
 * Shows push messages as rows of content and time taken from ResultInfo items. setItems refills
 * the adapter's own list and redraws. getView binds the item at each position through a ViewHolder
 * kept in the row's tag.
 */
package com.torrorix.kd.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torrorix.kd.R;
import com.torrorix.kd.bean.ResultInfo;

import java.util.ArrayList;

/*
 * 功能：显示推送消息的Item项 通用
 */
public class PushMessageAdapter extends BaseAdapter {
	private Context context = null;
	private ArrayList<ResultInfo> items = null;

	public PushMessageAdapter(Context context) {
		this.context = context;
		items = new ArrayList<ResultInfo>();
	}
	
	/**
	 * Clears first, so a null list empties the rows; items is assigned once in the constructor and
	 * never reassigned.
	 */
	public void setItems(ArrayList<ResultInfo> list) {
		if(!(items==null)){
		  items.clear();
			if (!(list==null))
				items.addAll(list);
		}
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
		TextView contentView=null;
		TextView timeView=null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder=null;
		if (convertView == null) {
			convertView = LayoutInflater.from(this.context).inflate(R.layout.listitem_pushmsgshow, parent,false);
			viewHolder = new ViewHolder();
			viewHolder.contentView =(TextView)convertView.findViewById(R.id.FContentTv);
			viewHolder.timeView =(TextView)convertView.findViewById(R.id.fcpushtime_tv);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		if(items!=null && items.size()>=1){
			// Concatenating with "" converts each value to text before setText.
			viewHolder.contentView.setText(items.get(position).getContent()+"");  //PushContent
			viewHolder.timeView.setText(items.get(position).getTime()+"");
		}
		return convertView;
	}
}

/*
 * Shows a list of RegionInfo entries, one row each with its number, name and mat count. setUsers
 * copies the given list and refreshes the view.
 */
package com.torrorix.kd.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torrorix.kd.R;
import com.torrorix.kd.bean.RegionInfo;

import java.util.ArrayList;

public class MatUserAdapter extends BaseAdapter{
	private Context context=null;
	private ArrayList<RegionInfo> users=null;	
	
	public MatUserAdapter(Context ctx){
		super();
		context=ctx;
		users=new ArrayList<RegionInfo>();
	}
	
	
	/**
	 * A null argument clears the list instead of failing.
	 */
	public void setUsers(ArrayList<RegionInfo> users){
		this.users.clear();
		if(users!=null){
			this.users.addAll(users);	
		}
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public Object getItem(int position) {
		return users.get((int)getItemId(position));
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {	
		ViewHolder holder=null;
		if(convertView==null){
			holder=new ViewHolder();
			convertView = LayoutInflater.from(this.context)
					.inflate(R.layout.listitem_matuserlst, parent,false);
			holder.numberText=(TextView)convertView.findViewById(R.id.No_tv);
			holder.nameText=(TextView)convertView.findViewById(R.id.Name_title);
			holder.countText=(TextView)convertView.findViewById(R.id.matCountTv);
			convertView.setTag(holder);	
		}else{
			 holder=(ViewHolder)convertView.getTag();
		}
		
		if((users!=null)&&(users.size()>=1)){
			// Prefixing with an empty string makes the number text. TextView.setText(int) would
			// treat an int as a string resource id.
			holder.numberText.setText(""+users.get(position).getNumber());
			holder.nameText.setText(users.get(position).getName());
			holder.countText.setText(users.get(position).getMatCount());	
		}
		
		return convertView;
	}
	
	
	/**
	 * Caches the three row TextViews in the row's tag, so findViewById runs only when a row is
	 * inflated.
	 */
	static final class ViewHolder{
		TextView numberText;
		TextView nameText;
		TextView countText;
	}

}

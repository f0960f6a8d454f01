/*
 * Lists dealer locations, each row showing region, dealer name, street, phone and remark from a
 * LocationInfo. setItems copies the given list into the adapter's own list and asks the list to
 * redraw. getView then binds the item at the row's position through a ViewHolder cached in the
 * row's tag. Each text field is shown only when it is non-empty, so rows with different content
 * share one layout.
 */
package com.torrorix.kd.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torrorix.kd.R;
import com.torrorix.kd.bean.LocationInfo;

import java.util.ArrayList;

public class DealersCityAdapter extends BaseAdapter {
	private Context context=null;
	/**
	 * Owned copy filled only by setItems, so later changes to the caller's list do not show up
	 * here.
	 */
	private ArrayList<LocationInfo> items=null;

	public  DealersCityAdapter(Context context){
		this.context=context;
		items=new ArrayList<LocationInfo>();

	}
	
	/**
	 * A null list leaves the adapter empty and does not fail.
	 */
	public void setItems(ArrayList<com.torrorix.kd.bean.LocationInfo> list){
		items.clear();
		if (list!=null) {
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
		// The position doubles as the id, so this is the same as items.get(position).
		return items.get((int)getItemId(position));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	private class ViewHolder{
		TextView provinceView;//province
		TextView titleView;//dealers'name
		TextView addressView;//dealers's address
		TextView phoneView;//dealersPhone
		TextView distanceView;//Distance
		TextView noteView;//note
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder=null;
		if(convertView==null){
			convertView=LayoutInflater.from(this.context).inflate(R.layout.listitem_dealers_city, parent, false);
			holder=new ViewHolder();//用来引用数据与UI上的控件			
			holder.provinceView=(TextView) convertView.findViewById(R.id.province_tv);
			holder.titleView=(TextView)convertView.findViewById(R.id.dealer_title_tv);
			holder.addressView=(TextView) convertView.findViewById(R.id.dealer_address_tv);
			holder.phoneView=(TextView)convertView.findViewById(R.id.dealers_phone_tv);
			holder.distanceView=(TextView)convertView.findViewById(R.id.distance_tv);
			holder.noteView=(TextView)convertView.findViewById(R.id.dealer_note_tv);
			convertView.setTag(holder); //ViewHolder与View对象进行关联	
		}else{
			holder=(ViewHolder) convertView.getTag();
		}
		// Every getter used below must return non-null, because equals("") is called on its result
		// directly.
		if (items!=null && items.size()>=1) {	
			 // An empty value hides its view, so a recycled row shows nothing of an earlier item.
			 if(!items.get(position).getRegion().equals("")) {
				holder.provinceView.setVisibility(View.VISIBLE);
				holder.provinceView.setText(items.get(position).getRegion()+"");
			} else {
				// GONE removes the line from the layout, so the row shrinks and leaves no blank
				// gap.
				holder.provinceView.setVisibility(View.GONE);
			}
			 if(!items.get(position).getDealerName().equals("")) {
				holder.titleView.setVisibility(View.VISIBLE);
				holder.titleView.setText(items.get(position).getDealerName()+"");
			 } else {
				holder.titleView.setVisibility(View.GONE);
			 }
			 if(!items.get(position).getStreet().equals("")) {
				holder.addressView.setVisibility(View.VISIBLE);
				holder.addressView.setText(items.get(position).getStreet()+"");
			 } else {
				holder.addressView.setVisibility(View.GONE);
			 }
			if(!items.get(position).getPhone().equals(""))	 {
				holder.phoneView.setVisibility(View.VISIBLE);
				holder.phoneView.setText(items.get(position).getPhone()+"");
			} else {
				holder.phoneView.setVisibility(View.GONE);
			}
			// Read once into a local and checked with the same non-empty rule as the other fields.
			String noteStr=items.get(position).getRemark();
			
			if(!noteStr.equals("")) {
				holder.noteView.setVisibility(View.VISIBLE);
				holder.noteView.setText(""+noteStr);
			} else {
				holder.noteView.setVisibility(View.GONE);
			}
			
		}	
	
	
		return convertView;
		
	}

}

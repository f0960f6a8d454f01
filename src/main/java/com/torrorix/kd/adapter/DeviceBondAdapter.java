/*
 * Backs a list of bonded devices (ShippingInfo entries) and tracks one selected row. Each row
 * shows a name, a MAC address, a connect label and an indicator. The label and indicator depend on
 * three things: whether the row is selected, the live BleController state, and the MAC address
 * saved in SettingsPrefs. The saved address is checked last, so it overrides the connection state.
 * Taps on the connect, setting and delete labels pass the row position to the
 * DeviceActionListener.
 */
package com.torrorix.kd.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torrorix.kd.R;
import com.torrorix.kd.bean.ShippingInfo;
import com.torrorix.kd.ble.BleController;
import com.torrorix.kd.storage.SettingsPrefs;
import com.torrorix.kd.util.StringUtil;

import java.util.ArrayList;

public class DeviceBondAdapter extends BaseAdapter{

	/**
	 * The adapter owns this list. setDevices replaces its contents, and getDevices hands out this
	 * same instance rather than a copy.
	 */
	private ArrayList<ShippingInfo> devices=null;
	private Context context=null;
	private DeviceActionListener listener=null;
	/**
	 * -1 matches no row because positions start at 0, so no row counts as selected until a real
	 * position is set.
	 */
	private int selectedPosition=-1;
	private SettingsPrefs userStore=null;
	private BleController bluetoothManager=null;
	
	private class ViewHolder{
		View currentIndicator;
		TextView nameText;
		TextView addressText;
		TextView connectText;
		TextView settingText;
		TextView deleteText;
	}
	
	
	/**
	 * BleController is fetched as a shared instance. The preferences are opened on the application
	 * context under a fixed store name.
	 */
	public DeviceBondAdapter(Context context,DeviceActionListener listener){
		super();
		this.context=context;
		this.devices=new ArrayList<ShippingInfo>();
		this.bluetoothManager = BleController.getInstance(context);
		this.userStore = new SettingsPrefs(context.getApplicationContext(), "torrorix_kdcn_saveUser");
		this.listener=listener;
	}
	/**
	 * The incoming list is copied, so a null argument leaves the adapter empty. The selection and
	 * the refresh both apply to the new contents.
	 */
	public void setDevices(ArrayList<ShippingInfo> devices,int selectedPosition){
		this.devices.clear();
		if(devices!=null){
			this.devices.addAll(devices);
		}
		this.selectedPosition=selectedPosition;
		notifyDataSetChanged();
	}
	public void setSelectedPosition(int selectedPosition){
		this.selectedPosition=selectedPosition;
		notifyDataSetChanged();
	}
	public ArrayList<ShippingInfo> getDevices(){
		return this.devices;
	}
	
	/**
	 * Unlike the setters, this does not call notifyDataSetChanged, so the list view redraws only
	 * on a later notify.
	 */
	public void clearDevices(){
		this.devices.clear();
	}
	
	@Override
	public int getCount() {
		return this.devices.size();
	}

	@Override
	public Object getItem(int position) {
		return getDevice(position);
	}

	/**
	 * getItemId returns the position unchanged, so this reads devices.get(position). An
	 * out-of-range position throws IndexOutOfBoundsException.
	 */
	public ShippingInfo getDevice(int position){
		return this.devices.get((int)getItemId(position));
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder=null;
		// The view holder pattern: a row is inflated and its child views are looked up once, then
		// cached in the tag for recycled rows.
		if(convertView==null){
			convertView = LayoutInflater.from(this.context)
					.inflate(R.layout.listitem_device_bond, parent,false);
			holder=new ViewHolder();
			holder.currentIndicator = convertView.findViewById(R.id.current_indicator);
			holder.nameText = (TextView) convertView.findViewById(R.id.paired_device_name);
			holder.addressText = (TextView) convertView.findViewById(R.id.paired_device_address);
			holder.connectText = (TextView) convertView.findViewById(R.id.connect_disconnect_tv);
			holder.settingText = (TextView) convertView.findViewById(R.id.settingforpaired_tv);
			holder.deleteText = (TextView) convertView.findViewById(R.id.deleteofpaired_tv);			
			convertView.setTag(holder);	
		}else{
			 holder=(ViewHolder)convertView.getTag();
		}
		if(devices!=null&&devices.size()>=1){
			holder.nameText.setText(devices.get(position).getName()+"");
			holder.addressText.setText(devices.get(position).getMacAddress()+"");
												 			
			// Example: selected row 1 while BLE is connected gives a red "disable" label and a
			// visible indicator. The same row while disconnected, or any other row, gives a blue
			// "enable" label and a hidden indicator.
			if (selectedPosition==position) {
				if (((bluetoothManager!=null)&&(bluetoothManager.getState() == BleController.STATE_CONNECTED)) ) {					
					holder.connectText.setText(this.context.getResources().getString(R.string.disable));
					holder.connectText.setTextColor(this.context.getResources().getColor(R.color.red));
					holder.currentIndicator.setVisibility(View.VISIBLE);
				} else {
					holder.connectText.setText(this.context.getResources().getString(R.string.enable));
					holder.connectText.setTextColor(this.context.getResources().getColor(R.color.skin_blue));
					holder.currentIndicator.setVisibility(View.INVISIBLE);
				}
			} else {
				holder.connectText.setText(this.context.getResources().getString(R.string.enable));
				holder.connectText.setTextColor(this.context.getResources().getColor(R.color.skin_blue));
				holder.currentIndicator.setVisibility(View.INVISIBLE);
			
			}
			// the saved device is always shown as connected
			if ((userStore!=null)&&(userStore.getWantConnectMacAddr()!=null)) {
				// Example: if the saved address sits at index 2, row 2 turns red "disable"
				// whatever the BLE state, but its indicator keeps the visibility chosen above.
				if (StringUtil.findDeviceIndex(this.devices, userStore.getWantConnectMacAddr())==position) {
					holder.connectText.setText(this.context.getResources().getString(R.string.disable));
					holder.connectText.setTextColor(this.context.getResources().getColor(R.color.red));
				}
			} else {
				// With no saved address, even a selected, connected row is reset to "enable" and
				// its indicator is hidden.
				holder.connectText.setText(this.context.getResources().getString(R.string.enable));
				holder.connectText.setTextColor(this.context.getResources().getColor(R.color.skin_blue));
				holder.currentIndicator.setVisibility(View.INVISIBLE);
			}
			
			// Listeners are reassigned on every bind because recycled views would otherwise report
			// the position of the row they were last bound to.
			holder.connectText.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					if(listener!=null){
						listener.onConnectClick(position);
					}
				}
			});
			
			holder.settingText.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(listener!=null){
						listener.onSettingClick(position);
					}
				}
			});
			
			holder.deleteText.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(listener!=null){
						listener.onDeleteClick(position);
					}
				}
			});
		}
		return convertView;
	}

	
	/**
	 * Each callback receives the adapter position, which indexes into getDevices().
	 */
	public interface DeviceActionListener{
		void onConnectClick(int position);
		void onSettingClick(int position);
		void onDeleteClick(int position);
	}
}

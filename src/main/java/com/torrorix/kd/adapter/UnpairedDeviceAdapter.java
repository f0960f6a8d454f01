/*
 * Collects BluetoothDevice results for a list of devices not yet paired. addDevice appends a
 * device only if the list does not already contain it, and takes the caller's RSSI and pair-state
 * maps, both keyed by MAC address. getView shows the name, falling back to a string resource when
 * it is blank, plus the address. It then shows the RSSI number with a banded signal icon and a
 * pair or pair-again label, drawing on each map only when it is non-empty.
 */
package com.torrorix.kd.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrorix.kd.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UnpairedDeviceAdapter extends BaseAdapter{

	private Context context=null;
	public ArrayList<BluetoothDevice> devices=null;
	/**
	 * Starts as an empty map but is replaced by the caller's map on each addDevice.
	 */
	private Map<String,Integer> rssiMap=null;
	
	/**
	 * Stays null until the first addDevice, so pair labels are skipped until then.
	 */
	private Map<String,Integer> pairStateMap=null;
	
	private class ViewHolder{
		ImageView signalIcon;
		TextView signalValue;
		TextView deviceAddress;
		TextView deviceName;
		TextView pairText;
	}
	
	public UnpairedDeviceAdapter(Context context){
		this.context=context;
		this.devices=new ArrayList<BluetoothDevice>();
		this.rssiMap=new HashMap<String,Integer>();
	}
	/**
	 * The maps are stored by reference, not copied, so later changes by the caller show on the
	 * next redraw.
	 */
	public void addDevice(BluetoothDevice device,Map<String, Integer> rssiMap,Map<String, Integer> pairStateMap){
		// List.contains uses equals, so a device already present is not added again.
		if(!devices.contains(device)){
			devices.add(device);
		}
		this.rssiMap=rssiMap;
		this.pairStateMap=pairStateMap;
		notifyDataSetChanged();
	}
	
	public BluetoothDevice getDevice(int position){
		return devices.get(position);
	}
	
	/**
	 * notifyDataSetChanged runs even when the device was not in the list.
	 */
	public void removeDevice(BluetoothDevice device){
		if(devices.contains(device)){
			devices.remove(device);
		}
		notifyDataSetChanged();
	}
	public void clear(){
		devices.clear();
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int position) {
		return getDeviceAt(position);
	}
	
	public BluetoothDevice getDeviceAt(int position) {
		return devices.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder=null;
		if(null==convertView){
			convertView = LayoutInflater.from(this.context).inflate(R.layout.listitem_deviceunpaired, parent,false);
			holder=new ViewHolder();
			holder.signalIcon=(ImageView)convertView.findViewById(R.id.sign_iv);
			holder.signalValue=(TextView)convertView.findViewById(R.id.sign_value);
			holder.deviceAddress=(TextView)convertView.findViewById(R.id.device_address);
			holder.deviceName=(TextView)convertView.findViewById(R.id.device_name);
			holder.pairText=(TextView)convertView.findViewById(R.id.pair_tv);
			convertView.setTag(holder);	
		}else{
			 holder=(ViewHolder)convertView.getTag();
		}
		if((devices!=null)&&(devices.size()>=1)){
			BluetoothDevice device=devices.get(position);
			String deviceName = device.getName();
			if (deviceName != null && deviceName.length() > 0) {
				holder.deviceName.setText(deviceName);
			} else {
				holder.deviceName.setText(R.string.unknown_device);
			}
			holder.deviceAddress.setText(device.getAddress());
			
			// RSSI is shown only once the map has at least one entry.
			if((rssiMap!=null)&&(rssiMap.size()>=1)){				  
				int rssi=rssiMap.get(device.getAddress());
				holder.signalValue.setText(""+rssi);
					// pick the signal icon by RSSI band (dBm)
					if (rssi < 0 && rssi >= -65) {
						holder.signalIcon.setImageResource(R.drawable.signal_level4);
					}else if (rssi < -65 && rssi >= -75) {
						holder.signalIcon.setImageResource(R.drawable.signal_level3);
					}else if (rssi < -75 && rssi >= -85) {
						holder.signalIcon.setImageResource(R.drawable.signal_level2);
					}else if (rssi < -85 && rssi >= -95) {
						holder.signalIcon.setImageResource(R.drawable.signal_level1);
					} else if (rssi < -95) {
						holder.signalIcon.setImageResource(R.drawable.signal_level0);
					}
			}
			
			if((pairStateMap!=null)&&(pairStateMap.size()>=1)){				  
				int pairState=pairStateMap.get(device.getAddress());
				// State 0 shows the pair-again text; any other value shows the plain pair text.
				if (pairState == 0) {
					holder.pairText.setText(R.string.pair_again);
				} else {
					holder.pairText.setText(R.string.pair);
				}
			}
		}
		return convertView;
	}
}

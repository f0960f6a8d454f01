/*
 * Feeds a list with discovered Bluetooth devices, each row showing name, address, RSSI value and a
 * signal-strength icon. Callers add or remove devices one at a time, and each change calls
 * notifyDataSetChanged so the list redraws. addDevice also replaces the shared RSSI map. getView
 * reads the device at the row's position and looks up its RSSI in that map by hardware address, so
 * once the map is non-empty it must hold an entry for every listed address. Rows are recycled
 * through a ViewHolder kept in the row view's tag.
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

public class BluetoothDeviceAdapter extends BaseAdapter {
	private Context context = null;

	/**
	 * Public and mutable, so callers can change it directly; such a change reaches the list only
	 * after notifyDataSetChanged.
	 */
	public ArrayList<BluetoothDevice> devices;
	
	/**
	 * Keyed by device address; addDevice replaces the whole map instead of merging entries.
	 */
	private Map<String, Integer> rssiMap;
	
	@Override
	public Object getItem(int position) {
		return getDeviceAt(position);
	}
	
	public BluetoothDeviceAdapter(Context context) {
		this.context = context;
		devices = new ArrayList<BluetoothDevice>();
		rssiMap = new HashMap<String, Integer>();
	}

	/**
	 * Adds the device only when an equal one is not already listed, so repeated scan results for
	 * one device refresh its RSSI without adding a duplicate row. The given map becomes the
	 * adapter's map by reference.
	 */
	public void addDevice(BluetoothDevice device, Map<String, Integer> rssi) {
		if (!devices.contains(device)) {
			devices.add(device);
		}
		this.rssiMap=rssi;
		notifyDataSetChanged();
	}

	public BluetoothDevice getDevice(int position) {
		return devices.get(position);
	}

	public void removeDevice(BluetoothDevice device) {
		if (devices.contains(device)) {
			devices.remove(device);			
		}
		notifyDataSetChanged();	
	}

	public void clearDevices() {
		devices.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return devices.size();
	}

	public BluetoothDevice getDeviceAt(int index) {
		return devices.get(index);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		BluetoothDevice device = null;
		// Inflating with the parent but false takes the parent's layout params without attaching
		// the row; the holder caches the view lookups so recycled rows skip findViewById.
		if (convertView == null) {
			convertView = LayoutInflater.from(this.context).inflate(
					R.layout.listitem_device, parent, false);

			holder = new ViewHolder();
			holder.signalIcon = (ImageView) convertView
					.findViewById(R.id.sign_iv);
			holder.rssiView = (TextView) convertView.findViewById(R.id.sign_value);
			holder.addressView = (TextView) convertView
					.findViewById(R.id.device_address);
			holder.nameView = (TextView) convertView
					.findViewById(R.id.device_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		if ( devices != null && devices.size() >=1 ){
			device = devices.get(position);
			final String deviceName = device.getName();
			if (deviceName != null && deviceName.length() > 0)
				holder.nameView.setText(deviceName);
			else
				holder.nameView.setText(R.string.unknown_device);
			holder.addressView.setText(device.getAddress());
			
			//显示RSSI
			if(rssiMap!=null && rssiMap.size()>=1){
				// Unboxing the Integer requires every listed address to be present whenever the
				// map is non-empty.
				int rssi=rssiMap.get(device.getAddress());
				holder.rssiView.setText(""+rssi);
				
				// Example: -70 fails the first range, falls in [-75, -65) and shows level 3. A
				// value of 0 or above matches no branch and leaves the icon as it was, which on a
				// recycled row is the previous device's icon.
				if (rssi < 0 && rssi >= -65) {
					holder.signalIcon.setImageResource(R.drawable.signal_level4);
				} else if (rssi < -65 && rssi >= -75) {
					holder.signalIcon.setImageResource(R.drawable.signal_level3);
				} else if (rssi < -75 && rssi >= -85) {
					holder.signalIcon.setImageResource(R.drawable.signal_level2);
				} else if (rssi < -85 && rssi >= -95) {
					holder.signalIcon.setImageResource(R.drawable.signal_level1);
				} else if (rssi < -95) {
					holder.signalIcon.setImageResource(R.drawable.signal_level0);
				} 
			}			
		}
		return convertView;
	}

	private class ViewHolder {
		ImageView signalIcon;
		TextView rssiView;
		TextView nameView;
		TextView addressView;
	}
	
}

/*
 * Shows the discovery tab, where four tappable rows open the new-product, video, support-center
 * and Bluetooth screens. initViews runs from onCreateView: it wires the rows to onClick and looks
 * up a BluetoothAdapter. onClick later reads that adapter to choose between asking the system to
 * turn Bluetooth on and opening the BLE settings screen. One Intent field is re-targeted for each
 * navigation, and onResume/onPause report the page to MobclickAgent.
 */
package com.torrorix.kd.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torrorix.kd.R;
import com.torrorix.kd.activity.KdNewProductGroupActivity;
import com.torrorix.kd.activity.KdVideoCenterActivity;
import com.torrorix.kd.activity.SettingForBleActivity;
import com.torrorix.kd.activity.SupportCentersActivity;
import com.torrorix.kd.util.SystemUtils;
import com.torrorix.kd.util.ToastUtils;
import com.umeng.analytics.MobclickAgent;

/*发现Freagment*/
public class DiscoveryFragment extends Fragment implements View.OnClickListener {
	/**
	 * Inflated only on the first onCreateView and kept afterwards, so every later call returns
	 * this same view.
	 */
	private View rootView = null;
	
	// 请求启用蓝牙radio
    private static final int REQUEST_CODE_ENABLE_BT = 4;
	/**
	 * Set in initViews. It stays null when the device reports no Bluetooth service or adapter, and
	 * onClick then skips the enable prompt.
	 */
	private BluetoothAdapter bluetoothAdapter;

    /**
     * Shared by every navigation in onClick: setClass replaces the target each time, and no extras
     * are ever put on it.
     */
    private Intent intent = null;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		  if (rootView == null) {   
			  rootView = inflater.inflate(R.layout.fragment_discovery, container, false);   
		  }
		  // Runs on every call, not just after the first inflate, so the listeners, the Intent and
		  // the adapter lookup are redone whenever the view is handed out again.
		  initViews();
		  return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void initViews() {
		intent = new Intent();

        rootView.findViewById(R.id.newproduct_ll).setOnClickListener(this);
		rootView.findViewById(R.id.supportcenter_ll).setOnClickListener(this);
		rootView.findViewById(R.id.videocenter_ll).setOnClickListener(this);
		rootView.findViewById(R.id.bluetoothset_rl).setOnClickListener(this);
		
		//4.3以上BLE
		if(SystemUtils.getSdkVersion()>=Build.VERSION_CODES.JELLY_BEAN_MR2){
			// On API 18 and above the adapter comes from the BluetoothManager system service. If
			// getSystemService returns null, the error is logged and bluetoothAdapter keeps
			// whatever value it already had. Older releases use BluetoothAdapter.getDefaultAdapter
			// instead.
			BluetoothManager bluetoothManager = null;
			if(bluetoothManager==null){
				bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
		           if (bluetoothManager == null) {
		        	   	Log.e("kdlog", "Unable to initialize BluetoothManager.");
		           }
			}
			if (bluetoothManager != null) {
				bluetoothAdapter = bluetoothManager.getAdapter();
			}
		}else{
			//4.3以前传统蓝牙
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
	}
	
	@Override
	public void onClick(View v) {
        switch (v.getId()) {
		
		case R.id.bluetoothset_rl:	//蓝牙设置
			
			// BLE needs API 18 (JELLY_BEAN_MR2); below that the tap only shows the not-supported
			// toast.
			if(SystemUtils.getSdkVersion()>=Build.VERSION_CODES.JELLY_BEAN_MR2){
				// Only an adapter that is present but disabled triggers the system enable prompt.
				// An enabled adapter, or a null one, goes straight to SettingForBleActivity.
				if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
		            Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		            getActivity().startActivityForResult(enableBTIntent, REQUEST_CODE_ENABLE_BT);
		        }else{
		        	intent.setClass(getActivity(), SettingForBleActivity.class);
					startActivity(intent);
					// Called right after starting the activity so that push_in/push_out replaces
					// the default transition; each screen opened from this fragment uses the same
					// pair.
					getActivity().overridePendingTransition(R.anim.push_in, R.anim.push_out);
		        }
			}else{
				//非BLE设备
				ToastUtils.show(getActivity(), getResources().getString(R.string.error_sdk_not_supported));
			}
			
			break;
			
		case R.id.newproduct_ll:	//新品
			intent.setClass(getActivity(), KdNewProductGroupActivity.class);
			getActivity().startActivity(intent);
			getActivity().overridePendingTransition(R.anim.push_in, R.anim.push_out);
			break;
		case R.id.videocenter_ll:	//视频教学
			intent.setClass(getActivity(), KdVideoCenterActivity.class);
			getActivity().startActivity(intent);
			getActivity().overridePendingTransition(R.anim.push_in, R.anim.push_out);
			break;
		case R.id.supportcenter_ll:	//客服中心
			intent.setClass(getActivity(), SupportCentersActivity.class);
			getActivity().startActivity(intent);
			getActivity().overridePendingTransition(R.anim.push_in, R.anim.push_out);
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode,data);
		// No request code is handled here; every value falls through to default.
		switch (requestCode) {
		
		default:
			break;
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		//友盟页面session
		MobclickAgent.onPageStart("DiscoveryFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		// The page name must match the one passed to onPageStart in onResume, so the analytics
		// session opened there is the one closed here.
		MobclickAgent.onPageEnd("DiscoveryFragment");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}

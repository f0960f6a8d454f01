/*
 * Lets the user find, pair, connect, switch and remove Bluetooth LE devices. Paired devices are
 * kept in a local database, and the address to reconnect to is kept in preferences. Tapping the
 * search icon runs a timed LE scan whose results, filtered by device name, fill the unpaired list;
 * picking one asks for a pairing word and then connects through the shared BleController.
 * BleController reports status codes through onCodeReceived, which forwards them to ConnectHandler
 * on the main thread, where the loading dialog, connect timeout, saving of new pairings and
 * reconnect retries are driven. onResume registers this activity as a callback and reconnects to
 * the saved address, and onPause unregisters it and stops scanning.
 */
package com.torrorix.kd.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torrorix.kd.R;
import com.torrorix.kd.adapter.DeviceBondAdapter;
import com.torrorix.kd.adapter.UnpairedDeviceAdapter;
import com.torrorix.kd.bean.ShippingInfo;
import com.torrorix.kd.ble.BleController;
import com.torrorix.kd.callback.StatusCallback;
import com.torrorix.kd.storage.DeviceDbHelper;
import com.torrorix.kd.storage.SettingsPrefs;
import com.torrorix.kd.util.StringUtil;
import com.torrorix.kd.util.SystemUtils;
import com.torrorix.kd.util.ToastUtils;
import com.torrorix.kd.view.AlertDialogBuilder;
import com.torrorix.kd.view.LoadingDialog;
import com.torrorix.kd.view.MyListView;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements StatusCallback so BleController can report to it, and DeviceActionListener for the
 * connect, settings and delete buttons on each paired row.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class SettingForBleActivity extends BaseSwipeBackActivity implements View.OnClickListener, AdapterView.OnItemClickListener, DeviceBondAdapter.DeviceActionListener,StatusCallback {
	private static final String TAG = "SettingForBleActivity";
	/**
	 * Used both as the total discovery scan length and as the connect timeout: 20000 ms.
	 */
	private static final long SCAN_PERIOD_MS = 20000;
	/**
	 * Request code for the enable-Bluetooth prompt started in onResume; onActivityResult checks
	 * it.
	 */
	private static final int REQUEST_CODE_ENABLE_BT = 1;
	private ProgressBar scanProgressBar;
	private ImageView searchImage = null;
	private TextView promptText = null;
	private MyListView pairedListView = null;
	private MyListView newListView = null;
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Per scanned address: 1 when the address is not in the paired list, 0 when it already is;
	 * handed to the unpaired-list adapter with each result.
	 */
	private Map<String,Integer> pairStateMap;

	/**
	 * Created during field initialisation, before onCreate, so every runnable and the scan
	 * callback can post to it; it runs on the main thread's looper.
	 */
	private Handler handler = new ConnectHandler(this);
    /**
     * What-code of the timeout message, handled as case 0 in ConnectHandler.
     */
    public static int MSG_CONNECT_TIMEOUT = 0;
	private DeviceBondAdapter pairedAdapter =null;
	private UnpairedDeviceAdapter newDeviceAdapter =null;
	private boolean scanning = false;
	/**
	 * Latest signal strength per scanned address, overwritten on each new result for that address.
	 */
	private Map<String, Integer> newDeviceRssi = null;
	/**
	 * Paired devices as read from deviceStore; positions in this list are the row positions shown
	 * by pairedAdapter.
	 */
	private ArrayList<ShippingInfo> pairedDevices=null;
	/**
	 * Position of the paired row to highlight, or -1 for none.
	 */
	private int selectedIndex = 0;
	private BleController bleService=null;	
	public  static int DIALOG_THEME = AlertDialog.THEME_HOLO_LIGHT;
	private DeviceDbHelper deviceStore=null;
	private SettingsPrefs userPrefs=null;
	private LoadingDialog loadingDialog=null;
	public static  String DEVICE_ADDRESS_KEY="device_address";
	/**
	 * Address currently being connected or reconnected to.
	 */
	private String connectingAddress=null;
	/**
	 * True from an accepted pairing word until the next connected status, which then saves the
	 * device as paired; onConnectClick clears it for ordinary connects.
	 */
	private boolean pairing=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps the screen on while this activity is in front.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		statusBarHelper.setTranslucentStatus(true);
		statusBarHelper.setTintResource(R.color.title_bg);

        setContentView(R.layout.activity_settingforblueth);

		initViews();
        
	}
	
	
    @SuppressLint("NewApi")
	private void initViews() {
    	findViewById(R.id.backid).setOnClickListener(this);
    	userPrefs=new SettingsPrefs(getApplicationContext(), "torrorix_kdcn_saveUser");
    	loadingDialog=LoadingDialog.createDialog(this);
		deviceStore = new DeviceDbHelper(this);
		pairStateMap = new HashMap<String,Integer>();
		newDeviceRssi = new HashMap<String, Integer>();

		scanProgressBar = (ProgressBar) findViewById(R.id.scanstate_progressbar);
		promptText=(TextView)findViewById(R.id.prompt_state);
		searchImage=(ImageView)findViewById(R.id.search);
		pairedListView = (MyListView) findViewById(R.id.pairedlistView);
		newListView= (MyListView)findViewById(R.id.newlistView);
		pairedAdapter=new DeviceBondAdapter(getApplicationContext(),this);
		newDeviceAdapter=new UnpairedDeviceAdapter(getApplicationContext());
		newListView.setAdapter(newDeviceAdapter);
		newListView.setOnItemClickListener(this);
		searchImage.setOnClickListener(this);


		if (SystemUtils.getSdkVersion() < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			ToastUtils.show(this,getResources().getString(R.string.error_sdk_not_supported));
			finish();
		} else {
			final BluetoothManager bluetoothManager;
			bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
			}
			bluetoothAdapter = bluetoothManager.getAdapter();
			// bleService is only assigned here, so below API 18 it stays null, which the null
			// checks elsewhere rely on.
			bleService = BleController.getInstance(this);
		}
		// finish() only schedules closing; the rest of onCreate still runs after it.
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			ToastUtils.show(this,getResources().getString(R.string.error_bluetooth_not_supported));
			finish();
		}
    }


	@Override
	public void onClick(View v) {
		int viewId=v.getId();
		switch (viewId) {
		case R.id.backid:
			if (handler != null) {
				// Cancels pending scan and timeout runnables so none of them fires after finish.
				handler.removeCallbacks(stopScanTask);
				handler.removeCallbacks(restartScanTask);
				handler.removeCallbacks(connectTimeoutTask);
			}
			scanLeDevice(false);
			finish();
			overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
			break;
			
        case R.id.search:
    		// The search icon toggles: while scanning it stops the scan and resets the icon, text
    		// and progress bar; otherwise it starts a new scan.
    		if (scanning == true) {
    	    	if (handler != null) {
    				handler.removeCallbacks(stopScanTask); 
    				handler.removeCallbacks(restartScanTask); 
    			}
    			promptText.setText(getString(R.string.start_discover));
    			searchImage.clearAnimation();
    			searchImage.setImageResource(R.drawable.searchkey_selector);
    			scanProgressBar.setVisibility(View.INVISIBLE);
    			scanLeDevice(false);
    		} else {
				// push the reconnect counter past its limit while scanning
				BleController.reconnectCount = 5;
				// With the counter set to 5 above, the next disconnect status in ConnectHandler
				// fails its <= 4 test, so instead of retrying it resets the counter to 0 and shows
				// the timeout message.
				if (bleService != null) {
					bleService.setScan(false, null);
				}
    		    promptText.setText(getString(R.string.stop_discover));
    		    if (handler != null) {
    				handler.removeCallbacks(stopScanTask); 
    				handler.removeCallbacks(restartScanTask); 
    			}
    		    scanLeDevice(false);
            	scanProgressBar.setVisibility(View.VISIBLE);
            	// Clears old results so the list only shows devices seen in this scan.
            	newDeviceAdapter.clear();
            	Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.searching);
    	        LinearInterpolator lin = new LinearInterpolator();
    	        operatingAnim.setInterpolator(lin);
    			searchImage.setImageResource(R.drawable.discoverying);
    			searchImage.startAnimation(operatingAnim);
    			scanLeDevice(true);      			
    		}  			
    		break;

		default:
			break;
		}	
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (bleService != null && bleService.getState() == BleController.STATE_CONNECTED) {
			bleService.disconnect();
	    	pairedAdapter.setSelectedPosition(-1);
		}

		BluetoothDevice device=newDeviceAdapter.getDevice(position);
		// do/while(false) lets each break act as an early exit past the remaining steps.
		do{
			if (device == null) break;
			if (scanProgressBar != null) {
				scanProgressBar.setVisibility(View.INVISIBLE);
			}
			searchImage.clearAnimation();
			searchImage.setImageResource(R.drawable.searchkey_selector);
			promptText.setText(getString(R.string.start_discover));
			if (handler != null) {
				handler.removeCallbacks(stopScanTask);
				handler.removeCallbacks(restartScanTask);
			}
			this.scanLeDevice(false);
			if (device == null || device.getAddress() == null) break;

			if (app != null) {
				// The chosen device is stored on app so ConnectHandler can read its address and
				// name when the connected status arrives.
				app.setDevice(device);
			}
			connectingAddress=device.getAddress();
			showPairPasswordDialog(device.getAddress());
		} while (false);
	}


	@SuppressLint("NewApi")
	public void scanLeDevice(final boolean enable) {
		if (enable) {
			// Stops scanning after a pre-defined scan period.
			handler.postDelayed(stopScanTask, SCAN_PERIOD_MS);
			handler.postDelayed(restartScanTask, 5*1000);
			scanning = true;
			bluetoothAdapter.startLeScan(leScanCallback);
		} else if (scanning) {
			scanning = false;
			bluetoothAdapter.stopLeScan(leScanCallback);
		}
	}
	
	@Override
	public void onConnectClick(final int position) {
		pairing=false;//connect paired device
		if (handler != null) {handler.removeCallbacks(connectTimeoutTask);}
		selectedIndex = position;
		connectDevice(selectedIndex);
	}

	@Override
	public void onSettingClick(final int position) {
    	if (bleService != null && bleService.getState() == BleController.STATE_CONNECTED) {
    		if ((pairedDevices != null) && (position == StringUtil.findDeviceIndex(pairedDevices, userPrefs.getWantConnectMacAddr()))) {
	        	if ((pairedDevices != null) && pairedDevices.size() >= 1) {
	        		Intent intent = new Intent(SettingForBleActivity.this,SettingForManageKDActivity.class);
	        		intent.putExtra("paired_devicename",pairedDevices.get(position).getName());
					intent.putExtra("paired_devicemacaddr", pairedDevices.get(position).getMacAddress());
		        	startActivity(intent);
	        		overridePendingTransition(R.anim.push_in, R.anim.push_out);   			
	        	}
    		} else{
    			ToastUtils.show(SettingForBleActivity.this,getResources().getString(R.string.not_connected));
    		} 
    	} else {
			ToastUtils.show(SettingForBleActivity.this,getResources().getString(R.string.not_connected));
		}
	}

	@Override
	public void onDeleteClick(final int position) {
		if (pairedDevices == null || pairedDevices.size() == 0) {
			selectedIndex = -1;
			pairedAdapter.setDevices(pairedDevices, selectedIndex);
		} else {
	    	
	    	new AlertDialogBuilder(this).create()
	    	.setTitle("")
			.setMessage(getResources().getString(R.string.delete_paired_warnning))
			.setPositiveButton(getResources().getString(R.string.ok), 
			    			           new View.OnClickListener() {
							@Override
							public void onClick(View v) {
			    	    		// Deleting the saved device also disconnects it and clears the
			    	    		// saved address, so onResume will not reconnect to it.
			    	    		if (userPrefs.getWantConnectMacAddr() != null) {
				    	    		if (userPrefs.getWantConnectMacAddr().equalsIgnoreCase(pairedDevices.get(position).getMacAddress())) {
				    	    			bleService.disconnect();
				    	    			userPrefs.setWantConnectMacAddr(null);
				    	    		}
			    	    		}
			    	    		
								deviceStore.deleteDevice(pairedDevices.get(position).getMacAddress());		
								// Reloads from the store instead of removing from the list, so
								// positions match the database again.
								pairedDevices=deviceStore.queryAllDevices();
						    	// Recomputes the highlight because positions shift after a delete:
						    	// a connected device at index 3 with row 1 deleted moves to index
						    	// 2.
						    	if (bleService.getState() == BleController.STATE_CONNECTED && (app.getDevice() != null)) {
							    	selectedIndex = StringUtil.findDeviceIndex(pairedDevices,app.getDevice().getAddress());
						    	} else {
						    		selectedIndex =-1;
						    	}
								int len = 0;
								if (pairedDevices!= null) {
									len = pairedDevices.size();
								}
						    	
								pairedAdapter.setDevices(pairedDevices, selectedIndex);
							}}
			    	        )
			.setNegativeButton(getResources().getString(R.string.cancel), 
    			           new View.OnClickListener() {
						@Override
						public void onClick(View v) {
						}}
        	    		)
    		.show();
			
		}
	}

	@Override
	public void onProgress(int value) {
	}

	@Override
	public void onError(int error) {
	}

	@Override
	public void onCodeReceived(int code) {
		// Wraps the status code in arg1 of message 101 so ConnectHandler handles it on the main
		// thread.
		handler.obtainMessage(101, code, -1).sendToTarget();
	}
    /**
     * Main-thread handler for three message kinds: 0 is the connect timeout, 101 is a
     * BleController status with the code in arg1, and 1 stops the discovery scan UI.
     */
    private static class ConnectHandler extends Handler {
    	SettingForBleActivity activity = null;
        WeakReference<SettingForBleActivity> activityRef;
        public ConnectHandler(SettingForBleActivity activity) {
            activityRef = new WeakReference<SettingForBleActivity>(activity);
    		this.activity = activityRef.get();
        }
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            switch (msg.what) {
            // Connect timeout, posted by connectTimeoutTask 20000 ms after a connecting or
            // reconnect step unless a later status removed it first.
            case 0:
                if (activity.handler != null)
                    activity.handler.removeCallbacks(activity.connectTimeoutTask);
                if (activity.loadingDialog != null && activity.loadingDialog.isShowing()) {
                    activity.loadingDialog.dismiss();
                }
                ToastUtils.show(
                        activity,
                        activity.getResources().getString(
                                R.string.cant_connect_timeout));
            	break;
                
            case  101:
                switch (msg.arg1) {
                case 0:
                    // connecting
    				activity.handler.removeCallbacks(activity.connectTimeoutTask);
                    // Removing the pending timeout before posting a new one keeps only one timeout
                    // queued when several connecting statuses arrive.
                    if (activity.loadingDialog != null && !activity.loadingDialog.isShowing()) {
                        activity.loadingDialog.show(); //connecting
                    }
                    activity.handler.postDelayed(activity.connectTimeoutTask, SCAN_PERIOD_MS);
                    break;
                case 1:
                    // connected
                	Log.i(TAG, "connected");
        			ToastUtils.show(activity,activity.getResources().getString(R.string.connected));
        			activity.handler.removeCallbacks(activity.connectTimeoutTask);
                    if (activity.loadingDialog != null && activity.loadingDialog.isShowing()) {
                        activity.loadingDialog.dismiss();
                    }
                    // Only a connect started from the pairing-word dialog saves the device; the
                    // flag is cleared first so later reconnects do not save again.
                    if (activity.pairing && (activity.app.getDevice() != null)) {
                    	activity.pairing = false;
                        // The new device becomes the saved address that onResume and the reconnect
                        // retries use.
                        activity.userPrefs.setWantConnectMacAddr(activity.app.getDevice().getAddress());

    					int i = 0;
    		            boolean isNewDevice=true;
    					
    					// Checks the whole list; any case-insensitive address match means the
    					// device is already paired.
    					for (; i < activity.pairedDevices.size(); i ++) {
    						if (activity.pairedDevices.get(i).getMacAddress().equalsIgnoreCase(activity.app.getDevice().getAddress())) {
    							isNewDevice=false;
    						}
    					}
    					
    					ShippingInfo newDeviceInfor=new ShippingInfo();
    					newDeviceInfor.setMacAddress(activity.app.getDevice().getAddress());
    					newDeviceInfor.setName(activity.app.getDevice().getName());
    					// Every record written here gets the same fixed value and an empty other
    					// field. Only the address in getMacAddress and the name come from the device.
    					newDeviceInfor.setPassword("111111");
    					newDeviceInfor.setOther("");
    		            // A new device is inserted into the store and appended to the in-memory
    		            // list; a known one is updated in the store and the list is reloaded.
    		            if (isNewDevice) {//append data
        					activity.deviceStore.insertDevice(newDeviceInfor);
        					activity.newDeviceAdapter.clear();
        					activity.pairedDevices.add(newDeviceInfor);
        			    	if (activity.bleService.getState() == BleController.STATE_CONNECTED && (activity.app.getDevice() != null)) {
        						activity.selectedIndex = StringUtil.findDeviceIndex(activity.pairedDevices,activity.app.getDevice().getAddress());
        			    	} else {
        			    		activity.selectedIndex =-1;
        			    	}
        					activity.pairedAdapter.setDevices(activity.pairedDevices, activity.selectedIndex);
    		            } else {//update data
        					activity.deviceStore.updateDevice(newDeviceInfor,activity.app.getDevice().getAddress());
        					activity.newDeviceAdapter.clear();
        					activity.pairedDevices=activity.deviceStore.queryAllDevices();
        			    	if (activity.bleService.getState() == BleController.STATE_CONNECTED && (activity.app.getDevice() != null)) {
        						activity.selectedIndex = StringUtil.findDeviceIndex(activity.pairedDevices,activity.app.getDevice().getAddress());
        			    	} else {
        			    		activity.selectedIndex =-1;
        			    	}
        					activity.pairedAdapter.setDevices(activity.pairedDevices, activity.selectedIndex);
    		            }
                        
                    } else {//not pairing: mark the saved device as selected
                        // Not a pairing connect: highlight the saved device's row at the position
                        // findDeviceIndex returns for the saved address.
                        if (activity.userPrefs.getWantConnectMacAddr() != null) {
                            activity.pairedAdapter.setSelectedPosition(StringUtil.findDeviceIndex(activity.pairedDevices,activity.userPrefs.getWantConnectMacAddr()));
                        }
                        if (activity.newDeviceAdapter != null) {
                            activity.newDeviceAdapter.clear();
                        }
                    }
 
                    break;
                case 2:
                	// unable to connect devices
                	ToastUtils.show(activity,activity.getResources().getString(R.string.unable_connect_device));
    				activity.handler.removeCallbacks(activity.connectTimeoutTask);
                    if (activity.loadingDialog != null && activity.loadingDialog.isShowing()) {
                        activity.loadingDialog.dismiss();
                    }
                    // After a failed connect, the highlight is moved back to the saved device's
                    // row and the list redrawn.
                    if (activity.userPrefs.getWantConnectMacAddr() != null) {
                        activity.pairedAdapter.setSelectedPosition(StringUtil.findDeviceIndex(activity.pairedDevices,activity.userPrefs.getWantConnectMacAddr()));
                    }
                    if (activity.pairedAdapter != null) {
                        activity.pairedAdapter.notifyDataSetChanged();
                    }
                    break;
                case 3:
                	// device disconnected
                    if (activity.bleService != null
                            && activity.bleService.getState() == BleController.STATE_CONNECTED) {
                        break;
                    }

    				// Reached only when BleController is not connected; a disconnect status that
    				// arrives while still connected is ignored by the break above.
    				activity.handler.removeCallbacks(activity.connectTimeoutTask);
                    if (activity.loadingDialog != null && activity.loadingDialog.isShowing()) {
                        activity.loadingDialog.dismiss();
                    }
                    // A disconnect during pairing does nothing more; without a saved address there
                    // is nothing to reconnect to.
                    if ((activity.pairing) && (activity.app.getDevice() != null)) {
                    	;
                    } else if (activity.userPrefs != null && activity.userPrefs.getWantConnectMacAddr() != null) {
                        // Retry limit: the counter goes 0 to 1 up to 4 to 5 over five retries,
                        // each asking BleController to scan for the saved address with a 20000 ms
                        // timeout; at 5 the next disconnect resets it to 0 and reports failure.
                        if (BleController.reconnectCount <= 4) {
                            BleController.reconnectCount ++;
                            activity.connectingAddress = activity.userPrefs.getWantConnectMacAddr();
                            if (activity.connectingAddress != null) {
                                ToastUtils.show(activity, activity.getResources().getString(
                                        R.string.keep_kd_on));
                                activity.handler.postDelayed(activity.connectTimeoutTask, SCAN_PERIOD_MS);
                                if (activity.bleService != null) {
                                	activity.bleService.setScan(true, activity.connectingAddress);
                                }
                            }
                        } else {
                            BleController.reconnectCount = 0;
                            ToastUtils.show(activity,activity.getResources().getString(R.string.unable_connect_timeout));
                        }
                    }
                    break;

                // Codes 4 and 5 only show one message each; no connection state changes here.
                case 4:
                	ToastUtils.show(activity,activity.getResources().getString(R.string.code_133));
                    break;
                case 5:
                	ToastUtils.show(activity,activity.getResources().getString(R.string.code_129));
                    break;
                default:
                	break;
                }
                break;
                
            // Message 1, sent by connectDevice before a connect starts, stops the discovery scan;
            // it is separate from status code 1 inside message 101.
            case 1:
    			activity.stopScanUi();
    			break;
    			
            default:
            break;
            }
        }
    }

    /**
     * Same reset as the search icon's stop branch, applied only when a scan is running.
     */
    private void stopScanUi() {
        if (scanning == true) {
	    	if (handler != null) {
				handler.removeCallbacks(stopScanTask); 
				handler.removeCallbacks(restartScanTask); 
			}
			promptText.setText(getString(R.string.start_discover));
			searchImage.clearAnimation();
			searchImage.setImageResource(R.drawable.searchkey_selector);
			scanProgressBar.setVisibility(View.INVISIBLE);
			scanLeDevice(false);
		}  
    }

    /**
     * Ends a scan after the scan period and resets the search UI; does nothing if the scan was
     * already stopped.
     */
    private Runnable stopScanTask = new Runnable()
    {
        public void run() {
        	
        	if (scanning == true) {
            	scanProgressBar.setVisibility(View.INVISIBLE);
    			searchImage.clearAnimation();
    			searchImage.setImageResource(R.drawable.searchkey_selector);
    			promptText.setText(getString(R.string.start_discover));
        		scanning =false;
        		bluetoothAdapter.stopLeScan(leScanCallback);
        	}           
        }
    };
    
    /**
     * Fires once, 5000 ms into a scan, stopping and restarting the LE scan with the same callback;
     * it is not reposted, so there is one restart per scan.
     */
    private Runnable restartScanTask = new Runnable()
    {
        public void run() {
        	if (scanning == true) {
        		scanning =false;
        		bluetoothAdapter.stopLeScan(leScanCallback);
        	}
        	
        	// After the block above scanning is false, so this always ends by starting a scan; the
        	// stop paths in onClick, onItemClick and stopScanUi remove this runnable first.
        	if (scanning == false) {
        		scanning =true;
        		bluetoothAdapter.startLeScan(leScanCallback);        		
        	}
        	
        }
    };
    
    /**
     * Turns the timeout into message 0 on the handler so ConnectHandler's timeout case does the
     * work.
     */
    private Runnable connectTimeoutTask = new Runnable()
    {
        public void run() {
            if (handler != null)
                handler.sendEmptyMessage(MSG_CONNECT_TIMEOUT);
        }
    };
    
	@Override
	public void onStateChanged(byte newState) {
	}

	@Override
	public void onBytesReceived(byte[] data) {
	}

	@Override
	public void onBytesWithTypeReceived(byte[] data, byte type) {
	}

	@Override
	public void onListReceived(ArrayList<String> list, int progress) {
	}
	
    /**
     * Each scan result is reposted to the handler so the maps and adapters are only touched on the
     * main thread.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
        	handler.post(new Runnable() {
    			@Override
    			public void run() {
    				//check paired or not
    					int i = 0;
    		            boolean isNewDevice=true;
    		            // Marks the address as already paired when any stored record matches it
    		            // case-insensitively.
    		            for(;i<pairedDevices.size();i++){
						if (pairedDevices.get(i).getMacAddress().equalsIgnoreCase(device.getAddress())) {
    		            	isNewDevice=false;
    		            }
    		            }
                        
    		            if (isNewDevice) {
			    	        pairStateMap.put(device.getAddress(), 1);
    		            } else {
			    	        pairStateMap.put(device.getAddress(), 0);
    		            }
                        
    					// Only devices whose name contains one fixed tag, or equals one fixed
    					// model name ignoring case and surrounding spaces, are listed; others are
    					// dropped, though their pair state was still recorded above.
    					if (device.getName() != null && device.getName().contains("KEYDIY")){
    						newDeviceRssi.put(device.getAddress(), rssi);
       					    newDeviceAdapter.addDevice(device, newDeviceRssi, pairStateMap);
    					} else if (device.getName() != null && ("KD600+".equalsIgnoreCase(device.getName().trim()))) {
    						newDeviceRssi.put(device.getAddress(), rssi);
       					    newDeviceAdapter.addDevice(device, newDeviceRssi, pairStateMap);
                        }
    			}
    	    });
        }
    };


	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_ENABLE_BT) {
			if (resultCode == Activity.RESULT_CANCELED) {
				finish();
				return;
			}
		}
	}

	/**
	 * Called when the system detects that this Activity is now visible.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
	    MobclickAgent.onResume(this);
	    //ensure that BLE is enabled on the device
		if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
		    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		    startActivityForResult(enableBtIntent, REQUEST_CODE_ENABLE_BT);
		}
		// Registers for BleController status callbacks; onPause removes the registration.
		if ((SystemUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) && (bleService != null)) {
			bleService.addCallback(this);
		}
 
		
    	// Reloads the paired list on every resume so it matches the store.
    	pairedDevices=deviceStore.queryAllDevices();
       if (pairedDevices != null) {
    	   pairedListView.setAdapter(pairedAdapter);
           
           // When connected, highlight the saved device. When not connected, there is no
           // highlight, and if an address is saved it connects to it, with the results coming back
           // through onCodeReceived.
           if (bleService != null && bleService.getState() == BleController.STATE_CONNECTED) {
               if (userPrefs == null) {
                    userPrefs=new SettingsPrefs(getApplicationContext(), "torrorix_kdcn_saveUser");
               }
               connectingAddress=userPrefs.getWantConnectMacAddr();
               if (connectingAddress!= null && app != null) {
                   app.setDevice(bluetoothAdapter.getRemoteDevice(connectingAddress));
               }
               selectedIndex = StringUtil.findDeviceIndex(pairedDevices,connectingAddress);
           } else {
               selectedIndex =-1;
               if (userPrefs == null) {
                    userPrefs=new SettingsPrefs(getApplicationContext(), "torrorix_kdcn_saveUser");
               }
                        
                connectingAddress=userPrefs.getWantConnectMacAddr();
                // Previously connected device.  Try to reconnect.
                if (connectingAddress!= null) {
                	if (app != null) {
                		app.setDevice(bluetoothAdapter.getRemoteDevice(connectingAddress));
                	}
                    bleService.connect(connectingAddress);
                }
           }
           pairedAdapter.setDevices(pairedDevices, selectedIndex);
       }else{
           // A null query result leaves an empty list and clears the saved address so no reconnect
           // is attempted.
           pairedDevices = new ArrayList<ShippingInfo>();
           if (userPrefs != null) {
                userPrefs.setWantConnectMacAddr(null);
           }
       }
		
	}

	@Override
	public void onBackPressed() {
		if (handler != null) {
			handler.removeCallbacks(stopScanTask);
			handler.removeCallbacks(restartScanTask);
			handler.removeCallbacks(connectTimeoutTask);
		}
		scanLeDevice(false);
		finish();
		overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
	}
	@Override
	protected void onPause() {
		super.onPause();

	    MobclickAgent.onPause(this);
		
		if (SystemUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2 && bleService != null) {
			bleService.removeCallback(this);
		}

        if (bluetoothAdapter != null && (bluetoothAdapter.isEnabled()))
        {
				scanLeDevice(false);
				scanProgressBar.setVisibility(View.INVISIBLE);
    			searchImage.clearAnimation();
    			searchImage.setImageResource(R.drawable.searchkey_selector);
    			newDeviceAdapter.clear();
        }
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
    /**
     * Asks for a pairing word. OK connects only when the trimmed input equals a fixed word
     * ignoring case, setting pairing first so the connected status saves the device; any other
     * input shows an error and does not connect. The dialog cannot be dismissed by back or an
     * outside touch.
     */
    private void showPairPasswordDialog(String deviceAddress) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this,DIALOG_THEME);
        View view = View.inflate(this, R.layout.pairpwd_input, null);

        builder.setView(view);
        builder.setCancelable(false);
        builder.setTitle(getResources().getString(R.string.pairpwd_input));
        final EditText dataInput =(EditText)view.findViewById(R.id.data_input);
        dataInput.setFocusable(true);
        dataInput.setSelection(dataInput.getText().length());
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button
                String pwd=dataInput.getText().toString().trim();
                if (pwd != null && "KEYDIY".equalsIgnoreCase(pwd)) {
                    if (deviceAddress != null) {
                        // Connect to the selected device for pairing.
                        pairing=true;
                        bleService.connect(deviceAddress);
                    }
                } else {
                    ToastUtils.show(SettingForBleActivity.this,getResources().getString(R.string.input_error));
                }
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // User cancelled the dialog
                }
            });
        builder.show();
    }

 
    /**
     * Toggle logic for a paired row. If the row is the saved device, it disconnects and clears the
     * saved address. Otherwise it stops the discovery scan through message 1, saves the row's
     * address, resets the retry count and asks BleController to scan for that address, dropping an
     * existing link first. Example: saved at index 0, tapping 0 disconnects, tapping 1 switches to
     * row 1's address.
     */
    private void connectDevice(int selectedIndex) {
        if (bleService != null && bleService.getState() == BleController.STATE_CONNECTED) {
        	// A null paired list also counts as the saved-device case, so no index lookup is done
        	// on it.
        	if ((pairedDevices == null) || (selectedIndex == StringUtil.findDeviceIndex(pairedDevices,userPrefs.getWantConnectMacAddr()))) {
            	userPrefs.setWantConnectMacAddr(null);
    			bleService.disconnect();
            	pairedAdapter.notifyDataSetChanged();
            } else {//user selected a new device.
                handler.sendEmptyMessage(1);
                String macAddr=pairedDevices.get(selectedIndex).getMacAddress();
                bleService.disconnect();
    			app.setDevice(bluetoothAdapter.getRemoteDevice(macAddr));
    			userPrefs.setWantConnectMacAddr(macAddr);
    		    pairedAdapter.notifyDataSetChanged();
    		    // Reset so the five-retry budget in ConnectHandler starts fresh for this device.
    		    BleController.reconnectCount = 0;
    			ToastUtils.show(SettingForBleActivity.this,getResources().getString(R.string.isconnecting));
    			
    			// Same call ConnectHandler uses for reconnect retries; the connected status then
    			// comes back through onCodeReceived.
    			bleService.setScan(true, macAddr);
            }
        } else {//user select the device to connect.
        //if the selected device is the saved one, disconnect it.
            if (userPrefs.getWantConnectMacAddr() != null) {
                if ((pairedDevices != null) && (selectedIndex == StringUtil.findDeviceIndex(pairedDevices,userPrefs.getWantConnectMacAddr()))) {
    	        	bleService.disconnect();
                	userPrefs.setWantConnectMacAddr(null);
                	pairedAdapter.notifyDataSetChanged();
                } else {
                    handler.sendEmptyMessage(1);
                    String macAddr=pairedDevices.get(selectedIndex).getMacAddress();
                    // Only this branch skips the connect when the stored address is null.
                    if (macAddr != null) {
                        BluetoothDevice mBleDevice=bluetoothAdapter.getRemoteDevice(macAddr);
                        app.setDevice(mBleDevice);
                        userPrefs.setWantConnectMacAddr(macAddr);
                        pairedAdapter.notifyDataSetChanged();
                        BleController.reconnectCount = 0;
                        ToastUtils.show(SettingForBleActivity.this,getResources().getString(R.string.isconnecting));
    
                        bleService.setScan(true, macAddr);
                    }
                }
    		} else {
                handler.sendEmptyMessage(1);
                String macAddr=pairedDevices.get(selectedIndex).getMacAddress();
                BluetoothDevice mBleDevice=bluetoothAdapter.getRemoteDevice(macAddr);
                app.setDevice(mBleDevice);
    			userPrefs.setWantConnectMacAddr(macAddr);
    		    pairedAdapter.notifyDataSetChanged();
    		    BleController.reconnectCount = 0;
    			ToastUtils.show(SettingForBleActivity.this,getResources().getString(R.string.isconnecting));

    			bleService.setScan(true, macAddr);
            }
        }
    }

    
}

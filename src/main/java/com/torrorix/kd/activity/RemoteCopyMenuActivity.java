/*
 * Runs the remote-copy menu screen, where each menu entry needs the connected BLE device's
 * firmware before it opens its screen. A click records the wanted action in pendingAction, then
 * either asks the device for its firmware (transfer tag 81) or starts a scan for the saved device
 * address. Controller callbacks are posted to MessageHandler, which decodes the firmware reply and
 * either opens the chosen screen or shows the version dialog. From that dialog, VersionCheckTask
 * fetches the server version, then re-queries the device with pendingAction reset to -1, so the
 * second reply is compared against the server instead of starting a screen.
 */
package com.torrorix.kd.activity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.torrorix.kd.R;
import com.torrorix.kd.ble.BleController;
import com.torrorix.kd.callback.StatusCallback;
import com.torrorix.kd.storage.SettingsPrefs;
import com.torrorix.kd.util.HttpUtil;
import com.torrorix.kd.util.StringUtil;
import com.torrorix.kd.util.SystemUtils;
import com.torrorix.kd.util.ToastUtils;
import com.torrorix.kd.view.AlertDialogBuilder;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class RemoteCopyMenuActivity extends BaseSwipeBackActivity implements
		View.OnClickListener, StatusCallback {

	/**
	 * Version text taken before the first "#|" in the server reply; its first and second
	 * dot-separated parts are used when comparing.
	 */
	private String serverVersion = "";
	/**
	 * Firmware string built from the server's first and last parts and the device's middle two
	 * parts; passed to FwUpdateActivity as "_netfir".
	 */
	private String netFirmware = "";
	private String currentFirmware = "";

	private SettingsPrefs userStore = null;
	private String deviceAddress = null;

	private BleController bleManager = null;
	private BluetoothAdapter bluetoothAdapter = null;
	/**
	 * Menu action waiting for the firmware reply; -1 means the reply is for the server comparison,
	 * and 0 means open FrequencyDetectionActivity on connect.
	 */
	private int pendingAction = -1;
	/**
	 * Action codes kept in pendingAction and mapped to a target screen in handleMessage case 2.
	 */
	private static final int DATA_DETECTION = 1;
	private static final int DATA_COMPARATIVE = 2;
	private static final int REMOTE_COPY = 3;
	private static final int REMOTE_MAKE_NEW = 4;
	/**
	 * Request code only, for the enable-Bluetooth prompt; it is compared with nothing here, so
	 * sharing the value 4 does not clash with the action codes.
	 */
	private static final int REQUEST_ENABLE_BT = 4;
	private static final int FIXED_REMOTE_EDIT = 5;
	
	/**
	 * All controller callbacks and internal steps go through this handler, so UI work and dialogs
	 * run on the main thread.
	 */
	private Handler handler = new MessageHandler(this);
	private VersionCheckTask versionTask = null;
	/**
	 * Dispatches by msg.what: 1 re-queries firmware, 2 handles a device reply, 3 to 5 show
	 * dialogs, and 101 carries a connection-state code in arg1.
	 */
	private static class MessageHandler extends Handler {

		WeakReference<RemoteCopyMenuActivity> activityRef;
		RemoteCopyMenuActivity activity;

		public MessageHandler(RemoteCopyMenuActivity activity) {
			activityRef = new WeakReference<RemoteCopyMenuActivity>(activity);
			this.activity = activityRef.get();
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (this.activity == null)
				return;

			byte[] bytes;
			int firmwareVersion;
			
			switch (msg.what) {
			// Sent by VersionCheckTask after a server version is parsed; the query is skipped
			// while the controller is busy, which it is while dialog 3 or 4 is up.
			case 1:
				if (SystemUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2 && activity.bleManager != null
						&& activity.bleManager.getState() == BleController.STATE_CONNECTED
						&& !activity.bleManager.isBusy()) {
					activity.pendingAction = -1;
					activity.bleManager.startTransfer((byte) 32, null, (short) 0, (byte) 81);
				}
				break;

			case 2:
				bytes = msg.getData().getByteArray("_byteArray");
				byte tag = msg.getData().getByte("_byteTag", (byte) 0x00);
				if (tag == 81) {
					activity.currentFirmware = String.format("%02x", bytes[3]) + "."+
							String.format("%02x", bytes[2]) +"."+
							String.format("%02x", bytes[1]) +"."+
							String.format("%02x", bytes[0]);
					
					// Only the query sent from case 1 arrives with -1, because VersionCheckTask's
					// constructor clears pendingAction.
					if(activity.pendingAction == -1){
						// compare the server's firmware build with the device's
						String[] serverParts = null, deviceParts = null ;
						if(activity.serverVersion !=null && activity.serverVersion.contains(".")) {
							serverParts = activity.serverVersion.split("\\.");
							deviceParts = activity.currentFirmware.split("\\.");
							// Stops unless the server version has at least two parts and the
							// device string has four.
							if (serverParts.length < 2 || deviceParts.length <4) break;
							activity.netFirmware = serverParts[0] + "." + deviceParts[1] + "." + deviceParts[2] + "." + serverParts[1];
							
							
							try {
								// The last parts are hex digits, as the device prints them ("0a").
								int firmwareNetVer = Integer.parseInt(serverParts[1], 16);
								int firmwareCurVer = Integer.parseInt(deviceParts[3], 16);
								// Both numbers are hex, so "0c" is 12 and "0a" is 10; the update
								// dialogs appear only when the server build is higher. Device
								// builds below 6 get dialog 4, which has no update path; others
								// get dialog 3.
								if(firmwareNetVer > firmwareCurVer){
									if(firmwareCurVer < 6){
										if(activity == null || activity.isFinishing()) break;
										activity.handler.sendEmptyMessage(4);
									}else{
										if(activity == null || activity.isFinishing()) break;
										activity.handler.sendEmptyMessage(3);
									}
								}
							} catch (Exception e) {
							}
						}
						break;
					}
					// Reached for a menu action; a parse failure leaves firmwareVersion at 0, so
					// the screen is not opened.
					String[] deviceParts = activity.currentFirmware.split("\\.");
					firmwareVersion = 0;
					try {
						firmwareVersion = Integer.parseInt(deviceParts[3], 16);
					} catch (Exception e) {
					}
					
					// Builds from 0x0A up open the screen chosen by pendingAction; for example
					// "0a" opens it and "09" shows dialog 5.
					if(firmwareVersion >= 0x0A){
						Intent intent = new Intent();
						if(activity.pendingAction == DATA_DETECTION){
							intent.setClass(activity, DataDetectActivity.class);
						}else if(activity.pendingAction == DATA_COMPARATIVE){
							intent.setClass(activity,
									DataComparativeActivity.class);

						}else if(activity.pendingAction == REMOTE_COPY){
							intent.setClass(activity,
									DisclaimerRemoteCopyActivity.class);
							
						}else if(activity.pendingAction == REMOTE_MAKE_NEW){
							intent.setClass(activity,
									RemoteCopyMakeNewActivity.class);
						}else if(activity.pendingAction == FIXED_REMOTE_EDIT){
							intent.setClass(activity,
									RemoteByChipEditorActivity.class);
						}
						activity.startActivity(intent);
						activity.overridePendingTransition(R.anim.push_in,
								R.anim.push_out);
					}else{
						// Dialog 5 offers the server check that may lead to a firmware update.
						if(activity.handler != null)
							activity.handler.sendEmptyMessage(5);
					}

				}
				break;


			case 101:
				// connection state reported by the BLE controller
				switch (msg.arg1) {
				case 0:
					ToastUtils.show(
							activity,
							activity.getResources().getString(R.string.connecting));
					break;
				// After connecting, the waiting menu action proceeds: code 0 opens frequency
				// detection at once, and actions 1 and up first request the firmware, whose reply
				// returns as case 2.
				case 1:
					ToastUtils.show(activity,
							activity.getResources().getString(R.string.connected));
					if(activity.bleManager != null && activity.bleManager.getState() == BleController.STATE_CONNECTED){
						if(activity.pendingAction == 0){
							Intent intent = new Intent(activity, FrequencyDetectionActivity.class);
							activity.startActivity(intent);
							activity.overridePendingTransition(R.anim.push_in,
									R.anim.push_out);
						}else if (activity.pendingAction >= 1) {
							activity.bleManager.startTransfer((byte) 32, null, (short) 0, (byte) 81);
						}
					}
					break;
				case 2:
					ToastUtils.show(
							activity,
							activity.getResources().getString(
									R.string.unable_connect_device));
					break;
				// Retry path: while the shared counter is 4 or less it is incremented and a new
				// scan starts, so at most five retries follow a reset; after that the counter is
				// zeroed and a timeout toast is shown.
				case 3:
					if (activity.bleManager != null
							&& activity.bleManager.getState() == BleController.STATE_CONNECTED) {
						break;
					}
					if (BleController.reconnectCount <= 4) {
						BleController.reconnectCount++;
					} else {
						BleController.reconnectCount = 0;
						ToastUtils.show(
								activity,
								activity.getResources().getString(
										R.string.unable_connect_timeout));
						break;
					}

					// The address is reread from settings for each retry; with no saved address
					// nothing is retried.
					activity.deviceAddress = activity.userStore
							.getWantConnectMacAddr();
					if (activity.deviceAddress != null) {
						ToastUtils.show(
								activity,
								activity.getResources().getString(
										R.string.keep_kd_on));
						if (activity.bleManager != null) {
							activity.bleManager.setScan(true,
									activity.deviceAddress);
						}
					}
					break;
				case 4:
					ToastUtils.show(activity,
							activity.getResources().getString(R.string.code_133));

					break;
				case 5:
					ToastUtils.show(activity,
							activity.getResources().getString(R.string.code_129));
					break;
				default:
					break;
				}
				break;
			// Marking the controller busy makes case 1 skip further firmware queries while this
			// dialog is handled.
			case 3:
				activity.bleManager.setBusy(true);
				new AlertDialogBuilder(activity)
						.create()
						.setTitle(
								activity.getResources().getString(
										R.string.findnewfw))
						.setMessage(
								activity.getResources().getString(
										R.string.newfw_tips))
						.setCancelable(false)
						.setPositiveButton(
								activity.getResources()
										.getString(R.string.ok),
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										if (activity.bleManager == null
												|| activity.bleManager
														.getState() != BleController.STATE_CONNECTED) {
											ToastUtils
													.show(activity,
															activity.getResources()
																	.getString(
																			R.string.not_connected));
											return;
										}
										// activity.intent is reused if already set; the current
										// and server firmware strings travel as "_currentfir" and
										// "_netfir".
										if (activity.intent == null) {
											activity.intent = new Intent();
										}
										activity.intent
												.setClass(activity,
														FwUpdateActivity.class);

										Bundle bundle = new Bundle();

										bundle.putString("_currentfir",
												activity.currentFirmware);
										bundle.putString("_netfir",
												activity.netFirmware);
										activity.intent.putExtras(bundle);
										activity.startActivity(activity.intent);
										activity.overridePendingTransition(
												R.anim.push_in, R.anim.push_out);

									}
								})
						.setNegativeButton(
								activity.getResources().getString(R.string.cancel),
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										
									}
								}).show();
				break;
					
				
			// Same as case 3, but for device builds below 6; only an OK button that closes the
			// dialog is offered.
			case 4:
				activity.bleManager.setBusy(true);
				new AlertDialogBuilder(activity)
						.create()
						.setTitle(
								activity.getResources().getString(
										R.string.findnewfw))
						.setMessage(
								activity.getResources().getString(
										R.string.newfw_tips_belowsix))
						.setCancelable(false)
						.setPositiveButton(
								activity.getResources()
										.getString(R.string.ok),
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										
									}
								}).show();
				break;
			// Clears the busy flag so case 1 can query again, and replaces any running check with
			// a fresh task.
			case 5:
				new AlertDialogBuilder(activity)
						.create()
						.setTitle(
								activity.getResources().getString(
										R.string.Copy_regeneration))
						.setMessage(
								activity.getResources().getString(
										R.string.fwforcopymake))
						.setCancelable(false)
						.setPositiveButton(
								activity.getResources()
										.getString(R.string.ok),
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										if(activity.bleManager != null){
											activity.bleManager.setBusy(false);
										}
										if (activity.versionTask != null
												&& activity.versionTask
														.getStatus() == AsyncTask.Status.RUNNING) {
											activity.versionTask.cancel(true);
										}
										activity.versionTask = activity.new VersionCheckTask(activity.getApplicationContext());
										activity.versionTask.execute((Integer) 0);
									}
								}).show();
				break;
			default:
				break;
			}//switch
		
			
		}//handleMessage

	}//handler
	/**
	 * Fetches the latest firmware version from the server on a background thread; its result comes
	 * back through onPostExecute to handleResult.
	 */
	private class VersionCheckTask extends AsyncTask<Integer, Void, Integer> {

		private String response = null;
		/**
		 * Clearing pendingAction here marks the next firmware reply as a comparison, not a menu
		 * action.
		 */
		public VersionCheckTask(Context context) {
			this.response = null;
			pendingAction = -1;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

	
		/*
		 * 返回值 -1：访问失败 1：访问成功
		 */
		@Override
		protected Integer doInBackground(Integer... params) {
			return checkFirmwareVersion(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			handleResult(result);
		}

		/**
		 * The request is made only on API 18+ with a connected device; otherwise response stays
		 * null and the result is -1. A reply without "#" also counts as failure.
		 */
		protected Integer checkFirmwareVersion(Integer... values) {
			int result = 1;
			String url = "http://203.0.113.8:8088/mobileKD/FireVerPage.aspx";
			try {
				if (SystemUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					if(bleManager != null && bleManager.getState() == BleController.STATE_CONNECTED){
						response = HttpUtil.get(url);
					}
				}
				if (response != null && response.contains("#")) {
					result = 1;
				} else {
					result = -1;
				}
			} catch (Exception e) {
				result = -1;
			}
			return result;
		}

		/**
		 * A cancelled task or a failed fetch does nothing, so a replaced task cannot send a second
		 * message 1.
		 */
		protected void handleResult(Integer result) {
			super.onPostExecute(result);
			if (result != 1 || this.isCancelled() == true) {
				return;
			}

			// Uses the text before the first "#|"; an empty or missing part stops here without
			// querying the device.
			if (response != null && response.contains("#|")) {
				serverVersion = StringUtil.split(response, "#|")[0];
				if (serverVersion == null || serverVersion.equals("")) {
					return;
				}
				if(handler != null){
					handler.sendEmptyMessage(1);
				}
			}
		}
	
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		statusBarHelper.setTranslucentStatus(true);
		statusBarHelper.setTintResource(R.color.title_bg);
		setContentView(R.layout.activity_remotecopymenu);
		initViews();
	}

	/**
	 * Below API 18 only the default adapter is kept and bleManager stays null, so every BLE step
	 * in this class is skipped.
	 */
	@SuppressLint("NewApi")
	private void initViews() {
		userStore = new SettingsPrefs(this.getApplicationContext(),
				"torrorix_kdcn_saveUser");

		findViewById(R.id.backid).setOnClickListener(this);
		findViewById(R.id.Data_detection_rl).setOnClickListener(this);
		findViewById(R.id.Data_Comparative_rl).setOnClickListener(this);
		findViewById(R.id.Remote_copy_rl).setOnClickListener(this);
		findViewById(R.id.Remote_makenew_rl).setOnClickListener(this);
		findViewById(R.id.Fixedremote_edit_rl).setOnClickListener(this);
		findViewById(R.id.Hcsremote_edit_rl).setOnClickListener(this);

		if (SystemUtils.getSdkVersion() < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			return;
		}
		// Shared controller instance built from the application context; callbacks are attached in
		// onResume.
		bleManager = BleController.getInstance(this.getApplicationContext());

		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager == null) {
			Log.e("kdapp", "Unable to initialize BluetoothManager.");
		}
		// Without a BluetoothManager there is no adapter.
		if (bluetoothManager != null) {
			bluetoothAdapter = bluetoothManager.getAdapter();
		}

	}

	/**
	 * Each device entry follows the same order: record the action, prompt to enable Bluetooth if
	 * needed, then request firmware if connected or else start connecting. The reply or connect
	 * event then continues the action in the handler.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backid:
			finish();
			overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
			break;
		case R.id.Remote_copy_rl:
			pendingAction = REMOTE_COPY;
			checkBluetooth();
			// The enable prompt runs asynchronously, so this check sees the state from before the
			// user answers.
			if (bleManager != null
					&& bleManager.getState() == BleController.STATE_CONNECTED) {
				bleManager.startTransfer((byte) 32, null, (short) 0, (byte) 81);
			} else {
				connectDevice();
			}

			break;

		case R.id.Remote_makenew_rl:
			pendingAction = REMOTE_MAKE_NEW;
			checkBluetooth();

			if (bleManager != null
					&& bleManager.getState() == BleController.STATE_CONNECTED) {
				bleManager.startTransfer((byte) 32, null, (short) 0, (byte) 81);
			} else {
				connectDevice();
			}

			break;
		case R.id.Data_detection_rl:
			pendingAction = DATA_DETECTION;
			checkBluetooth();
			if (bleManager != null
					&& bleManager.getState() == BleController.STATE_CONNECTED) {
				bleManager.startTransfer((byte) 32, null, (short) 0, (byte) 81);
			} else {
				connectDevice();
			}

			break;
		case R.id.Data_Comparative_rl:
			pendingAction = DATA_COMPARATIVE;
			checkBluetooth();
			if (bleManager != null
					&& bleManager.getState() == BleController.STATE_CONNECTED) {
				bleManager.startTransfer((byte) 32, null, (short) 0, (byte) 81);
			} else {
				connectDevice();
			}

			break;
		case R.id.Fixedremote_edit_rl:
			pendingAction = FIXED_REMOTE_EDIT;
			checkBluetooth();
			if (bleManager != null
					&& bleManager.getState() == BleController.STATE_CONNECTED) {
				bleManager.startTransfer((byte) 32, null, (short) 0, (byte) 81);
			} else {
				connectDevice();
			}

			break;
		// Opens no screen and talks to no device; only a fixed toast is shown.
		case R.id.Hcsremote_edit_rl:

			ToastUtils.show(this.getApplicationContext(),"暂未开放");
			break;

		default:
			break;
		}
	}// onclick

	/**
	 * Connection codes from the controller arrive here and are posted to the handler as message
	 * 101, with the code in arg1.
	 */
	@Override
	public void onCodeReceived(int code) {
		handler.obtainMessage(101, code, -1)
				.sendToTarget();

	}

	@Override
	public void onStateChanged(byte state) {

	}

	@Override
	public void onBytesReceived(byte[] bytes) {

	}

	@Override
	public void onProgress(int progress) {

	}

	@Override
	public void onError(int errorCode) {

	}

	@Override
	public void onListReceived(ArrayList<String> arrayList, int progress) {

	}

	/**
	 * Typed device replies are copied into a Bundle under "_byteArray" and "_byteTag", then
	 * handled on the main thread in case 2.
	 */
	@Override
	public void onBytesWithTypeReceived(byte[] bytes, byte type) {
		Message msg = handler.obtainMessage(2);
		Bundle data = new Bundle();
		data.putByteArray("_byteArray", bytes);
		data.putByte("_byteTag", type);
		msg.setData(data);
		handler.sendMessage(msg);
	}

	/**
	 * On API 18+ the prompt appears only when an adapter exists and is off; older versions only
	 * get a toast.
	 */
	private void checkBluetooth() {
		if (SystemUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
				Intent intent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(intent, REQUEST_ENABLE_BT);
			}
		} else {
			ToastUtils.show(
					this,
					this.getResources().getString(
							R.string.error_sdk_not_supported));
			return;
		}
	}

	/**
	 * Does nothing when already connected or without a controller.
	 */
	private void connectDevice() {
		if (bleManager == null
				|| bleManager.getState() == BleController.STATE_CONNECTED) {
			return;
		}
		deviceAddress = userStore.getWantConnectMacAddr();
		if (deviceAddress != null) {
			ToastUtils.show(this,
					getResources().getString(R.string.isconnecting));
			// Resetting the shared counter gives each new attempt the full set of retries in case
			// 101/3.
			BleController.reconnectCount = 0;
			bleManager.setScan(true, deviceAddress);
		} else {
			ToastUtils.show(this, getResources()
					.getString(R.string.current_isdisconnect));
			// With no saved device, the user is sent to the Bluetooth settings screen to pick one.
			Intent intent = new Intent(this, SettingForBleActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.push_in, R.anim.push_out);
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
	}

	/**
	 * Callbacks are registered only while this screen is in front, so replies arriving after
	 * onPause do not reach this handler.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		if (SystemUtils.getSdkVersion() < Build.VERSION_CODES.JELLY_BEAN_MR2)
			return;
		if (bleManager != null)
			bleManager.addCallback(this);
	}

	/**
	 * Removing the callback here pairs with addCallback in onResume.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		if (SystemUtils.getSdkVersion() < Build.VERSION_CODES.JELLY_BEAN_MR2)
			return;
		if (bleManager != null)
			bleManager.removeCallback(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}
}

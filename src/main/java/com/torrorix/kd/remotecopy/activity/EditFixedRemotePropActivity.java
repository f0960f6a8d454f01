package com.torrorix.kd.remotecopy.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrorix.kd.R;
import com.torrorix.kd.activity.AnalogPhonesActivity;
import com.torrorix.kd.activity.BaseSwipeBackActivity;
import com.torrorix.kd.activity.FwUpdateActivity;
import com.torrorix.kd.activity.SettingForBleActivity;
import com.torrorix.kd.ble.BleController;
import com.torrorix.kd.callback.DataCallback;
import com.torrorix.kd.callback.StatusCallback;
import com.torrorix.kd.storage.SettingsPrefs;
import com.torrorix.kd.util.HttpUtil;
import com.torrorix.kd.util.StringUtil;
import com.torrorix.kd.util.SystemUtils;
import com.torrorix.kd.util.ToastUtils;
import com.torrorix.kd.view.ActionDialog;
import com.torrorix.kd.view.AlertDialogBuilder;
import com.torrorix.kd.view.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Screen for editing a copied fixed-code remote before it is written to the device. The four key
 * records (unlock, lock, trunk, panic) live in keyBuffer as 128-byte slots at offsets 0, 128, 256
 * and 384. Every shared parameter edit is written into all four slots, so the slots stay identical
 * except for their key bytes.
 */
public class EditFixedRemotePropActivity extends BaseSwipeBackActivity implements OnClickListener,DataCallback,StatusCallback{
	private Intent launchIntent = null;
	private boolean hcsMcu=false;
	private byte[] unlockData = null;
	private byte[] lockData = null;
	private byte[] trunkData = null;
	private byte[] panicData = null;
	private float frequency;
	/**
	 * 512 bytes is four 128-byte slots. Within a slot the code uses this layout: 0-3 frequency
	 * float, 4 modulation (1 means FSK), 5 FSK value in kHz, 6 remote key count, 8-9 pulse width,
	 * 10 preamble type, 11 header type, 12-13 preamble bit count, 14-15 header bit count, 16 key
	 * length, and key bytes from 17. The key length is capped at 111 because 17 + 111 = 128 ends
	 * exactly at the slot boundary.
	 */
	private byte[] keyBuffer = new byte[512];
	private RelativeLayout diyNameLayout=null;//DIY Name：
	private RelativeLayout frequencyLayout=null;//Frequency：
	private RelativeLayout modulationLayout=null;//Modulation
	private RelativeLayout preambleLayout=null;//Preamble：
	private RelativeLayout preambleBitLayout=null;//Preamble Bite Count：
	private RelativeLayout headerLayout=null;//Header
	private RelativeLayout headerBitLayout=null;//Header Bite Count：
	private RelativeLayout pulseWidthLayout=null;//Peripheral pulse width:
	private RelativeLayout unlockKeyLayout=null;//Un-lock key
	private RelativeLayout lockKeyLayout=null;//Lock key
	private RelativeLayout trunkKeyLayout=null;//Trunk key
	private RelativeLayout panicKeyLayout=null;//Panic key
	private TextView remoteNameText=null;
	private TextView frequencyText=null;
	private TextView modulationText=null;
	private TextView preambleText=null;
	private TextView preambleBitText=null;
	private TextView headerText=null;
	private TextView headerBitText=null;
	private TextView pulseWidthText=null;
	private TextView unlockKeyText=null;
	private TextView lockKeyText=null;
	private TextView trunkKeyText=null;
	private TextView panicKeyText=null;
	private String remoteName=null;
	private Button generateButton=null;//generate
	private BleController bleManager = null;
	private String deviceAddress = null;
	private SettingsPrefs userPrefs = null;
	private Handler handler = new UiHandler(this);
	private AlertDialogBuilder exitDialog = null;
	private AlertDialogBuilder progressDialog = null;
	private AlertDialogBuilder errorDialog = null;
	private MediaPlayer player = null;
	/**
	 * This starts at 30 and is reset to 30 each time state 1 of message 107 begins. One tick is
	 * sent per second.
	 */
	private int countdownSeconds = 30;
	/**
	 * State 0 means the wait dialog is shown but no step has been reached yet. States 1 to 3
	 * mirror arg1 of message 107.
	 */
	private int countdownState = 0;// 0, 1~3
	private Timer countdownTimer = null;
	private TimerTask countdownTask = null;
	private int readLength = 0;
	/**
	 * The template file is read into this buffer. On generate, keyBuffer is copied in at 0xE00.
	 * 0xE00 is 3584, and 3584 + 512 = 4096, so the key data fills the buffer exactly to its end.
	 * Do not change either size without the other.
	 */
	private byte[] fileBuffer=new byte[BUFFER_SIZE];
	/**
	 * Static fields are initialised before instance fields, so fileBuffer gets 4096 here even
	 * though this line comes after it.
	 */
	private static int BUFFER_SIZE = 4096;
	private String defaultFileName="FIXED_COPY_A_2_4.BIN";
	private LoadingDialog loadingDialog = null;
	private DecimalFormat decimalFormat=new DecimalFormat(".00");
	private LinearLayout generateLayout=null;
	private LinearLayout waveLayout=null;
	/**
	 * The value 1 makes a firmware version reply (tag 0x51) start the analog phones transfer. The
	 * value 2 is set for advanced settings.
	 */
	private int mode = -1;// 1.Analog Phones
	private String netVersion = "";
	private String netFirmware = "";
	private String currentFirmware = "";
	/**
	 * This records the last command byte sent with startTransfer. When generation reaches 100%,
	 * 0xaa means the analog phones screen is opened next.
	 */
	private byte pendingCommand = 0x00;
	private FirmwareCheckTask firmwareCheckTask = null;

	/**
	 * These values share one switch in UiHandler with the fixed codes -1, 101, 107, 108 and 109.
	 * New values must not collide with them.
	 */
	private static final int MSG_SHOW_GENERATE = 4;
	private static final int MSG_COUNTDOWN_TICK=7;
	private static final int MSG_RESPONSE_DATA = 8;
	private static final int MSG_NEW_FIRMWARE = 9;
	private static final int MSG_OLD_FIRMWARE = 10;// Device's firmware version is below 6
	private static final int MSG_COPY_FIRMWARE = 11;// firmware that supports copy function
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// keep the screen on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		statusBarHelper.setTranslucentStatus(true);
		statusBarHelper.setTintResource(R.color.title_bg);
		setContentView(R.layout.activity_editfixedremoteprop);
		initViews();
	}
	
	private void initViews()
	{
		// The same Intent object is reused for every child screen. Each branch resets its class
		// and adds extras, so extras from earlier launches stay on it.
		launchIntent=getIntent();
		if(launchIntent!=null){
			Bundle bundle=launchIntent.getExtras();
			if(bundle!=null){
				hcsMcu=bundle.getBoolean("_ishcsmcu");
				//the key data,which is read from fixed remote
				unlockData = bundle.getByteArray("_KLQUnLock");
				lockData = bundle.getByteArray("_KLQLock");
				trunkData = bundle.getByteArray("_KLQTrunk");
				// Any of these arrays may be null or short. Code later treats a record as usable
				// only when it is at least 128 bytes long.
				panicData = bundle.getByteArray("_KLQKLQPanic");
			}
		}
		findViewById(R.id.backid).setOnClickListener(this);
		
		userPrefs = new SettingsPrefs(getApplicationContext(), "torrorix_kdcn_saveUser");
		loadingDialog = LoadingDialog.createDialog(this);
		loadingDialog.setCancelable(false);
		
		diyNameLayout=(RelativeLayout)findViewById(R.id.DiyName_ll);//diy name layout
		frequencyLayout=(RelativeLayout)findViewById(R.id.freqency_ll);
		modulationLayout=(RelativeLayout)findViewById(R.id.modulation_ll);
		preambleLayout=(RelativeLayout)findViewById(R.id.Preamble_ll);
		preambleBitLayout=(RelativeLayout)findViewById(R.id.Preamblebite_ll);
		headerLayout=(RelativeLayout)findViewById(R.id.Header_ll);
		headerBitLayout=(RelativeLayout)findViewById(R.id.Header_bite_ll);
		pulseWidthLayout=(RelativeLayout)findViewById(R.id.pulse_width_ll);
		unlockKeyLayout=(RelativeLayout)findViewById(R.id.unlockkeydata_ll);
		lockKeyLayout=(RelativeLayout)findViewById(R.id.lockcarkeydata_ll);
		trunkKeyLayout=(RelativeLayout)findViewById(R.id.trunkkeydata_ll);
		panicKeyLayout=(RelativeLayout)findViewById(R.id.panickeydata_ll);
		generateLayout=(LinearLayout)findViewById(R.id.generate_ll);
		waveLayout=(LinearLayout)findViewById(R.id.Viewwave_ll);
		
		remoteNameText=(TextView) findViewById(R.id.MyRcNameTv);
		modulationText=(TextView) findViewById(R.id.modulationTv);
		frequencyText=(TextView) findViewById(R.id.frequencyTv);
		preambleText=(TextView) findViewById(R.id.PreambleTv);
		preambleBitText=(TextView) findViewById(R.id.PreamblebiteTv);
		headerText=(TextView) findViewById(R.id.HeaderTv);
		headerBitText=(TextView) findViewById(R.id.Header_biteTv);
		pulseWidthText=(TextView) findViewById(R.id.pulse_widthTv);
		unlockKeyText=(TextView) findViewById(R.id.unlock_keydataTv);
		lockKeyText=(TextView) findViewById(R.id.lockcar_keydataTv);
		trunkKeyText=(TextView) findViewById(R.id.trunk_keydataTv);
		panicKeyText=(TextView) findViewById(R.id.panic_keydataTv);
		generateButton=(Button) findViewById(R.id.generate_btn);
		
		diyNameLayout.setOnClickListener(this);//diy name
		frequencyLayout.setOnClickListener(this);
		modulationLayout.setOnClickListener(this);
		preambleLayout.setOnClickListener(this);
		preambleBitLayout.setOnClickListener(this);
		headerLayout.setOnClickListener(this);
		headerBitLayout.setOnClickListener(this);
		pulseWidthLayout.setOnClickListener(this);
		unlockKeyLayout.setOnClickListener(this);
		lockKeyLayout.setOnClickListener(this);
		trunkKeyLayout.setOnClickListener(this);
		panicKeyLayout.setOnClickListener(this);
		generateButton.setOnClickListener(this);
		waveLayout.setOnClickListener(this);
		if (app != null) {
			app.addActivity(this);
		}
		// The BLE controller and template loading only run on API 18 or higher. On older versions
		// the screen closes straight away, and bleManager stays null.
		if (SystemUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			bleManager = BleController.getInstance(getApplicationContext());
			new FileLoadTask().execute(0);//read the bin file
		} else {
			ToastUtils.show(this, getResources().getString(R.string.error_sdk_not_supported));
			finish();
			overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
		}
	}
	/**
	 * This runs off the UI thread. It merges the key records into keyBuffer and loads the template
	 * from assets. The result is 1 on success and -1 if the asset could not be opened.
	 */
	private class FileLoadTask extends AsyncTask<Integer, Integer, Integer> {
		@Override
		protected Integer doInBackground(Integer... params) {
			return loadKeyFile(params);
		}
		protected Integer loadKeyFile(Integer... params) {
			mergeKeyData();
			boolean isOk = readFile(defaultFileName, true);
			return isOk ? 1 : -1;
		}
		@Override
		protected void onPostExecute(Integer result) {
			onFileLoaded(result);
		}
		protected void onFileLoaded(Integer result) {
			super.onPostExecute(result);

			// Fields are shown, and generation enabled, only when the template loaded and an
			// unlock record of at least 128 bytes exists. Otherwise the generate layout keeps its
			// layout-defined visibility.
			if (result == 1) {
				if (unlockData != null && unlockData.length >= 128) {
					// The length is clamped again before display, so showKeyInfo never reads past
					// byte 127.
					if (unlockData[16] > 111) {
						unlockData[16] = 111;
					}
					showKeyInfo(unlockData);
					generateLayout.setVisibility(View.VISIBLE);					
				}
			}
		}
	}
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.backid:
				// Back goes through message -1 so that exiting always asks for confirmation first.
				if (handler != null) {
					handler.sendEmptyMessage(-1);
				}
				break;
			case R.id.DiyName_ll://To enter the remote name interface
				if(launchIntent!=null){
					remoteName=remoteNameText.getText().toString();
					launchIntent.setClass(this, DiyRemoteNameActivity.class);
					launchIntent.putExtra(DiyRemoteNameActivity.nameTagKey, remoteName);
					startActivityForResult(launchIntent, 1);
					overridePendingTransition(R.anim.push_in, R.anim.push_out);
				}
				break;
			case R.id.freqency_ll://to enter the frequency receiving interface
				if(launchIntent!=null){
					launchIntent.setClass(this, EditFrequencyActivity.class);
					launchIntent.removeExtra("_frebyte");
					if(!hcsMcu){
						// For non-HCS remotes the child screen gets the current 4 frequency bytes
						// as its starting value. For HCS remotes it gets no bytes.
						byte[] bs = new byte[] { keyBuffer[0], keyBuffer[1], keyBuffer[2], keyBuffer[3] };
						launchIntent.putExtra("_frebyte", bs);
					}					
					startActivityForResult(launchIntent, 2);
					overridePendingTransition(R.anim.push_in, R.anim.push_out);
				}
				break;
			case R.id.modulation_ll://To enter modulation interface
				if(launchIntent!=null){
					launchIntent.setClass(this, DiyChooseActivity.class);
					launchIntent.putExtra(DiyChooseActivity.diyTagKey, 1);
					launchIntent.putExtra(DiyChooseActivity.freqByteKey, keyBuffer[4]);
					launchIntent.putExtra(DiyChooseActivity.otherTagKey, keyBuffer[5]);
					startActivityForResult(launchIntent, 3);
					overridePendingTransition(R.anim.push_in, R.anim.push_out);
				}
				break;
			case R.id.Preamble_ll://To enter Preamble interface
				if(launchIntent!=null){
					launchIntent.setClass(this, DiyChooseActivity.class);
					launchIntent.putExtra(DiyChooseActivity.diyTagKey, 4);
					launchIntent.putExtra(DiyChooseActivity.freqByteKey, keyBuffer[10]);
					startActivityForResult(launchIntent, 7);
					overridePendingTransition(R.anim.push_in, R.anim.push_out);
				}				
				break;
			case R.id.Preamblebite_ll://To enter Preamble Bite Count Setting interface
				if(launchIntent!=null){
					launchIntent.setClass(this, DiyBiteCountActivity.class);
					launchIntent.putExtra(DiyBiteCountActivity.modulationTagKey, 1);
					launchIntent.removeExtra("_frebyte");
					if(!hcsMcu){
						byte[] bs = new byte[] { keyBuffer[12], keyBuffer[13] };
						launchIntent.putExtra(DiyBiteCountActivity.freqByteKey, bs);
					}					
					startActivityForResult(launchIntent, 9);
					overridePendingTransition(R.anim.push_in, R.anim.push_out);
				}
				break;
			case R.id.Header_ll://To enter Header interface
				if(launchIntent!=null){
					launchIntent.setClass(this, DiyChooseActivity.class);
					launchIntent.putExtra(DiyChooseActivity.diyTagKey, 5);
					launchIntent.putExtra(DiyChooseActivity.freqByteKey, keyBuffer[11]);
					startActivityForResult(launchIntent, 8);
					overridePendingTransition(R.anim.push_in, R.anim.push_out);
				}				
				break;
			case R.id.Header_bite_ll://To enter Header Bite Count interface
				if(launchIntent!=null){
					launchIntent.setClass(this, DiyBiteCountActivity.class);
					launchIntent.putExtra(DiyBiteCountActivity.modulationTagKey, 2);
					launchIntent.removeExtra("_frebyte");
					if(!hcsMcu){
						byte[] bs = new byte[] {keyBuffer[14],keyBuffer[15] };
						launchIntent.putExtra(DiyBiteCountActivity.freqByteKey, bs);
					}					
					startActivityForResult(launchIntent, 10);
					overridePendingTransition(R.anim.push_in, R.anim.push_out);
				}
				break;
			case R.id.pulse_width_ll://To enter  Peripheral pulse width interface
				if(launchIntent!=null){
					launchIntent.setClass(this, DiyBiteCountActivity.class);
					launchIntent.putExtra(DiyBiteCountActivity.modulationTagKey, 3);
					launchIntent.removeExtra("_frebyte");
					if(!hcsMcu){
						byte[] bs = new byte[] {keyBuffer[8],keyBuffer[9] };
						launchIntent.putExtra(DiyBiteCountActivity.freqByteKey, bs);
					}					
					startActivityForResult(launchIntent, 11);
					overridePendingTransition(R.anim.push_in, R.anim.push_out);
				}
				break;
			case R.id.unlockkeydata_ll:
				if(launchIntent!=null){
					if(unlockData!=null&&unlockData.length>=128){
						// The length is a signed byte. A value of 0 or a negative value (128 or
						// more as unsigned) opens nothing.
						int lenght = keyBuffer[16];
						if (lenght > 0) {
							byte[] unlockByte=new byte[lenght];
							System.arraycopy(keyBuffer, 17, unlockByte, 0, lenght);
							launchIntent.setClass(this, DiyOtherMultiplebytesActivity.class);
							launchIntent.putExtra(DiyOtherMultiplebytesActivity.modulationTagKey, 1);
							launchIntent.putExtra(DiyOtherMultiplebytesActivity.freqByteKey, unlockByte);
							startActivityForResult(launchIntent, 13);
							overridePendingTransition(R.anim.push_in, R.anim.push_out);
						}
					}else {
						ToastUtils.show(getApplicationContext(), getResources().getString(R.string.no_useed));
					}
				}
				break;
			case R.id.lockcarkeydata_ll:
				if (launchIntent != null) {
					// If there is no full lock record, the unlock record is cloned into slot 128.
					// This gives the lock key a slot to edit. The clone also becomes lockData, so
					// the waveform screen and later clicks see it.
					if ((lockData == null || lockData.length != 128) && unlockData != null && unlockData.length >= 128) {
						lockData = new byte[128];
						System.arraycopy(keyBuffer, 0, lockData, 0, lockData.length);
						System.arraycopy(lockData, 0, keyBuffer, 128, lockData.length);
					}
					if (lockData != null && lockData.length >= 128) {
						int lenght = keyBuffer[144];
						if (lenght > 0) {
							byte[] lockBytes=new byte[lenght];
							System.arraycopy(keyBuffer, 145, lockBytes, 0, lenght);
							launchIntent.setClass(this, DiyOtherMultiplebytesActivity.class);
							launchIntent.putExtra(DiyOtherMultiplebytesActivity.modulationTagKey, 2);
							launchIntent.putExtra(DiyOtherMultiplebytesActivity.freqByteKey, lockBytes);
							startActivityForResult(launchIntent, 14);
							overridePendingTransition(R.anim.push_in, R.anim.push_out);
						}
					}else {
						ToastUtils.show(getApplicationContext(), getResources().getString(R.string.no_useed));
					}
				}
				break;
			case R.id.trunkkeydata_ll:
				if (launchIntent != null) {
					// If there is no full trunk record, the unlock record is cloned into slot 256
					// so it can be edited.
					if ((trunkData == null || trunkData.length != 128) && unlockData != null && unlockData.length >= 128) {
						trunkData = new byte[128];
						System.arraycopy(keyBuffer, 0, trunkData, 0, trunkData.length);
						System.arraycopy(trunkData, 0, keyBuffer, 256, trunkData.length);
					}
					if (trunkData != null && trunkData.length >= 128) {
						int lenght = keyBuffer[272];
						if (lenght > 0) {
							byte[] trunkBytes=new byte[lenght];
							System.arraycopy(keyBuffer, 273, trunkBytes, 0, lenght);
							launchIntent.setClass(this, DiyOtherMultiplebytesActivity.class);
							launchIntent.putExtra(DiyOtherMultiplebytesActivity.modulationTagKey, 3);
							launchIntent.putExtra(DiyOtherMultiplebytesActivity.freqByteKey, trunkBytes);
							startActivityForResult(launchIntent, 15);
							overridePendingTransition(R.anim.push_in, R.anim.push_out);
						}
					}else {
						ToastUtils.show(getApplicationContext(), getResources().getString(R.string.no_useed));
					}
				}
				break;
			case R.id.panickeydata_ll:
				if (launchIntent != null) {
					// If there is no full panic record, the unlock record is cloned into slot 384
					// so it can be edited.
					if ((panicData == null || panicData.length != 128) && unlockData != null && unlockData.length >= 128) {
						panicData = new byte[128];
						System.arraycopy(keyBuffer, 0, panicData, 0, panicData.length);
						System.arraycopy(panicData, 0, keyBuffer, 384, panicData.length);
					}
					if (panicData != null && panicData.length >= 128) {
						int lenght = keyBuffer[400];
						if (lenght > 0) {
							byte[] panicBytes=new byte[lenght];
							System.arraycopy(keyBuffer, 401, panicBytes, 0, lenght);
							launchIntent.setClass(this, DiyOtherMultiplebytesActivity.class);
							launchIntent.putExtra(DiyOtherMultiplebytesActivity.modulationTagKey, 4);
							launchIntent.putExtra(DiyOtherMultiplebytesActivity.freqByteKey, panicBytes);
							startActivityForResult(launchIntent, 16);
							overridePendingTransition(R.anim.push_in, R.anim.push_out);
						}
					}else {
						ToastUtils.show(getApplicationContext(), getResources().getString(R.string.no_useed));
					}
				}
				break;
			case R.id.Viewwave_ll:
				if(launchIntent==null)
				{
					launchIntent=new Intent();
				}
				// The original arrays, not keyBuffer, are passed on. Parameter edits made here are
				// not shown in the waveform, but clones made by the key clicks are.
				launchIntent.setClass(this, WaveformViewActivity.class);
				Bundle bundle=new Bundle();
				bundle.putByteArray("_KLQUnLock", unlockData);
				bundle.putByteArray("_KLQLock", lockData);
				bundle.putByteArray("_KLQTrunk", trunkData);
				bundle.putByteArray("_KLQKLQPanic", panicData);
				launchIntent.putExtras(bundle);
				startActivity(launchIntent);
				overridePendingTransition(R.anim.push_in, R.anim.push_out);
				break;
			case R.id.generate_btn://generate
				// When not connected, this starts a scan for the saved address and returns.
				// Generation continues later in message 101 state 1, once the link is up.
				if(bleManager!=null&&bleManager.getState()!=BleController.STATE_CONNECTED){
					deviceAddress = userPrefs.getWantConnectMacAddr();
					if (deviceAddress != null) {
						ToastUtils.show(this, getResources().getString(R.string.isconnecting));
						// This resets the shared retry counter that message 101 state 3 uses to
						// limit reconnect attempts to about five.
						BleController.reconnectCount= 0;
						bleManager.setScan(true, deviceAddress);						
					} else {
						ToastUtils.show(this, getResources().getString(R.string.current_isdisconnect));
						Intent intent = new Intent(this, SettingForBleActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.push_in, R.anim.push_out);
					}
					break;
				}
				if(bleManager!=null&&bleManager.getState()==BleController.STATE_CONNECTED){//Connected
					if(fileBuffer!=null){
						// The latest edits are placed into the template just before the action
						// dialog is shown. This keeps the transfer in step with every change made
						// so far.
						System.arraycopy(keyBuffer, 0, fileBuffer, 0xE00, keyBuffer.length);
						handler.sendEmptyMessage(MSG_SHOW_GENERATE);
					}	
				}
				break;	
			case R.id.wriedgeneration_rl:// Wired generation
				// Wired, wireless and advanced modes all send the whole fileBuffer with transfer
				// type 16. Only the trailing command byte differs.
				pendingCommand = (byte) 0xbb;
				if (bleManager != null && bleManager.getState() == BleController.STATE_CONNECTED) {
					bleManager.startTransfer((byte) 16, fileBuffer, (short) 0, (byte) 0xbb);
				}
				break;
			case R.id.wriedlessgeneration_rl:// Wireless generation
				pendingCommand = (byte) 0x3b;
				if (bleManager != null && bleManager.getState() == BleController.STATE_CONNECTED) {
					bleManager.startTransfer((byte) 16, fileBuffer, (short) 0, (byte) 0x3b);
				}
				break;
			case R.id.advancedsettings_rl:// Advanced Settings
				mode = 2;
				pendingCommand = (byte) 0xfb;
				if (bleManager != null && bleManager.getState() == BleController.STATE_CONNECTED) {
					bleManager.startTransfer((byte) 16, fileBuffer, (short) 0, (byte) 0xfb);
				}
				break;
			case R.id.analogphones_rl:// Analog Phones
				mode = 1;
				if (bleManager != null && bleManager.getState() == BleController.STATE_CONNECTED) {
					// Analog phones first sends type 32 with no data to ask for the firmware
					// version. The reply comes back through MSG_RESPONSE_DATA with tag 0x51.
					bleManager.startTransfer((byte) 32, null, (short) 0, (byte) 0x51);
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Fills the parameter views from one 128-byte record, using the slot layout described at
	 * keyBuffer. Key rows are only refreshed when byte 6, read unsigned, is 16 or less.
	 */
	private void showKeyInfo(byte[] buffer) {
		frequency=StringUtil.bytesToFloat(buffer,0);
		if(decimalFormat==null){
			decimalFormat=new DecimalFormat(".00");
		}
		frequencyText.setText(String.valueOf(decimalFormat.format(frequency)));
		//Modulation
		if(buffer[4]==1){
			// Byte 5 is read unsigned, so for example 0x05 is shown as "FSK 5KHz".
			modulationText.setText("FSK "+(buffer[5]&0xff)+"KHz");
		}else{
			modulationText.setText("ASK");
		}
		byte[] pulseWidthBytes=new byte[]{buffer[8],buffer[9]};
		pulseWidthText.setText(String.valueOf(StringUtil.bytesToShort(pulseWidthBytes)));

		//Preamble
		if(buffer[10]==0){
			preambleText.setText(getResources().getString(R.string.no_useed));
			preambleText.setTextColor(getResources().getColor(R.color.gray1));
		}else if(buffer[10]==(byte)0x55){
			preambleText.setText(getResources().getString(R.string.Square_wave));
			preambleText.setTextColor(getResources().getColor(R.color.blue));
		}else if(buffer[10]==(byte)0x49){
			preambleText.setText(getResources().getString(R.string.Pulse_wave));
			preambleText.setTextColor(getResources().getColor(R.color.blue));
		}else if(buffer[10]==(byte)0x99){
			preambleText.setText(getResources().getString(R.string.Symmetrical_wave));
			preambleText.setTextColor(getResources().getColor(R.color.blue));
		}
		//Preamble Bite Count
		byte[] preambleBitBytes=new byte[]{buffer[12],buffer[13]};
		if(StringUtil.bytesToShort(preambleBitBytes)==0){
			preambleBitText.setText(getResources().getString(R.string.no_useed));
			preambleBitText.setTextColor(getResources().getColor(R.color.gray1));
		}else{
			preambleBitText.setText(String.valueOf(StringUtil.bytesToShort(preambleBitBytes)));
			preambleBitText.setTextColor(getResources().getColor(R.color.blue));
		}
		//Header
		switch (buffer[11]) {
			case 0:
				headerText.setText(getResources().getString(R.string.no_useed));
				headerText.setTextColor(getResources().getColor(R.color.gray1));
				break;
			case 1:
				headerText.setText(getResources().getString(R.string.Continued_low));
				headerText.setTextColor(getResources().getColor(R.color.blue));
				break;
			case 2:
				headerText.setText(getResources().getString(R.string.High2low));
				headerText.setTextColor(getResources().getColor(R.color.blue));
				break;
		}
		//Header Bite Count
		byte[] headerBitBytes=new byte[]{buffer[14],buffer[15]};
		if(StringUtil.bytesToShort(headerBitBytes)==0){
			headerBitText.setText(getResources().getString(R.string.no_useed));
			headerBitText.setTextColor(getResources().getColor(R.color.gray1));
		}else{
			headerBitText.setText(String.valueOf(StringUtil.bytesToShort(headerBitBytes)));
			headerBitText.setTextColor(getResources().getColor(R.color.blue));
		}
		//key data
		int remoteKey=buffer[6]&0xff;
		if(remoteKey<=16){
			//Un-lock key
			if (unlockData != null && unlockData.length >= 128) {
				String key = "";
				// The record's byte 16 is used as the length. For example, a length of 3 and bytes
				// 0A 1B 2C are shown as "0A1B2C".
				int keyLenght = unlockData[16];
				if (keyLenght > 111) {
					keyLenght = 111;
				}
				for (int i = 0; i < keyLenght; i++) {
					key += String.format("%02X", unlockData[i + 17]);
				}
			    unlockKeyText.setText(String.valueOf(key));
				unlockKeyText.setTextColor(getResources().getColor(R.color.blue));
			} else {
				unlockKeyText.setText(getResources().getString(R.string.no_useed));
			    unlockKeyText.setTextColor(getResources().getColor(R.color.gray1));
			}
			//Lock key
			if (lockData != null && lockData.length >= 128) {
				String key = "";
				int keyLenght = lockData[16];
				if (keyLenght > 111) {
					keyLenght = 111;
				}
				for (int i = 0; i < keyLenght; i++) {
					key += String.format("%02X", lockData[i + 17]);
				}
			    lockKeyText.setText(String.valueOf(key));
			    lockKeyText.setTextColor(getResources().getColor(R.color.blue));				
			} else {
				lockKeyText.setText(getResources().getString(R.string.no_useed));
			    lockKeyText.setTextColor(getResources().getColor(R.color.gray1));
			}
			//Trunk key
			if (trunkData != null && trunkData.length >= 128) {
				String key = "";
				int keyLenght = trunkData[16];
				if (keyLenght > 111) {
					keyLenght = 111;
				}
				for (int i = 0; i < keyLenght; i++) {
					key += String.format("%02X", trunkData[i + 17]);
				}
			    trunkKeyText.setText(String.valueOf(key));
			    trunkKeyText.setTextColor(getResources().getColor(R.color.blue));				
			} else {
				trunkKeyText.setText(getResources().getString(R.string.no_useed));
			    trunkKeyText.setTextColor(getResources().getColor(R.color.gray1));
			}
			if (panicData != null && panicData.length >= 128) {
				String key = "";
				int keyLenght = panicData[16];
				if (keyLenght > 111) {
					keyLenght = 111;
				}
				for (int i = 0; i < keyLenght; i++) {
					key += String.format("%02X", panicData[i + 17]);
				}
			    panicKeyText.setText(String.valueOf(key));
			    panicKeyText.setTextColor(getResources().getColor(R.color.blue));				
			} else {
				panicKeyText.setText(getResources().getString(R.string.no_useed));
			    panicKeyText.setTextColor(getResources().getColor(R.color.gray1));
			}
		}
	}
	
	/**
	 * Copies each record of at least 128 bytes into its slot. Byte 16 is clamped to 111 first, and
	 * this clamp changes the caller's arrays too. Without a usable unlock record nothing is
	 * copied, and keyBuffer stays all zero.
	 */
	private void mergeKeyData() {
		if (unlockData != null && unlockData.length >= 128) {
			if (unlockData[16] > 111) {
				unlockData[16] = 111;
			}
			System.arraycopy(unlockData, 0, keyBuffer, 0, 128);
			if (lockData != null && lockData.length >= 128) {
				if (lockData[16] > 111) {
					lockData[16] = 111;
				}
				System.arraycopy(lockData, 0, keyBuffer, 128, 128);
			}
			if (trunkData != null && trunkData.length >= 128) {
				if (trunkData[16] > 111) {
					trunkData[16] = 111;
				}
				System.arraycopy(trunkData, 0, keyBuffer, 256, 128);
			}
			if (panicData != null && panicData.length >= 128) {
				if (panicData[16] > 111) {
					panicData[16] = 111;
				}
				System.arraycopy(panicData, 0, keyBuffer, 384, 128);				
			}
		}
	}
	
	@Override
	public void onData(byte type, byte[] data, byte status) {
		
	}
	@Override
	public void onCodeReceived(int code) {
		// BLE callbacks can arrive off the UI thread, so each one is passed through the handler
		// before it touches any views.
		handler.obtainMessage(101, code, -1).sendToTarget();
	}
	@Override
	public void onStateChanged(byte status) {
		Message msg = handler.obtainMessage(108);
		Bundle bundle = new Bundle();
		bundle.putByte("responsecode", status);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}
	@Override
	public void onBytesReceived(byte[] data) {
	}
	@Override
	public void onError(int reason) {
		handler.obtainMessage(107, reason, -1).sendToTarget();
	}	
	@Override
	public void onProgress(int progress) {
		handler.obtainMessage(109, progress, -1).sendToTarget();
	}
	@Override
	public void onListReceived(ArrayList<String> lists, int progress) {
		
	}
	@Override
	public void onBytesWithTypeReceived(byte[] data, byte type) {
		Message msg = handler.obtainMessage(MSG_RESPONSE_DATA);
		Bundle bundle = new Bundle();
		bundle.putByteArray("_byteArray", data);
		bundle.putByte("_byteTag", type);
		msg.setData(bundle);
		handler.sendMessage(msg);		
	}
	
	/**
	 * Posts one tick to the UI thread each second. All countdown logic runs in MSG_COUNTDOWN_TICK.
	 */
	private class CountdownTask extends TimerTask {
		public void run() {
			handler.sendEmptyMessage(MSG_COUNTDOWN_TICK);
		}
	}
	/**
	 * The activity is resolved once, when the handler is built, and used for every message after
	 * that.
	 */
	private static class UiHandler extends Handler {
		WeakReference<EditFixedRemotePropActivity> activityRef;
		EditFixedRemotePropActivity activity;
		
		public UiHandler(EditFixedRemotePropActivity activity) {
			activityRef = new WeakReference<EditFixedRemotePropActivity>(activity);
			this.activity = activityRef.get();
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (activity != null) {
				switch (msg.what) {
				// Message -1 asks for confirmation before finishing. Back and the title back
				// button both go through here.
				case -1:
					new AlertDialogBuilder(activity).create().setTitle("").setMessage(activity.getResources().getString(R.string.is_exit)).setCancelable(false)
							.setPositiveButton(activity.getResources().getString(R.string.ok), new OnClickListener() {
								@Override
								public void onClick(View v) {
									if (activity != null && !activity.isFinishing()) {
										activity.finish();
										activity.overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
									}
								}
							}).setNegativeButton(activity.getResources().getString(R.string.cancel), new OnClickListener() {
								@Override
								public void onClick(View v) {
								}
							}).show();
					break;
				// connection state
				case 101:
					switch (msg.arg1) {
					case 0:
						ToastUtils.show(activity, activity.getResources().getString(R.string.connecting));
						break;
					case 1:
						ToastUtils.show(activity, activity.getResources().getString(R.string.connected));
						if (activity.bleManager != null && activity.bleManager.getState() == BleController.STATE_CONNECTED) {
							if (activity.fileBuffer != null) {
								// Once the link comes up, this continues the generate flow the
								// same way as the connected branch of the generate button.
								System.arraycopy(activity.keyBuffer, 0, activity.fileBuffer, 0xE00, activity.keyBuffer.length);
								activity.handler.sendEmptyMessage(MSG_SHOW_GENERATE);
							}
						}
						break;
					case 2:
						if (activity.loadingDialog != null && activity.loadingDialog.isShowing()) {
							activity.loadingDialog.dismiss();
						}
						ToastUtils.show(activity, activity.getResources().getString(R.string.unable_connect_device));
						break;
					case 3: 
						if (activity.bleManager != null && activity.bleManager.getState() == BleController.STATE_CONNECTED) {
							return;
						}
						// At most five extra rescans (counter 0 to 4) are made before the counter
						// is reset and a timeout is shown.
						if (BleController.reconnectCount <= 4) {
							BleController.reconnectCount++;
							activity.deviceAddress = activity.userPrefs.getWantConnectMacAddr();
							if (activity.deviceAddress != null) {
								ToastUtils.show(activity, activity.getResources().getString(R.string.keep_kd_on));
								if (activity.bleManager != null) {
									activity.bleManager.setScan(true, activity.deviceAddress);//scan, if scan address is equals to address, connect automatic
								}
							}
						} else {
							BleController.reconnectCount = 0;
							ToastUtils.show(activity, activity.getResources().getString(R.string.unable_connect_timeout));
						}
						break;
					case 4:
						ToastUtils.show(activity, activity.getResources().getString(R.string.code_133));
						break;
					case 5:
						ToastUtils.show(activity, activity.getResources().getString(R.string.code_129));
						break;
					}
					break;
				// waiting for the device, with a countdown
				case 107:
					// The wait dialog is created only while the controller reports it is waiting.
					// Its exit button cancels the countdown and resets the controller.
					if (activity.exitDialog == null && activity.bleManager.isReady()) {
						activity.exitDialog = new AlertDialogBuilder(activity).create().setCancelable(false).setTitle("").setMessage("")
								.setPositiveButton(activity.getResources().getString(R.string.exit), new OnClickListener() {
									@Override
									public void onClick(View v) {
										if (activity.countdownTimer != null) {
											activity.countdownTimer.cancel();
											activity.countdownTimer = null;
										}
										if (activity.countdownTask != null) {
											activity.countdownTask.cancel();
											activity.countdownTask = null;
										}
										activity.exitDialog = null;
										if (activity.bleManager != null) {
											activity.bleManager.resetReady();
										}
									}
								});
						activity.exitDialog.show();
						activity.countdownState = 0;
					}
					if (activity.exitDialog != null) {
						switch (msg.arg1) {
						case 1:
							// The timer is restarted only when state 1 is first entered. Repeated
							// state 1 messages just redraw the text with the current seconds.
							if (activity.countdownState != 1) {
								activity.countdownState = 1;
								activity.countdownSeconds = 30;
								if (activity.countdownTimer != null) {
									activity.countdownTimer.cancel();
									activity.countdownTimer = null;
								}
								if (activity.countdownTask != null) {
									activity.countdownTask.cancel();
									activity.countdownTask = null;
								}
								activity.countdownTimer = new Timer();
								activity.countdownTask = activity.new CountdownTask();
								// A delay of 0 means the first tick fires immediately. With 1000
								// ms ticks, 30 runs down to 1 over about 29 seconds before the
								// wait is abandoned.
								activity.countdownTimer.scheduleAtFixedRate(activity.countdownTask, 0L, 1000L);
							}
							activity.exitDialog.setTitle(" ");
							activity.exitDialog.setMessage(activity.getResources().getString(R.string.cannot_find_kd_nfc) + "\r\n" + activity.countdownSeconds
									+ activity.getResources().getString(R.string.find_kd_nfc_countdown));
							break;
						case 2:
							activity.countdownState = 2;
							if (activity.countdownTimer != null) {
								activity.countdownTimer.cancel();
								activity.countdownTimer = null;
							}
							if (activity.countdownTask != null) {
								activity.countdownTask.cancel();
								activity.countdownTask = null;
							}
							activity.exitDialog.setTitle(activity.getResources().getString(R.string.find_kd_nfc));
							activity.exitDialog.setMessage(activity.getResources().getString(R.string.press_key_nfckd));
							break;
						// State 3 ends the wait. The countdown stops and the dialog closes.
						case 3:
							activity.countdownState = 3;
							if (activity.countdownTimer != null) {
								activity.countdownTimer.cancel();
								activity.countdownTimer = null;
							}
							if (activity.countdownTask != null) {
								activity.countdownTask.cancel();
								activity.countdownTask = null;
							}
							if (activity.exitDialog != null) {
								activity.exitDialog.dismiss();
								activity.exitDialog = null;
							}
							break;
						}
					}
					break;
				// response code from the device
				case 108:
					byte code = msg.getData().getByte("responsecode", (byte) 0x00);
					// Codes 0x00, 0x5B and 0x60 are not errors and are ignored. Any other code
					// closes every progress or wait dialog and shows the error dialog.
					if (code == 0x00 || code == (byte) 0x5B || code == (byte) 0x60) {
						break;
					}
					if (activity.loadingDialog != null && activity.loadingDialog.isShowing()) {
						activity.loadingDialog.dismiss();
					}
					if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
						activity.progressDialog.dismiss();
						activity.progressDialog = null;
					}
					if (activity.countdownTimer != null) {
						activity.countdownTimer.cancel();
						activity.countdownTimer = null;
					}
					if (activity.countdownTask != null) {
						activity.countdownTask.cancel();
						activity.countdownTask = null;
					}
					if (activity.exitDialog != null && activity.exitDialog.isShowing()) {
						activity.exitDialog.dismiss();
						activity.exitDialog = null;
					}
					// A single error dialog is reused. A later code only replaces its message.
					if (activity.errorDialog == null) {
						activity.errorDialog = new AlertDialogBuilder(activity).create().setCancelable(false).setTitle(activity.getResources().getString(R.string.error))
								.setMessage("").setPositiveButton(activity.getResources().getString(R.string.exit), new OnClickListener() {
									@Override
									public void onClick(View v) {
										activity.errorDialog = null;
									}
								});
						activity.errorDialog.show();
					}
					if (activity.errorDialog != null) {
						switch (code) {
						case 1:
							activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_BTOPEN));
							break;
						case 2:
							activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_BTSETTING));
							break;
						case 3:
							activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_NORESPONSE));
							break;
						case 4:
							activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_FORMAT));
							break;
						case 5:
							activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_CRC));
							break;
						case 6:
							activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_STR));
							break;
						case 7:
							activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_REPLY));
							break;
						case 8:
							activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_FUC));
							break;
						case 9:
							activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_LICENSE));
							break;
						case 10:
							activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_FILE));
							break;
						case 11:
							activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_FILEMAX));
							break;
						case 12:
							activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_CMD));
							break;
						case 13:
							activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_PARAMETERSDATA));
							break;
						case 14:
							activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_MAX));
							break;
						case 15:
							activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_NORMAL));
							break;
						case 17:
							activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_NOKD));
							break;
						case 19:
							activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_LIC_POINT_LESS));
							break;
						case 20:
							activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_LIC_KD_SAVE));
							break;
						case 21:
							activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_LOCKED));
							break;
						case 22:
							activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_NOPLIC));
							break;
						case 23:
							activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_KDVER_HIGH));
							break;
						case 24:
							activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_KDVER_LOW));
							break;
						case 25:
							activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_KD_LIMIT));
							break;
						case 27:
							activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_KD_BATTERY));
							break;
						case 29:
							activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_KD_A));
							break;
						case 30:
							activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_KD_NA));
							break;
						case 31:
							activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_KD_ERROR));
							break;
						case 39:
							activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_KD_REMOTE_ERROR));
							break;
						case 59:
							activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_NEWREMOTE));
							break;
						case 60:
							activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_RF60_SERIES3));
							break;
						case 88:
							activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_KD_CONNECT_WIRELESS));
							break;
						case 89:
							activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_KD_NOFIND_WIRELESS));
							break;
						case 90:
							activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_KD_IDENTITY_WIRELESS));
							break;
						// Code 91 leaves whatever message the dialog already has, which is empty
						// if the dialog was just created.
						case 91:
							break;
						case 92:
							activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_KD_PRODUCE_TIMEOUT));
							break;
						default:
							activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_KD_unknown_error));
							break;
						}
					}
					break;
				// generation progress
				case 109:
					int value = msg.arg1;
					if (activity.progressDialog == null) {
						activity.progressDialog = new AlertDialogBuilder(activity).create().setCancelable(false).setTitle("").setMessage("")
								.setPositiveButton(activity.getResources().getString(R.string.exit), new OnClickListener() {
									@Override
									public void onClick(View v) {
										activity.progressDialog = null;
									}
								});
						activity.progressDialog.show();
					}
					if (activity.progressDialog != null) {
						// 0 shows the start text, 1 to 99 show a percentage, and 100 or more
						// counts as success.
						if (value < 100) {
							if (value == 0) {
								if (activity.progressDialog != null) {
									activity.progressDialog.setMessage(activity.getResources().getString(R.string.EC_PRODUCT_PROGRESS_START));
								}
							} else {
								if (activity.progressDialog != null) {
									activity.progressDialog.setMessage(activity.getResources().getString(R.string.EC_PRODUCT_PROGRESS) + value + "%");
								}
							}
						} else {
							if (activity.progressDialog != null) {
								activity.progressDialog.setMessage(activity.getResources().getString(R.string.EC_PRODUCT_SUCCESS));
							}
							// A failure to play the sound is ignored so that the success path goes
							// on. The player is released on completion or on failure.
							try {
								activity.player = MediaPlayer.create(activity, R.raw.opendoor);
								activity.player.setLooping(false);
								activity.player.start();
							} catch (Exception e) {
								if (activity.player != null) {
									activity.player.release();
									activity.player = null;
								}
							}
							if (activity.player != null) {
								activity.player.setOnCompletionListener(new OnCompletionListener() {
									@Override
									public void onCompletion(MediaPlayer mp) {
										mp.reset();
										mp.release();
										if (activity.player != null) {
											activity.player.release();
											activity.player = null;
										}
									}
								});
							}
							// analog phones
							if (activity.pendingCommand == (byte) 0xaa) {
								if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
									activity.progressDialog.dismiss();
									activity.progressDialog = null;
								}
								Intent intent = new Intent();
								intent.setClass(activity, AnalogPhonesActivity.class);
								activity.startActivity(intent);
								activity.overridePendingTransition(R.anim.push_in, R.anim.push_out);
							}
						}
					}
					break;
				case MSG_COUNTDOWN_TICK:
					// Counts down to 1. At the last tick the timer stops, the dialog closes and
					// the controller leaves its waiting state.
					if (activity.countdownSeconds > 1) {
						activity.countdownSeconds--;
					} else {
						if (activity.countdownTimer != null) {
							activity.countdownTimer.cancel();
							activity.countdownTimer = null;
						}
						if (activity.countdownTask != null) {
							activity.countdownTask.cancel();
							activity.countdownTask = null;
						}
						if (activity.exitDialog != null) {
							activity.exitDialog.dismiss();
							activity.exitDialog = null;
						}
						if (activity.bleManager != null) {
							activity.bleManager.resetReady();
						}
					}
					break;
				case MSG_RESPONSE_DATA:
					byte[] response = msg.getData().getByteArray("_byteArray");
					byte tag=msg.getData().getByte("_byteTag", (byte) 0);
					if(tag==(byte)0x51){//read remote version					
						activity.currentFirmware = String.format("%02x", response[3]) + "." + String.format("%02x", response[2]) + "." + String.format("%02x", response[1]) + "."
								+ String.format("%02x", response[0]);
						int major = 0;
						try {
							// The hex text is parsed as a hex number, so 0x09 gives 9 and 0x1a
							// gives 26.
							major = Integer.parseInt(String.format("%02x", response[0]), 16);
						} catch (Exception e) {

						}
						// Firmware below 9 cannot do analog phones. Instead the user is asked to
						// check for newer firmware.
						if (major >= 9) {
							if (activity.mode == 1) {// Analog Phones
								activity.pendingCommand = (byte) 0xaa;
								if (activity.bleManager != null && activity.bleManager.getState() == BleController.STATE_CONNECTED) {
									activity.bleManager.startTransfer((byte) 16, activity.fileBuffer, (short) 0, (byte) 0xaa);
								}
							}
						} else {
							if (activity.handler != null) {
								activity.handler.sendEmptyMessage(MSG_COPY_FIRMWARE);
							}
						}

					}
					break;					
				case MSG_NEW_FIRMWARE:
					new AlertDialogBuilder(activity).create().setTitle(activity.getResources().getString(R.string.findnewfw)).setMessage(activity.getResources().getString(R.string.newfw_tips)).setCancelable(false).setPositiveButton(activity.getResources().getString(R.string.ok), new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (activity.bleManager != null && activity.bleManager.getState() == BleController.STATE_CONNECTED) {
								if (activity.launchIntent == null) {
									activity.launchIntent = new Intent();
								}
								activity.launchIntent.setClass(activity, FwUpdateActivity.class);
								Bundle b = new Bundle();
								b.putString("_currentfir", activity.currentFirmware);
								b.putString("_netfir", activity.netFirmware);
								activity.launchIntent.putExtras(b);
								activity.startActivity(activity.launchIntent);
								activity.overridePendingTransition(R.anim.push_in, R.anim.push_out);
							} else {
								ToastUtils.show(activity, activity.getResources().getString(R.string.not_connected));
							}
						}
					}).setNegativeButton(activity.getResources().getString(R.string.cancel), new OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					}).show();
					break;
				case MSG_OLD_FIRMWARE:
					new AlertDialogBuilder(activity).create().setTitle(activity.getResources().getString(R.string.findnewfw)).setMessage(activity.getResources().getString(R.string.newfw_tips_belowsix)).setCancelable(false).setPositiveButton(activity.getResources().getString(R.string.ok), new OnClickListener() {
						@Override
						public void onClick(View v) {

						}
					}).show();
					break;
				case MSG_COPY_FIRMWARE:
					String title = "";
					if (activity.mode == 1) {
						title = activity.getResources().getString(R.string.analogphones);
					}
					new AlertDialogBuilder(activity).create().setTitle(title).setMessage(activity.getResources().getString(R.string.fwforcopymake)).setCancelable(false).setPositiveButton(activity.getResources().getString(R.string.ok), new OnClickListener() {
						@Override
						public void onClick(View v) {
							// A check still running is cancelled before a new one starts, so only
							// one network check at a time can report back.
							if (activity.firmwareCheckTask != null && activity.firmwareCheckTask.getStatus() == AsyncTask.Status.RUNNING) {
								activity.firmwareCheckTask.cancel(true);
							}
							activity.firmwareCheckTask = activity.new FirmwareCheckTask();
							activity.firmwareCheckTask.execute(0);
						}
					}).show();
					break;
				//show generate view
				case MSG_SHOW_GENERATE:
					new ActionDialog(activity).setOnItemClickListener(activity).addItem(activity.getResources().getDrawable(R.drawable.specialgeneration), activity.getResources().getString(R.string.specialgeneration))
							.show();
					break;
				}
			}
		}
	}
	
	/**
	 * Reads the file with a single read of up to 4096 bytes, and records the count in readLength.
	 * It returns true whenever the stream opened, even if fewer bytes arrived. Bytes that were not
	 * read keep their previous contents.
	 */
	private boolean readFile(final String fileName, final boolean fromAssets) {
		boolean isOk = false;
		try {
			InputStream input = null;
			if (fromAssets) {
				input = getAssets().open(fileName);
			} else {
				File file = new File(fileName);
				input = new FileInputStream(file);
			}
			readLength = input.read(fileBuffer, 0, fileBuffer.length);
			input.close();
			isOk = true;
		} catch (IOException e) {
			System.out.println("File open failed: " + fileName + "\n");
		}
		return isOk;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes match the ones used in onClick: 1 name, 2 frequency, 3 modulation, 7
		// preamble, 8 header, 9 and 10 bit counts, 11 pulse width, 13 to 16 keys.
		switch (requestCode) {
		case 1://name
			if (resultCode== android.app.Activity.RESULT_OK) {
				remoteName=data.getStringExtra(DiyRemoteNameActivity.nameTagKey);
				remoteNameText.setText(String.valueOf(remoteName));
			}
			break;
		case 2://frequency
			if (resultCode==android.app.Activity.RESULT_OK) {
				byte[] freByte=data.getByteArrayExtra("_frebyte");
					if(freByte!=null&&freByte.length==4){
						if(!hcsMcu){
							// The frequency goes into all four slots (0, 0x80, 0x100, 0x180), so
							// every key record transmits on the same frequency. For HCS remotes
							// only the display changes.
							System.arraycopy(freByte, 0,keyBuffer, 0, 4);
							System.arraycopy(freByte, 0, keyBuffer, 0x80, 4);
							System.arraycopy(freByte, 0, keyBuffer, 0x100, 4);
							System.arraycopy(freByte, 0, keyBuffer, 0x180,4);
						}
						if (decimalFormat!=null) {
							frequencyText.setText(String.valueOf(decimalFormat.format(StringUtil.bytesToFloat(freByte, 0))));
						}
					}
			}
			break;
		case 3://modulation
			if (resultCode==android.app.Activity.RESULT_OK) {
				int typeid=data.getIntExtra(DiyChooseActivity.freqByteKey, 0);
				String typestring=data.getStringExtra(DiyChooseActivity.otherTagKey);
				if (typeid==0) {//ask	
					keyBuffer[4]=(byte)0x00;
					keyBuffer[0x80+4]=(byte)0x00;
					keyBuffer[0x100+4]=(byte)0x00;
					keyBuffer[0x180+4]=(byte)0x00;
				}else if (typeid==1) {//fsk
					keyBuffer[4]=(byte)0x01;
					keyBuffer[0x80+4]=(byte)0x01;
					keyBuffer[0x100+4]=(byte)0x01;
					keyBuffer[0x180+4]=(byte)0x01;
					// This branch only runs when typeid is 1, so the value written is always 5.
					keyBuffer[0x05]=(byte) (typeid*5);
					keyBuffer[0x80+5]=(byte) (typeid*5);
					keyBuffer[0x100+5]=(byte) (typeid*5);
					keyBuffer[0x180+5]=(byte) (typeid*5);
				}
				modulationText.setText(String.valueOf(typestring));
			}
			break;
		case 7://preamble
			if (resultCode==android.app.Activity.RESULT_OK) {
				int typeid=data.getIntExtra(DiyChooseActivity.freqByteKey, 0);
				String typestring=data.getStringExtra(DiyChooseActivity.otherTagKey);
				preambleText.setText(String.valueOf(typestring));
				// This maps the chosen index to its byte: 0 means none (0), 1 means 0x55, 2 means
				// 0x49, 3 means 0x99. The index must be 0 to 3.
				byte[] preambleBytes=new byte[4];//preamble data
				preambleBytes[1]=(byte)0x55;
				preambleBytes[2]=(byte)0x49;
				preambleBytes[3]=(byte)0x99;	
				keyBuffer[10]=preambleBytes[typeid];
				keyBuffer[0x80+10]=preambleBytes[typeid];
				keyBuffer[0x100+10]=preambleBytes[typeid];
				keyBuffer[0x180+10]=preambleBytes[typeid];				
			}
			break;
		case 8://Header
			if (resultCode==android.app.Activity.RESULT_OK) {
				int typeid=data.getIntExtra(DiyChooseActivity.freqByteKey, 0);
				String typestring=data.getStringExtra(DiyChooseActivity.otherTagKey);
				headerText.setText(String.valueOf(typestring));
				// This maps the header index 0, 1 or 2 to the bytes 0, 1 and 2.
				byte[] headerBytes=new byte[3];//header data
				headerBytes[1]=(byte)0x01;
				headerBytes[2]=(byte)0x02;
				keyBuffer[11]=headerBytes[typeid];
				keyBuffer[0x80+11]=headerBytes[typeid];
				keyBuffer[0x100+11]=headerBytes[typeid];
				keyBuffer[0x180+11]=headerBytes[typeid];
			}
			break;
		case 9://Preamble Bite Count
			if (resultCode==android.app.Activity.RESULT_OK) {
				byte[] preambleBitBytes=data.getByteArrayExtra(DiyBiteCountActivity.freqByteKey);
				short preambleBitCount=StringUtil.bytesToShort(preambleBitBytes);
				if(preambleBitCount==0){
					preambleBitText.setText(getResources().getString(R.string.no_useed));
					preambleBitText.setTextColor(getResources().getColor(R.color.gray1));
				}else{
					preambleBitText.setText(String.valueOf(preambleBitCount));
					preambleBitText.setTextColor(getResources().getColor(R.color.blue));
				}
				// The display is updated before the length is checked, but the slots are written
				// only for a result of at least 2 bytes.
				if (preambleBitBytes!=null&&preambleBitBytes.length>=2) {
					keyBuffer[12]=preambleBitBytes[0];
					keyBuffer[12+1]=preambleBitBytes[1];
					keyBuffer[0x80+12]=preambleBitBytes[0];
					keyBuffer[0x80+12+1]=preambleBitBytes[1];
					keyBuffer[0x100+12]=preambleBitBytes[0];
					keyBuffer[0x100+12+1]=preambleBitBytes[1];
					keyBuffer[0x180+12]=preambleBitBytes[0];
					keyBuffer[0x180+12+1]=preambleBitBytes[1];
				}
			}			
			break;
		case 10://Header Bite Count
			if (resultCode==android.app.Activity.RESULT_OK) {
				byte[] headerBitBytes=data.getByteArrayExtra(DiyBiteCountActivity.freqByteKey);
				short headerBitCount=StringUtil.bytesToShort(headerBitBytes);
				if (headerBitCount==0) {
					headerBitText.setText(getResources().getString(R.string.no_useed));
					headerBitText.setTextColor(getResources().getColor(R.color.gray1));
				}else{
					headerBitText.setText(String.valueOf(headerBitCount));
					headerBitText.setTextColor(getResources().getColor(R.color.blue));
				}
				if (headerBitBytes!=null&&headerBitBytes.length>=2) {
					keyBuffer[14]=headerBitBytes[0];
					keyBuffer[14+1]=headerBitBytes[1];
					keyBuffer[0x80+14]=headerBitBytes[0];
					keyBuffer[0x80+14+1]=headerBitBytes[1];
					keyBuffer[0x100+14]=headerBitBytes[0];
					keyBuffer[0x100+14+1]=headerBitBytes[1];
					keyBuffer[0x180+14]=headerBitBytes[0];
					keyBuffer[0x180+14+1]=headerBitBytes[1];
				}
			}
			break;
		case 11://Peripheral pulse width
			if (resultCode==android.app.Activity.RESULT_OK) {
				byte[] pulseWidthBytes=data.getByteArrayExtra(DiyBiteCountActivity.freqByteKey);
				pulseWidthText.setText(String.valueOf(StringUtil.bytesToShort(pulseWidthBytes)));
				if (pulseWidthBytes!=null&&pulseWidthBytes.length>=2) {
					keyBuffer[8]=pulseWidthBytes[0];
					keyBuffer[8+1]=pulseWidthBytes[1];
					keyBuffer[0x80+8]=pulseWidthBytes[0];
					keyBuffer[0x80+8+1]=pulseWidthBytes[1];
					keyBuffer[0x100+8]=pulseWidthBytes[0];
					keyBuffer[0x100+8+1]=pulseWidthBytes[1];
					keyBuffer[0x180+8]=pulseWidthBytes[0];
					keyBuffer[0x180+8+1]=pulseWidthBytes[1];
				}
			}
			break;
		case 13://Un-lock key
			if (resultCode==android.app.Activity.RESULT_OK) {
				byte[] key=data.getByteArrayExtra(DiyOtherMultiplebytesActivity.freqByteKey);
				// Keys longer than 111 bytes are dropped, because 17 + 111 = 128 is the slot end.
				// The length byte is written before the key bytes. Leftover bytes from a longer
				// previous key stay in the slot but fall outside the new length.
				if (key!=null&&key.length<=111) {
					if (keyBuffer!=null&&keyBuffer.length>=512) {
						keyBuffer[16]=(byte)key.length;
						System.arraycopy(key, 0, keyBuffer, 17, key.length);
						String keystr="";
						for (int i = 0; i < key.length; i++) {
							keystr+=String.format("%02X", key[i]);
						}
						unlockKeyText.setText(String.valueOf(keystr));	
					}
				}
			}
			break;
		case 14://Lock key
			if (resultCode==android.app.Activity.RESULT_OK) {
				byte[] key=data.getByteArrayExtra(DiyOtherMultiplebytesActivity.freqByteKey);
				if (key!=null&&key.length<=111) {
					if (keyBuffer!=null&&keyBuffer.length>=512) {
						// This is the same layout shifted into the lock slot: length at 144, key
						// bytes from 145.
						keyBuffer[16+128]=(byte)key.length;
						System.arraycopy(key, 0, keyBuffer, 17+128, key.length);
						String keystr="";
						for (int i = 0; i < key.length; i++) {
							keystr+=String.format("%02X", key[i]);
						}
						lockKeyText.setText(String.valueOf(keystr));	
					}
				}				
			}
			break;
		case 15://trunk key
			if (resultCode==android.app.Activity.RESULT_OK) {
				byte[] key=data.getByteArrayExtra(DiyOtherMultiplebytesActivity.freqByteKey);
				if (key!=null&&key.length<=111) {
					if (keyBuffer!=null&&keyBuffer.length>=512) {
						// Trunk slot: length at 272, key bytes from 273.
						keyBuffer[16+256]=(byte)key.length;
						System.arraycopy(key, 0, keyBuffer, 17+256, key.length);
						String keystr="";
						for (int i = 0; i < key.length; i++) {
							keystr+=String.format("%02X", key[i]);
						}
						trunkKeyText.setText(String.valueOf(keystr));	
					}
				}
			}
			break;
		case 16://panic key
			if (resultCode==android.app.Activity.RESULT_OK) {
				byte[] key=data.getByteArrayExtra(DiyOtherMultiplebytesActivity.freqByteKey);
				if (key!=null&&key.length<=111) {
					if (keyBuffer!=null&&keyBuffer.length>=512) {
						// Panic slot: length at 400, key bytes from 401.
						keyBuffer[16+384]=(byte)key.length;
						System.arraycopy(key, 0, keyBuffer, 17+384, key.length);
						String keystr="";
						for (int i = 0; i < key.length; i++) {
							keystr+=String.format("%02X", key[i]);
						}
						panicKeyText.setText(String.valueOf(keystr));	
					}
				}
			}
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Umeng Analytics session tracking
		MobclickAgent.onResume(this);
		if (SystemUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			if (bleManager != null) {
				// Callbacks are registered only while the screen is in the foreground. Device
				// events that arrive while paused are not seen here.
				bleManager.addCallback(this);
				bleManager.addListener(this);
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Umeng Analytics session tracking
		MobclickAgent.onPause(this);
		if (SystemUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			if (bleManager != null) {
				bleManager.removeCallback(this);
				bleManager.removeListener(this);
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		if (handler != null) {
			handler.sendEmptyMessage(-1);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loadingDialog != null) {
			if (!loadingDialog.isShowing()) {
				loadingDialog.dismiss();
				loadingDialog = null;
			}
		}
		if (app != null) {
			app.removeActivity(this);
		}
	}
	
	/**
	 * Fetches the latest firmware version over HTTP and compares it with currentFirmware. It sends
	 * MSG_NEW_FIRMWARE when the device is on version 6 or higher, and MSG_OLD_FIRMWARE when it is
	 * below 6.
	 */
	private class FirmwareCheckTask extends AsyncTask<Integer, Integer, Integer> {
		@Override
		protected Integer doInBackground(Integer... params) {
			return checkFirmware(params);
		}

		protected Integer checkFirmware(Integer... params) {
			int result = -1;
			String dataStr = null;
			try {
				dataStr = HttpUtil.get("http://203.0.113.8:8088/mobileKD/FireVerPage.aspx");
				// The reply must contain "#|". The first field is taken as the network version.
				if (dataStr != null && !dataStr.equals("") && dataStr.contains("#|")) {
					String[] strings = StringUtil.split(dataStr, "#|");
					netVersion = strings[0];
					if (netVersion != null && !netVersion.equals("")) {
						result = 1;
					}
				}
			} catch (Exception e) {

			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			onFirmwareChecked(result);
		}

		protected void onFirmwareChecked(Integer result) {
			super.onPostExecute(result);
			if (result == 1) {
				if (!isCancelled()) {
					if (netVersion != null && netVersion.contains(".") && currentFirmware != null) {
						String[] netver = netVersion.split("\\.");
						String[] curver = currentFirmware.split("\\.");
						if (netver.length >= 2 && curver.length >= 4) {
							netFirmware = netver[0] + "." + curver[1] + "." + curver[2] + "." + netver[1];
							try {
								// The last fields of both versions are hex text, such as "0a".
								int netVersion = Integer.parseInt(netver[1], 16);
								int localVersion = Integer.parseInt(curver[3], 16);
								if (netVersion > localVersion) {
									if (localVersion >= 6) {
										if (handler != null) {
											handler.sendEmptyMessage(MSG_NEW_FIRMWARE);
										}
									} else {
										if (handler != null) {
											handler.sendEmptyMessage(MSG_OLD_FIRMWARE);
										}
									}
								}
							} catch (NumberFormatException e) {
							}
						}
					}
				}
			}
		}
	}	
}

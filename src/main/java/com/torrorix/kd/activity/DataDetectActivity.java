/*
 * Runs a remote-detection screen. It asks a Bluetooth LE controller to detect a remote and shows
 * each decoded frame as modulation, chip type, pulse width, bit count and data digits. The
 * controller callbacks (onCodeReceived, onStateChanged, onData) only set flags or post messages,
 * and UiHandler does all view work: the frame animation timer, toasts, error dialogs and
 * showFrame. A received frame makes the screen start detection again, so it keeps listening until
 * the user leaves. Leaving while detecting sends the transfer again and waits for a status reply
 * before finishing. Callbacks are registered in onResume and removed in onPause.
 */
package com.torrorix.kd.activity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torrorix.kd.R;
import com.torrorix.kd.ble.BleController;
import com.torrorix.kd.callback.DataCallback;
import com.torrorix.kd.callback.StatusCallback;
import com.torrorix.kd.storage.SettingsPrefs;
import com.torrorix.kd.util.StringUtil;
import com.torrorix.kd.util.SystemUtils;
import com.torrorix.kd.util.ToastUtils;
import com.torrorix.kd.view.AlertDialogBuilder;
import com.torrorix.kd.view.VisualizerView;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the controller's callback interfaces so it can receive connection codes, device
 * response bytes and detection transfers.
 */
public class DataDetectActivity extends BaseActivity implements OnClickListener, DataCallback, StatusCallback {

	/**
	 * Shared controller, set only on API 18 and above; when it is null, the start, back and
	 * reconnect paths skip their Bluetooth calls.
	 */
	private BleController bleConnector = null;
    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * Read again from SettingsPrefs on every connection attempt, so a newly saved device is picked
     * up without restarting the screen.
     */
    private String deviceAddress = null;
    
    private SettingsPrefs userStore = null;
    
	private Handler handler = new UiHandler(this);
    /**
     * Picks which of the five dataFrame slots takes the next frame, and whether STATE_DETECTING
     * shows the press-key prompt (only at 0); onWindowFocusChanged resets it to 0.
     */
    private int bufferIndex = 0;
    /**
     * Tracks the detection state last reported by onData: status 0 sets it, the other handled
     * statuses clear it. Back handling, the restart after a frame and FrameTickTask all read it.
     */
    private boolean detecting = false;
    /**
     * These constants are used as Message.what values in UiHandler, alongside the literal codes
     * 101 (connection code) and 108 (response byte).
     */
    public static final int STATE_DETECTING = 1;
    public static final int STATE_STOPPED = 2;
    public static final int STATE_DATA_READY = 3;
    private static final int MSG_FRAME = 0;
    private static final int STATE_ERROR_133 = 4;
    private static final int STATE_ERROR_129 = 5;
    private static final int STATE_RESERVED = 6;
    private static final int MSG_INTERFERENCE = 8;
    private static final int STATE_SPARE = 9;
    
    private RelativeLayout detectionView = null;
    private ScrollView attributesScroll = null;
    private ImageView startButton = null;
    private TextView detectInfoText = null;
    private TextView remoteTypeText = null;
    private VisualizerView visualizerView = null;
    private TextView chipTypeText = null;
    private TextView frequencyText = null;
    private TextView pulseWidthText = null;
    private TextView dataBitsText = null;
    private TextView dataDetailsText = null;
    private AlertDialogBuilder errorDialog = null;
    
    /**
     * Makes only the first window focus start detection automatically, not every return to the
     * screen.
     */
    private boolean firstFocus = true;
    /**
     * Five slots for received frames, filled by STATE_DATA_READY according to bufferIndex; an
     * index outside 0–4 stores nothing.
     */
    private byte[] dataFrame0 = null;
    private byte[] dataFrame1 = null;
    private byte[] dataFrame2 = null;
    private byte[] dataFrame3 = null;
    private byte[] dataFrame4 = null;
    
    /**
     * Fires FrameTickTask every 50 ms while detecting; replaced on each STATE_DETECTING and
     * cancelled on STATE_STOPPED and in onDestroy.
     */
    private Timer timer = null;
    
    /**
     * Written by FrameTickTask on the timer thread and read by MSG_FRAME on the handler thread.
     */
    private int frameIndex = 0;
    private FrameTickTask frameTask = null;
    /**
     * 26 animation frames; at one frame per 50 ms tick a full cycle takes 26 × 50 = 1300 ms.
     */
    private int[] frameResIds = new int[] {
            R.drawable.detect_1, R.drawable.detect_2, R.drawable.detect_3,
            R.drawable.detect_4, R.drawable.detect_5, R.drawable.detect_6,
            R.drawable.detect_7, R.drawable.detect_8, R.drawable.detect_9,
            R.drawable.detect_10, R.drawable.detect_11, R.drawable.detect_12,
            R.drawable.detect_13, R.drawable.detect_14, R.drawable.detect_15,
            R.drawable.detect_16, R.drawable.detect_17, R.drawable.detect_18,
            R.drawable.detect_19, R.drawable.detect_20, R.drawable.detect_21,
            R.drawable.detect_22, R.drawable.detect_23, R.drawable.detect_24,
            R.drawable.detect_25, R.drawable.detect_26 };
    
    /**
     * The pattern has no required integer digit, so 433.92 formats as "433.92" but 0.5 formats as
     * ".50".
     */
    private DecimalFormat decimalFormat = new DecimalFormat(".00"); // 格式化为保留两位小数
    /**
     * Set when the user leaves during detection; STATE_STOPPED finishes the activity when it sees
     * it set.
     */
    private boolean exitPending = false;
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        statusBarHelper.setTranslucentStatus(true);
        statusBarHelper.setTintResource(R.color.title_bg);
        setContentView(R.layout.activity_datadetect);
        initViews();
    }
	
	@SuppressLint("NewApi")
    private void initViews() {
		detectionView = (RelativeLayout) findViewById(R.id.DetectionView_rl);
		attributesScroll = (ScrollView) findViewById(R.id.AttributesView_SV);
		startButton = (ImageView) findViewById(R.id.start_detectremoteIV);
		detectInfoText = (TextView) findViewById(R.id.detectInfoTv);
		remoteTypeText = (TextView) findViewById(R.id.RemoteTypeTv);
		visualizerView = (VisualizerView) findViewById(R.id.kdkey_viewID);
		chipTypeText = (TextView) findViewById(R.id.chiptypeTv);
		frequencyText = (TextView) findViewById(R.id.frequencyTv);
		pulseWidthText = (TextView) findViewById(R.id.pulse_widthTv);
		dataBitsText = (TextView) findViewById(R.id.data_bitsTv);
		dataDetailsText = (TextView) findViewById(R.id.data_detailsEt);
		
		// Preference store holding the address of the device to connect to.
		userStore = new SettingsPrefs(getApplicationContext(),"torrorix_kdcn_saveUser");
		
		findViewById(R.id.backid).setOnClickListener(this);
		startButton.setOnClickListener(this);
		
        // BluetoothManager and the LE controller need API 18 (JELLY_BEAN_MR2); below that the
        // screen shows a toast and closes at once.
        if (SystemUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bleConnector = BleController.getInstance(getApplicationContext());
            BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.e("zwm", "Unable to initialize BluetoothManager.");
            }        
            bluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
            
            // The visualizer gets the full screen width and a 55 dp height, both converted to
            // pixels.
            int viewheight = StringUtil.dipToPx(this, 55.0F);
            int screenwidth = StringUtil.getScreenWidth(this);
            visualizerView.setSize(screenwidth, viewheight);// 像素宽高
        } else {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            ToastUtils.show(this, getResources().getString(R.string.error_sdk_not_supported));
            finish();
            overridePendingTransition(R.anim.activity_back,R.anim.activity_finish);
        }

    }
	
    @Override
    public void onClick(View view) {
    	
        switch (view.getId()) {
        
        // Same rule as onBackPressed: while detecting, wait for the device before leaving.
        case R.id.backid:
            if (detecting) {
                exitPending = true;
                if (bleConnector != null && bleConnector.getState() == BleController.STATE_CONNECTED) {
                	// Any handled reply other than status 0 ends in STATE_STOPPED, which finishes
                	// the activity because exitPending is now set.
                	bleConnector.startTransfer((byte) 96, null, (short) 0, (byte) 0);
                } else {
                	// Without a link no stop reply can arrive, so the flags are cleared directly;
                	// the next back press then finishes the activity.
                	detecting = false;
                	exitPending = false;
                }
            } else {
            	finish();
            	overridePendingTransition(R.anim.activity_back,R.anim.activity_finish);
            }
            break;

        case R.id.start_detectremoteIV:
        	startDetection();
            break;

        default:
            break;
        }
    }
    
	@Override
    public void onCodeReceived(int code) {
        // Posts the connection code as arg1 of message 101; UiHandler maps codes 0–5 to toasts, a
        // detection start or a rescan.
        handler.obtainMessage(101, code, -1).sendToTarget();
    }
	
	@Override
    public void onStateChanged(byte stateValue) {
	    // Posts the device response byte under "responsecode" as message 108; the handler reads it
	    // with a default of 0, which is among the codes it ignores.
	    Message msg = handler.obtainMessage(108);
	    Bundle bundle = new Bundle();
	    bundle.putByte("responsecode", stateValue);
	    msg.setData(bundle);
	    handler.sendMessage(msg);
    }
	
	@Override
    public void onBytesReceived(byte[] bytes) {
    
    }

	@Override
	public void onListReceived(ArrayList<String> list, int progress) {
	}

	@Override
	public void onError(int error) {
	}

	@Override
	public void onBytesWithTypeReceived(byte[] data, byte type) {
	}

	@Override
	public void onProgress(int progress) {
	}

	/**
	 * Only transfers of type 96 are handled. Status -1 carries a finished frame and posts it as
	 * STATE_DATA_READY, 0 marks detection running, 98 posts MSG_INTERFERENCE and -128 posts
	 * STATE_STOPPED; any other status leaves detecting unchanged. The flag is written before the
	 * message is posted, so handler code that checks detecting sees the new value.
	 */
	@Override
	public void onData(byte type, byte[] data, byte status) {
		if (type == 96) {
            if (status == -1) {
                detecting = false;
                Message msg = handler.obtainMessage(STATE_DATA_READY);
                Bundle bundle = new Bundle();
                bundle.putByteArray("_byteArray", data);
                msg.setData(bundle);
                handler.sendMessage(msg);
            } else if (status == 0) {
                detecting = true;
                if (handler != null) {
                    handler.sendEmptyMessage(STATE_DETECTING);
                }
            } else if (status == 98) {
                detecting = false;
                if (handler != null) {
                    handler.sendEmptyMessage(MSG_INTERFERENCE);
                }
            } else if (status == -128) {
                detecting = false;
                if (handler != null) {
                    handler.sendEmptyMessage(STATE_STOPPED);
                }
            }
        }
	}
	
    /**
     * The first focus comes after the layout is on screen, so detection starts automatically once
     * per activity instance.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if (firstFocus) {
                bufferIndex = 0;
                firstFocus = false;
                if (!detecting) { 
                	startDetection();
                }
            }
        }
    }
    
    /**
     * Chooses by link state. With Bluetooth off only a toast is shown. When the controller is not
     * connected it rescans for the saved address, or opens the BLE settings screen if none is
     * saved. When it is connected it sends the type-96 transfer. A null adapter skips the
     * Bluetooth-off check, and a null controller makes the call do nothing.
     */
    private void startDetection() {
        if (SystemUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) { // 判断是否支持蓝牙并开启
                ToastUtils.show(this, getResources().getString(R.string.bluetooth_off));
            } else if ((bleConnector != null && bleConnector.getState() != BleController.STATE_CONNECTED)){
            	deviceAddress = userStore.getWantConnectMacAddr();
            	if (deviceAddress != null) {
            		ToastUtils.show(this, getResources().getString(R.string.isconnecting));
            		// Resetting the shared counter gives case 3 in UiHandler a fresh run of
            		// rescans for this attempt.
            		BleController.reconnectCount = 0;           //retry connect counter
            		bleConnector.setScan(true, deviceAddress);
            	} else {
            		ToastUtils.show(this, getResources().getString(R.string.current_isdisconnect));
            		startActivity(new Intent(DataDetectActivity.this,SettingForBleActivity.class));
            		overridePendingTransition(R.anim.push_in, R.anim.push_out);		
            	}
            
            } else if(bleConnector != null && bleConnector.getState() == BleController.STATE_CONNECTED) {
            	// Both branches send the same transfer; detecting changes only when onData reports
            	// the resulting status.
            	if (detecting) {
            		// toogle 停止侦测：
    				bleConnector.startTransfer((byte) 96,
    							null, (short) 0, (byte) 0);
            	} else {
            		//开始侦测：
            		bleConnector.startTransfer((byte) 96,
							null, (short) 0, (byte) 0);
            	}
            }
        } else {
            ToastUtils.show(this, getResources().getString(R.string.error_sdk_not_supported));
        }
    }
    
	/**
	 * Created by a field initializer, so it runs on the looper of the thread that builds the
	 * activity (the main thread); each case reads and writes the activity's private fields
	 * directly.
	 */
	private static class UiHandler extends Handler {

        WeakReference<DataDetectActivity> activityRef;

        DataDetectActivity activity;

        public UiHandler(DataDetectActivity activity) {
            super();
            activityRef = new WeakReference<DataDetectActivity>(activity);
            this.activity = activityRef.get();
        }

        @Override
        public void handleMessage(Message msg) {
        	super.handleMessage(msg);
            // Every case below needs the activity, so a message without one is dropped.
            if (activity != null) {
            	 switch (msg.what) {
            	 	case 101:
	            		// Connection codes: 0 connecting, 1 connected, 2 cannot connect, 3 retry
	            		// while still unconnected, 4 and 5 show fixed error toasts; other codes do
	            		// nothing.
	            		switch (msg.arg1) {
	                    	case 0:
	                    		ToastUtils.show(activity, activity.getResources().getString(R.string.connecting));
	                    		break;
	                    	case 1:
	                    		ToastUtils.show(activity, activity.getResources().getString(R.string.connected));    		
	                    	    // A completed connection starts detection only when it is not
	                    	    // already running, so an extra connect event does not send a
	                    	    // second transfer.
	                    	    if (activity.bleConnector != null && activity.bleConnector.getState() == BleController.STATE_CONNECTED&&activity.detecting == false) {
	                    	    	activity.startDetection();
	                    	    }
                    	        break;
	                    	case 2:
	                    		ToastUtils.show(activity, activity.getResources().getString(R.string.unable_connect_device));
                    	        break;
	                    	case 3:
	                    		if (activity.bleConnector == null || activity.bleConnector.getState() != BleController.STATE_CONNECTED) {
	                    			// The counter starts at 0 from startDetection, so codes 3
	                    			// arriving at counts 0, 1, 2, 3 and 4 give five rescans; the
	                    			// next one finds 5, resets to 0 and shows the timeout toast.
	                    			if (BleController.reconnectCount <= 4) { //超时计数
	                    				BleController.reconnectCount++;
	    		                    	activity.deviceAddress = activity.userStore.getWantConnectMacAddr();
	    		                    	if (activity.deviceAddress != null) {
	    		                    		ToastUtils.show(activity, activity.getResources().getString(R.string.keep_kd_on));
	    		                    		if (activity.bleConnector != null) {
		    		                    		activity.bleConnector.setScan(true, activity.deviceAddress);
	    		                    		}
	    		                    	}
	                    			} else {
	                    				BleController.reconnectCount = 0;
	                    				ToastUtils.show(activity, activity.getResources().getString(R.string.unable_connect_timeout));
	                    	    	}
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
                        
            	 	case 108:
		         		byte stateCode = msg.getData().getByte("responsecode", (byte) 0x0);
		         		// These response bytes show no dialog; every other byte opens or updates
		         		// the error dialog.
		         		if (stateCode == (byte) 0x00 || stateCode == (byte) 0x5B || stateCode == (byte) 0x60 || stateCode == (byte) 0x80 ||
		         				             stateCode == (byte) 0x62) {
		         		
		         			
		         		} else {
		         			// Only one dialog exists at a time; its exit button clears the field,
		         			// so the next error builds a new one while later errors before that
		         			// only replace its message.
		         			if (activity.errorDialog == null) {
			     				activity.errorDialog = new AlertDialogBuilder(activity).create().setCancelable(false)
			     						.setTitle(activity.getResources().getString(R.string.error)).setMessage("")
			     						.setPositiveButton(activity.getResources().getString(R.string.exit), 
			     								new OnClickListener() {
			     									@Override
			     									public void onClick(View view) {
			     										activity.errorDialog = null;
			     									}
			     								});
			     				activity.errorDialog.show();
		         			}
		         			if (activity.errorDialog != null) {
		         				// Picks the message text for the byte; any byte not listed falls
		         				// to the unknown-error text.
		         				switch (stateCode) {
		         					
			     		        case (byte) 0x80:
			     		        	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_SUCCESS_EXITMODE));
			     		        	break;
			     		        case 0x01:
			     		        	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_BTOPEN));
			     		        	break;
			     		        case 0x02:
			     		        	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_BTSETTING));
			     		        	break;
			     		        case 0x03:
			     		        	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_NORESPONSE));
			     		        	break;
			     		        case 0x04:
			     		        	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_FORMAT));
			     		        	break;
			     		        case 0x05:
			     		        	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_CRC));
			     		        	break;
			     		        case 0x06:
			     		        	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_STR));
			     		        	break;
			     		        case 0x07:
			     		        	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_REPLY));
			     		        	break;
			     		        case 0x08:
			     		        	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_FUC));
			     		        	break;
			     		        case 0x09:
			     		        	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_LICENSE));
			     		        	break;
			     		        case 0x0A:
			     		        	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_FILE));
			     		        	break;
			     		        case 0x0B:
			     		        	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_FILEMAX));
			     		        	break;
			     		        case 0x0C:
			     		        	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_CMD));
			     		        	break;
			     		        case 0x0D:
			     		        	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_PARAMETERSDATA));
			     		        	break;
			     		        case 0x0E:
			     		        	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_MAX));
			     		        	break;
			     		        case 0x0F:
			     		        	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_NORMAL));
			     		        	break;
			     		        case 0x11:
			     		        	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_NOKD));
			     		        	break;
			     		        case 0x13:
			     		        	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_LIC_POINT_LESS));
			     		        	break;
			     		        case 0x14:
			     		        	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_LIC_KD_SAVE));
			     		        	break;
			     		        case 0x15:
			     		        	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_LOCKED));
			     		        	break;
			     		        case 0x16:
			     		        	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_NOPLIC));
			     		        	break;
			     		        case 0x17:
			     		        	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_KDVER_HIGH));
			     		        	break;
			     		        case 0x18:
			     		        	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_KDVER_LOW));
			     		        	break;
			     		        case 0x19:
			     		        	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_KD_LIMIT));
			     		        	break;
			     		        case 0x1B:
			     		        	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_KD_BATTERY));
			     		        	break;
			     		        case 0x1D:
			     		        	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_KD_A));
			     		        	break;
			     		        case 0x1E:
			     		        	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_KD_NA));
			     		        	break;
			     		        case 0x1F:
			     		        	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_KD_ERROR));
			     		        	break;
			     		        case 0x27:
			     		        	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_KD_REMOTE_ERROR));
			     		        	break;
			     		        case 0x3B:
			     		        	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_NEWREMOTE));
			     		        	break;
			     		        case 0x3C:
			     		        	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_RF60_SERIES3));
			     		        	break;
			     		        case 0x58:
			     		        	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_KD_CONNECT_WIRELESS));
			     		        	break;
			     		        case 0x59:
			     		        	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_KD_NOFIND_WIRELESS));
			     		        	break;
			     		        case (byte) 0x5A:
			     		        	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_KD_IDENTITY_WIRELESS));
			     		        	break;
			     		        case (byte) 0x5B:
			     		            break;
			     		        case (byte) 0x5C:
			     		        	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_KD_PRODUCE_TIMEOUT));
			     		        	break;
			     		        default: 
			     		        	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_KD_unknown_error));
			     		        	break;
		         				}
		         			}
		         		}
		         		break;	
		         		
        			// Shows the frame that FrameTickTask last selected; the view change is made
        			// here because the task runs off the main thread.
        			case MSG_FRAME:
        				if (activity.startButton != null) {
        					activity.startButton.setBackgroundResource(activity.frameResIds[activity.frameIndex]);
        				}
                        break;

        			// Starts the animation from frame 0 with a new Timer and task each time.
        			case STATE_DETECTING:
        				activity.frameIndex = 0;
        				// A Timer cannot be scheduled again after cancel, and a TimerTask cannot
        				// be rescheduled; when an old timer exists it is torn down and replaced by
        				// a new one.
        				if (activity.timer == null) {
                            activity.timer = new Timer();
                            activity.frameTask = activity.new FrameTickTask();
                        } else {
                            if (activity.timer != null) {
                                activity.timer.cancel();
                                activity.timer = null;
                            }
                            if (activity.frameTask != null) {
                                activity.frameTask.cancel();
                                activity.frameTask = null;
                            }
                            activity.timer = new Timer();
                            activity.frameTask = activity.new FrameTickTask();
                        }
        				// The press-key prompt is shown only while bufferIndex is 0; otherwise the
        				// info text is left as it was.
        				if (activity.bufferIndex == 0) {
        					activity.detectInfoText.setText(activity.getResources().getString(R.string.input_th_key));
        				} else {
        				}
        				if (activity.timer != null) {
                           // No initial delay and a 50 ms period; fixed-rate scheduling catches up
                           // on late ticks instead of letting the period drift.
                           activity.timer.scheduleAtFixedRate(activity.frameTask, 0, 50);
                        }
        				break;

        			// A full frame arrived: stop the animation, store and show the frame, then
        			// listen again.
        			case STATE_DATA_READY:
        				if (activity.handler != null) {
                            // Queued now, so it is handled after this message but ahead of any
                            // STATE_DETECTING that the restart below produces, and it cannot
                            // cancel the new animation timer.
                            activity.handler.sendEmptyMessage(STATE_STOPPED);
                        }
        				Bundle bundle = msg.getData();
        				byte[] data = bundle.getByteArray("_byteArray");
        				// Stores the same array that showFrame renders.
        				if (activity.bufferIndex == 0) {
        					activity.dataFrame0 = data;
        				} else if (activity.bufferIndex == 1) {
        					activity.dataFrame1 = data;
        				} else if (activity.bufferIndex == 2) {
        					activity.dataFrame2 = data;
        				} else if (activity.bufferIndex == 3) {
        					activity.dataFrame3 = data;
        				} else if (activity.bufferIndex == 4) {
        					activity.dataFrame4 = data;
        				}
        			
        				activity.showFrame(data);
        					// onData cleared detecting before posting this message, so this
        					// normally restarts detection and keeps the screen listening.
        					if (!activity.detecting) { 
                            	activity.startDetection();
        					}
        				break;

        			case MSG_INTERFERENCE:
        				// Stops the animation the same way a normal stop does before asking the
        				// user.
        				activity.handler.sendEmptyMessage(STATE_STOPPED);    
        				// A finishing activity has no usable window for a new dialog.
        				if (activity != null && !activity.isFinishing()) { 
        					new AlertDialogBuilder(activity).create()
        				        .setCancelable(false)
        				        .setTitle("")
        				        .setMessage(activity.getResources().getString(R.string.strong_interference))
        				        .setPositiveButton(activity.getResources().getString(R.string.ok), new OnClickListener() {
        				            @Override
        				            public void onClick(View view) {
        				                // Acknowledging the interference dialog restarts detection
        				                // unless something else already started it.
        				                if (!activity.detecting) {
        				                	activity.startDetection();
        				                }
        				            }
        				        }).show();
        				}
        				break;
        			// Tears down the animation and shows the finished image; used for a plain
        			// stop, after a frame and after interference.
        			case STATE_STOPPED:
        				if (activity.timer != null) {
                            activity.timer.cancel();
                            activity.timer = null;
                        }
                        if (activity.frameTask != null) {
                            activity.frameTask.cancel();
                            activity.frameTask = null;
                        }
                        activity.startButton.setBackgroundResource(R.drawable.detect_finish);
                        // Completes the exit that the back button or onBackPressed deferred until
                        // the device replied.
                        if (activity.exitPending == true) {
                        	activity.exitPending = false;
                        	if (activity != null && !activity.isFinishing()) {
                        		activity.finish();
                        	}
                        	activity.overridePendingTransition(R.anim.activity_back,R.anim.activity_finish);
                        }
        				break;
            	 }
            }
        }
    }

    /**
     * Renders one frame of at least 128 bytes and swaps the animation view for the attributes
     * view. Offset 0 holds the frequency as a float, 4 the modulation flag, 6 the chip code and
     * 8–9 the pulse width; the chip code then selects one of three layouts for the rest. A null or
     * shorter frame leaves the screen unchanged.
     */
    private void showFrame(byte[] result) {
        if (result == null || result.length < 128) {
            return;
        }
        attributesScroll.setVisibility(View.VISIBLE);
        detectionView.setVisibility(View.GONE);
        float freq = StringUtil.bytesToFloat(result, 0);
        
        if (decimalFormat == null) {
        	decimalFormat = new DecimalFormat(".00");//构造方法的字符格式这里如果小数不足2位,会以0补足.
        }
        // Flag 0 appends ASK, 1 appends FSK and any other value adds nothing; for example 433.92
        // with flag 1 reads "433.92 MHz  FSK".
        if (result[4] == 0x00) {
            // 如果等于0，就增加信号ASK。
        	frequencyText.setText(new StringBuilder().append(decimalFormat.format(freq)).append(" MHz").append("  ASK").toString());
        } else if (result[4] == 0x01) {
            // 如果等于1，就增加信号FSK。
        	frequencyText.setText(new StringBuilder().append(decimalFormat.format(freq)).append(" MHz").append("  FSK").toString());
        } else {
        	frequencyText.setText(new StringBuilder().append(decimalFormat.format(freq)).append(" MHz").toString());
        }
        // Sets the chip label; codes 0x80–0x83 also set a fixed bit count, while codes 1–8 get
        // theirs from bytes 98–99 below, and any other code shows the unknown label.
        switch (result[6]) {
            case (byte) 0x80:
            	chipTypeText.setText("HCS30x");
            	dataBitsText.setText("66 bits");
                break;
            case (byte) 0x81:
            	chipTypeText.setText("HCS361");
            	dataBitsText.setText("67 bits");
                break;
            case (byte) 0x82:
            	chipTypeText.setText("HCS362");
            	dataBitsText.setText("69 bits");
                break;
            case (byte) 0x83:
            	chipTypeText.setText("HCSxxx");
            	dataBitsText.setText("66 bits");
                break;
            case (byte) 0x01:
            	chipTypeText.setText("PT226x");
                break;
            case 0x02:
            	chipTypeText.setText("EV1527");
            	break;
            case 0x03:
            	chipTypeText.setText("HT6P20x");
                break;
            case 0x04:
            	chipTypeText.setText("PT224x");
                break;
            case 0x05:
            	chipTypeText.setText("AX5326");
                break;
            case 0x06:
            	chipTypeText.setText("LX918");
                break;
            case 0x07:
            	chipTypeText.setText("HT12x");
                break;
            case 0x08:
            	chipTypeText.setText("DOOYA");
                break;
            case 0x10:
            	chipTypeText.setText(getResources().getString(R.string.undef_unknown));
            	break;
            case 0x00:
            	chipTypeText.setText(getResources().getString(R.string.undef_unknown));
            	break;
            default:
            	chipTypeText.setText(getResources().getString(R.string.undef_unknown));
            	break;
        }
        // Two bytes converted by StringUtil.bytesToInt and shown in microseconds.
        byte tempByte[] = { result[8], result[9] };
        int pulseWidth = StringUtil.bytesToInt(tempByte);
        
        pulseWidthText.setText(new StringBuilder().append(pulseWidth).append(" us").toString());
        
        // The & 0xFF is needed because 0x80–0x83 are negative as signed bytes (0x80 is -128) and
        // would fail a plain range test.
        if ((result[6] & 0xFF) >= 0x80 && (result[6] & 0xFF) <= 0x83) { // 对于HCS30x/361/362这类码
            remoteTypeText.setText(getResources().getString(R.string.hcs_code));
            visualizerView.setData(result, false);
            
            // High nibble of byte 20 as four binary digits: 0xA3 gives 10, "1010"; 0x13 gives 1,
            // "1", padded to "0001".
            String serialNum4bit = Integer.toBinaryString((result[20] & 0xFF) >> 4);   /* 1个字节高4位转换2进制，不足4位前面补0 */
            if (serialNum4bit.length() < 4) {
                serialNum4bit = "0000".substring(serialNum4bit.length()) + serialNum4bit;
            }
            
            // Bytes 19 down to 16 in reverse order as hex: 0x1F 0x23 0x45 0x67 gives "1F234567",
            // and the substring below drops the first digit, leaving seven hex digits (28 bits),
            // "F234567".
            String serialNum28bits = new StringBuilder().append(String.format("%02X", result[19]))
                    .append(String.format("%02X", result[18])).append(String.format("%02X", result[17]))
                    .append(String.format("%02X", result[16])).toString();
            
            // Bytes 51 down to 48 in reverse order give eight hex digits.
            String encContent = new StringBuilder().append(String.format("%02X", result[51]))
                    .append(String.format("%02X", result[50])).append(String.format("%02X", result[49]))
                    .append(String.format("%02X", result[48])).toString();
            // Three groups separated by three spaces, for example "0001   F234567   89ABCDEF".
            String dataAll = new StringBuilder().append(serialNum4bit).append("   ").append(serialNum28bits.substring(1))
                    .append("   ").append(encContent).toString();
            dataDetailsText.setText(dataAll);
        } else if ((result[6] & 0xFF) >= 1 && (result[6] & 0xFF) <= 8) { // 对于EV1527等码
            remoteTypeText.setText(getResources().getString(R.string.fixed_code));
            visualizerView.setData(result, true);
            // The bit count from bytes 98–99 replaces the label for these codes.
            byte tempByte1[] = { result[98], result[99] };
            int pulseCount = StringUtil.bytesToInt(tempByte1);
            dataBitsText.setText(pulseCount + " bits");
            String keyCodeStr = "";
            // Byte 82 gives the number of key digits starting at offset 100; each byte contributes
            // only its low nibble as one hex digit, so 0x0B gives "B". A negative count adds no
            // digits.
            int idLength = result[82];
            for (int i = 0; i < idLength && i + 100 < result.length; i++) {
                int keyc = result[i + 100] & 0xF;
                String keyDigit = String.format("%02X", keyc).substring(1);
                keyCodeStr += keyDigit;
            }

            String IDSeq = "";
            // Byte 90 gives the number of serial digits, which follow the key digits at offset 100
            // + idLength; the index check stops at either end of the frame.
            for (int i = 0; i < result[90]; i++) {
                int serialIndex = i + 100 + idLength;
                if (serialIndex < 0 || serialIndex >= result.length) {
                    break;
                }
                int serial = (result[serialIndex] & 0xF);
                String serialstr = String.format("%02X", serial).substring(1);
                IDSeq += serialstr;
            }
            dataDetailsText.setText(keyCodeStr + "   " + IDSeq);
        } else {
            remoteTypeText.setText(getResources().getString(R.string.undef_code));
            visualizerView.setData(result, true);
            // Byte 16 is the payload length and bytes from 17 are listed as hex; a length of 3
            // with 0xA1 0x02 0xFF shows "24 bits" and "A1 02 FF ".
            int resultLength = result[16] & 0xFF;
            dataBitsText.setText((resultLength * 8) + " bits");
            String resultStr = "";
            for (int i = 0; i < result[16] && i + 17 < result.length; i++) {
                resultStr += String.format("%02X", result[i + 17]) + " ";
            }
            dataDetailsText.setText(resultStr);
        }
    }
    
    /**
     * Registers this activity with the controller; paired with the removal in onPause.
     */
    @Override
    protected void onResume() {
    	super.onResume();
    	MobclickAgent.onResume( this );
    	if (SystemUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
    		if (bleConnector != null) {
                bleConnector.addCallback(this);
                bleConnector.addListener(this);
            }
    	}
    }
    
    /**
     * Removes both registrations made in onResume, so no controller events reach the activity
     * while it is paused.
     */
    @Override
    protected void onPause() {
    	super.onPause();
    	MobclickAgent.onPause( this );
    	if (SystemUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
    		if (bleConnector != null) {
                bleConnector.removeCallback(this);
                bleConnector.removeListener(this);
            }
    	}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Same deferred exit as the on-screen back button: with a link it waits for the stop reply,
     * without one it clears the flags and the next press leaves.
     */
    @Override
    public void onBackPressed() {
    	if (detecting) {
    		exitPending = true;
            if (bleConnector != null && bleConnector.getState() == BleController.STATE_CONNECTED) {
		            bleConnector.startTransfer((byte) 96,
							null, (short) 0, (byte) 0);
            } else {
            	detecting = false;
            	exitPending = false;
            }
    	} else {
    		finish();
            overridePendingTransition(R.anim.activity_back,R.anim.activity_finish);
    	}
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the animation thread that no stop status ended.
        if (timer != null) {
            timer.cancel();
        }
    }
    
    /**
     * Runs on the Timer thread: it wraps the index from 25 back to 0 and posts MSG_FRAME only
     * while detecting, so a tick that fires after a stop does not redraw the animation.
     */
    private class FrameTickTask extends TimerTask {
        @Override
        public void run() {
            if (frameIndex == (frameResIds.length - 1)) {
                frameIndex = 0;
            } else {
                frameIndex++;
            }
            if (detecting) {
                handler.sendEmptyMessage(MSG_FRAME);
            }
        }
    }
    
}

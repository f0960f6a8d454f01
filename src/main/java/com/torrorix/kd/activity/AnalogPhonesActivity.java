/*
 * Runs a four-button remote screen (unlock_rl, lock_rl, panic_rl, trunk_rl) that sends one-byte
 * button codes through BleController and keeps repeating them while buttons are held. Touch events
 * and BleController callbacks are all turned into messages for ActivityHandler, so the press
 * flags, the in-flight flag and lastCommand change in message order on the handler's thread. A
 * button going down while none is held sends its command at once. Each acknowledgement (onData
 * with type 0x1B and status 0) clears the in-flight flag, plays a sound or vibrates, and calls
 * action, which picks the next command from the buttons still held. Connection statuses show
 * toasts, start reconnect scans or close the screen, and state codes other than 0, 91 and 96 fill
 * an error dialog.
 */
package com.torrorix.kd.activity;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.utils.StorageUtils;
import com.torrorix.kd.R;
import com.torrorix.kd.ble.BleController;
import com.torrorix.kd.callback.DataCallback;
import com.torrorix.kd.callback.StatusCallback;
import com.torrorix.kd.storage.SettingsPrefs;
import com.torrorix.kd.util.StringUtil;
import com.torrorix.kd.util.SystemUtils;
import com.torrorix.kd.util.ToastUtils;
import com.torrorix.kd.view.AlertDialogBuilder;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 模拟按键
 * 
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class AnalogPhonesActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener, DataCallback,
		StatusCallback {
	/**
	 * These values have two roles. ACTION_ONE to ACTION_FOUR name the touched button in
	 * updatePress (unlock, lock, panic, trunk), while lastCommand stores ACTION_ONE, ACTION_TWO,
	 * ACTION_FOUR or ACTION_EIGHT, equal to the code byte sent. So ACTION_THREE means the panic
	 * button, but ACTION_EIGHT means the panic command.
	 */
	public static final int ACTION_ONE = 1, ACTION_TWO = 2, ACTION_THREE = 3, ACTION_FOUR = 4, ACTION_FIVE = 5,ACTION_SIX = 6,ACTION_SEVEN = 7, 
	ACTION_EIGHT = 8,ACTION_NINE = 9;
	/**
	 * Static, so it is shared by every instance. A button going down sets it to 1, any button
	 * going up sets it to 0, and each acknowledgement adds one; the handler plays a sound while
	 * the result is at most 2 and vibrates after that.
	 */
	private static int pressCount = 0;

	private BluetoothAdapter bluetoothAdapter;
	private Vibrator vibrator;

	// 分辨率
	private int screenWidth, screenHeight;
	/**
	 * After initDisplay this holds scaledDensity times 55, or heightPixels times 55 when no
	 * scaledDensity entry is found.
	 */
	private float density;
	private String[] metricsParts;
	private Bitmap background;
	private File dataDir;

	private LinearLayout mainLayout = null;
	private SettingsPrefs userStore = null;
	private RelativeLayout unlockLayout = null, lockLayout = null, panicLayout = null, trunkLayout = null;
	private String[] codeSetA = new String[14], codeSetB = new String[14], codeSetC = new String[14];
	/**
	 * Both start as null, and onTouch only reacts while background, sessionId or pageID is null.
	 */
	private String sessionId = null, pageID = null;
	private ImageView unlockIcon = null, lockIcon = null, panicIcon = null, trunkIcon = null, extraIcon = null;
	/**
	 * Held state of each button, set through updatePress on ACTION_DOWN and cleared by the handler
	 * on ACTION_UP; action reads all four to pick the next command. unlockPress leads to
	 * sendLockCommad and lockPress leads to sendUnlockCommad.
	 */
	private volatile boolean unlockPress = false, lockPress = false, panicPress = false, trunkPress = false;
	
	/**
	 * Built during field initialization, so the default Handler constructor binds it to the looper
	 * of the thread creating the activity, and callback work posted here runs on that thread.
	 */
	private Handler handler = new ActivityHandler(this);

	/**
	 * Set only on API 18 and above, and only after the layout is bound; it stays null otherwise.
	 */
	private BleController kdManager = null;

	private AlertDialogBuilder errorDialog = null;
	private String targetMacAddress = null;
	/**
	 * Holds the ACTION value of the most recently requested command, 0 before any. The
	 * acknowledgement handler passes it to action so the rotation continues from there.
	 */
	private int lastCommand = 0;
	/**
	 * Shared by all four send methods; onDestroy also clears it.
	 */
	private boolean isSendCommand = false;
	/**
	 * Holds the latest sound started by an acknowledgement. It is set back to null when that sound
	 * completes or fails to start.
	 */
	private MediaPlayer player = null;

	/**
	 * initDisplay must run before initLayout because it creates userStore, which initLayout reads
	 * to decide whether to set any layout.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 初始化沉浸式
		statusBarHelper.setTranslucentStatus(true);
		statusBarHelper.setTintResource(R.color.title_bg);
		initDisplay();
		initLayout();
	}

	/**
	 * Called after each acknowledgement with the ACTION value of the confirmed command, and sends
	 * the next command for the buttons still held. One held button repeats its own command. With
	 * several held, it walks the fixed cycle unlock_rl (ACTION_TWO), lock_rl (ACTION_ONE), panic
	 * (ACTION_EIGHT), trunk (ACTION_FOUR), skipping any button not held. Example: with all four
	 * held, ackedAction 1 sends panic; the acknowledgement of 8 sends trunk, and then 4 sends
	 * sendLockCommad. When no button is held nothing is sent, which ends the repetition.
	 */
	private void action(int ackedAction) {
		if (unlockPress && !lockPress && !panicPress && !trunkPress) {
			sendLockCommad();
		} else if (!unlockPress && lockPress && !panicPress && !trunkPress) {
			sendUnlockCommad();
		} else if (!unlockPress && !lockPress && panicPress && !trunkPress) {
			sendPanicCommad();
		} else if (!unlockPress && !lockPress && !panicPress && trunkPress) {
			sendTrunkCommad(false);
		} else if (unlockPress && lockPress && !panicPress && !trunkPress) {
			if (ackedAction == ACTION_TWO) {
				sendUnlockCommad();
			} else {
				sendLockCommad();
			}
		} else if (unlockPress && !lockPress && panicPress && !trunkPress) {
			if (ackedAction == ACTION_TWO) {
				sendPanicCommad();
			} else {
				sendLockCommad();
			}
		} else if (unlockPress && !lockPress && !panicPress && trunkPress) {
			if (ackedAction == ACTION_TWO) {
				sendTrunkCommad(true);
			} else {
				sendLockCommad();
			}
		} else if (!unlockPress && lockPress && panicPress && !trunkPress) {
			if (ackedAction == ACTION_ONE) {
				sendPanicCommad();
			} else {
				sendUnlockCommad();
			}
		} else if (!unlockPress && lockPress && !panicPress && trunkPress) {
			if (ackedAction == ACTION_ONE) {
				sendTrunkCommad(true);
			} else {
				sendUnlockCommad();
			}
		} else if (!unlockPress && !lockPress && panicPress && trunkPress) {
			if (ackedAction == ACTION_EIGHT) {
				sendTrunkCommad(true);
			} else {
				sendPanicCommad();
			}
		} else if (unlockPress && lockPress && panicPress && !trunkPress) {
			if (ackedAction == ACTION_TWO) {
				sendUnlockCommad();
			} else if (ackedAction == ACTION_ONE) {
				sendPanicCommad();
			} else {
				sendLockCommad();
			}
		} else if (unlockPress && lockPress && !panicPress && trunkPress) {
			if (ackedAction == ACTION_TWO) {
				sendUnlockCommad();
			} else if (ackedAction == ACTION_ONE) {
				sendTrunkCommad(true);
			} else {
				sendLockCommad();
			}
		} else if (unlockPress && !lockPress && panicPress && trunkPress) {
			if (ackedAction == ACTION_TWO) {
				sendPanicCommad();
			} else if (ackedAction == ACTION_EIGHT) {
				sendTrunkCommad(true);
			} else {
				sendLockCommad();
			}
		} else if (!unlockPress && lockPress && panicPress && trunkPress) {
			if (ackedAction == ACTION_ONE) {
				sendPanicCommad();
			} else if (ackedAction == ACTION_EIGHT) {
				sendTrunkCommad(true);
			} else {
				sendUnlockCommad();
			}
		} else if (unlockPress && lockPress && panicPress && trunkPress) {
			if (ackedAction == ACTION_TWO) {
				sendUnlockCommad();
			} else if (ackedAction == ACTION_ONE) {
				sendPanicCommad();
			} else if (ackedAction == ACTION_EIGHT) {
				sendTrunkCommad(true);
			} else {
				sendLockCommad();
			}
		} else if (!unlockPress && !lockPress && !panicPress) {
		}
	}

	/**
	 * Finds scaledDensity by splitting DisplayMetrics.toString() on commas and parsing the element
	 * at index 1 of StringUtil.split on "=". Example: if that element is "3.0", density becomes
	 * 3.0 * 55 = 165. If no entry contains scaledDensity, the heightPixels start value is
	 * multiplied by 55 instead.
	 */
	private void initDisplay() {
		userStore = new SettingsPrefs(getApplicationContext(), "torrorix_kdcn_saveUser");

		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		metricsParts = metric.toString().split(",");

		screenWidth = metric.widthPixels;
		screenHeight = metric.heightPixels;

		density = metric.heightPixels;
		for (int i = 0; i < metricsParts.length; i++) {
			if (metricsParts[i].indexOf("scaledDensity") >= 0) {
				density = Float.parseFloat(StringUtil.split(metricsParts[i], "=")[1]);
			}
		}
		density = density * 55;

		dataDir = StorageUtils.getOwnCacheDirectory(this, "Android/data/com.torrorix.kd");
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	}

	/**
	 * Sets the content and binds views only when the stored image name equals "none", ignoring
	 * case. For any other value nothing is shown and kdManager stays null, so onResume registers
	 * no callbacks.
	 */
	private void initLayout() {
		if (userStore != null)
			if (userStore.getImageNameData().equalsIgnoreCase("none")) {
				setContentView(R.layout.activity_analogphones);
				bindViews();
			}
	}

	/**
	 * On API 18 and above, gets the adapter through BluetoothManager and takes the shared
	 * BleController instance. Below that, only the default adapter is taken and kdManager stays
	 * null, so every send method shows the disconnected toast and closes the screen.
	 */
	private void bindViews() {
		findViewById(R.id.backid).setOnClickListener(this);
		if (SystemUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			BluetoothManager bluetoothManager = null;
			if (bluetoothManager == null) {
				bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
				if (bluetoothManager == null) {
					Log.e("zwm", "Unable to initialize BluetoothManager.");
				}
			}
			// Falls back to a null adapter when the Bluetooth service is unavailable, instead of
			// throwing.
			bluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
			kdManager = BleController.getInstance(this);
		} else {
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		mainLayout = (LinearLayout) findViewById(R.id.maincontrol_mianll);
		unlockLayout = (RelativeLayout) findViewById(R.id.unlock_rl);
		lockLayout = (RelativeLayout) findViewById(R.id.lock_rl);
		panicLayout = (RelativeLayout) findViewById(R.id.panic_rl);
		trunkLayout = (RelativeLayout) findViewById(R.id.trunk_rl);
		unlockLayout.setOnTouchListener(this);
		lockLayout.setOnTouchListener(this);
		panicLayout.setOnTouchListener(this);
		trunkLayout.setOnTouchListener(this);

		mainLayout.setBackground(StringUtil.loadBackground(getApplicationContext(),
				R.drawable.setback));

	}

	@Override
	public void onClick(View v) {
		// Only the back button uses this listener; it closes with the same animation as
		// onBackPressed.
		switch (v.getId()) {
		case R.id.backid:
			this.finish();
			overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
			break;

		default:
			break;
		}
	}

	/**
	 * Turns each button's ACTION_DOWN and ACTION_UP into handler messages 1 to 8, odd for down and
	 * even for up, so press changes are handled in order with acknowledgements. ACTION_DOWN also
	 * sets pressCount to 1 directly, before its message runs. Other actions are ignored.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (background == null || sessionId == null || pageID == null) {
			switch (v.getId()) {
			case R.id.unlock_rl:
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					pressCount = 1;
					handler.sendEmptyMessage(1);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					handler.sendEmptyMessage(2);
				}
				break;
			case R.id.lock_rl:
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					pressCount = 1;
					handler.sendEmptyMessage(3);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					handler.sendEmptyMessage(4);
				}
				break;
			case R.id.panic_rl:
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					pressCount = 1;
					handler.sendEmptyMessage(5);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					handler.sendEmptyMessage(6);
				}
				break;
			case R.id.trunk_rl:
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					pressCount = 1;
					handler.sendEmptyMessage(7);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					handler.sendEmptyMessage(8);
				}
				break;
			default:
				break;
			}
		}
		// Returning false leaves the event to the view's own handling. Android sends the later
		// ACTION_UP to this listener only if the view consumes the ACTION_DOWN.
		return false;
	}

	/**
	 * Marks a button as held. If no button was held before, it also sends that button's command at
	 * once; otherwise it only sets the flag, and action adds the button to the rotation on the
	 * next acknowledgement. Example: with unlock_rl held, pressing trunk_rl sets trunkPress
	 * without sending, and the next acknowledgement of ACTION_TWO makes action send the trunk
	 * command. The method is synchronized so the check of all four flags and the following set
	 * happen together.
	 */
	private synchronized void updatePress(int pressedAction) {
		if (!unlockPress && !lockPress && !panicPress && !trunkPress) {
			switch (pressedAction) {
			case ACTION_ONE:
				unlockPress = true;
				sendLockCommad();
				break;
			case ACTION_TWO:
				lockPress = true;
				sendUnlockCommad();
				break;
			case ACTION_THREE:
				panicPress = true;
				sendPanicCommad();
				break;
			case ACTION_FOUR:
				trunkPress = true;
				sendTrunkCommad(false);
				break;
			default:
				break;
			}
		} else {
			switch (pressedAction) {
			case ACTION_ONE:
				unlockPress = true;
				break;
			case ACTION_TWO:
				lockPress = true;
				break;
			case ACTION_THREE:
				panicPress = true;
				break;
			case ACTION_FOUR:
				trunkPress = true;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Sends code 0x01 and records ACTION_ONE when BleController reports STATE_CONNECTED. If
	 * kdManager is null or not connected, it shows the disconnected toast and closes the screen
	 * instead.
	 */
	private void sendUnlockCommad() {
		if (kdManager != null && kdManager.getState() == BleController.STATE_CONNECTED) {
			lastCommand = ACTION_ONE;
			// At most one transfer is in flight. lastCommand is still updated so the next
			// acknowledgement continues from the latest choice, but the second startTransfer is
			// skipped until isSendCommand is cleared by an acknowledgement, by status 2 or by an
			// error dialog.
			if (!isSendCommand) {
				isSendCommand = true;
				// The last byte is the button code: 0x01 here, 0x02 for lock, 0x04 for trunk and
				// 0x08 for panic. These match the ACTION values stored in lastCommand.
				kdManager.startTransfer((byte) 0x1B, null, (short) 0, (byte) 0x01);
			}
		} else {
			ToastUtils.show(getApplicationContext(), getResources().getString(R.string.disconnected));
			this.finish();
			overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
		}
	}

	/**
	 * Follows the same pattern with code 0x02 and ACTION_TWO; it is reached from the unlock_rl
	 * button through updatePress and action.
	 */
	private void sendLockCommad() {
		if (kdManager != null && kdManager.getState() == BleController.STATE_CONNECTED) {
			lastCommand = ACTION_TWO;
			if (!isSendCommand) {
				isSendCommand = true;
				kdManager.startTransfer((byte) 0x1B, null, (short) 0, (byte) 0x02);
			}
		} else {
			ToastUtils.show(getApplicationContext(), getResources().getString(R.string.disconnected));
			this.finish();
			overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
		}
	}

	/**
	 * Follows the same pattern with code 0x04 and ACTION_FOUR.
	 */
	private void sendTrunkCommad(boolean isLock) {
		if (kdManager != null && kdManager.getState() == BleController.STATE_CONNECTED) {
			lastCommand = ACTION_FOUR;
			if (!isSendCommand) {
				isSendCommand = true;
				kdManager.startTransfer((byte) 0x1B, null, (short) 0, (byte) 0x04);
			}
		} else {
			ToastUtils.show(getApplicationContext(), getResources().getString(R.string.disconnected));
			this.finish();
			overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
		}
	}

	/**
	 * Follows the same pattern with code 0x08 and ACTION_EIGHT.
	 */
	private void sendPanicCommad() {
		if (kdManager != null && kdManager.getState() == BleController.STATE_CONNECTED) {
			lastCommand = ACTION_EIGHT;
			if (!isSendCommand) {
				isSendCommand = true;
				kdManager.startTransfer((byte) 0x1B, null, (short) 0, (byte) 0x08);
			}
		} else {
			ToastUtils.show(getApplicationContext(), getResources().getString(R.string.disconnected));
			this.finish();
			overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
		}
	}

	/**
	 * Posts the connection status as message 101 with the status in arg1, so the toasts and finish
	 * run on the handler's thread.
	 */
	@Override
	public void onCodeReceived(int status) {
		Message message = handler.obtainMessage(101, status, -1);
		message.sendToTarget();
	}

	/**
	 * Wraps the state byte in a Bundle under "responsecode" as message 108. The handler reads it
	 * back with a default of 0, which opens no dialog.
	 */
	@Override
	public void onStateChanged(byte state) {
		Message message = handler.obtainMessage(108);
		Bundle data = new Bundle();
		data.putByte("responsecode", state);
		message.setData(data);
		handler.sendMessage(message);

	}

	@Override
	public void onBytesReceived(byte[] data) {

	}

	@Override
	public void onProgress(int progress) {

	}

	@Override
	public void onError(int errorCode) {

	}

	@Override
	public void onListReceived(ArrayList<String> data, int progress) {

	}

	@Override
	public void onBytesWithTypeReceived(byte[] data, byte type) {

	}

	/**
	 * Only a reply of type 0x1B with status 0 counts as an acknowledgement and posts message 9.
	 * Any other type or status posts nothing, so isSendCommand stays set until connection status 2
	 * or an error dialog clears it.
	 */
	@Override
	public void onData(byte type, byte[] data, byte status) {
		if (type == 0x1B && status == 0x00) {
			handler.sendEmptyMessage(9);
		}
	}

	/**
	 * Registers this activity with BleController as both callback and listener while visible;
	 * onPause removes both again.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		if (SystemUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2 && kdManager != null) {
			kdManager.addCallback(this);
			kdManager.addListener(this);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		if (SystemUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2 && kdManager != null) {
			kdManager.removeCallback(this);
			kdManager.removeListener(this);
		}

	}

	@Override
	public void onBackPressed() {
		this.finish();
		overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isSendCommand = false;
	}

	/** static Handler */
	private static class ActivityHandler extends Handler {
		WeakReference<AnalogPhonesActivity> mContext = null;
		AnalogPhonesActivity mActivity = null;

		public ActivityHandler(AnalogPhonesActivity activity) {
			super();
			mContext = new WeakReference<>(activity);
			mActivity = mContext.get();
		}

		/**
		 * Dispatches on what: 1 to 8 are button down and up from onTouch, 9 is an acknowledgement
		 * from onData, 101 is a connection status from onCodeReceived, and 108 is a state code
		 * from onStateChanged.
		 */
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 1:
				mActivity.updatePress(ACTION_ONE);
				break;
			// Releasing any button resets pressCount to 0, even while other buttons are still
			// held. The next acknowledgement then brings it to 1, which plays the sound again.
			case 2:
				mActivity.unlockPress = false;
				pressCount = 0;
				break;
			case 3:
				mActivity.updatePress(ACTION_TWO);
				break;
			case 4:
				mActivity.lockPress = false;
				pressCount = 0;
				break;
			case 5:
				mActivity.updatePress(ACTION_THREE);
				break;
			case 6:
				mActivity.panicPress = false;
				pressCount = 0;
				break;
			case 7:
				mActivity.updatePress(ACTION_FOUR);
				break;
			case 8:
				mActivity.trunkPress = false;
				pressCount = 0;
				break;
			// isSendCommand must be cleared before action runs; otherwise the send methods would
			// skip startTransfer and the rotation would stop. Example: pressCount is 1 after
			// ACTION_DOWN, and the first acknowledgement makes it 2, which plays the sound. The
			// second makes it 3, which vibrates for 100 ms instead.
			case 9://0x1B
				mActivity.isSendCommand = false;
				pressCount++;
				if (pressCount <= 2) {
					try {
						// MediaPlayer.create returns null when it cannot build a player; the next
						// call then throws, and the catch leaves player null. A previous player is
						// not released here; its own completion listener does that.
						mActivity.player = MediaPlayer.create(mActivity, R.raw.opendoor);
						mActivity.player.setLooping(false);
						mActivity.player.start();
					} catch (Exception e) {
						if (mActivity.player != null) {
							mActivity.player.release();
							mActivity.player = null;
						}
					}
					if (mActivity.player != null) {
						mActivity.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								mp.reset();
								mp.release();
								// A newer sound in the field is left to play to its own end.
								if (mActivity.player == mp) {
									mActivity.player.release();
									mActivity.player = null;
								}
							}
						});
					}
				} else {
					if (mActivity.vibrator != null) {
						mActivity.vibrator.vibrate(100);
					}
				}
				// Sends the next command for the buttons still held, so commands keep repeating as
				// long as acknowledgements arrive and a button is down.
				mActivity.action(mActivity.lastCommand);
				break;
			case 101:
				// Status 2 clears the in-flight flag and closes the screen, and statuses 4 and 5
				// only show their toasts. Any value without a case is ignored.
				int status = msg.arg1;
				switch (status) {
				case 0:// 正在连接中
					ToastUtils.show(mActivity, mActivity.getResources().getString(R.string.connecting));
					break;
				case 1:// 已连接成功状态
					ToastUtils.show(mActivity, mActivity.getResources().getString(R.string.connected));
					break;
				case 2:
					mActivity.isSendCommand = false;
					ToastUtils.show(mActivity,
							mActivity.getResources().getString(R.string.unable_connect_device));
					if (mActivity != null && !mActivity.isFinishing()) {
						mActivity.finish();
						mActivity.overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
					}
					break;
				case 3:// 未连接时重新扫描连接
					// A status-3 report is dropped while the link is connected, and the counter is
					// left unchanged.
					if (mActivity.kdManager != null && mActivity.kdManager.getState() == BleController.STATE_CONNECTED) {
						break;
					}
					// A reconnect scan is retried while reconnectCount is 0 through 4, which allows five
					// attempts. The sixth status-3 report resets the counter and shows the timeout
					// toast instead.
					if (BleController.reconnectCount <= 4) {
						BleController.reconnectCount++;
						// If no address is stored, the counter is still increased, but no toast is
						// shown and no scan starts.
						mActivity.targetMacAddress = mActivity.userStore.getWantConnectMacAddr();
						if (mActivity.targetMacAddress != null) {
							ToastUtils.show(mActivity, mActivity.getResources()
									.getString(R.string.keep_kd_on));
							if (mActivity.kdManager != null) {
								mActivity.kdManager.setScan(true, mActivity.targetMacAddress);
							}
						}
					} else {
						BleController.reconnectCount = 0;
						ToastUtils.show(mActivity,
								mActivity.getResources().getString(R.string.unable_connect_timeout));
					}
					break;
				case 4:
					ToastUtils.show(mActivity,
							mActivity.getResources().getString(R.string.code_133));
					break;
				case 5://129
					ToastUtils.show(mActivity,
							mActivity.getResources().getString(R.string.code_129));
					break;
				}
				break;
			case 108:
				// Codes 0, 91 and 96 open no dialog. Any other code creates the dialog if none
				// exists, clears isSendCommand, and replaces the dialog message with the text for
				// the newest code.
				byte responseCode = msg.getData().getByte("responsecode", (byte) 0);
				if (responseCode != 0 && responseCode != 91 && responseCode != 96) {
					// 弹出提示
					if (mActivity.errorDialog == null) {
						// The dialog starts with an empty message that the switch below fills in.
						// The exit button's handler sets errorDialog to null, so the next error
						// builds a new dialog.
						mActivity.errorDialog = new AlertDialogBuilder(mActivity).create().setCancelable(false)
								.setTitle(mActivity.getResources().getString(R.string.error))
								.setMessage("")
								.setPositiveButton(mActivity.getResources().getString(R.string.exit),
										new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												mActivity.errorDialog = null;
											}
										});
						mActivity.errorDialog.show();
					}
					if (mActivity.errorDialog != null) {
						mActivity.isSendCommand = false;
						// responseCode is a signed byte, so a device value above 127 arrives as a
						// negative number. Like unlisted codes such as 16 or 26, it falls to the
						// unknown-error text.
						switch (responseCode) {
						case 1:
							mActivity.errorDialog.setMessage(mActivity.getResources().getString(
									R.string.EC_FILD_BTOPEN));
							break;
						case 2:
							mActivity.errorDialog.setMessage(mActivity.getResources().getString(
									R.string.EC_FILD_BTSETTING));
							break;
						case 3:
							mActivity.errorDialog.setMessage(mActivity.getResources().getString(
									R.string.EC_FILD_NORESPONSE));
							break;
						case 4:
							mActivity.errorDialog.setMessage(mActivity.getResources().getString(
									R.string.EC_FILD_FORMAT));
							break;
						case 5:
							mActivity.errorDialog.setMessage(mActivity.getResources().getString(
									R.string.EC_FILD_CRC));
							break;
						case 6:
							mActivity.errorDialog.setMessage(mActivity.getResources().getString(
									R.string.EC_FILD_STR));
							break;
						case 7:
							mActivity.errorDialog.setMessage(mActivity.getResources().getString(
									R.string.EC_FILD_REPLY));
							break;
						case 8:
							mActivity.errorDialog.setMessage(mActivity.getResources().getString(
									R.string.EC_FILD_FUC));
							break;
						case 9:
							mActivity.errorDialog.setMessage(mActivity.getResources().getString(
									R.string.EC_FILD_LICENSE));
							break;
						case 10:
							mActivity.errorDialog.setMessage(mActivity.getResources().getString(
									R.string.EC_FILD_FILE));
							break;
						case 11:
							mActivity.errorDialog.setMessage(mActivity.getResources().getString(
									R.string.EC_FILD_FILEMAX));
							break;
						case 12:
							mActivity.errorDialog.setMessage(mActivity.getResources().getString(
									R.string.EC_FILD_CMD));
							break;
						case 13:
							mActivity.errorDialog.setMessage(mActivity.getResources().getString(
									R.string.EC_FILD_PARAMETERSDATA));
							break;
						case 14:
							mActivity.errorDialog.setMessage(mActivity.getResources().getString(
									R.string.EC_FILD_MAX));
							break;
						case 15:
							mActivity.errorDialog.setMessage(mActivity.getResources().getString(
									R.string.EC_FILD_NORMAL));
							break;
						case 17:
							mActivity.errorDialog.setMessage(mActivity.getResources().getString(
									R.string.EC_FILD_NOKD));
							break;
						case 19:
							mActivity.errorDialog.setMessage(mActivity.getResources().getString(
									R.string.EC_FILD_LIC_POINT_LESS));
							break;
						case 20:
							mActivity.errorDialog.setMessage(mActivity.getResources().getString(
									R.string.EC_FILD_LIC_KD_SAVE));
							break;
						case 21:
							mActivity.errorDialog.setMessage(mActivity.getResources().getString(
									R.string.EC_FILD_LOCKED));
							break;
						case 22:
							mActivity.errorDialog.setMessage(mActivity.getResources().getString(
									R.string.EC_FILD_NOPLIC));
							break;
						case 23:
							mActivity.errorDialog.setMessage(mActivity.getResources().getString(
									R.string.EC_FILD_KDVER_HIGH));
							break;
						case 24:
							mActivity.errorDialog.setMessage(mActivity.getResources().getString(
									R.string.EC_FILD_KDVER_LOW));
							break;
						case 25:
							mActivity.errorDialog.setMessage(mActivity.getResources().getString(
									R.string.EC_FILD_KD_LIMIT));
							break;
						case 27:
							mActivity.errorDialog.setMessage(mActivity.getResources().getString(
									R.string.EC_FILD_KD_BATTERY));
							break;
						case 29:
							mActivity.errorDialog.setMessage(mActivity.getResources().getString(
									R.string.EC_FILD_KD_A));
							break;
						case 30:
							mActivity.errorDialog.setMessage(mActivity.getResources().getString(
									R.string.EC_FILD_KD_NA));
							break;
						case 31:
							mActivity.errorDialog.setMessage(mActivity.getResources().getString(
									R.string.EC_FILD_KD_ERROR));
							break;
						case 39:
							mActivity.errorDialog.setMessage(mActivity.getResources().getString(
									R.string.EC_FILD_KD_REMOTE_ERROR));
							break;
						case 59:
							mActivity.errorDialog.setMessage(mActivity.getResources().getString(
									R.string.EC_FILD_NEWREMOTE));
							break;
						case 60:
							mActivity.errorDialog.setMessage(mActivity.getResources().getString(
									R.string.EC_FILD_RF60_SERIES3));
							break;
						case 88:
							mActivity.errorDialog.setMessage(mActivity.getResources().getString(
									R.string.EC_FILD_KD_CONNECT_WIRELESS));
							break;
						case 89:
							mActivity.errorDialog.setMessage(mActivity.getResources().getString(
									R.string.EC_FILD_KD_NOFIND_WIRELESS));
							break;
						case 90:
							mActivity.errorDialog.setMessage(mActivity.getResources().getString(
									R.string.EC_FILD_KD_IDENTITY_WIRELESS));
							break;
						case 91:
							break;
						case 92:
							mActivity.errorDialog.setMessage(mActivity.getResources().getString(
									R.string.EC_FILD_KD_PRODUCE_TIMEOUT));
							break;
						default:
							mActivity.errorDialog.setMessage(mActivity.getResources().getString(
									R.string.EC_FILD_KD_unknown_error));
						}
					}
				}
				break;
			}
		}
	}

}

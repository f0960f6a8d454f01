/*
 * Drives a screen that reads two remote keys in turn from a BLE receiver and marks where the
 * second decoded key differs from the first. Detection starts on first window focus or after a
 * connection, by sending command 0x60 through BleController. Replies arrive through onData,
 * onCodeReceived and onStateChanged, which only post messages to MessageHandler. The handler does
 * all UI work: it runs a 50 ms frame animation while detecting, stores each decoded buffer by
 * keyIndex and calls showDecodedData, which fills one column and, for the second key, posts a same
 * or different result. keyIndex, detecting, exitPending and resultShown are shared by the
 * callbacks, the timer task and the handler.
 */
package com.torrorix.kd.activity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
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
import com.torrorix.kd.view.VisualizeComperView;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 用于两个遥控器数据解码的对比
 */

public class DataComparativeActivity extends BaseActivity implements
		View.OnClickListener, DataCallback, StatusCallback {

	/**
	 * Posted by onData when a 0x60 reply has response code 0; the handler then restarts the frame
	 * animation from the first frame.
	 */
	public static final int MSG_DETECT_STARTED = 1;

	/**
	 * Posted for response code -128, and also by the handler after a decoded key or an error; it
	 * stops the animation, shows the finished image and completes an exit requested during
	 * detection.
	 */
	public static final int MSG_DETECT_ENDED = 2;

	/**
	 * Sent by onData for response -1; carries the decoded key bytes under
	 * "_byteArray".
	 */
	public static final int MSG_KEY_DECODED = 3;

	/**
	 * Posted by AnimationTask on each tick while detecting; the handler shows
	 * detectFrames[frameIndex] unless a result image is on screen.
	 */
	private static final int MSG_ANIMATION_FRAME = 0;
	/** 出错状态 */
	private static final int MSG_DETECT_ERROR = 4;

	/**
	 * Posted by showDecodedData after the second key when every compared field matched; the
	 * handler resets keyIndex to 0 for a new round.
	 */
	private static final int MSG_KEYS_SAME = 5;

	/**
	 * Posted when at least one compared field differs; the differing fields of the second column
	 * are already red when it is handled.
	 */
	private static final int MSG_KEYS_DIFFERENT = 6;

	/**
	 * Shared BLE controller; it stays null below API 18, so every use checks it first.
	 */
	private BleController bleManager = null;

	private BluetoothAdapter bluetoothAdapter = null;

	/**
	 * Address read from addressSource just before a scan is started, both in startDetection and on
	 * reconnect code 3.
	 */
	private String connectedAddress = null;

	private SettingsPrefs addressSource = null;

	/**
	 * Created along with the activity, so its messages run on the main thread; all UI updates from
	 * BLE callbacks and the timer go through it.
	 */
	private Handler handler = new MessageHandler(this);

	/**
	 * Column the next decoded key fills: 0 for the first key, 1 for the second. It becomes 1 after
	 * the first key is shown and returns to 0 only when a same or different result is handled.
	 */
	private int keyIndex = 0;

	/**
	 * True from a 0x60 reply with code 0 until one with -1, 98 or -128, or a back press with no
	 * link; it gates the animation, the back action and each restart of detection.
	 */
	private boolean detecting = false;

	private ScrollView attributesScroll = null;

	private ImageView detectImage = null;

	private TextView statusText = null;

	private VisualizeComperView comparisonView = null;

	private TextView chipTypeOne = null;

	private TextView frequencyOne = null;

	private TextView pulseWidthOne = null;

	private TextView dataBitsOne = null;

	private TextView chipTypeTwo = null;

	private TextView frequencyTwo = null;

	private TextView pulseWidthTwo = null;

	private TextView dataBitsTwo = null;

	private TextView dataDetailsOne = null;

	private TextView dataDetailsTwo = null;

	/**
	 * Single error dialog for state codes; it stays non-null while shown, so later codes only
	 * replace its message, and its Exit button sets it back to null.
	 */
	private AlertDialogBuilder errorDialog = null;

	/**
	 * Ensures detection is started only the first time the window gains focus, not on every return
	 * to it.
	 */
	private boolean firstFocus = true;

	/**
	 * Raw decoded buffers of the first and second key; the comparison reads the frequency,
	 * modulation, chip and pulse bytes straight from them.
	 */
	private byte[] firstData = null;
	private byte[] secondData = null;

	/**
	 * Timer and task are replaced together on every start, because a cancelled Timer cannot
	 * schedule again and a TimerTask can be scheduled only once.
	 */
	private Timer animTimer = null;

	/**
	 * Written by the timer thread and read by the handler; it wraps from 25 back to 0.
	 */
	private int frameIndex = 0;

	private TimerTask animTask = null;

	/**
	 * Set when back is pressed during detection; the screen then closes when MSG_DETECT_ENDED is
	 * handled.
	 */
	private boolean exitPending = false;

	/**
	 * At one frame per 50 ms, these 26 frames make one loop of the detection animation about 1.3
	 * seconds long.
	 */
	private int[] detectFrames = { R.drawable.detect_1, R.drawable.detect_2,
			R.drawable.detect_3, R.drawable.detect_4, R.drawable.detect_5,
			R.drawable.detect_6, R.drawable.detect_7, R.drawable.detect_8,
			R.drawable.detect_9, R.drawable.detect_10, R.drawable.detect_11,
			R.drawable.detect_12, R.drawable.detect_13, R.drawable.detect_14,
			R.drawable.detect_15, R.drawable.detect_16, R.drawable.detect_17,
			R.drawable.detect_18, R.drawable.detect_19, R.drawable.detect_20,
			R.drawable.detect_21, R.drawable.detect_22, R.drawable.detect_23,
			R.drawable.detect_24, R.drawable.detect_25, R.drawable.detect_26 };

	/**
	 * Two fixed decimals with no integer digit forced, so 433.92 prints as "433.92" and 0.5 as
	 * ".50".
	 */
	private DecimalFormat decimalFormat = new DecimalFormat(".00");

	/**
	 * Starts true and is cleared by any mismatch in showDecodedData; both result handlers set it
	 * back to true for the next pair.
	 */
	private boolean sameData = true;

	/**
	 * True while a same or different image is shown, which stops late animation frames from
	 * overwriting it; resetResultViews clears it when the next first key arrives.
	 */
	private boolean resultShown = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Keeps the screen on for as long as this activity's window is shown, so the device does
		// not sleep while waiting for a key.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		statusBarHelper.setTranslucentStatus(true);
		statusBarHelper.setTintResource(R.color.title_bg);

		setContentView(R.layout.activity_datacomparative);
		initViews();
	}

	/**
	 * Binds both result columns. On API 18 and above it gets the shared BleController and the
	 * adapter; below that level it shows a toast and closes, since BluetoothManager needs API 18.
	 */
	@SuppressLint("NewApi")
	private void initViews() {

		attributesScroll = (ScrollView) findViewById(R.id.AttributesView_SV);
		detectImage = (ImageView) findViewById(R.id.start_detectremoteIV);
		statusText = (TextView) findViewById(R.id.detectInfoTv);
		comparisonView = (VisualizeComperView) findViewById(R.id.kdkey_comperviewID);
		chipTypeOne = (TextView) findViewById(R.id.chiptype_oneTv);
		frequencyOne = (TextView) findViewById(R.id.frequency_oneTv);
		pulseWidthOne = (TextView) findViewById(R.id.pulse_width_oneTv);
		dataBitsOne = (TextView) findViewById(R.id.data_bits_oneTv);
		dataDetailsOne = (TextView) findViewById(R.id.data_details_oneEt);
		chipTypeTwo = (TextView) findViewById(R.id.chiptype_twoTv);
		frequencyTwo = (TextView) findViewById(R.id.frequency_twoTv);
		pulseWidthTwo = (TextView) findViewById(R.id.pulse_width_twoTv);
		dataBitsTwo = (TextView) findViewById(R.id.data_bits_twoTv);
		dataDetailsTwo = (TextView) findViewById(R.id.data_details_twoEt);
		// Preference store from which the address of the receiver to connect to is read later.
		addressSource = new SettingsPrefs(getApplicationContext(), "torrorix_kdcn_saveUser");
		findViewById(R.id.backid).setOnClickListener(this);
		detectImage.setOnClickListener(this);
		if (SystemUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			bleManager = BleController.getInstance(getApplicationContext());
			BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager == null) {
				Log.e("zwm", "Unable to initialize BluetoothManager.");
			}
			// A missing BluetoothManager is only logged; bluetoothAdapter stays null, and
			// startDetection then skips its Bluetooth-off check.
			bluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
			// The comparison view gets the full screen width and a 55 dp height in pixels, for
			// example 165 px at density 3.
			int viewHeight = StringUtil.dipToPx(this, 55.0f);
			int viewWidth = StringUtil.getScreenWidth(this);
			comparisonView.setViewSize(viewWidth, viewHeight);
		} else {
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			ToastUtils.show(this, getResources().getString(R.string.error_sdk_not_supported));
			finish();
			overridePendingTransition(R.anim.activity_back,
					R.anim.activity_finish);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.backid:
			// While detecting, the device is told to leave detection mode (0x60) and the finish
			// waits for its reply; if the link is gone, only the flags are cleared and a second
			// press leaves.
			if (detecting) {
				exitPending = true;
				if (bleManager != null
						&& bleManager.getState() == BleController.STATE_CONNECTED) {
					bleManager.startTransfer((byte) 96, null, (short) 0, (byte)0);
				} else {
					detecting = false;
					exitPending = false;
				}
			} else {
				// Not detecting, so no device reply is awaited and the screen closes at once.
				finish();
				overridePendingTransition(R.anim.activity_back,
						R.anim.activity_finish);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onCodeReceived(int code) {
		// Connection codes are passed as arg1 of message 101, so their toasts and reconnects run
		// on the main thread.
		handler.obtainMessage(101, code, -1).sendToTarget();
	}

	@Override
	public void onStateChanged(byte state) {
		// The state code travels in a Bundle under "responsecode" for message 108, where it is
		// read back with 0 as the default.
		Message msg = handler.obtainMessage(108);
		Bundle data = new Bundle();
		data.putByte("responsecode", state);
		msg.setData(data);
		handler.sendMessage(msg);
	}

	/**
	 * The remaining callbacks are left empty; this screen reacts only to connection codes, state
	 * codes and 0x60 data.
	 */
	@Override
	public void onBytesReceived(byte[] data) {
	}

	@Override
	public void onProgress(int value) {
	}

	@Override
	public void onError(int code) {
	}

	@Override
	public void onListReceived(ArrayList<String> newList, int progress) {
	}

	@Override
	public void onBytesWithTypeReceived(byte[] bytes, byte responseCode) {
	}

	/**
	 * Only replies to command 0x60 are handled. Response -1 delivers a decoded key, 0 starts the
	 * animation, 98 raises the error dialog and -128 stops detection; other codes are ignored.
	 * detecting is updated here before the message is posted, so the handler already sees the new
	 * value.
	 */
	@Override
	public void onData(byte type, byte[] data, byte responseCode) {
		if (type == 0x60) {
			if (responseCode == -1) {
				// Cleared before posting, so the MSG_KEY_DECODED handler can start the next
				// detection at once.
				detecting = false;
				Message msg = handler.obtainMessage(MSG_KEY_DECODED);
				Bundle bundle = new Bundle();
				bundle.putByteArray("_byteArray", data);
				msg.setData(bundle);
				handler.sendMessage(msg);
			} else if (responseCode == 0) {
				detecting = true;
				if (handler != null) {
					handler.sendEmptyMessage(MSG_DETECT_STARTED);
				}
			} else if (responseCode == 98) {
				detecting = false;
				if (handler != null) {
					handler.sendEmptyMessage(MSG_DETECT_ERROR);
				}
			} else if (responseCode == -128) {
				detecting = false;
				if (handler != null) {
					handler.sendEmptyMessage(MSG_DETECT_ENDED);
				}
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Detection starts here rather than in onCreate so that it runs once the window is shown.
		// firstFocus limits this to the first focus gain, and keyIndex is reset so the first key
		// fills column one.
		if (hasFocus && firstFocus) {
			keyIndex = 0;
			firstFocus = false;
			statusText.setText(getResources().getString(R.string.input_the_first_key));
			if (!detecting) {
				startDetection();
			}
		}
	}

	/**
	 * Takes one of three paths. With Bluetooth off it only shows a toast; when not connected it
	 * rescans for the saved address or, with none saved, opens the BLE settings screen; when
	 * connected it sends 0x60. The device's reply in onData, not this call, sets detecting.
	 */
	private void startDetection() {
		if (SystemUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
				ToastUtils.show(this, getResources().getString(R.string.bluetooth_off));
			} else if (bleManager != null
					&& bleManager.getState() != BleController.STATE_CONNECTED) {
				// The saved address is read fresh on each attempt, so a change made on the
				// settings screen applies to the next try.
				connectedAddress = addressSource.getWantConnectMacAddr();
				if (connectedAddress != null) {
					ToastUtils.show(this, getResources().getString(R.string.isconnecting));
					// Resets the shared retry counter, so the code 3 handling in MessageHandler
					// allows a fresh run of rescans.
					BleController.reconnectCount = 0;
					bleManager.setScan(true, connectedAddress);
				} else {
					ToastUtils.show(this, getResources().getString(R.string.current_isdisconnect));
					// With no saved address to scan for, the BLE settings screen is opened
					// instead.
					Intent intent = new Intent(this, SettingForBleActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.push_in, R.anim.push_out);
				}
			} else if (bleManager != null
					&& bleManager.getState() == BleController.STATE_CONNECTED) {
				// Sends 0x60 with no payload; detecting and the animation change only when onData
				// gets the reply.
				if (detecting) {
					bleManager.startTransfer((byte)0x60, null, (short)0, (byte)0);
				} else {
					bleManager.startTransfer((byte)0x60, null, (short)0, (byte)0);
				}
			}
		} else {
			ToastUtils.show(this, getResources().getString(R.string.error_sdk_not_supported));
		}
	}

	/**
	 * Fills the column chosen by keyIndex from a decoded buffer and, for the second key, compares
	 * it with firstData. A buffer shorter than 128 bytes is ignored entirely, so no column changes
	 * and no result is posted. A float frequency is read from byte 0, the modulation from byte 4,
	 * the chip code from byte 6 and the pulse width from bytes 8 and 9; the chip code decides how
	 * the data column is built.
	 */
	private void showDecodedData(byte[] data) {
		if (data == null || data.length < 128) {
			return;
		}
		attributesScroll.setVisibility(View.VISIBLE);
		float freq = StringUtil.bytesToFloat(data, 0);
		if (decimalFormat == null) {
			decimalFormat = new DecimalFormat(".00");
		}
		// Modulation byte: 0 appends ASK, 1 appends FSK, and any other value shows the frequency
		// alone. For example, 433.92 with byte 4 equal to 1 gives "433.92 MHz  FSK".
		if (data[4] == 0) {
			if (keyIndex == 0) {
				frequencyOne.setText(new StringBuilder().append(
						decimalFormat.format(freq)).append(" MHz").append("  ASK").toString());
			} else if (keyIndex == 1) {
				frequencyTwo.setText(new StringBuilder().append(
						decimalFormat.format(freq)).append(" MHz").append("  ASK").toString());
			}
		} else if (data[4] == 1) {
			if (keyIndex == 0) {
				frequencyOne.setText(new StringBuilder().append(
						decimalFormat.format(freq)).append(" MHz").append("  FSK").toString());
			} else if (keyIndex == 1) {
				frequencyTwo.setText(new StringBuilder().append(
						decimalFormat.format(freq)).append(" MHz").append("  FSK").toString());
			}
		} else {
			if (keyIndex == 0) {
				frequencyOne.setText(new StringBuilder().append(
						decimalFormat.format(freq)).append(" MHz").toString());
			} else if (keyIndex == 1) {
				frequencyTwo.setText(new StringBuilder().append(
						decimalFormat.format(freq)).append(" MHz").toString());
			}
		}
		// The chip code is switched on as a signed byte, so 0x80 to 0x83 appear as -128 to -125;
		// those four set a fixed bit count here, while the branches below set it for other codes.
		// Codes 0x00, 0x10 and any code not listed show the unknown text.
		switch (data[6]) {
		case 0x00:// unknown
			if (keyIndex == 0) {
				chipTypeOne.setText(getResources().getString(R.string.undef_unknown));
			} else if (keyIndex == 1) {
				chipTypeTwo.setText(getResources().getString(R.string.undef_unknown));
			}
			break;
		case 0x01:// PT226x
			if (keyIndex == 0) {
				chipTypeOne.setText("PT226x");
			} else if (keyIndex == 1) {
				chipTypeTwo.setText("PT226x");
			}
			break;
		case 0x02:// EV1527
			if (keyIndex == 0) {
				chipTypeOne.setText("EV1527");
			} else if (keyIndex == 1) {
				chipTypeTwo.setText("EV1527");
			}
			break;
		case 0x03:// HT6P20x
			if (keyIndex == 0) {
				chipTypeOne.setText("HT6P20x");
			} else if (keyIndex == 1) {
				chipTypeTwo.setText("HT6P20x");
			}
			break;
		case 0x04:// PT224x
			if (keyIndex == 0) {
				chipTypeOne.setText("PT224x");
			} else if (keyIndex == 1) {
				chipTypeTwo.setText("PT224x");
			}
			break;
		case 0x05:// AX5326
			if (keyIndex == 0) {
				chipTypeOne.setText("AX5326");
			} else if (keyIndex == 1) {
				chipTypeTwo.setText("AX5326");
			}
			break;
		case 0x06:// LX918
			if (keyIndex == 0) {
				chipTypeOne.setText("LX918");
			} else if (keyIndex == 1) {
				chipTypeTwo.setText("LX918");
			}
			break;
		case 0x07:// HT12x
			if (keyIndex == 0) {
				chipTypeOne.setText("HT12x");
			} else if (keyIndex == 1) {
				chipTypeTwo.setText("HT12x");
			}
			break;
		case 0x08:
			if (keyIndex == 0) {
				chipTypeOne.setText("DOOYA");
			} else if (keyIndex == 1) {
				chipTypeTwo.setText("DOOYA");
			}
			break;
		case 0x10:
			if (keyIndex == 0) {
				chipTypeOne.setText(getResources().getString(R.string.undef_unknown));
			} else if (keyIndex == 1) {
				chipTypeTwo.setText(getResources().getString(R.string.undef_unknown));
			}
			break;
		case -128:
			if (keyIndex == 0) {
				chipTypeOne.setText("HCS30x");
				dataBitsOne.setText("66 bits");
			} else if (keyIndex == 1) {
				chipTypeTwo.setText("HCS30x");
				dataBitsTwo.setText("66 bits");
			}
			break;
		case -127:
			if (keyIndex == 0) {
				chipTypeOne.setText("HCS361");
				dataBitsOne.setText("67 bits");
			} else if (keyIndex == 1) {
				chipTypeTwo.setText("HCS361");
				dataBitsTwo.setText("67 bits");
			}
			break;
		case -126:
			if (keyIndex == 0) {
				chipTypeOne.setText("HCS362");
				dataBitsOne.setText("69 bits");
			} else if (keyIndex == 1) {
				chipTypeTwo.setText("HCS362");
				dataBitsTwo.setText("69 bits");
			}
			break;
		case -125:
			if (keyIndex == 0) {
				chipTypeOne.setText("HCSxxx");
				dataBitsOne.setText("66 bits");
			} else if (keyIndex == 1) {
				chipTypeTwo.setText("HCSxxx");
				dataBitsTwo.setText("66 bits");
			}
			break;
		default:
			if (keyIndex == 0) {
				chipTypeOne.setText(getResources().getString(R.string.undef_unknown));
			} else if (keyIndex == 1) {
				chipTypeTwo.setText(getResources().getString(R.string.undef_unknown));
			}
			break;
		}
		// Pulse width is shown in microseconds from bytes 8 and 9 via StringUtil.bytesToInt; the
		// same two bytes are reused in the comparison below.
		byte[] pulseWidthBytes = new byte[] { data[8], data[9] };
		if (keyIndex == 0) {
			pulseWidthOne.setText(new StringBuilder().append(
					StringUtil.bytesToInt(pulseWidthBytes)).append(" us").toString());
		} else if (keyIndex == 1) {
			pulseWidthTwo.setText(new StringBuilder().append(
					StringUtil.bytesToInt(pulseWidthBytes)).append(" us").toString());
		}
		// chip codes 0x80..0x83 are the HCS rolling-code family
		if ((data[6] & 0xff) >= 128
				&& (data[6] & 0xff) <= 131) {
			if (keyIndex == 0) {
				comparisonView.setFirstData(data, false);
			} else if (keyIndex == 1) {
				comparisonView.setSecondData(data, false);
			}
			// Top four bits of byte 20 as a binary string padded to four digits: 0x5A gives 5,
			// then "101", then "0000101".substring(3), which is "0101".
			String binary = Integer.toBinaryString((data[20] & 0xff) >> 4);
			if (binary.length() < 4) {
				binary = ("0000" + binary).substring(binary.length());
			}
			// Bytes 19 down to 16 are printed with the highest index first, then the first hex
			// digit is dropped. Bytes 16 to 19 of 0x78, 0x56, 0x34, 0x12 give "12345678", then
			// "2345678".
			String secondStr = new StringBuilder().append(
					String.format("%02X", data[19])).append(
					String.format("%02X", data[18])).append(
					String.format("%02X", data[17])).append(
					String.format("%02X", data[16])).toString();
			// Bytes 51 down to 48 in the same reversed order, with all eight digits kept.
			String thirdStr = new StringBuilder().append(
					String.format("%02X", data[51])).append(
					String.format("%02X", data[50])).append(
					String.format("%02X", data[49])).append(
					String.format("%02X", data[48])).toString();
			if (keyIndex == 0) {
				dataDetailsOne.setText(new StringBuilder().append(binary).append(
						"   ").append(secondStr.substring(1)).append("   ").append(thirdStr).toString());
			} else if (keyIndex == 1) {
				dataDetailsTwo.setText(new StringBuilder().append(binary).append(
						"   ").append(secondStr.substring(1)).append("   ").append(thirdStr).toString());
			}
		} else if ((data[6] & 0xff) >= 1
				&& (data[6] & 0xff) <= 8) {
			if (keyIndex == 0) {
				comparisonView.setFirstData(data, true);
			} else if (keyIndex == 1) {
				comparisonView.setSecondData(data, true);
			}
			// For chip codes 1 to 8, the bit count comes from bytes 98 and 99 via bytesToInt.
			byte[] bitsArray = new byte[] { data[98], data[99] };
			if (keyIndex == 0) {
				dataBitsOne.setText(new StringBuilder().append(
						StringUtil.bytesToInt(bitsArray)).append(" bits").toString());
			} else if (keyIndex == 1) {
				dataBitsTwo.setText(new StringBuilder().append(
						StringUtil.bytesToInt(bitsArray)).append(" bits").toString());
			}
			// Bytes 82 and 90 give the lengths of two runs of values stored back to back from byte
			// 100. The low four bits of each value become one hex digit, so 0x0B becomes "B". With
			// lengths 3 and 2, bytes 100 to 102 form the first string and bytes 103 to 104 the
			// second.
			byte firstLength = data[82];
			String firstStr = "";
			for (int i = 0; i < firstLength; i++) {
				firstStr = firstStr
						+ String.format("%02X", data[i + 100] & 0x0f).substring(1);
			}
			byte secondLength = data[90];
			String secondStr = "";
			for (int i = 0; i < secondLength; i++) {
				secondStr = secondStr + String.format("%02X", data[i + 100 + firstLength] & 0x0f).substring(1);
			}
			if (keyIndex == 0) {
				dataDetailsOne.setText(new StringBuilder().append(firstStr).append("   ").append(secondStr).toString());
			} else if (keyIndex == 1) {
				dataDetailsTwo.setText(new StringBuilder().append(firstStr).append("   ").append(secondStr).toString());
			}
		} else {
			// Any other chip code, including unknown ones: byte 16 counts raw bytes starting at
			// byte 17, shown as spaced hex and as count times 8 bits. For example, 3 bytes AA BB
			// CC give "AA BB CC " and 24 bits.
			if (keyIndex == 0) {
				comparisonView.setFirstData(data, true);
			} else if (keyIndex == 1) {
				comparisonView.setSecondData(data, true);
			}
			String str = "";
			for (int i = 0; i < data[16]; i++) {
				str = str + String.format("%02X", data[i + 17]) + " ";
			}
			if (keyIndex == 0) {
				dataBitsOne.setText(new StringBuilder().append(
						(data[16] & 0xff) * 8).append(" bits").toString());
				dataDetailsOne.setText(new StringBuilder().append(str).toString());
			} else if (keyIndex == 1) {
				dataBitsTwo.setText(new StringBuilder().append(
						(data[16] & 0xff) * 8).append(" bits").toString());
				dataDetailsTwo.setText(new StringBuilder().append(str).toString());
			}
		}
		// The comparison runs only for the second key with both buffers stored. Each mismatch
		// turns that field of the second column red and clears sameData, then exactly one result
		// message is posted.
		if (keyIndex == 1 && firstData != null && secondData != null) {
			// freq here is the second key's frequency. A gap over 0.1 or a different modulation
			// byte counts as a mismatch, so 433.92 against 433.95 passes.
			if (Math.abs(StringUtil.bytesToFloat(firstData, 0) - freq) > 0.1 || firstData[4] != secondData[4]) {
				frequencyTwo.setTextColor(getResources().getColor(R.color.red));
				sameData = false;
			}
			if (firstData[6] != secondData[6]) {
				chipTypeTwo.setTextColor(getResources().getColor(R.color.red));
				sameData = false;
			}
			// Pulse widths may differ by up to 5 us: 350 against 358 is flagged, while 350 against
			// 354 is not.
			if (Math.abs(StringUtil.bytesToInt(new byte[] { firstData[8], firstData[9] }) - StringUtil.bytesToInt(pulseWidthBytes)) > 5) {
				pulseWidthTwo.setTextColor(getResources().getColor(R.color.red));
				sameData = false;
			}
			// Bit counts and data text are compared as displayed text, so both columns must
			// already have been filled by this method. The data text is trimmed because the
			// raw-byte form ends with a space.
			if (!dataBitsOne.getText().toString().equals(dataBitsTwo.getText().toString())) {
				dataBitsTwo.setTextColor(getResources().getColor(R.color.red));
				sameData = false;
			}
			if (!dataDetailsOne.getText().toString().trim().equals(
					dataDetailsTwo.getText().toString().trim())) {
				dataDetailsTwo.setTextColor(getResources().getColor(R.color.red));
				sameData = false;
			}
			if (sameData) {
				handler.sendEmptyMessage(MSG_KEYS_SAME);
			} else {
				handler.sendEmptyMessage(MSG_KEYS_DIFFERENT);
			}
		}
	}

	/**
	 * Clears only the second column and its red marks, and lets animation frames show again. It
	 * runs when a new first key arrives, whose own values then overwrite the first column.
	 */
	private void resetResultViews() {
		resultShown = false;
		chipTypeTwo.setText("");
		frequencyTwo.setText("");
		pulseWidthTwo.setText("");
		dataBitsTwo.setText("");
		dataDetailsTwo.setText("");
		chipTypeTwo.setTextColor(Color.BLACK);
		frequencyTwo.setTextColor(Color.BLACK);
		pulseWidthTwo.setTextColor(Color.BLACK);
		dataBitsTwo.setTextColor(Color.BLACK);
		dataDetailsTwo.setTextColor(Color.BLACK);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Registers this activity with BleController on each resume, and onPause removes it, so
		// BLE events reach it only while it is in the foreground; the analytics agent is told of
		// each resume and pause.
		if (SystemUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			if (bleManager != null) {
				bleManager.addCallback(this);
				bleManager.addListener(this);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		if (SystemUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			if (bleManager != null) {
				bleManager.removeCallback(this);
				bleManager.removeListener(this);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Uses the same deferred exit as the back button in onClick.
		if (detecting) {
			exitPending = true;
			if (bleManager != null
					&& bleManager.getState() == BleController.STATE_CONNECTED) {
				bleManager.startTransfer((byte) 96, null, (short) 0, (byte)0);
			} else {
				detecting = false;
				exitPending = false;
			}
		} else {
			finish();
			overridePendingTransition(R.anim.activity_back,
					R.anim.activity_finish);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the animation timer so its thread stops posting frame messages once the screen is
		// destroyed.
		if (animTimer != null) {
			animTimer.cancel();
			animTimer = null;
		}
		if (animTask != null) {
			animTask.cancel();
			animTask = null;
		}
	}

	/**
	 * Runs on the Timer's thread every 50 ms. It only advances frameIndex and posts a frame
	 * message, leaving the view change to the main thread. When not detecting it still advances
	 * but posts nothing.
	 */
	private class AnimationTask extends TimerTask {

		@Override
		public void run() {
			if (frameIndex == detectFrames.length - 1) {
				frameIndex = 0;
			} else {
				frameIndex++;
			}
			if (detecting) {
				handler.sendEmptyMessage(MSG_ANIMATION_FRAME);
			}
		}
	}

	/**
	 * Handles every message on the main thread. The activity is taken from the weak reference
	 * once, in the constructor, and the activity field is used for all later messages.
	 */
	private static class MessageHandler extends Handler {

		WeakReference<DataComparativeActivity> activityRef = null;
		DataComparativeActivity activity = null;

		public MessageHandler(DataComparativeActivity activity) {
			activityRef = new WeakReference<DataComparativeActivity>(activity);
			this.activity = activityRef.get();
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (activity != null) {
				switch (msg.what) {
				case MSG_ANIMATION_FRAME:
					if (activity.detectImage != null && !activity.resultShown) {
						activity.detectImage.setBackgroundResource(activity.detectFrames[activity.frameIndex]);
					}
					break;
				case MSG_DETECT_STARTED:
					// Any running timer and task are cancelled and replaced, so a repeated start
					// never schedules the same task twice; frames then run from index 0.
					activity.frameIndex = 0;
					if (activity.animTimer == null) {
						activity.animTimer = new Timer();
						activity.animTask = activity.new AnimationTask();
					} else {
						if (activity.animTimer != null) {
							activity.animTimer.cancel();
							activity.animTimer = null;
						}
						if (activity.animTask != null) {
							activity.animTask.cancel();
							activity.animTask = null;
						}
						activity.animTimer = new Timer();
						activity.animTask = activity.new AnimationTask();
					}
					if (activity.animTimer != null) {
						activity.animTimer.scheduleAtFixedRate(activity.animTask, 0, 50);
					}
					break;
				case MSG_DETECT_ENDED:
					if (activity.animTimer != null) {
						activity.animTimer.cancel();
						activity.animTimer = null;
					}
					if (activity.animTask != null) {
						activity.animTask.cancel();
						activity.animTask = null;
					}
					// The finished image replaces the last animation frame. If back was pressed
					// during detection, the screen now closes, because the device has replied.
					activity.detectImage.setBackgroundResource(R.drawable.detect_finish);
					if (activity.exitPending) {
						activity.exitPending = false;
						if (activity != null && !activity.isFinishing()) {
							activity.finish();
						}
						activity.overridePendingTransition(
								R.anim.activity_back, R.anim.activity_finish);
					}
					break;
				case MSG_KEY_DECODED:
					// Posts MSG_DETECT_ENDED, which runs after this message, then stores the
					// buffer by keyIndex; a first key also clears the previous round's second
					// column. After display, the first key moves keyIndex to 1. For the second
					// key, keyIndex stays 1 until the result message queued by showDecodedData
					// runs. Detection then restarts, because onData already cleared detecting.
					if (activity.handler != null) {
						activity.handler.sendEmptyMessage(MSG_DETECT_ENDED);
					}
					byte[] remoteData = msg.getData().getByteArray("_byteArray");
					if (activity.keyIndex == 0) {
						activity.firstData = remoteData;
						activity.resetResultViews();
					} else if (activity.keyIndex == 1) {
						activity.secondData = remoteData;
					}
					activity.showDecodedData(remoteData);
					if (activity.keyIndex == 0) {
						activity.keyIndex += 1;
						activity.statusText.setText(activity.getResources().
								getString(R.string.input_the_second_key));
						activity.statusText.setTextColor(activity.getResources().getColor(R.color.black));
					}
					if (!activity.detecting) {
						activity.startDetection();
					}
					break;
				case MSG_DETECT_ERROR:
					// Stops the animation and shows a dialog that cannot be cancelled, whose OK
					// button restarts detection if none is running.
					activity.handler.sendEmptyMessage(MSG_DETECT_ENDED);
					if (activity != null && !activity.isFinishing()) {
						new AlertDialogBuilder(activity).create().setCancelable(
								false).setTitle("").setMessage(
								activity.getResources().getString(R.string.strong_interference)).setPositiveButton(
								activity.getResources().getString(R.string.ok), new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										if (!activity.detecting) {
											activity.startDetection();
										}
									}
								}).show();
					}
					break;
				case MSG_KEYS_SAME:
					// Result of a pair: keyIndex returns to 0 so the next key starts a new round,
					// and resultShown keeps the result image on screen until then.
					activity.keyIndex = 0;
					activity.sameData = true;
					activity.resultShown = true;
					activity.detectImage.setBackgroundResource(R.drawable.data_same);
					activity.statusText.setText(activity.getResources().getString(R.string.data_issame));
					activity.statusText.setTextColor(activity.getResources().getColor(R.color.yes_green));
					break;
				case MSG_KEYS_DIFFERENT:
					activity.sameData = true;
					activity.keyIndex = 0;
					activity.resultShown = true;
					activity.detectImage.setBackgroundResource(R.drawable.data_nosame);
					activity.statusText.setText(activity.getResources().getString(R.string.data_isnosame));
					activity.statusText.setTextColor(activity.getResources().getColor(R.color.red));
					break;
				case 101:
					// Connection codes from onCodeReceived each pick a toast; code 1 also starts
					// detection when the link reports it is connected.
					switch (msg.arg1) {
					case 0:
						ToastUtils.show(
								activity,
								activity.getResources().getString(
										R.string.connecting));
						break;
					case 1:
						ToastUtils.show(activity, activity.getResources()
								.getString(R.string.connected));
						if (activity.bleManager != null
								&& activity.bleManager.getState() == BleController.STATE_CONNECTED) {
							if (!activity.detecting) {
								activity.startDetection();
							}
						}
						break;
					case 2:
						ToastUtils.show(activity, activity.getResources()
								.getString(R.string.unable_connect_device));
						break;
					case 3:
						if (activity.bleManager != null
								&& activity.bleManager.getState() == BleController.STATE_CONNECTED) {

						} else {
							// Code 3 retries while not connected. The shared reconnectCount rises
							// from 0 after startDetection up to 5, giving five rescans of the
							// saved address; the next code 3 resets it and shows the timeout
							// toast.
							if (BleController.reconnectCount > 4) {
								BleController.reconnectCount = 0;
								ToastUtils.show(activity, activity.getResources().getString(
												R.string.unable_connect_timeout));
							} else {
								BleController.reconnectCount++;
								activity.connectedAddress = activity.addressSource.getWantConnectMacAddr();
								if (activity.connectedAddress != null) {
									ToastUtils.show(activity, activity.getResources().getString(R.string.keep_kd_on));
									if (activity.bleManager != null) {
										activity.bleManager.setScan(true,activity.connectedAddress);
									}
								}
							}
						}
						break;
					case 4:
						ToastUtils.show(
								activity,
								activity.getResources().getString(
										R.string.code_133));
						break;
					case 5:
						ToastUtils.show(
								activity,
								activity.getResources().getString(
										R.string.code_129));
						break;
					}
					break;
				case 108:
					// Codes 0, 91, 96, -128 and 98 are passed over. Any other code shows the error
					// dialog, with its message picked by code and a generic message for codes not
					// listed.
					byte serialCode = msg.getData().getByte("responsecode", (byte) 0x00);
					if (serialCode == 0x00
							|| serialCode == 91
							|| serialCode == 96
							|| serialCode == -128
							|| serialCode == 98) {
					} else {
						// Only one dialog exists at a time: a later code while it is open only
						// changes its message, and Exit clears the field so the next code builds a
						// new one.
						if (activity.errorDialog == null) {
							activity.errorDialog = new AlertDialogBuilder(
									activity).create().setCancelable(false).setTitle(
									activity.getResources().getString(R.string.error)).setMessage("").setPositiveButton(
									activity.getResources().getString(R.string.exit), new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											activity.errorDialog = null;
										}
									});
							activity.errorDialog.show();
						}

						if (activity.errorDialog != null) {
							switch (serialCode) {
							case -128:
								activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_SUCCESS_EXITMODE));
								break;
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
							case 91:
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
							case 39:
								activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_KD_REMOTE_ERROR));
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
							case 92:
								activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_KD_PRODUCE_TIMEOUT));
								break;
							case 59:
								activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_NEWREMOTE));
								break;
							case 60:
								activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_RF60_SERIES3));
								break;
							default:
								activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_KD_unknown_error));
								break;
							}
						}
					}
					break;
				}
			}
		}
	}
}

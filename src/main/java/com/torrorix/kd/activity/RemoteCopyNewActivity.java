package com.torrorix.kd.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torrorix.kd.R;
import com.torrorix.kd.ble.BleController;
import com.torrorix.kd.callback.DataCallback;
import com.torrorix.kd.remotecopy.activity.EditFixedRemotePropActivity;
import com.torrorix.kd.util.SystemUtils;
import com.torrorix.kd.util.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.Arrays;

/**
 * 遥控复制: reads the remote's unlock, lock, trunk and panic keys one after another with the KD
 * device's detection (command 96, one 128-byte record per key press) and opens
 * EditFixedRemotePropActivity with the records under "_KLQUnLock", "_KLQLock", "_KLQTrunk" and
 * "_KLQKLQPanic", plus "_ishcsmcu" for an HCS rolling-code remote. Keys the remote lacks can be
 * left out with the finish button once the unlock key is read.
 */
public class RemoteCopyNewActivity extends BaseSwipeBackActivity implements View.OnClickListener, DataCallback {
	/**
	 * Indexes match KEY_PROMPTS and records: 0 unlock, 1 lock, 2 trunk, 3 panic.
	 */
	private static final String[] RECORD_KEYS = { "_KLQUnLock", "_KLQLock", "_KLQTrunk", "_KLQKLQPanic" };
	private static final int[] KEY_PROMPTS = { R.string.detection_unlock, R.string.detection_lock,
			R.string.detection_trunk, R.string.detection_panic };
	private BleController bleManager = null;
	private TextView infoText = null;
	/** The records read so far, in the order of RECORD_KEYS; keyIndex is the next one to read. */
	private byte[][] records = new byte[4][];
	private int keyIndex = 0;
	private boolean detecting = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		statusBarHelper.setTranslucentStatus(true);
		statusBarHelper.setTintResource(R.color.title_bg);
		setContentView(R.layout.activity_remotecopynew);
		initViews();
	}

	private void initViews() {
		infoText = (TextView) findViewById(R.id.detectInfoTv);
		findViewById(R.id.backid).setOnClickListener(this);
		findViewById(R.id.start_detectremoteIV).setOnClickListener(this);
		findViewById(R.id.generatenow_btn).setOnClickListener(this);
		if (app != null) {
			app.addActivity(this);
		}
		// BLE needs API 18. Below that, bleManager stays null and the screen closes at once.
		if (SystemUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			bleManager = BleController.getInstance(getApplicationContext());
		} else {
			ToastUtils.show(this, getResources().getString(R.string.error_sdk_not_supported));
			finish();
			overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backid:
			leave();
			break;
		case R.id.start_detectremoteIV:
			startDetection();
			break;
		case R.id.generatenow_btn:
			openEditor();
			break;
		default:
			break;
		}
	}

	/** Command 96 toggles the device's detection, so it is sent only while not detecting. */
	private void startDetection() {
		if (bleManager == null || bleManager.getState() != BleController.STATE_CONNECTED) {
			ToastUtils.show(this, getResources().getString(R.string.not_connected));
			return;
		}
		// A second tap while detecting would send 96 again and stop detection, so it is ignored.
		if (!detecting) {
			bleManager.startTransfer((byte) 96, null, (short) 0, (byte) 0);
		}
	}

	/** Sends command 96 once more to stop a detection that is still running. */
	private void stopDetection() {
		if (detecting && bleManager != null && bleManager.getState() == BleController.STATE_CONNECTED) {
			bleManager.startTransfer((byte) 96, null, (short) 0, (byte) 0);
		}
		// Cleared even when the device is no longer connected, so the next start sends 96.
		detecting = false;
	}

	@Override
	public void onData(byte type, final byte[] data, final byte status) {
		// Replies to other commands are ignored.
		if (type != 96) {
			return;
		}
		// Device callbacks come on the Bluetooth thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onDetection(status, data);
			}
		});
	}

	/**
	 * Status 0: detection started; -1: a key was read (detection has stopped); 98: strong
	 * interference; -128: detection stopped.
	 */
	private void onDetection(byte status, byte[] data) {
		if (status == 0) {
			detecting = true;
			// Prompts for the key at keyIndex, which is the next one to read.
			infoText.setText(KEY_PROMPTS[keyIndex]);
		} else if (status == -1) {
			detecting = false;
			// Short records, and records arriving after all four keys are read, are dropped.
			if (data == null || data.length < 128 || keyIndex >= records.length) {
				return;
			}
			for (int i = 0; i < keyIndex; i++) {
				// The same key data twice means the same button was pressed again.
				if (Arrays.equals(Arrays.copyOfRange(records[i], 16, 128), Arrays.copyOfRange(data, 16, 128))) {
					ToastUtils.show(this, getResources().getString(R.string.pls_detection_doublekey));
					// keyIndex is unchanged, so detection restarts for the same key.
					startDetection();
					return;
				}
			}
			// Stored before advancing; records[keyIndex - 1] is the key just read.
			records[keyIndex++] = data;
			if (keyIndex < records.length) {
				startDetection();
			} else {
				// Reading the fourth key opens the editor without the finish button.
				openEditor();
			}
		} else if (status == 98) {
			// Nothing is stored; the user must tap start again for the same key.
			detecting = false;
			ToastUtils.show(this, getResources().getString(R.string.strong_interference));
		} else if (status == -128) {
			detecting = false;
		}
	}

	private void openEditor() {
		// The unlock key is required; the other three may be missing.
		if (records[0] == null) {
			ToastUtils.show(this, getResources().getString(R.string.pls_detection_unlock_first));
			return;
		}
		// Stopped first, so the device does not keep detecting after this screen closes.
		stopDetection();
		Intent editIntent = new Intent(this, EditFixedRemotePropActivity.class);
		// Chip codes 0x80 to 0x83 are the HCS rolling-code chips (see DataDetectActivity).
		int chip = records[0][6] & 0xFF;
		editIntent.putExtra("_ishcsmcu", chip >= 0x80 && chip <= 0x83);
		for (int i = 0; i < records.length; i++) {
			// Keys not read are put as null extras.
			editIntent.putExtra(RECORD_KEYS[i], records[i]);
		}
		startActivity(editIntent);
		overridePendingTransition(R.anim.push_in, R.anim.push_out);
		finish();
	}

	private void leave() {
		stopDetection();
		finish();
		overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		if (bleManager != null) {
			// Registered only while in the foreground; replies arriving while paused never reach
			// onData.
			bleManager.addListener(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		if (bleManager != null) {
			bleManager.removeListener(this);
		}
	}

	@Override
	public void onBackPressed() {
		// Back also stops a running detection before closing.
		leave();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (app != null) {
			app.removeActivity(this);
		}
	}
}

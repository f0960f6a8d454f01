package com.torrorix.kd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.torrorix.kd.R;
import com.torrorix.kd.remotecopy.activity.EditFixedRemotePropActivity;
import com.torrorix.kd.util.StringUtil;
import com.torrorix.kd.util.SystemUtils;
import com.umeng.analytics.MobclickAgent;

/**
 * 制作新遥控: starts a new fixed-code remote from a default record and opens it in
 * EditFixedRemotePropActivity, where every parameter and key is set before generating.
 */
public class RemoteCopyMakeNewActivity extends BaseSwipeBackActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		statusBarHelper.setTranslucentStatus(true);
		statusBarHelper.setTintResource(R.color.title_bg);
		setContentView(R.layout.activity_remotecopymakenew);
		initViews();
	}

	private void initViews() {
		findViewById(R.id.backid).setOnClickListener(this);
		findViewById(R.id.makeitbtn).setOnClickListener(this);
		if (app != null) {
			app.addActivity(this);
		}
	}

	/**
	 * A key record in the editor's 128-byte layout: 433.92 MHz, ASK, 400 us pulse width, no
	 * preamble or header, and a key of three zero bytes (the editor opens a key row only when its
	 * length is above 0). Byte 6 is the chip code, as in a detected record (0: none, 1: PT226x).
	 */
	public static byte[] newRecord(byte chip) {
		// All bytes not set below stay 0.
		byte[] record = new byte[128];
		// Bytes 0 to 3: the frequency as a float.
		System.arraycopy(StringUtil.floatToBytes(433.92F), 0, record, 0, 4);
		record[6] = chip;
		// Bytes 8 and 9: the pulse width, 400.
		System.arraycopy(SystemUtils.shortToBytes((short) 400), 0, record, 8, 2);
		// Byte 16: the key length, 3, so the editor opens one key row of zero bytes.
		record[16] = 3;
		return record;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backid:
			finish();
			overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
			break;
		case R.id.makeitbtn:
			// Only the unlock record is passed: the editor clones it into the lock, trunk and
			// panic slots when those keys are edited.
			Intent editIntent = new Intent(this, EditFixedRemotePropActivity.class);
			// A new record is always a fixed code, never HCS rolling code.
			editIntent.putExtra("_ishcsmcu", false);
			// Chip code 0: no chip.
			editIntent.putExtra("_KLQUnLock", newRecord((byte) 0));
			startActivity(editIntent);
			overridePendingTransition(R.anim.push_in, R.anim.push_out);
			// Finished after starting the editor, so going back from the editor skips this screen.
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (app != null) {
			app.removeActivity(this);
		}
	}
}

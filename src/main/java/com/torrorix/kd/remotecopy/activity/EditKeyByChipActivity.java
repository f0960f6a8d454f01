package com.torrorix.kd.remotecopy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.torrorix.kd.R;
import com.torrorix.kd.activity.BaseSwipeBackActivity;
import com.torrorix.kd.activity.RemoteCopyMakeNewActivity;
import com.umeng.analytics.MobclickAgent;

/**
 * PT226x fixed-code chip: opens EditFixedRemotePropActivity with a default record whose chip code
 * (byte 6) is 1, the code a detected PT226x remote carries.
 */
public class EditKeyByChipActivity extends BaseSwipeBackActivity implements View.OnClickListener {
	/**
	 * Must stay 1, the chip code written into byte 6 of the default record.
	 */
	private static final byte CHIP_PT226X = 0x01;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		statusBarHelper.setTranslucentStatus(true);
		statusBarHelper.setTintResource(R.color.title_bg);
		setContentView(R.layout.activity_editkeybychip);
		initViews();
	}

	private void initViews() {
		findViewById(R.id.backid).setOnClickListener(this);
		findViewById(R.id.editMoreTv).setOnClickListener(this);
		// app may be null, so the activity registers only when it is present; onDestroy removes it
		// under the same check.
		if (app != null) {
			app.addActivity(this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backid:
			finish();
			overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
			break;
		case R.id.editMoreTv:
			Intent editIntent = new Intent(this, EditFixedRemotePropActivity.class);
			// Both extra keys must match what EditFixedRemotePropActivity reads: false for
			// "_ishcsmcu", and the new PT226x record under "_KLQUnLock".
			editIntent.putExtra("_ishcsmcu", false);
			editIntent.putExtra("_KLQUnLock", RemoteCopyMakeNewActivity.newRecord(CHIP_PT226X));
			startActivity(editIntent);
			overridePendingTransition(R.anim.push_in, R.anim.push_out);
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
		// Finishes directly instead of calling super, so the back key plays the same exit
		// animation as the back button.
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

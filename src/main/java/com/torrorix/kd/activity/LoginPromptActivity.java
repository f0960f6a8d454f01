/*
 * Shows a login prompt whose button counts down five seconds. Tapping the button cancels the
 * countdown and opens LoginActivity. If the countdown ends first, the launching intent is
 * retargeted to ListRemoteControlsActivity, carrying the brandid and brandname it arrived with.
 * Back presses are ignored, so the screen closes only by one of these two routes.
 */
package com.torrorix.kd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;

import com.torrorix.kd.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 登录提示
 * 
 */
public class LoginPromptActivity extends
		com.torrorix.kd.activity.BaseSwipeBackActivity {
	// 界面
	private Button igotitButton = null;

	private Intent launchIntent = null;
	private int brandId;
	private String brandName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		statusBarHelper.setTranslucentStatus(true);
		statusBarHelper.setTintResource(R.color.title_bg);
		setContentView(R.layout.activity_loginprompt);
		initViews();

		if (app != null) {
			app.addActivity(this);
		}
	}

	private void initViews() {
		launchIntent = this.getIntent();
		if (launchIntent != null) {
			Bundle bundle = launchIntent.getExtras();
			if (bundle != null) {
				// Left at 0 and null when the extras are missing; onFinish forwards them either
				// way.
				brandId = bundle.getInt("brandid");
				brandName = bundle.getString("brandname");
			}
		}

		igotitButton = (Button) findViewById(R.id.igotit_btn);
		igotitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (countDownTimer != null) {
					countDownTimer.cancel();
				}

				Intent intent = new Intent();
				intent.setClass(LoginPromptActivity.this, LoginActivity.class);
				startActivity(intent);
				finish();
			}
		});

		startCountdown();
	}

	/**
	 * Created along with the activity, so it already exists when initViews starts it after
	 * setContentView.
	 */
	private CountDownTimer countDownTimer = new CountDownTimer(5000, 1000) { // 5s
		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division of the remaining time, so 3200 ms shows "3s".
			igotitButton.setText(getResources().getString(R.string.goto_login) + "(" + millisUntilFinished / 1000 + "s" + ")");
		}

		@Override
		public void onFinish() {
			Bundle bundle = new Bundle();
			bundle.putInt("brandid", brandId);
			bundle.putString("brandname", brandName);
			launchIntent.setClass(LoginPromptActivity.this,
					ListRemoteControlsActivity.class);
			launchIntent.putExtras(bundle);
			startActivity(launchIntent);
			overridePendingTransition(R.anim.push_in, R.anim.push_out);
			finish();
		}
	};

	protected void startCountdown() {
		if (countDownTimer != null) {
			countDownTimer.start();
		}
	}

	@Override
	public void onBackPressed() {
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
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling here keeps onFinish from opening the next screen after this one is destroyed.
		countDownTimer.cancel();

		if (app != null) {
			app.removeActivity(this);
		}
	}
}

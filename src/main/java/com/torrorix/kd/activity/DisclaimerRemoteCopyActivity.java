/*
 * Shows a disclaimer before the remote-copy feature. Its acknowledge button opens
 * RemoteCopyNewActivity and finishes this screen, so going back from there skips the disclaimer.
 * The back arrow and the system back key only finish the screen. Every exit uses the
 * activity_back/activity_finish animation pair, and analytics sessions follow onResume and
 * onPause.
 */
package com.torrorix.kd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.torrorix.kd.R;
import com.umeng.analytics.MobclickAgent;

public class DisclaimerRemoteCopyActivity extends BaseSwipeBackActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_disclaimerremotecopy);
		statusBarHelper.setTranslucentStatus(true);
		statusBarHelper.setTintResource(R.color.title_bg);
		initViews();
	}
	
	private void initViews(){
		findViewById(R.id.backid).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
			}
		});
		findViewById(R.id.gotitbtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(DisclaimerRemoteCopyActivity.this, RemoteCopyNewActivity.class);
				startActivity(intent);
				// Finishing right after startActivity removes the disclaimer from the back stack.
				finish();
				overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
			}
		});
	}
	
	@Override
	public void onBackPressed(){
		finish();
		overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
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
}

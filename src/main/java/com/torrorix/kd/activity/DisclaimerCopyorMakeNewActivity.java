package com.torrorix.kd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.torrorix.kd.R;
import com.umeng.analytics.MobclickAgent;

/**
 * Disclaimer shown before the copy / make-new menu; "got it" goes on to RemoteCopyMenuActivity.
 */
public class DisclaimerCopyorMakeNewActivity extends BaseSwipeBackActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The tint is applied after the layout here; that order still works because only the
		// window is touched.
		setContentView(R.layout.activity_disclaimercopyormakenew);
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
		findViewById(R.id.gotit_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A fresh intent is used here, not the shared field from BaseActivity.
				Intent intent = new Intent();
				intent.setClass(DisclaimerCopyorMakeNewActivity.this, RemoteCopyMenuActivity.class);
				startActivity(intent);
				// Finished after starting the menu, so going back from the menu skips this
				// disclaimer.
				finish();
				overridePendingTransition(R.anim.push_in, R.anim.push_out);
			}
		});
		// Registered with the application while open and removed again in onDestroy.
		if (app != null) {
			app.addActivity(this);
		}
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (app != null) {
			app.removeActivity(this);
		}
	}
}

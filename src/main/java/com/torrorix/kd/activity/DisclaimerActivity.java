/*
 * Shows the disclaimer page with a single acknowledge button whose action depends on a boolean
 * extra. When the page is opened from the start flow, the button launches MainActivity and closes
 * this page. Otherwise it only closes the page with a slide-down animation. The activity adds
 * itself to the MApplication's activity list in initViews and removes itself in onDestroy, so
 * those two calls must stay paired.
 */
package com.torrorix.kd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.torrorix.kd.R;
import com.torrorix.kd.application.MApplication;
import com.umeng.analytics.MobclickAgent;

public class DisclaimerActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Extra key read in initViews; when the intent or its extras are missing, fromStart stays
	 * false and the button only closes the page.
	 */
	public static final String EXTRA_FROM_START = "_iscomefromeStart";
	private Button gotitButton = null;
	private boolean fromStart = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_listrc);
		statusBarHelper.setTranslucentStatus(true);
		statusBarHelper.setTintResource(R.color.title_bg);
		initViews();
	}
	
	private void initViews(){
		Intent intent = getIntent();
		if (intent!= null) {
			Bundle bundle = intent.getExtras();
			if (bundle!=null){
				fromStart = bundle.getBoolean(EXTRA_FROM_START,false); 
			}
		}
		// app is an inherited field assigned only here; if the Application object is not an
		// MApplication, this cast throws.
		app = (MApplication) getApplication();
		gotitButton = (Button) findViewById(R.id.gotit_btn);
		gotitButton.setOnClickListener(this);
		if (app!=null) {
			app.addActivity(this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.gotit_btn:
			if (fromStart){
				Intent intent = new Intent();
				intent.setClass(this, MainActivity.class);
				startActivity(intent);
				// The animation is set after startActivity so that it applies to the forward move
				// into MainActivity.
				overridePendingTransition(R.anim.push_in, R.anim.push_out);
				finish();
			}else{
				finish();
				overridePendingTransition(0,R.anim.finish_down_over);
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onBackPressed(){
		if (fromStart){
			finish();
			overridePendingTransition(0, R.anim.finish_down_over);
		}else{
			finish();
			overridePendingTransition(0,R.anim.finish_down_over);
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
	protected void onDestroy(){
		super.onDestroy();
		// Needs the null check because app is only set in initViews.
		if (app!=null) {
			app.removeActivity(this);
		}
	}
}

package com.torrorix.kd.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torrorix.kd.R;
import com.torrorix.kd.util.StringUtil;
import com.umeng.analytics.MobclickAgent;

/**
 * 关于: the app's version and the company.
 */
public class AboutActivity extends BaseSwipeBackActivity implements View.OnClickListener {

	/**
	 * Status-bar setup comes after super.onCreate, which creates statusBarHelper; tinting does
	 * nothing unless setTranslucentStatus(true) runs first.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		statusBarHelper.setTranslucentStatus(true);
		statusBarHelper.setTintResource(R.color.title_bg);
		setContentView(R.layout.activity_about);
		initViews();
	}

	private void initViews() {
		findViewById(R.id.backid).setOnClickListener(this);
		findViewById(R.id.fundes_rl).setOnClickListener(this);
		// Same "v" + versionName text as the welcome screen and the More tab.
		TextView versionView = (TextView) findViewById(R.id.VerTv);
		versionView.setText("v" + StringUtil.getVersionName(getApplicationContext()));
		// Registered with the application while open and removed again in onDestroy.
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
		case R.id.fundes_rl:
			// This reuses the intent from BaseActivity; setClass changes only its target, so
			// extras put on it earlier stay.
			intent.setClass(this, FunDescriptionActivity.class);
			startActivity(intent);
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

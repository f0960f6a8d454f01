package com.torrorix.kd.remotecopy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.torrorix.kd.R;
import com.torrorix.kd.activity.BaseSwipeBackActivity;
import com.torrorix.kd.util.ToastUtils;
import com.umeng.analytics.MobclickAgent;

/**
 * 修改遥控器名称页面
 */
public class DiyRemoteNameActivity extends BaseSwipeBackActivity implements View.OnClickListener {
	//遥控器名称
	private String name = null;
	//输入框
	private EditText nameEdit = null;
	/**传递自定义界面的名称的string标识符*/
	public static String nameTagKey = "_nametag";

	/**
	 * 初始化应用程序信息
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		statusBarHelper.setTranslucentStatus(true);
		statusBarHelper.setTintResource(R.color.title_bg);
		setContentView(R.layout.activity_diyremotename);
		initViews();
	}

	/**
	 * 初始化
	 */
	private void initViews() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// getString yields null when the key is missing; the field is then left as the layout
			// defines it.
			name = extras.getString(nameTagKey);
		}
		findViewById(R.id.backid).setOnClickListener(this);
		findViewById(R.id.commit_btn).setOnClickListener(this);
		nameEdit = (EditText) findViewById(R.id.name_edT);
		// Registering here must be paired with removeActivity in onDestroy so the app does not
		// keep a reference after the screen closes.
		if (app != null)
			app.addActivity(this);
		if (name != null)
			nameEdit.setText(name);
	}

	/**
	 * 处理控件点击事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// 返回键
			case R.id.backid:
				setResult(RESULT_CANCELED, new Intent());
				finish();
				overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
				break;
			//处理 确定修改 按钮点击事件
			case R.id.commit_btn:
				// Trimmed before the empty check, so a name of only spaces is rejected and
				// surrounding spaces are never returned.
				name = nameEdit.getText().toString().trim();
				if (!TextUtils.isEmpty(name)) {
					Intent it = new Intent();
					it.putExtra(nameTagKey, name);
					setResult(RESULT_OK, it);
					finish();
					overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
				} else {
					ToastUtils.show(DiyRemoteNameActivity.this, getResources().getString(R.string.frequency_mic_allempty));
				}
				break;
		}
	}

	/**
	 * 手机返回键，回到自定义界面
	 */
	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED, new Intent());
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
		if (app != null)
			app.removeActivity(this);
	}
}

/*
 * A menu of remote-control chip types: every entry is wired to one click handler. Only the first
 * chip entry opens EditKeyByChipActivity; each other chip entry falls to the default branch and
 * shows a fixed toast instead. The title back button and the system back key both finish with the
 * same exit animation.
 */
package com.torrorix.kd.activity;

import android.os.Bundle;
import android.view.View;

import com.torrorix.kd.R;
import com.torrorix.kd.remotecopy.activity.EditKeyByChipActivity;
import com.torrorix.kd.util.ToastUtils;
import com.umeng.analytics.MobclickAgent;

/**
 * 按芯片名称复制遥控
 */
public class RemoteByChipEditorActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		statusBarHelper.setTranslucentStatus(true);
		statusBarHelper.setTintResource(R.color.title_bg);
		setContentView(R.layout.activity_remotebychipeditor);

		initViews();
	}

	private void initViews() {
		findViewById(R.id.backid).setOnClickListener(this);
		findViewById(R.id.pt226xTv).setOnClickListener(this);
		findViewById(R.id.pt2240Tv).setOnClickListener(this);
		findViewById(R.id.ax5326Tv).setOnClickListener(this);
		findViewById(R.id.lx918Tv).setOnClickListener(this);
		findViewById(R.id.ht6p20xTv).setOnClickListener(this);
		findViewById(R.id.ht12xTv).setOnClickListener(this);
		findViewById(R.id.ev1527Tv).setOnClickListener(this);
		findViewById(R.id.dooyaTv).setOnClickListener(this);
		findViewById(R.id.otherTv).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backid:
			finish();
			overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
			break;
		case R.id.pt226xTv:
			// If intent is null, the click does nothing, with no navigation and no toast.
			if (intent != null) {
				intent.setClass(this, EditKeyByChipActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.push_in, R.anim.push_out);
			}
			break;

		default:
			// This branch is shared by every listener ID not matched above, including otherTv, and
			// it uses the application context.
			ToastUtils.show(getApplicationContext(), "\u6682\u672a\u5f00\u653e");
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
		// Finishing here, rather than through the default back handling, lets the custom exit
		// animation apply.
		finish();
		overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}

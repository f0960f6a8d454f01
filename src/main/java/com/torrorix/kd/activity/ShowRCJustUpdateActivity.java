/*
 * Shows the OrderRecord list passed in the launching intent's extras under the key
 * "showrcjustupdate", using RcJustUpdateAdapter on the screen's ListView. When no list arrives,
 * the adapter is given null and a toast says no update was found. The activity registers with app
 * when created, removes itself when destroyed, and reports resume and pause to Umeng analytics.
 */
package com.torrorix.kd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.torrorix.kd.R;
import com.torrorix.kd.adapter.RcJustUpdateAdapter;
import com.torrorix.kd.bean.OrderRecord;
import com.torrorix.kd.util.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class ShowRCJustUpdateActivity extends BaseSwipeBackActivity {
	private ImageView backButton = null;
	private ListView listView = null;
	private Intent launchIntent = null;
	private ArrayList<OrderRecord> updateList = null;
	private RcJustUpdateAdapter adapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_showrcjustupdate);
		statusBarHelper.setTranslucentStatus(true);
		statusBarHelper.setTintResource(R.color.title_bg);
		initViews();
	}

	private void initViews() {
		launchIntent = getIntent();
		if (launchIntent != null) {
			Bundle bundle = launchIntent.getExtras();
			if (bundle != null) {
				// Only the ArrayList type of this cast is checked at run time; the element type is
				// not checked, so the sender must put OrderRecord items under this key.
				updateList = (ArrayList<OrderRecord>) bundle.getSerializable("showrcjustupdate");
			}
		}
		backButton = (ImageView) findViewById(R.id.backid);
		listView = (ListView) findViewById(R.id.listview);
		adapter = new RcJustUpdateAdapter(ShowRCJustUpdateActivity.this);
		listView.setAdapter(adapter);
		// updateList stays null when the intent, its extras or the key is missing, and all three
		// cases lead to the toast branch.
		if (updateList != null) {
			adapter.setUpdates(updateList);
		} else {
			adapter.setUpdates(null);
			ToastUtils.show(getApplicationContext(), getResources().getString(R.string.found_no_update));
		}
		if (app != null) {
			app.addActivity(ShowRCJustUpdateActivity.this);
		}
		// The back button and the back key both finish with the same exit animation.
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowRCJustUpdateActivity.this.finish();
				ShowRCJustUpdateActivity.this.overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(ShowRCJustUpdateActivity.this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(ShowRCJustUpdateActivity.this);
	}

	@Override
	public void onBackPressed() {
		ShowRCJustUpdateActivity.this.finish();
		overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This removes the entry that initViews added.
		if (app != null) {
			app.removeActivity(ShowRCJustUpdateActivity.this);
		}
	}
}

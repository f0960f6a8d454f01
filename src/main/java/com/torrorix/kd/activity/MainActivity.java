package com.torrorix.kd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.torrorix.kd.R;
import com.torrorix.kd.fragment.CommunityFragment;
import com.torrorix.kd.fragment.DiscoveryFragment;
import com.torrorix.kd.fragment.MoreFragment;
import com.torrorix.kd.fragment.NewHomeFragment;
import com.torrorix.kd.fragment.UpdateDataFragment;
import com.torrorix.kd.storage.SettingsPrefs;
import com.torrorix.kd.util.HttpUtil;
import com.torrorix.kd.util.LoadingTask;
import com.torrorix.kd.util.StringUtil;
import com.umeng.analytics.MobclickAgent;

/**
 * 主界面: the main title and the tabs (home, data update, community, discovery, more); the tab bar shows one
 * fragment at a time and hides the others.
 */
public class MainActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {
	private static final int REQUEST_CHANGE_TITLE = 1;
	private TextView titleText = null;
	private SettingsPrefs userPrefs = null;
	private Fragment[] tabs = null;
	private int current = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		statusBarHelper.setTranslucentStatus(true);
		statusBarHelper.setTintResource(R.color.title_bg);
		userPrefs = new SettingsPrefs(getApplicationContext(), "torrorix_kdcn_saveUser");
		titleText = (TextView) findViewById(R.id.maintitle_tv);
		titleText.setOnClickListener(this);
		showTitle();
		// The order gives the indexes used in onCheckedChanged: 0 home, 1 config, 2 community, 3
		// discovery, 4 more.
		tabs = new Fragment[] { new NewHomeFragment(), new UpdateDataFragment(), new CommunityFragment(), new DiscoveryFragment(), new MoreFragment() };
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// All tabs are added once and the others are hidden. Switching only shows and hides them,
		// so each keeps its state.
		for (int i = 0; i < tabs.length; i++) {
			transaction.add(R.id.main_content, tabs[i]);
			if (i != current) {
				transaction.hide(tabs[i]);
			}
		}
		transaction.commit();
		((RadioGroup) findViewById(R.id.RadioGroup)).setOnCheckedChangeListener(this);
		if (app != null) {
			app.addActivity(this);
		}
		// Runs on every creation; the result only sets the application's update flag.
		new KeyVersionTask().execute();
	}

	/** Compares the server's remote-data version with the saved one; the Data tab shows "New" when they differ. */
	private class KeyVersionTask extends LoadingTask {
		KeyVersionTask() {
			// Passes no LoadingView; the check runs without a loading indicator.
			super(null);
		}

		@Override
		protected Integer loadData(Integer... params) {
			String serverVersion = HttpUtil.get("http://203.0.113.10:8088/mobileKD/keyverpage.aspx");
			String localVersion = userPrefs.getAllBinAndVerData();
			// -1 for no reply or a reply without "#|"; showResult then changes nothing.
			if (serverVersion == null || !serverVersion.contains("#|")) {
				return -1;
			}
			// Only the field before the first "#|" is compared. Server "12#|..." against saved
			// "11#|..." gives 1, and an empty saved value always gives 1.
			return localVersion.equals("") || !StringUtil.split(serverVersion, "#|")[0].equals(StringUtil.split(localVersion, "#|")[0]) ? 1 : 0;
		}

		@Override
		protected void showResult(Integer result) {
			// This only sets the flag; nothing in this class clears it.
			if (result == 1 && app != null) {
				app.setUpdateAvailable(true);
			}
		}
	}

	private void showTitle() {
		String title = userPrefs.getMainTitle();
		// A null or empty saved title falls back to the default title string.
		titleText.setText(title == null || title.length() == 0 ? getString(R.string.app_defualtitle) : title);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Any unknown id maps to tab 0, the home page.
		int next = checkedId == R.id.config_rb ? 1 : checkedId == R.id.community_rb ? 2 : checkedId == R.id.discovery_rb ? 3 : checkedId == R.id.more_rb ? 4 : 0;
		// Re-selecting the shown tab starts no transaction.
		if (next != current) {
			getSupportFragmentManager().beginTransaction().hide(tabs[current]).show(tabs[next]).commit();
			current = next;
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.maintitle_tv) {
			intent.setClass(this, ChangeMainTitleActivity.class);
			startActivityForResult(intent, REQUEST_CHANGE_TITLE);
			overridePendingTransition(R.anim.push_in, R.anim.push_out);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 1 reloads the title. RESULT_OK (-1) and RESULT_CANCELED (0) leave it
		// unchanged.
		if (requestCode == REQUEST_CHANGE_TITLE && resultCode == 1) {
			showTitle();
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
	protected void onDestroy() {
		super.onDestroy();
		if (app != null) {
			app.removeActivity(this);
		}
	}
}

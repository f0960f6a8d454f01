/*
 * Lists the remote controls of one brand and opens a detail screen for the tapped one. initViews
 * reads the brand id and name from the launching intent and creates a BrandPrefs cache from that
 * id. Cached text with a "#|" separator is parsed straight away; otherwise a
 * RemoteControlsLoadTask fetches it. The task picks its query from the login state in
 * SettingsPrefs, parses the response through parseRemotes into the shared remotes list and stores
 * the raw text in the cache; showResult then hands the list to the adapter. Returning from the
 * detail screen with result code 1 and a positive back flag starts a fresh load.
 */
package com.torrorix.kd.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrorix.kd.R;
import com.torrorix.kd.adapter.RemoteControlAdapter;
import com.torrorix.kd.bean.MemberInfo;
import com.torrorix.kd.storage.BrandPrefs;
import com.torrorix.kd.storage.SettingsPrefs;
import com.torrorix.kd.util.HttpUtil;
import com.torrorix.kd.util.LoadingTask;
import com.torrorix.kd.util.StringUtil;
import com.torrorix.kd.view.CustomListView;
import com.torrorix.kd.view.LoadingView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class ListRemoteControlsActivity extends BaseSwipeBackActivity
		implements View.OnClickListener, AdapterView.OnItemClickListener {
	public static final String EXTRA_BRAND_ID = "brandid";
	public static final String EXTRA_BRAND_NAME = "brandname";
	private Intent intent = null;
	private ImageView backButton = null;
	private TextView kindLabel = null;
	private RemoteControlAdapter remoteAdapter = null;
	private ArrayList<MemberInfo> remotes = null;
	private boolean sectionsEnabled = true;
	/**
	 * Set only from the launching intent's extras; without extras it stays 0 and remoteCache stays
	 * null.
	 */
	private int brandId;
	private String brandName;
	private CustomListView listView;
	private LoadingView loadingView;
	/**
	 * Created with the brand id as its name argument; it supplies cached text in initViews and
	 * receives fresh responses in loadData.
	 */
	private BrandPrefs remoteCache = null;
	private RemoteControlsLoadTask loadTask = null;
	private SettingsPrefs userPrefs = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listremotecontrol);
		statusBarHelper.setTranslucentStatus(true);
		statusBarHelper.setTintResource(R.color.title_bg);
		initViews();
	}

	private void initViews() {
		intent = getIntent();
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				brandId = extras.getInt(EXTRA_BRAND_ID);
				brandName = extras.getString(EXTRA_BRAND_NAME);
				remoteCache = new BrandPrefs(getApplicationContext(), String.valueOf(brandId));
			}
		}
		userPrefs = new SettingsPrefs(
				getApplicationContext(),
				"torrorix_kdcn_saveUser");
		remoteAdapter = new RemoteControlAdapter(
				getApplicationContext());
		backButton = (ImageView) findViewById(R.id.backid);
		kindLabel = (TextView) findViewById(R.id.kind_tv);
		listView = (CustomListView) findViewById(R.id.listview);
		loadingView = (LoadingView) findViewById(R.id.loading);
		kindLabel.setText(brandName + "");
		listView.setCanLoadMore(false);
		backButton.setOnClickListener(this);
		listView.setOnRefreshListener(new CustomListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadTask = new RemoteControlsLoadTask(loadingView);
				loadTask.execute(0);
			}
		});
		listView.setAdapter(remoteAdapter);
		listView.setOnItemClickListener(ListRemoteControlsActivity.this);
		// Registered with app here and removed again in onDestroy.
		if(app != null) {
			app.addActivity(this);
		}
		// Without brand extras remoteCache is null, so neither the cache nor the network is tried
		// and the list stays empty.
		if(remoteCache != null) {
			String remote = remoteCache.getBrands();
			if (!remote.equals("")
					&& remote.contains("#|")) {
				remotes = parseRemotes(StringUtil.split(remote,
						"#|")[0].split("#"));
				remoteAdapter.setRemoteControls(remotes, sectionsEnabled);
			} else {
				loadTask = new RemoteControlsLoadTask(loadingView);
				loadTask.execute(0);
			}

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backid:
			finish();
			overridePendingTransition(R.anim.activity_back,
					R.anim.activity_finish);
			break;

		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (remoteAdapter != null && position != 0) {
			Bundle bundle = new Bundle();
			bundle.putSerializable("rcontrolbeantag",
					(MemberInfo) remoteAdapter.getItem(position - 1));
			// intent usually still holds the launching intent, so the detail screen gets its brand
			// id and name extras alongside the MemberInfo under "rcontrolbeantag". Request code 1
			// is the one onActivityResult checks.
			if (intent == null) {
				intent = new Intent();
			}
			intent.setClass(ListRemoteControlsActivity.this,
					RemoteControlDetailActivity.class);
			intent.putExtras(bundle);
			startActivityForResult(intent, 1);
			overridePendingTransition(R.anim.push_in, R.anim.push_out);
		}
	}

	private class RemoteControlsLoadTask extends LoadingTask {

		public RemoteControlsLoadTask(LoadingView loadingView) {
			super(loadingView);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer loadData(Integer... params) {
			int code = -1;
			String url;
			// For example, brand 12 with a logged-in server tag of 7 gives the query
			// brandid=12&UserID=7. A logged-out user, or a tag of 0 or less, gives brandid=12
			// alone.
			if (userPrefs.getLoginPwd() == null || userPrefs.getLoginUserId() == null) {
				url = "http://203.0.113.8:8088/mobileKD/keypage.aspx?brandid=" + brandId;
			} else if (userPrefs.getLoginUserIdServerTag() > 0 ) {
				url = "http://203.0.113.8:8088/mobileKD/keypage.aspx?brandid=" + brandId+"&UserID="+userPrefs.getLoginUserIdServerTag();
			} else {
				url = "http://203.0.113.8:8088/mobileKD/keypage.aspx?brandid=" + brandId;
			}

			try {
				String data = HttpUtil.get(url);
				if (data != null && !data.equals("")
						&& data.contains("#")) {
					String[] units = StringUtil.split(data,
							"#|");
					String[] items = units[0].split("#");
					if (items != null && items.length > 0) {
						remotes = parseRemotes(items);
						// The cache is rewritten only after the response parsed into records, so a
						// failed refresh keeps the previously cached text.
						remoteCache.setBrands(data);
						code = 1;
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return code;
		}
		@Override
		protected void showResult(Integer result) {
			super.showResult(result);
			if(listView != null) {
				listView.onRefreshComplete();	
			}
			// On failure the adapter keeps the list it showed before, and only a message is
			// printed.
			if (result == 1) {
				if (remoteAdapter != null) {
					remoteAdapter.setRemoteControls(remotes, sectionsEnabled);
				}
			} else {
				System.out.println("遥控器数据解析失败");
			}
		}
	}

/**
 * Fields are comma-separated: id, name and KD version, then optional fields up to a thirteenth. A
 * trailing space is appended so that a record ending in a comma still keeps its empty last field;
 * the last field is trimmed of it again.
 */
private ArrayList<MemberInfo> parseRemotes(String[] remoteData) {
	ArrayList<MemberInfo> remotes = new ArrayList<MemberInfo>();
	for (int i = 0; i < remoteData.length; i++) {
		MemberInfo member = new MemberInfo();
		// For example "3,K,V2," becomes "3,K,V2, ", which splits into four fields with the last
		// trimmed to empty; without the space the split would give three.
		String[] units = (remoteData[i] + " ")
				.split(",");
		units[units.length - 1] = units[units.length - 1].trim();
		// Records with fewer than three fields, or whose id is not a number, are dropped.
		if (units.length >= 3) {
			try {
				member.setId(Integer.parseInt(units[0]));
			} catch (Exception ex) {
				continue;
			}
			member.setName(units[1]);
			member.setKdVersion(units[2]);
			// Records of four to eight fields set only id, name and KD version; the six fields
			// from frequency to score are set together, and only once all nine are present.
			if (units.length >= 9) {
				member.setFrequency(units[3]);
				member.setType(units[4]);
				member.setFccId(units[5]);
				member.setRemoteExtra(units[6]);
				member.setCodeHelp(units[7]);
				member.setScore(units[8]);
			}
			if (units.length >= 10) {
				member.setPhone(units[9]);
			}
			if (units.length >= 11) {
				// Grade is trimmed even when it is not the last field and so missed the trim
				// above.
				member.setGrade(units[10].trim());
			}
			if (units.length >= 12) {
				member.setKeyUpdateTime(units[11]);
			}
			if (units.length >= 13) {
				member.setCustomPartNo(units[12]);
			}
			remotes.add(member);
		}
	}
	return remotes;
}

@Override
protected void onActivityResult(int requestCode, int resultCode,
		Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	switch (requestCode) {
	case 1:
		switch (resultCode) {
		case 1:
			// Only request code 1 with result code 1 and a BACK_FLAG_KEY above 0 reloads; a
			// missing flag reads as 0. The running task is cancelled before the new one starts.
			if (data.getIntExtra(
					PersonalNoteEditActivity.BACK_FLAG_KEY, 0) > 0) {
				if (loadTask != null
						&& loadTask.getStatus() == AsyncTask.Status.RUNNING) {
					loadTask.cancel(true);
				}
				loadTask = new RemoteControlsLoadTask(loadingView);
				loadTask.execute(0);

			}
			break;

		default:
			break;
		}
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
		overridePendingTransition(R.anim.activity_back,
				R.anim.activity_finish);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the addActivity call in initViews.
		if(app != null) {
			app.removeActivity(ListRemoteControlsActivity.this);
		}
		if (loadTask != null
				&& loadTask.getStatus() == AsyncTask.Status.RUNNING) {
			loadTask.cancel(true);
		}
	}

}

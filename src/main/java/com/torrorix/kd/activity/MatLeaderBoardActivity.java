package com.torrorix.kd.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.torrorix.kd.R;
import com.torrorix.kd.adapter.MatUserAdapter;
import com.torrorix.kd.bean.RegionInfo;
import com.torrorix.kd.storage.SettingsPrefs;
import com.torrorix.kd.util.HttpUtil;
import com.torrorix.kd.util.LoadingTask;
import com.torrorix.kd.util.StringUtil;
import com.torrorix.kd.view.CustomListView;
import com.torrorix.kd.view.LoadingView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * 绩点排行榜: the nationwide ranking of users by the number of remotes they generated. Records are
 * "rank,user name,count", '#'-separated, ending in "#|".
 */
public class MatLeaderBoardActivity extends BaseSwipeBackActivity implements View.OnClickListener {
	private CustomListView listView = null;
	private LoadingView loadingView = null;
	private MatUserAdapter adapter = null;
	private ArrayList<RegionInfo> users = null;
	private RankingLoadTask loadTask = null;
	private int userId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		statusBarHelper.setTranslucentStatus(true);
		statusBarHelper.setTintResource(R.color.title_bg);
		setContentView(R.layout.activity_matleaderboard);
		initViews();
	}

	private void initViews() {
		findViewById(R.id.backid).setOnClickListener(this);
		loadingView = (LoadingView) findViewById(R.id.loading);
		listView = (CustomListView) findViewById(R.id.mylistview);
		adapter = new MatUserAdapter(this);
		listView.setAdapter(adapter);
		listView.setCanLoadMore(false);
		listView.setOnRefreshListener(new CustomListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A running load is cancelled before a new one starts, so only the newest one
				// fills users.
				if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
					loadTask.cancel(true);
				}
				// Without a positive user id, the pull-to-refresh simply ends.
				if (userId > 0) {
					loadTask = new RankingLoadTask(loadingView);
					loadTask.execute(0);
				} else {
					listView.onRefreshComplete();
				}
			}
		});
		if (app != null) {
			app.addActivity(this);
		}
		// Logged in as in GenerateHistoryActivity: stored credentials and a positive server tag.
		SettingsPrefs userPrefs = new SettingsPrefs(getApplicationContext(), "torrorix_kdcn_saveUser");
		// userId stays 0 unless both the password and the user id are stored.
		if (userPrefs.getLoginPwd() != null && userPrefs.getLoginUserId() != null) {
			userId = userPrefs.getLoginUserIdServerTag();
		}
		if (userId > 0) {
			loadTask = new RankingLoadTask(loadingView);
			loadTask.execute(0);
		} else {
			loadingView.setText(R.string.no_login_mat);
		}
	}

	private class RankingLoadTask extends LoadingTask {

		public RankingLoadTask(LoadingView loadingView) {
			super(loadingView);
		}

		/** 1: ranking read; 2: the server has no ranking; -1: failure. */
		@Override
		protected Integer loadData(Integer... params) {
			int status = -1;
			// The ranking is requested for the logged-in user's server tag.
			String url = "http://203.0.113.8:8088/mobileKD/MobileUseKey.aspx?UseType=3&UserID=" + userId;
			// Any exception, or a reply without '#', leaves status at -1, and the list keeps its
			// old content.
			try {
				String data = HttpUtil.get(url);
				if (data != null && !data.equals("") && data.contains("#")) {
					// Records come before the first "#|". "1,a,30#2,b,25#|" gives "1,a,30#2,b,25",
					// and so two users.
					String result = StringUtil.split(data, "#|")[0];
					if (result != null && !result.equals("")) {
						users = parseUsers(result.split("#"));
						status = 1;
					} else {
						// Nothing before "#|" means no ranking: status 2 and an empty list.
						users = new ArrayList<RegionInfo>();
						status = 2;
					}
				}
			} catch (Exception e) {
			}
			return status;
		}

		@Override
		protected void showResult(Integer result) {
			// The base class handles the loading view before the list is updated.
			super.showResult(result);
			// Runs for every result, so a failed refresh still ends the pull-down.
			listView.onRefreshComplete();
			if (result == 1) {
				adapter.setUsers(users);
			} else if (result == 2) {
				adapter.setUsers(null);
				loadingView.setText(R.string.mat_nodata);
			}
		}
	}

	private ArrayList<RegionInfo> parseUsers(String[] records) {
		ArrayList<RegionInfo> list = new ArrayList<RegionInfo>();
		for (int i = 0; i < records.length; i++) {
			String[] fields = records[i].split(",");
			// Records with fewer than three fields are skipped, and fields after the third are
			// ignored.
			if (fields.length >= 3) {
				RegionInfo user = new RegionInfo();
				user.setNumber(fields[0]);
				user.setName(fields[1]);
				user.setMatCount(fields[2]);
				list.add(user);
			}
		}
		return list;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backid:
			finish();
			overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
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
		// A load still running is cancelled so that it does not update a destroyed screen.
		if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
			loadTask.cancel(true);
		}
		if (app != null) {
			app.removeActivity(this);
		}
	}
}

/*
 * Shows a pull-to-refresh list of push messages fetched from the server. LoadPushTask downloads
 * the text, and parseMessages turns its records into ResultInfo items held in the shared messages
 * field. showResult then hands those items to the adapter. A refresh cancels any running load
 * before starting a new one, and onDestroy cancels the load and clears the list.
 */
package com.torrorix.kd.activity;

import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.view.View;

import com.torrorix.kd.R;
import com.torrorix.kd.adapter.PushMessageAdapter;
import com.torrorix.kd.bean.ResultInfo;
import com.torrorix.kd.util.HttpUtil;
import com.torrorix.kd.util.LoadingTask;
import com.torrorix.kd.util.StringUtil;
import com.torrorix.kd.view.CustomListView;
import com.torrorix.kd.view.LoadingView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class PushMsgShowActivity extends BaseSwipeBackActivity implements View.OnClickListener {

	private CustomListView listView = null;
	private PushMessageAdapter adapter = null;
	/**
	 * Written by the background load and read in showResult; it is replaced, not appended to, on
	 * each load.
	 */
	private ArrayList<ResultInfo> messages = null;

	private LoadingView loadingView;
	private LoadPushTask loadTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		statusBarHelper.setTranslucentStatus(true);
		statusBarHelper.setTintResource(R.color.title_bg);
		setContentView(R.layout.activity_pushmsgshow);
		initViews();
	}

	private void initViews() {
		findViewById(R.id.backid).setOnClickListener(this);
		loadingView = (LoadingView) findViewById(R.id.loading);
		adapter = new PushMessageAdapter(getApplicationContext());
		listView = (CustomListView) findViewById(R.id.listView_pushmsg);
		// Only pull-down refresh is enabled; no paging.
		listView.setCanLoadMore(false);
		listView.setOnRefreshListener(new CustomListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Cancelling the running task first keeps two loads from both writing messages.
				if (loadTask != null && loadTask.getStatus() == Status.RUNNING) {
					loadTask.cancel(true);
				}
				loadTask = new LoadPushTask(loadingView);
				loadTask.execute(new Integer[] { 0 });
			}

		});
		if (app != null) {
			app.addActivity(this);
		}
		listView.setAdapter(adapter);
		loadTask = new LoadPushTask(loadingView);
		// The first load runs on the thread pool executor, while refreshes use execute().
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[] { 0 });
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backid:
			finish();
			overridePendingTransition(R.anim.activity_back,R.anim.activity_finish);
			break;

		default:
			break;
		}
	}

	private class LoadPushTask extends LoadingTask {

		public LoadPushTask(LoadingView loadingView) {
			super(loadingView);
		}

		@Override
		protected Integer loadData(Integer... params) {
			int code = -1;
			try {
				String url = "http://203.0.113.8:8088/mobileKD/GetPush.aspx";
				String data = HttpUtil.get(url);
				if (data != null && !data.equals("") && data.contains("#|")) {
					String[] units = StringUtil.split(data, "#|");
					// Records inside the first "#|" segment are separated by "#".
					String[] items = units[0].split("#");
					if (items != null && items.length > 0) {
						messages = parseMessages(items);
						code = 1;
					}
				}
			} catch (Exception e) {
			}
			return code;
		}

		@Override
		protected void showResult(Integer result) {
			super.showResult(result);
			// The refresh header is closed whatever the result; on failure the list keeps its
			// previous items.
			listView.onRefreshComplete();
			if (result == 1 && messages != null) {
				adapter.setItems(messages);
			}
		}

	}

	/**
	 * 解析推送结果
	 */
	private ArrayList<ResultInfo> parseMessages(String[] records) {
		// Each record is "id,content,time"; for example, "7,Parcel arrived,t1" gives id 7. Records
		// with fewer than three fields or a non-integer id are skipped, and extra fields are
		// ignored.
		ArrayList<ResultInfo> list = new ArrayList<ResultInfo>();
		for (int i = 0; i < records.length; i++) {
			ResultInfo result = new ResultInfo();
			String[] fields = records[i].split(",");
			if (fields.length >= 3) {
				int id = 0;
				try {
					id = Integer.parseInt(fields[0]);
					result.setId(id);
				} catch (Exception e) {
					continue;
				}
				result.setContent(fields[1]);
				result.setTime(fields[2]);
				list.add(result);
			}
		}
		return list;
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
		overridePendingTransition(R.anim.activity_back,R.anim.activity_finish);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops a load still in progress before the list is cleared.
		if (loadTask != null && loadTask.getStatus() == Status.RUNNING) {
			loadTask.cancel(true);
		}
		if(messages!=null){
			messages.clear();
		}
		if(app!=null){
			app.removeActivity(this);
		}
	}
}

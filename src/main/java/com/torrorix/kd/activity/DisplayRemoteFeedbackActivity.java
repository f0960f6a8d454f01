/*
 * Shows the feedback entries posted for one key, fetched from a server as delimited text. initData
 * reads the key and user details from the intent extras, wires the views and starts the first
 * LoadFeedbacksTask. A pull-to-refresh runs the same task again. In the background the task parses
 * the response into the shared feedbacks field, and showResult then hands that list to the adapter
 * on the UI thread. The feedback button forwards the same user and key extras to
 * FeedbackNoteEditActivity.
 */
package com.torrorix.kd.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torrorix.kd.R;
import com.torrorix.kd.adapter.FeedbackAdapter;
import com.torrorix.kd.bean.GoodsInfo;
import com.torrorix.kd.util.HttpUtil;
import com.torrorix.kd.util.LoadingTask;
import com.torrorix.kd.util.StringUtil;
import com.torrorix.kd.view.CustomListView;
import com.torrorix.kd.view.LoadingView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class DisplayRemoteFeedbackActivity extends BaseSwipeBackActivity implements View.OnClickListener {

	private String partNo = "";
	/**
	 * -1 means no logged-in user; onClick checks this together with keyId before opening the
	 * editor.
	 */
	private int loginUserId = -1;
	private int keyId = 0;
	private String keyUpTime = "";
	private String userNick = "";
	private String userIcon = "";
	
	private TextView partNoView = null;
	private LoadingView loadingView = null;
	
	private CustomListView listView;
	/**
	 * Replaced as a whole by each load in loadData on the worker thread, then read by showResult.
	 */
	private ArrayList<GoodsInfo> feedbacks = null;
	private FeedbackAdapter adapter = null;
	
	private LoadFeedbacksTask loadTask = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		statusBarHelper.setTranslucentStatus(true);
		statusBarHelper.setTintResource(R.color.title_bg);
		setContentView(R.layout.activity_displayremotefeedback);
		initData();
	}
	
	private void initData(){
		Bundle extras = getIntent().getExtras();
		if (extras != null){
			partNo = extras.getString("PartNo");
			// Bundle.getInt returns 0 for a missing key, so an extras bundle without this entry
			// gives 0, not -1.
			loginUserId = extras.getInt("LoginUserIDServerTAG");
			keyId = extras.getInt("KeyID");
			keyUpTime = extras.getString("keyUpTime");
			userNick = extras.getString("UserNick");
			userIcon = extras.getString("UserIcon");
		}		
		adapter = new FeedbackAdapter(getApplicationContext());
		findViewById(R.id.backid).setOnClickListener(this);
		findViewById(R.id.feedback_btn).setOnClickListener(this);
		partNoView = (TextView)findViewById(R.id.PartNo_tv);
		loadingView = (LoadingView)findViewById(R.id.loading);
		listView = (CustomListView)findViewById(R.id.custonlistview);
		// Only pull-to-refresh is enabled; every load fetches the full list again.
		listView.setCanLoadMore(false);
		listView.setOnRefreshListener(new CustomListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Requests cancellation of a load still running before a fresh one is created with
				// the same loadingView.
				if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
					loadTask.cancel(true);
				}
				loadTask = new LoadFeedbacksTask(loadingView);
				loadTask.execute(0);
			}

		});
		listView.setAdapter(adapter);
		partNoView.setText("" + partNo);
		if (app != null)
			app.addActivity(this);
		loadTask = new LoadFeedbacksTask(loadingView);
		loadTask.execute(0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backid:
			Intent result_intent = new Intent();
			setResult(RESULT_CANCELED, result_intent);
			finish();
			overridePendingTransition(R.anim.activity_back,R.anim.activity_finish);
			break;
		case R.id.feedback_btn:
			// The editor opens only with a user ID other than -1 and a nonzero key ID; otherwise
			// the tap does nothing.
			if (loginUserId != -1 && keyId != 0){
				Intent commit_intent = new Intent(DisplayRemoteFeedbackActivity.this, FeedbackNoteEditActivity.class);
				Bundle mbundle = new Bundle();
				mbundle.putInt("LoginUserIDServerTAG", loginUserId);
				mbundle.putInt("KeyID", keyId);
				mbundle.putString("keyUpTime",  keyUpTime);
				mbundle.putString("UserNick",  userNick);
				mbundle.putString("UserIcon",  userIcon);
				commit_intent.putExtras(mbundle);
				startActivityForResult(commit_intent, 1);
				overridePendingTransition(R.anim.push_in, R.anim.push_out);
			}
			break;
		}
	}

	/**
	 * 解析反馈信息
	 */
	private ArrayList<GoodsInfo> parseFeedbacks(String[] results) {
		// Each record is a comma-separated line whose fields go in order to the setters below. A
		// record with fewer than 8 fields is still added, as an empty GoodsInfo, so the list size
		// always equals results.length.
		ArrayList<GoodsInfo> feedbackList = new ArrayList<GoodsInfo>();
		for (int i = 0; i < results.length; i++) {
			GoodsInfo feedback = new GoodsInfo();
			String[] infos = results[i].split(",");
			if (infos.length >= 8){
				feedback.setId(infos[0]);
				feedback.setNickname(infos[1]);
				feedback.setAvatarUrl(infos[2]);
				feedback.setPrice(infos[3]);
				feedback.setStock(infos[4]);
				// The editor stores commas as '*', so they are restored here, and '?' becomes a
				// space; for example "good*fast?ok" shows as "good,fast ok".
				feedback.setContent(infos[5].replace("*", ",").replace("?", " "));
				feedback.setKeyUpdateTime(infos[6]);
				feedback.setCategory(infos[7]);
				// A ninth field is optional; without it the feedback time is left unset.
				if (infos.length >= 9){
					feedback.setFeedbackTime(infos[8]);
				}
			}			
			feedbackList.add(feedback);
		}
		return feedbackList;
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			break;

		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (app != null)
			app.removeActivity(this);
		// Cancels a load still running so that it does not go on after the screen is gone.
		if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
			loadTask.cancel(true);
		}
	}
	
	/**
	 * 加载反馈数据
	 *
	 */
	private class LoadFeedbacksTask extends LoadingTask {

		public LoadFeedbacksTask(LoadingView loadingView) {
			super(loadingView);
		}

		@Override
		protected Integer loadData(Integer... params) {
			// Stays -1 for a missing marker, an empty body or any exception (which is swallowed),
			// and showResult then shows the no-feedback text.
			int result = -1;
			String server_url = "http://203.0.113.8:8088/mobileKD/getFeedBack.aspx?KeyID=" + keyId;
			try {
				String response = HttpUtil.get(server_url);
				// Only the text before the first "#|" is used, and within it records are separated
				// by '#'. For example "1,a,...#2,b,...#|x" gives the two records "1,a,..." and
				// "2,b,...".
				if (response != null && response.contains("#|")) {
					String[] values = StringUtil.split(response, "#|");
					String feedbackText = values[0];
					if (feedbackText == null || feedbackText.equals(""))
						return -1;
					String[] results = feedbackText.split("#");
					feedbacks = parseFeedbacks(results);
					result = 1;
				}
			} catch (Exception e) {
			}
			return result;
		}

		@Override
		protected void showResult(Integer result) {
			super.showResult(result);
			// The refresh indicator is stopped whether or not the load succeeded.
			if (listView != null) {
				listView.onRefreshComplete();
			}
			if (result == 1) {
				if (adapter != null){
					adapter.setItems(feedbacks);
				}
			}else {
				// On failure the adapter keeps whatever items it already had; only the loading
				// view's text changes.
				loadingView.setText(R.string.no_feedback);
			}
		}
	}
}

/*
 * Shows a pull-to-refresh list of videos fetched from the server. The initial setup and each
 * refresh start a VideoLoader, which downloads text, parses '#'-separated "id,name,url" items into
 * page beans and hands them to the adapter. Tapping a row opens a browser screen with that item's
 * URL. Only one loader is kept: a running one is cancelled before a new one starts, and again on
 * destroy.
 */
package com.torrorix.kd.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.torrorix.kd.R;
import com.torrorix.kd.adapter.VideoCenterAdapter;
import com.torrorix.kd.bean.PageInfo;
import com.torrorix.kd.util.HttpUtil;
import com.torrorix.kd.util.LoadingTask;
import com.torrorix.kd.util.StringUtil;
import com.torrorix.kd.view.CustomListView;
import com.torrorix.kd.view.LoadingView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * 视屏中心  
 */
public class KdVideoCenterActivity extends BaseSwipeBackActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener { 
	 
	private LoadingView loadingView;
 
	private CustomListView listView = null;

	private VideoCenterAdapter adapter = null;

	private ArrayList<PageInfo> videos = null;

	private VideoLoader loadTask = null;
	 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		statusBarHelper.setTranslucentStatus(true);
		statusBarHelper.setTintResource(R.color.title_bg);
		setContentView(R.layout.activity_kdvideocenter);
		initViews();
	}

	private void initViews() {

		findViewById(R.id.backid).setOnClickListener(this);
		loadingView = (LoadingView) findViewById(R.id.loading);

		listView = (CustomListView) findViewById(R.id.listView_videos);
		// Load-more is off, so only pull-to-refresh reloads the list.
		listView.setCanLoadMore(false);
		listView.setOnRefreshListener(new CustomListView.OnRefreshListener() {
			@Override
			public void onRefresh() { 
				if (loadTask != null
						&& loadTask.getStatus() == AsyncTask.Status.RUNNING) {
					loadTask.cancel(true);
				}
				loadTask = new VideoLoader(loadingView);
				// Refresh uses the serial execute, while the initial load uses the thread pool.
				loadTask.execute(0);
			}
		});
		adapter = new VideoCenterAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(KdVideoCenterActivity.this);
		
		if (app != null) {
			app.addActivity(KdVideoCenterActivity.this);
		}
		
		if (loadTask != null
				&& loadTask.getStatus() == AsyncTask.Status.RUNNING) {
			loadTask.cancel(true);
		}
		loadTask = new VideoLoader(loadingView);
		loadTask.executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, 0);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.backid:
			this.finish();
			overridePendingTransition(R.anim.activity_back,
					R.anim.activity_finish);
			break;

		default:
			break;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) { 

		if (adapter.getCount() > 0) {
			// List positions are one ahead of adapter indexes, so the first adapter item is at
			// position 1.
			PageInfo video = (PageInfo) adapter.getItem(position - 1);
			if(video != null){
				try{
					Intent intent = new Intent(
							KdVideoCenterActivity.this,
							KdBrowsersActivity.class);
					// The third field of a video item is stored as the video URL and is passed as
					// the URL to open.
					intent.putExtra("url", video.getVideoUrl());
					startActivity(intent);
					overridePendingTransition(R.anim.push_in,
							R.anim.push_out);
				}catch(Exception ex){
					
				}
				     
			}
		} 

	} 
 
	/**
	 * For example, "5,Intro,u" gives id 5, name Intro and URL u. A non-numeric id skips the item,
	 * while a line with fewer than two fields is still added as an empty bean.
	 */
	private ArrayList<PageInfo> parseVideos(String[] items) {
		ArrayList<PageInfo> result = new ArrayList<PageInfo>();
		for (int i = 0; i < items.length; i++) {
			PageInfo video = new PageInfo();
			String[] info = items[i].split(",");
			if (info.length >= 2) {
				try {
					video.setId(Integer.parseInt(info[0]));
				} catch (Exception e) {
					continue;
				}
				video.setVideoName(info[1]);
				if (info.length >= 3) {
					video.setVideoUrl(info[2]);
				}

			}
			result.add(video);
		}
		return result;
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
		this.finish();

		overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (app != null) {
			app.removeActivity(KdVideoCenterActivity.this);
		}
		if (loadTask != null
				&& loadTask.getStatus() == AsyncTask.Status.RUNNING) {
			loadTask.cancel(true);
		}
	}

	private class VideoLoader extends LoadingTask {

		public VideoLoader(LoadingView loadingView) {
			super(loadingView);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer loadData(Integer... params) {

			try {
				String content = "";
				final String URL = "http://203.0.113.8:8088/mobileKD/VideoPage.aspx";
				content = HttpUtil.get(URL);
				// A null, empty or '#|'-free answer returns -1, and so does any exception; either
				// way the current list stays shown.
				if (content == null || content.equals("")
						|| !(content.contains("#|"))) {
					return -1;
				}

				String[] items = StringUtil.split(content, "#|");

				// Only the text before the first '#|' holds items, and within it each video is
				// separated by '#'.
				String item = items[0];
				if (item == null || item.equals("")) {
					return -1;
				}
				String videoItems[] = item.split("#");
				if (videoItems == null || videoItems.length <= 0) {
					return -1;
				}

				videos = parseVideos(videoItems);

			} catch (Exception e) {
				return -1;
			}
			return 1;

		}

		@Override
		protected void showResult(Integer result) {
			super.showResult(result);
			// Runs for success and failure alike, so the refresh header closes after each load
			// that delivers a result.
			listView.onRefreshComplete();
			// The adapter is only updated after a successful parse; otherwise it keeps the
			// previous items.
			if (result == 1 && videos != null) {
				adapter.setItems(videos);
			} 
		}
	}
}

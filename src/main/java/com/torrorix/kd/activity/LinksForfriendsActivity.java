/*
 * Shows a list of links fetched from the server and opens the tapped one in KdBrowsersActivity.
 * onCreate wires the views and starts a FriendLinksLoadTask, and pull-to-refresh cancels any
 * running task before starting a new one. The task's loadData fetches the text and keeps the first
 * piece that StringUtil.split gives for the "#|" separator. It splits that piece into
 * "#"-separated records, turns them into CartItems through parseLinks and stores them in
 * friendLinks; showResult then hands that shared list to the adapter.
 */
package com.torrorix.kd.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.torrorix.kd.R;
import com.torrorix.kd.adapter.VideoCenterAdapter2;
import com.torrorix.kd.bean.CartItem;
import com.torrorix.kd.util.HttpUtil;
import com.torrorix.kd.util.LoadingTask;
import com.torrorix.kd.util.StringUtil;
import com.torrorix.kd.view.CustomListView;
import com.torrorix.kd.view.LoadingView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class LinksForfriendsActivity extends BaseSwipeBackActivity implements AdapterView.OnItemClickListener{
	private ImageView backButton = null;
	private LoadingView loadingView;
	private FriendLinksLoadTask loadTask = null;
	private CustomListView listView = null;
	private ArrayList<CartItem> friendLinks;
	private VideoCenterAdapter2 adapter = null;
	private class FriendLinksLoadTask extends LoadingTask {

		public FriendLinksLoadTask(LoadingView loadingView) {
			super(loadingView);
		}

		@Override
		protected Integer loadData(Integer... params) {
			// Stays -1 unless the response holds a "#" and a non-empty first section, so a failed
			// request or a swallowed exception reports failure to showResult.
			int code = -1;
			try {
				String url = "http://203.0.113.8:8088/mobileKD/getappData.aspx?appType=1";
				String data = HttpUtil.get(url);
				if (data != null && !data.equals("")
						&& data.contains("#")) {
					String[] units = StringUtil.split(data,
							"#|");
					if (!"".equals(units[0])) {
						String[] items = units[0].split("#");
						if (items != null && !"".equals(items)
								&& items.length > 0) {
							// Skipping the assignment once cancelled keeps a task stopped by
							// refresh or onDestroy from overwriting friendLinks, though the code
							// still becomes 1.
							if (!isCancelled()) {
								friendLinks = parseLinks(items);
							}
							code = 1;
						}
					}
				}
			} catch (Exception ex) {
			}
			return code;
		}

		@Override
		protected void showResult(Integer result) {
			super.showResult(result);
			// Ends the pull-to-refresh state whatever the result. A result of 1 with no parsed
			// records shows the no-data text; any other result leaves the list as it was.
			listView.onRefreshComplete();
			if (result == 1) {
				if (friendLinks != null && friendLinks.size() > 0) {
					adapter.setVideos(friendLinks);
				} else {
					loadingView.setText(R.string.no_data);
				}
			}
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		statusBarHelper.setTranslucentStatus(true);
		statusBarHelper.setTintResource(R.color.title_bg);
		setContentView(R.layout.activity_linkforfriends);
		backButton = (ImageView) findViewById(R.id.backid);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.activity_back,
						R.anim.activity_finish);
			}
		});
		loadingView = (LoadingView) findViewById(R.id.loading);
		listView = (CustomListView) findViewById(R.id.listView_lf);
		listView.setCanLoadMore(false);
		listView.setOnRefreshListener(new CustomListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Cancelling first keeps two tasks from writing the shared friendLinks field at
				// once.
				if (loadTask != null
						&& loadTask.getStatus() == AsyncTask.Status.RUNNING) {
					loadTask.cancel(true);
				}
				loadTask = new FriendLinksLoadTask(loadingView);
				loadTask.execute(0);
			}
		});
		adapter = new VideoCenterAdapter2(LinksForfriendsActivity.this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		loadTask = new FriendLinksLoadTask(loadingView);
		// The first load runs on the shared thread pool, while refreshes use execute, which queues
		// tasks on AsyncTask's serial executor.
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (adapter.getCount() > 0) {
			// Adapter items start at list position 1, so the adapter index is the position minus
			// one.
			CartItem link = (CartItem) adapter.getItem(position - 1);
			if (link != null) {
				Intent intent = new Intent(
						LinksForfriendsActivity.this,
						KdBrowsersActivity.class);
				// The link URL travels in the link field, which parseLinks fills from the
				// third field.
				intent.putExtra("url", link.getLink());
				startActivity(intent);
				overridePendingTransition(R.anim.push_in, R.anim.push_out);
			}
		}
	}
	/**
	 * Fields one and two give id and name, three and four give link and type, and five gives the
	 * remark; "5,Docs,u,2" yields id 5, name Docs, link u and type 2. A one-field record is still
	 * added with nothing set. Because String.split drops trailing empty fields, "5,Docs,u," counts
	 * as three fields and leaves link and type unset.
	 */
	private ArrayList<CartItem> parseLinks(String[] linksData) {
		ArrayList<CartItem> links = new ArrayList<CartItem>();
		for (int i = 0; i < linksData.length; i++) {
			CartItem linkitem = new CartItem();
			String[] fields = linksData[i]
					.split(",");
			if (fields.length >= 2) {
				// As with the type, a non-numeric first field skips only this record.
				try {
					linkitem.setId(Integer.parseInt(fields[0]));
				} catch (NumberFormatException ex) {
					continue;
				}
				linkitem.setName(fields[1]);
			}
			if (fields.length >= 4) {
				linkitem.setLink(fields[2]);
				try {
					linkitem.setType(Integer.parseInt(fields[3]));
				} catch (NumberFormatException ex) {
					continue;
				}
			}
			if (fields.length >= 5) {
				linkitem.setRemark(fields[4]);
			}
			links.add(linkitem);
		}
		return links;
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
		// cancel(true) may interrupt the thread running loadData, whose isCancelled check then
		// leaves friendLinks unchanged.
		if (loadTask != null
				&& loadTask.getStatus() == AsyncTask.Status.RUNNING) {
			loadTask.cancel(true);
		}
	}

}

/*
 * Lists brands with a letter side bar and opens either the login prompt or
 * ListRemoteControlsActivity for the tapped brand. initViews first tries the raw brand text cached
 * in SettingsPrefs; only when that text lacks a "#|" separator does it start a BrandsLoadTask.
 * Pull-to-refresh always starts a BrandsLoadTask. Both paths split the text into "#"-separated
 * records, build StatusInfo objects through parseBrands, sort them with brandComparator and pass
 * them to brandAdapter, which the side bar asks for section positions. A successful load writes
 * the whole response back to the cache, so later visits skip the network until the user refreshes.
 */
package com.torrorix.kd.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrorix.kd.R;
import com.torrorix.kd.adapter.BrandListAdapter;
import com.torrorix.kd.bean.StatusInfo;
import com.torrorix.kd.storage.SettingsPrefs;
import com.torrorix.kd.util.HttpUtil;
import com.torrorix.kd.util.LoadingTask;
import com.torrorix.kd.util.PinyinUtils;
import com.torrorix.kd.util.SortableComparator;
import com.torrorix.kd.util.StringUtil;
import com.torrorix.kd.view.CustomListView;
import com.torrorix.kd.view.LoadingView;
import com.torrorix.kd.view.SideBar;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ListBrandsActivity extends BaseSwipeBackActivity
		implements View.OnClickListener, AdapterView.OnItemClickListener {
	private static final String TAG = "ListBrandsActivity";
	private Intent targetIntent = null;
	private SideBar sideBar = null;
	private TextView overlayText = null;
	private CustomListView listView;
	private BrandListAdapter brandAdapter = null;
	private SettingsPrefs userPrefs = null;
	private PinyinUtils pinyinHelper; // 汉字转拼音转助类
	private SortableComparator brandComparator; // 排序比较器
	private LoadingView loadingView;
	private List<StatusInfo> brands;
	/**
	 * Passed to setBrands on every update and never changed in this class.
	 */
	private boolean sectionsEnabled = true; // 是否显示分组
	private LinearLayout searchLayout = null;
	/**
	 * Holds the latest load; each new load cancels the one still running before replacing it.
	 */
	private BrandsLoadTask loadTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		statusBarHelper.setTranslucentStatus(true);
		statusBarHelper.setTintResource(R.color.title_bg);
		setContentView(R.layout.activity_listbrands);
		initViews();
	}

	private void initViews() {
		targetIntent = new Intent();
		userPrefs = new SettingsPrefs(getApplicationContext(),
				"torrorix_kdcn_saveUser");
		listView = (CustomListView) findViewById(R.id.listview);
		loadingView = (LoadingView) findViewById(R.id.loading);
		searchLayout = (LinearLayout) findViewById(R.id.search_rc_tv);
		sideBar = (SideBar) findViewById(R.id.sidrbar);
		overlayText = (TextView) findViewById(R.id.dialog);
		listView.setOnItemClickListener(this);
		searchLayout.setOnClickListener(this);
		findViewById(R.id.backid).setOnClickListener(this);
		listView.setCanLoadMore(false);
		listView.setOnRefreshListener(new CustomListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if (loadTask != null
						&& loadTask.getStatus() == AsyncTask.Status.RUNNING) {
					loadTask.cancel(true);
				}
				loadTask = new BrandsLoadTask(loadingView);
				loadTask.execute(0);
			}
		});
		brandAdapter = new BrandListAdapter(getApplicationContext());
		listView.setAdapter(brandAdapter);
		sideBar.setTextView(overlayText);
		// pinyinHelper and brandComparator must be set before the cache branch below, which calls
		// parseBrands and sorts at once.
		pinyinHelper = PinyinUtils.getInstance();
		brandComparator = new SortableComparator();
		sideBar.setOnTouchingLetterChangedListener(
				new SideBar.OnLetterChangedListener() {
					@Override
					public void onLetterChanged(String s) {
						// A result of -1 means no brand has that letter and the selection stays
						// put. Otherwise the header view count is added to turn the adapter index
						// into a list position.
						int position = brandAdapter
								.getPositionForSection(s.charAt(0)); // 根据字母获取当前字母开始位置
						if (position != -1) {
							listView.setSelection(position + listView.getHeaderViewsCount());
						}
					}
				});
		if (userPrefs != null) {
			String brand = userPrefs.getAllCarBrandsData();
			// Cached text without the "#|" separator, an empty cache included, counts as missing
			// and starts a network load.
			if (!brand.equals("") && brand.contains("#|")) {
				brands = parseBrands(StringUtil.split(brand,
						"#|")[0].split("#"));
				Collections.sort(brands, brandComparator);
				brandAdapter.setBrands(brands, sectionsEnabled);
			} else {

				if (loadTask != null
						&& loadTask.getStatus() == AsyncTask.Status.RUNNING) {
					loadTask.cancel(true);
				}
				loadTask = new BrandsLoadTask(loadingView);
				loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						0);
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
		case R.id.search_rc_tv:
			Intent intent = new Intent();
			intent.setClass(ListBrandsActivity.this,
					SearchListRControlsActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.push_in, R.anim.push_out);
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		// Position 0 is the header row, so the adapter index is position minus one.
		// ListRemoteControlsActivity reads the id and name back under these same keys.
		if (brandAdapter.getCount() > 0 && position != 0) {
			Bundle extras = new Bundle();
			extras.putInt(ListRemoteControlsActivity.EXTRA_BRAND_ID,
					((StatusInfo) brandAdapter.getItem(position - 1))
							.getBrandId());
			extras.putString(ListRemoteControlsActivity.EXTRA_BRAND_NAME,
					((StatusInfo) brandAdapter.getItem(position - 1))
							.getBrandName());
			// A user who is not logged in is sent to the login prompt with the brand extras. A
			// logged-in user goes to that brand's remotes, which are listed without the UserID
			// when the server tag is 0 or less.
			if (userPrefs == null || userPrefs.getLoginPwd() == null || userPrefs.getLoginUserId() == null) {
				targetIntent.setClass(ListBrandsActivity.this,
						LoginPromptActivity.class);
				targetIntent.putExtras(extras);
			} else {
				targetIntent.setClass(ListBrandsActivity.this,
						ListRemoteControlsActivity.class);
				targetIntent.putExtras(extras);
			}
			// The same targetIntent serves every tap; the setClass and putExtras calls above
			// overwrite the class and both brand keys, so a previous tap's values do not carry
			// over.
			startActivity(targetIntent);
			overridePendingTransition(R.anim.push_in, R.anim.push_out);
		}
	}

	private class BrandsLoadTask extends LoadingTask {

		public BrandsLoadTask(LoadingView loadingView) {
			super(loadingView);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer loadData(Integer... params) {
			int code = -1;
			try {
				// A null response or an exception thrown while parsing lands in the catch below,
				// leaving code at -1 and the cache unwritten.
				String data = HttpUtil.get("http://203.0.113.8:8088/mobileKD/brandpage.aspx");
				if (!data.equals("")
						&& data.contains("#")) {
					String[] units = StringUtil.split(data,
							"#|");
					String[] items = units[0].split("#");
					if (items != null && items.length > 0) {
						brands = parseBrands(items);
						// The raw response is cached only after it parsed into records, and
						// initViews reads this same text back on later visits.
						userPrefs.setAllCarBrandsData(data);
						
						code = 1;
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return Integer.valueOf(code);
		}

		@Override
		protected void showResult(Integer result) {
			super.showResult(result);
			listView.onRefreshComplete();
			// Sorting is repeated here as in initViews because parseBrands keeps the server's
			// order.
			if (result == 1 && brands != null) {
				Collections.sort(brands, brandComparator);
				brandAdapter.setBrands(brands, sectionsEnabled);
			}
		}
	}

	/**
	 * Builds one StatusInfo per comma-separated record, with the brand id from the first field,
	 * the name from the second and a section letter from the first character of the name's pinyin.
	 * For example, a pinyin result starting with "b" gives "B", while one starting with a digit
	 * gives "#". A record whose id is not a number is skipped, but one with fewer than two fields
	 * is still added with nothing set.
	 */
	private List<StatusInfo> parseBrands(String[] brandData) {
		List<StatusInfo> brandLinks = new ArrayList<StatusInfo>();
		for (int i = 0; i < brandData.length; i++) {
			StatusInfo brand = new StatusInfo();
			String[] brandItem = brandData[i].split(",");
			if (brandItem.length >= 2) {
				try {
					brand.setBrandId(Integer.parseInt(brandItem[0]));
				} catch (Exception ex) {
					continue;
				}
				brand.setBrandName(brandItem[1]);
				String firstLetter = pinyinHelper
						.toPinyin(brandItem[1])
						.substring(0, 1)
						.toUpperCase(Locale.getDefault());

				if (firstLetter.matches("[A-Z]")) {
					brand.setLetter(firstLetter.toUpperCase(Locale
							.getDefault()));
				} else {
					brand.setLetter("#");
				}
			}
			brandLinks.add(brand);
		}
		return brandLinks;
	}
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.activity_back,
				R.anim.activity_finish);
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
		if (loadTask != null
				&& loadTask.getStatus() == AsyncTask.Status.RUNNING) {
			loadTask.cancel(true);
		}
	}
	
}

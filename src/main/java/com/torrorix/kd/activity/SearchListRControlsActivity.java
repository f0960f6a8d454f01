/*
 * Builds a searchable list of remotes from data saved in local preferences. initViews reads an
 * optional query from the launching intent and starts LoadRemotesTask on the thread pool. That
 * task takes the first comma field of each '#'-separated entry in the settings data as a key,
 * loads each key's BrandPrefs data, and parses the records into MemberInfo objects collected in
 * allRemotes. After a successful load, dataLoaded is set and the screen shows either the full list
 * or the result of an automatic SearchRemotesTask for the incoming query. Searches from the
 * keyboard or the button are ignored until dataLoaded is true, and a running search is cancelled
 * before a new one starts.
 */
package com.torrorix.kd.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torrorix.kd.R;
import com.torrorix.kd.adapter.RemoteControlAdapter;
import com.torrorix.kd.bean.MemberInfo;
import com.torrorix.kd.storage.BrandPrefs;
import com.torrorix.kd.storage.SettingsPrefs;
import com.torrorix.kd.util.LoadingTask;
import com.torrorix.kd.util.StringUtil;
import com.torrorix.kd.view.ClearEditText;
import com.torrorix.kd.view.LoadingView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class SearchListRControlsActivity extends BaseSwipeBackActivity
		implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Extras key for the query text; SearchRemotesBeforeActivity puts the user's input under it.
	 */
	public static String EXTRA_SEARCH_TEXT = "whatmsg";

	private ImageView backButton = null;

	/**
	 * Kept so onDestroy can cancel the load while it is still running.
	 */
	private LoadRemotesTask loadTask = null;

	private SettingsPrefs userPrefs = null;

	/**
	 * Read once in initViews; LoadRemotesTask parses it only when it is non-empty and contains
	 * '#'.
	 */
	private String userData = null;

	private Context context = null;

	// 所有遥控器信息
	private ArrayList<MemberInfo> allRemotes = new ArrayList<MemberInfo>();

	private RemoteControlAdapter remoteAdapter = null;

	private ClearEditText searchEdit = null;

	private ListView listView = null;

	// 数据是否加载完成
	private boolean dataLoaded = false;

	private LoadingView loadingView;

	// 搜索关键字
	private String keyword = null;

	// 筛选后的搜索结果
	private ArrayList<MemberInfo> searchResults = null;

	// 搜索
	private SearchRemotesTask searchTask = null;

	// 遥控器优码值
	private List<String> remoteKeys;

	// 搜索按钮
	private Button searchButton = null;

	// 初始搜索字符串
	private String initialQuery = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_searchlistrcontrols);

		statusBarHelper.setTranslucentStatus(true);
		statusBarHelper.setTintResource(R.color.title_bg);

		// Must come after setContentView, because initViews looks up views in that layout.
		initViews();
	}

	/**
	 * 初始化视图
	 */
	private void initViews() {
		context = this;
		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// Stays null without the extra; null makes a finished load show every remote, and
				// non-null makes it start a search instead.
				initialQuery = bundle.getString(EXTRA_SEARCH_TEXT);
			}
		}

		searchEdit = (ClearEditText) findViewById(R.id.searchfilter_edit);
		backButton = (ImageView) findViewById(R.id.backid);
		loadingView = (LoadingView) findViewById(R.id.loading);
		listView = (ListView) findViewById(R.id.listview);
		searchButton = (Button) findViewById(R.id.startseachBtn);

		userPrefs = new SettingsPrefs(getApplicationContext(),
				"torrorix_kdcn_saveUser");
		userData = userPrefs.getAllCarBrandsData();

		remoteAdapter = new RemoteControlAdapter(getApplicationContext());

		backButton.setOnClickListener(this);
		searchButton.setOnClickListener(this);
		listView.setAdapter(remoteAdapter);
		listView.setOnItemClickListener(this);

		if (app != null) {
			app.addActivity(this);
		}

		if (initialQuery != null) {
			searchEdit.setText(initialQuery + "");
			// Puts the cursor after the prefilled text; for "abc" the selection is at index 3.
			searchEdit.setSelection(initialQuery.length());
		}

		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {

				boolean stop = false;
				// Any search action returns true and so consumes the event, even when no search
				// starts because loading has not finished or the box is empty.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {

					InputMethodManager inputMethodManager = (InputMethodManager) searchEdit
							.getContext().getSystemService(
									Context.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(
							getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);

					if (dataLoaded
							&& !TextUtils.isEmpty(searchEdit.getText()
									.toString())) {
						keyword = searchEdit.getText().toString();

						// The cancelled task checks isCancelled in showResult, so an older search
						// cannot replace the newer one's results.
						if (searchTask != null
								&& searchTask.getStatus() == AsyncTask.Status.RUNNING) {
							searchTask.cancel(true);
						}

						searchTask = new SearchRemotesTask(loadingView);
						searchTask.execute(new Integer[] { 0 });
					}

					stop = true;
				}

				return stop;
			}
		});

		// With THREAD_POOL_EXECUTOR the load runs in parallel instead of waiting on AsyncTask's
		// default serial executor.
		loadTask = new LoadRemotesTask(loadingView);
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				new Integer[] { 0 });
	}

	@Override
	public void onClick(View v) {
		// The back path and the search path both hide the keyboard first; the search path follows
		// the same rules as the keyboard search action.
		switch (v.getId()) {
		case R.id.backid:
			StringUtil.hideKeyboard(SearchListRControlsActivity.this);
			finish();
			overridePendingTransition(R.anim.activity_back,
					R.anim.activity_finish);
			break;
		case R.id.startseachBtn:
			StringUtil.hideKeyboard(SearchListRControlsActivity.this);
			if (dataLoaded
					&& !TextUtils.isEmpty(searchEdit.getText().toString())) {
				keyword = searchEdit.getText().toString();

				if (searchTask != null
						&& searchTask.getStatus() == AsyncTask.Status.RUNNING) {
					searchTask.cancel(true);
				}

				searchTask = new SearchRemotesTask(loadingView);
				searchTask.execute(new Integer[] { 0 });
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// The row's MemberInfo travels to RemoteControlDetailActivity as a Serializable extra
		// under the key "rcontrolbeantag".
		if (remoteAdapter != null) { 
			Bundle bundle = new Bundle();
			bundle.putSerializable("rcontrolbeantag",
					(MemberInfo) remoteAdapter.getItem(position));
			// An intent that already exists is reused: setClass replaces its target, and putExtras
			// adds to the extras it already holds.
			if (intent == null) {
				intent = new Intent();
			}
			intent.setClass(SearchListRControlsActivity.this,
					RemoteControlDetailActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);

			overridePendingTransition(R.anim.push_in, R.anim.push_out);
		}
	}


	/**
	 * 从接收的数据获取遥控器优码列表
	 * 
	 * @param brands
	 *            接收数据
	 * @return 遥控器优码列表
	 */
	private List<String> parseKeys(String[] brands) {
		// Keeps the text before the first comma of each entry, so "12,Foo" gives "12"; an entry
		// without a comma is kept whole.
		List<String> keys = new ArrayList<String>();
		for (int i = 0; i < brands.length; i++) {
			String[] temp = brands[i].split(",");
			keys.add(temp[0]);
		}
		return keys;
	}

	/**
	 * 解析遥控器列表
	 * 
	 * @param cars
	 *            接收到的遥控器列表数据
	 * @return 遥控器列表
	 */
	private ArrayList<MemberInfo> parseRemotes(String[] cars) {
		// 遥控器列表
		ArrayList<MemberInfo> remotes = new ArrayList<MemberInfo>();

		// Record fields are id, name, kd version, frequency, type, FCC id, extra, code help,
		// score, phone, grade, key update time and custom part number. For example, "5,Alpha,2"
		// sets only the id 5, the name Alpha and the version 2.
		for (int i = 0, length = cars.length; i < length; i++) {
			// 遥控器列表信息
			MemberInfo remote = new MemberInfo();

			// String.split drops trailing empty strings, so "1,A,B,,," has only 3 fields and sets
			// nothing past the version.
			String[] fields = cars[i].split(",");

			// A record with fewer than 3 fields is still added, as an empty MemberInfo.
			if (fields.length >= 3) {
				try {
					remote.setId(Integer.parseInt(fields[0]));
				} catch (NumberFormatException e) {
					// A record whose id is not an integer is skipped entirely and never added.
					continue;
				}
				remote.setName(fields[1]);
				remote.setKdVersion(fields[2]);

				if (fields.length >= 4) {
					remote.setFrequency(fields[3]);
				}

				if (fields.length >= 5) {
					remote.setType(fields[4]);
				}

				// Fields 5 to 8 are set only together, so a record with 6 to 8 fields gets none of
				// them.
				if (fields.length >= 9) {
					remote.setFccId(fields[5]);
					remote.setCodeHelp(fields[7]);
					remote.setRemoteExtra(fields[6]);
					remote.setScore(fields[8]);
				}

				if (fields.length >= 10) {
					remote.setPhone(fields[9]);
				}

				if (fields.length >= 11) {
					remote.setGrade(fields[10].trim());
				}

				if (fields.length >= 12) {
					remote.setKeyUpdateTime(fields[11]);
				}

				if (fields.length >= 13) {
					remote.setCustomPartNo(fields[12]);
				}
			}
			// 添加一项遥控器信息
			remotes.add(remote);
		}
		// 返回解析得到的遥控器列表
		return remotes;
	}

	/**
	 * 筛选遥控器
	 * 
	 * @param keyword
	 *            筛选关键字
	 * @return 筛选后的遥控器
	 */
	private ArrayList<MemberInfo> filterRemotes(String keyword) {
		// Joins each remote's searchable fields with "_", removes spaces, uppercases the text and
		// tests it against the alternation pattern.
		ArrayList<MemberInfo> results = new ArrayList<MemberInfo>();

		if (allRemotes != null) {
			if (!TextUtils.isEmpty(keyword)) {
				keyword = keyword.toUpperCase(Locale.getDefault());
				// For example "ab, cd|ef" becomes "(AB|CD|EF)", each term quoted; any one term
				// matching selects the remote.
				keyword = toRegexAlternation(keyword);
				results.clear();

				for (MemberInfo remote : allRemotes) {
					String recordText = remote.getName() + "_"
							+ remote.getFccId() + "_" + remote.getCodeHelp()
							+ "_" + remote.getScore() + "_"
							+ remote.getPhone() + "_"
							+ remote.getKeyUpdateTime() + "_"
							+ remote.getCustomPartNo();
					recordText = recordText.replaceAll(" ", "").toUpperCase(
							Locale.getDefault());

					if (StringUtil.containsPattern(recordText, keyword)) {
						results.add(remote);
					}
				}
			} else {
				// Returns allRemotes itself, not a copy, so the adapter receives the same list
				// object.
				results = allRemotes;
			}
		}

		return results;
	}

	/**
	 * 将字符串按逗号、空格或竖线分割，转换为"(A|B|C)"形式的多匹配正则表达式
	 * 
	 * @param sequence
	 *            字符串
	 * @return 多匹配正则表达式
	 */
	private String toRegexAlternation(String sequence) {
		// 按, | 进行分割
		String[] parts = Pattern.compile("[, |]+").split(sequence);
		// 转换为类似"(123|456|123)"的形式
		String matcher = "(";
		// Each part is quoted, so the query's characters match as typed; empty parts are skipped.
		for (int i = 0, length = parts.length; i < length; i++)
			if (parts[i].length() > 0)
				matcher += Pattern.quote(parts[i]) + "|";
		// Drops the trailing "|", e.g. "(A|B|" becomes "(A|B)"; with no term it leaves ")",
		// which containsPattern finds in no text.
		matcher = matcher.substring(0, matcher.length() - 1) + ")";
		return matcher;
	}

	/**
	 * 按关键字筛选遥控器
	 * 
	 */
	private class SearchRemotesTask extends LoadingTask {
		public SearchRemotesTask(LoadingView lv) {
			super(lv);
		}

		@Override
		protected void onPreExecute() {
			// 执行父类前置操作,显示自定义加载进度条
			super.onPreExecute();
		}

		@Override
		protected Integer loadData(Integer... params) {
			// Runs on a worker thread and reads keyword, which the UI thread set just before
			// execute; the result is passed to showResult through the searchResults field.
			searchResults = filterRemotes(keyword);
			return 1;
		}

		@Override
		protected void showResult(Integer response) {
			super.showResult(response);

			if (response == 1) {
				// A search that was cancelled meanwhile leaves the adapter unchanged.
				if (!isCancelled() && searchResults != null
						&& !isCancelled()) {
					remoteAdapter.setRemoteControls(searchResults, true);
				}
			}
		}
	}

	/**
	 * 加载本地保存的全部遥控器数据
	 * 
	 */
	private class LoadRemotesTask extends LoadingTask {
		public LoadRemotesTask(LoadingView lv) {
			super(lv);
		}

		@Override
		protected void onPreExecute() {
			// 执行父类前置操作,显示自定义加载进度条
			super.onPreExecute();
		}

		@Override
		protected Integer loadData(Integer... params) {
			// The value stays -1 when userData is empty or has no '#'; showResult then leaves
			// dataLoaded false, and searches remain disabled.
			int response = -1;
			if (!userData.equals("") && userData.contains("#")) {
				// 成功接收数据
				response = 1;
				// The '#'-separated entries come only from temp[0], the first piece of the "#|"
				// split.
				String[] temp = StringUtil.split(userData, "#|");
				String[] keys = temp[0].split("#");

				remoteKeys = parseKeys(keys);

				// Each key gets its own BrandPrefs; a brand whose data is empty or has no '#' adds
				// nothing to allRemotes.
				for (int i = 0; i < remoteKeys.size(); i++) {
					BrandPrefs brandPrefs = new BrandPrefs(context
							.getApplicationContext(), remoteKeys.get(i));
					String brandData = brandPrefs.getBrands();

					ArrayList<MemberInfo> remotes = null;

					if (brandData != null && !brandData.equals("")
							&& brandData.contains("#")) {
						String[] brands = StringUtil
								.split(brandData, "#|");
						String[] brandlist = brands[0].split("#");
						remotes = parseRemotes(brandlist);
					}
					// 添加到全部遥控器数据列表
					if (remotes != null) {
						allRemotes.addAll(remotes);
					}
				}
			}
			return response;
		}

		@Override
		protected void showResult(Integer response) {
			super.showResult(response);

			if (response == 1) {
				// This is the only place dataLoaded is set, and it runs on the UI thread after the
				// load.
				dataLoaded = true;

				if (initialQuery != null) { // 直接来自主页的搜索
					// Uses the box's current text, not initialQuery, so edits typed during loading
					// count; if the box was cleared meanwhile, no list is shown.
					if (!TextUtils.isEmpty(searchEdit.getText().toString())) {
						keyword = searchEdit.getText().toString();

						if (searchTask != null
								&& searchTask.getStatus() == AsyncTask.Status.RUNNING) {
							searchTask.cancel(true);
						}

						searchTask = new SearchRemotesTask(
								SearchListRControlsActivity.this.loadingView);
						searchTask.execute(new Integer[] { 0 });
					}
				} else {
					// 显示全部遥控器
					if (remoteAdapter != null) {
						remoteAdapter.setRemoteControls(allRemotes, true);
					}
				}
			} else {
				// On failure only a log line is printed; the list stays empty and searches stay
				// disabled.
				System.out.println("查询检索失败");
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Paired with the call in onPause, so the analytics agent sees when this screen is active.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		MobclickAgent.onPause(this);
	}

	@Override
	public void onBackPressed() {
		// Uses the same exit animation as the back button, but does not hide the keyboard.
		finish();
		overridePendingTransition(R.anim.activity_back,
				R.anim.activity_finish);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (app != null) {
			app.removeActivity(this);
		}

		// Only a task that is still running is cancelled, so a finished load is never touched.
		if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
			loadTask.cancel(true);
		}

		if (searchTask != null
				&& searchTask.getStatus() == AsyncTask.Status.RUNNING) {
			searchTask.cancel(true);
		}

		// Drops the list after cancelling the tasks; a load still running adds to the new, unused
		// list instead of racing a clear.
		if (allRemotes != null) {
			allRemotes = new ArrayList<MemberInfo>();
		}
	}
}

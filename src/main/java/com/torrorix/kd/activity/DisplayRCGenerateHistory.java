/*
 * Lists history records fetched over HTTP for the use type and user id passed in the launch
 * intent. The title comes from the kind extra: 1 gives today, 2 this week and 3 this month.
 * HistoryLoadTask.loadData fetches and parses the response into historyItems, and showResult then
 * passes the list to RcGenHistoryAdapter and ends the pull-to-refresh. A load only starts when
 * useType is at least 0 and userId is positive, both on open and on each refresh. Leaving the
 * screen returns result code 1, with the list size once a list exists.
 */
package com.torrorix.kd.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrorix.kd.R;
import com.torrorix.kd.adapter.RcGenHistoryAdapter;
import com.torrorix.kd.bean.ProductInfo;
import com.torrorix.kd.util.HttpUtil;
import com.torrorix.kd.util.LoadingTask;
import com.torrorix.kd.util.StringUtil;
import com.torrorix.kd.view.CustomListView;
import com.torrorix.kd.view.LoadingView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class DisplayRCGenerateHistory extends BaseSwipeBackActivity{
	public static String EXTRA_DATA = "_data";
	public static String EXTRA_KIND = "_kind";
	public static String EXTRA_USE_TYPE_KIND = "UseType_kind";
	public static String EXTRA_USER_ID_KIND = "UserID_kind";
	/**
	 * Result extra holding the number of loaded items; it is added only when historyItems is
	 * non-null.
	 */
	public static String EXTRA_SIZE = "_size";
	private ArrayList<ProductInfo> historyItems = null;
	/**
	 * Stays -1 when no extra is given; any value other than 1, 2 or 3 leaves the layout's own
	 * title text.
	 */
	private int kind = -1;
	private TextView titleView = null;
	private CustomListView listView = null;
	private RcGenHistoryAdapter adapter = null;
	private ImageView backView = null;
	/**
	 * userId starts at 0 but becomes -1 when the bundle lacks the key; both values fail the
	 * userId>0 check, so no load runs.
	 */
	private int useType = -1 ,userId = 0;
	private LoadingView loadingView = null;
	/**
	 * Keeps the latest task so that a refresh and onDestroy can cancel it.
	 */
	private HistoryLoadTask loadTask = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		statusBarHelper.setTranslucentStatus(true);
		statusBarHelper.setTintResource(R.color.title_bg);
		setContentView(R.layout.activity_displayrcgenhistory);
		initViews();
	}

	private void initViews(){
		// intent is an inherited field.
		intent = getIntent();
		if (intent!= null){
			Bundle bundle = intent.getExtras();
			if (bundle!=null){
				kind = bundle.getInt(EXTRA_KIND,-1);
				useType = bundle.getInt(EXTRA_USE_TYPE_KIND,-1);
				userId = bundle.getInt(EXTRA_USER_ID_KIND,-1);
			}
		}
		backView = (ImageView) findViewById(R.id.backid);
		titleView = (TextView)findViewById(R.id.title_tv); 
		loadingView = (LoadingView) findViewById(R.id.loading);
		listView = (CustomListView) findViewById(R.id.mylistview);
		adapter = new RcGenHistoryAdapter(getApplicationContext());
		listView.setAdapter(adapter);
		// Only pull-to-refresh is enabled, and each refresh reloads the whole list from request 0.
		listView.setCanLoadMore(false);
		listView.setOnRefreshListener(new CustomListView.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				// Cancels a running load before starting a new one, so two tasks do not both write
				// historyItems.
				if (loadTask!= null){
					if (loadTask.getStatus()==AsyncTask.Status.RUNNING){
						loadTask.cancel(true);
					}
				}
				if(useType>=0&&userId>0){
					loadTask = new HistoryLoadTask(loadingView);
					loadTask.execute(0);
				}else{
					// With no valid user no task will run to call onRefreshComplete, so the
					// refresh header is closed here at once.
					listView.onRefreshComplete();
				}
			}
		});
		if(kind>0){
			if (kind==1){
				titleView.setText(""+getResources().getString(R.string.today));
			}else if (kind == 2){
				titleView.setText(""+getResources().getString(R.string.thisweek));
			}else if (kind == 3){
				titleView.setText(""+getResources().getString(R.string.thisMonth));
			}
		}
		
		backView.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// Returns the same result as onBackPressed, so both exits report the item count.
				Intent intent = new Intent();
				if (historyItems!=null){
					intent.putExtra(EXTRA_SIZE, historyItems.size());
				}
				setResult(1,intent);
				finish();
				overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
			}
		});
		// Added to the app's activity list here and removed in onDestroy.
		if (app!=null){
			app.addActivity(this);
		}
		if(useType>=0&&userId>0){
			loadTask = new HistoryLoadTask(loadingView);
			loadTask.execute(0);
		}
	}
	
	// Each record is a comma-separated line whose first field must be a numeric id.
	private ArrayList<ProductInfo> parseHistory(String[] result){
		ArrayList<ProductInfo> items = new ArrayList<ProductInfo>();
		for (int i = 0; i < result.length; i++) {
			ProductInfo info = new ProductInfo();
			String[] product = result[i].split(",");
			// Fields map in order to id, name, part number, price, system and date; a non-numeric
			// id makes continue skip the record, so it is not added.
			if (product.length>=6){
				try {
					info.setId(Integer.parseInt(product[0]));
				} catch (Exception e) {
					continue;
				}
				info.setName(product[1]);
				info.setPartNo(product[2]);
				info.setPrice(product[3]);
				info.setSystem(product[4]);
				info.setDate(product[5]);
			}
			// An optional seventh field is the stock, so "5,a,b,c,d,e,f" sets stock to "f".
			if (product.length>=7){
				info.setStock(product[6]);
			}
			items.add(info);
		}	
		return items;
	}
	
	@Override
	public void onBackPressed(){
		Intent intent = new Intent();
		if (historyItems!=null){
			intent.putExtra(EXTRA_SIZE, historyItems.size());
		}
		setResult(1,intent);
		finish();
		overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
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
	protected void onDestroy(){
		super.onDestroy();
		// Cancels a load still running when the screen is destroyed.
		if (loadTask!= null){
			if (loadTask.getStatus()==AsyncTask.Status.RUNNING){
				loadTask.cancel(true);
			}
		}
		if (historyItems!= null){
			historyItems.clear();
		}
		if (app!= null) {
			app.removeActivity(this);
		}
	}
	
	private class HistoryLoadTask extends LoadingTask{

		public HistoryLoadTask(LoadingView view) {
			super(view);
		}

		@Override
		protected Integer loadData(Integer... params) {
			// -1 means no usable response or an exception, 1 means records were found, and 2 means
			// the record part was empty.
			int status = -1;
			String url = "http://203.0.113.8:8088/mobileKD/MobileUseKey.aspx?UseType="+useType+"&UserID="+userId;
			try {
				if (!isCancelled()){
					String response = HttpUtil.get(url);
					// The response must contain '#'. The records are the first piece that
					// StringUtil.split returns for "#|", and '#' separates them, so "a#b" gives
					// two records.
					if(response!= null&&!response.equals("")&&response.contains("#")){
						String result = StringUtil.split(response, "#|")[0];
						if (result!= null&&!result.equals("")){
							String[] items = result.split("#");
							// loadData writes historyItems here and showResult reads it
							// afterwards.
							historyItems = parseHistory(items);
							status = 1;
						}else{
							historyItems = new ArrayList<ProductInfo>();
							status = 2;
						}
					}
				}
			}catch (Exception e){
				
			}
			return status;
		}
		
		@Override
		protected void showResult(Integer result) {
			super.showResult(result);
			listView.onRefreshComplete();
			if (result==1){
				// When parseHistory dropped every record, the list is empty and the adapter keeps
				// its previous items.
				if (historyItems!= null&&historyItems.size()>=1){
					adapter.setItems(historyItems);
				}
			}else if (result == 2){
				// Clears the list and shows the no-data message in the loading view.
				adapter.setItems(null);
				loadingView.setText(R.string.mat_nodata);
			}
		}
	}
}

/*
 * Lists the user's past order records, newest update first, and opens the remote details behind a
 * record when it is tapped. HistoryLoadTask runs off the main thread. It reads the stored list of
 * car brands and loads each brand's stored remotes into remoteBeans. It then parses the last
 * stored history into OrderRecords, sorts them, and copies each matching remote's grade onto them.
 * showResult hands the records to the adapter or shows a no-data message on the loading view, and
 * onItemClick later searches the same remoteBeans by the record's key id.
 */
package com.torrorix.kd.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;

import com.torrorix.kd.R;
import com.torrorix.kd.adapter.RcJustUpdateAdapter;
import com.torrorix.kd.bean.MemberInfo;
import com.torrorix.kd.bean.OrderRecord;
import com.torrorix.kd.storage.BrandPrefs;
import com.torrorix.kd.storage.SettingsPrefs;
import com.torrorix.kd.util.LoadingTask;
import com.torrorix.kd.util.StringUtil;
import com.torrorix.kd.util.ToastUtils;
import com.torrorix.kd.view.LoadingView;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * @ClassName: HistoryDataUpdateActivity 
 * @Description: 列表显示历史机器遥控订单记录 
 */
public class HistoryDataUpdateActivity extends BaseSwipeBackActivity implements OnClickListener, OnItemClickListener {

	private ImageView backButton = null;
	private ListView historyList = null;

	/**
	 * Replaced by loadData and cleared in onDestroy.
	 */
	private ArrayList<OrderRecord> records = null;///历史订单记录数据
	private SettingsPrefs userPrefs = null;
	private RcJustUpdateAdapter  adapter = null;	
	private String rawData = null;
	private HistoryLoadTask loadTask = null;
	private LoadingView loadingView = null;
	/**
	 * Filled by the load task and only appended to; onItemClick and the grade copy look up remotes
	 * in it by id.
	 */
	private ArrayList<MemberInfo> remoteBeans = new ArrayList<MemberInfo>();//所有车的遥控数据
	private Context context = null;
	/**
	 * Overwritten with the first remote whose id matches the tapped record.
	 */
	private MemberInfo selectedBean = new MemberInfo();//点击条目时携带的数据信息
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_historydataupdate);
		statusBarHelper.setTranslucentStatus(true);
		statusBarHelper.setTintResource(R.color.title_bg);
		
		initViews();
	}
	
	/**
	 * @Description: 初始化
	 */
	private void initViews(){
		context = this;
		backButton = (ImageView)findViewById(R.id.backid);
		userPrefs = new SettingsPrefs(getApplicationContext(), "torrorix_kdcn_saveUser");
		historyList = (ListView)findViewById(R.id.listview);
		loadingView = (LoadingView)findViewById(R.id.loading);
		adapter = new RcJustUpdateAdapter(getApplicationContext());
		if(app != null){
			app.addActivity(this);
		}
		
		backButton.setOnClickListener(this);
		historyList.setOnItemClickListener(this);
		historyList.setAdapter(adapter);
		
		loadTask = new HistoryLoadTask(loadingView);
		// The thread pool executor runs this load alongside other AsyncTasks instead of queuing it
		// behind them on the default serial executor.
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.backid:
			finish();
			overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
		 break;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
		//查看详情
		if(adapter!= null){
			// A key id that is missing or not an integer leaves id at 0, and 0 is still searched
			// for.
			int id = 0;
			try{
				OrderRecord record = (OrderRecord)adapter.getItem(position);
				id = Integer.parseInt(record.getKeyId());
			}catch(Exception e){
			}	
			
			boolean have = false;
			for(MemberInfo remoteBean : remoteBeans){
				if(id == remoteBean.getId()){//由id查找MemberInfo
					selectedBean = remoteBean;
					have = true;
					break;
				}
			}
			// intent is created on first use and then reused. The matched bean goes to
			// RemoteControlDetailActivity as a Serializable under "rcontrolbeantag"; when nothing
			// matches, a toast is shown instead.
			if(have){
				Bundle bundle = new Bundle();
				bundle.putSerializable("rcontrolbeantag", selectedBean); 
				if(intent == null)intent = new Intent();
				intent.setClass(HistoryDataUpdateActivity.this, RemoteControlDetailActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
				overridePendingTransition(R.anim.push_in, R.anim.push_out);				
			}else{//显示错误提示
				ToastUtils.show(HistoryDataUpdateActivity.this, getResources().getString(R.string.canot_find_the_remote));
			}
		}
	}
	
	/**
	 * @Description: 解析历史遥控更新时间数据记录
	 */
	private ArrayList<OrderRecord>  parseRecords(String[] infos){
		// Each entry is comma-separated: key id, key number, version, download flag and status,
		// then an optional update time. An entry with fewer than five fields still adds a record
		// with none of these set, so records keep the same count and order as infos.
		ArrayList<OrderRecord> records = new ArrayList<OrderRecord>();
		for(int i = 0; i < infos.length; i++){
			OrderRecord record = new OrderRecord();
			String[] array = infos[i].split(",");
			if(array.length >= 5){
				record.setKeyId(array[0]);
				record.setKeyNo(array[1]);
				record.setVersion(array[2]);
				record.setDownloadFlag(array[3]);
				record.setStatus(array[4]);				
			}
			if(array.length >= 6){
				record.setUpdateTime(array[5]);
			}
			records.add(record);
		}	
		return records;
	}
	
	/**
	 * @Description: 解析车品牌ID
	 */
	private List<String> parseIds(String[] infos){
		List<String> ids = new ArrayList<String>();
		for(int i = 0; i < infos.length; i++){
			// An entry without commas yields the whole entry as its id.
			String[] info = infos[i].split(",");
			ids.add(info[0]);
		}	
		return ids;
	}
	
	/**
	 * @Description: 解析遥控数据
	 */
	private ArrayList<MemberInfo> parseRemoteBeans(String[] infos){
		// An entry needs at least three fields (id, name, version). Fields 6 to 9 are set together
		// only when there are at least nine, and later fields are set one by one. An entry whose
		// id is not an integer is dropped, while one with fewer than three fields is added as an
		// empty MemberInfo. For example, "7,A,2,F,T" sets only id 7, the name, version, frequency
		// and type.
		ArrayList<MemberInfo> beans = new ArrayList<MemberInfo>();
		for(int i = 0; i < infos.length; i++){
			MemberInfo bean = new MemberInfo();
			String[] array = infos[i].split(",");
			if(array.length >= 3){
				try{
					bean.setId(Integer.parseInt(array[0]));
				}catch(Exception e){
					continue;
				}
				bean.setName(array[1]);
				bean.setKdVersion(array[2]);
				if(array.length >= 4){
					bean.setFrequency(array[3]);
				}
				if(array.length >= 5){
					bean.setType(array[4]);
				}
				if(array.length >= 9){
					bean.setFccId(array[5]);
					bean.setRemoteExtra(array[6]);
					bean.setCodeHelp(array[7]);
					bean.setScore(array[8]);
				}
				if(array.length >= 10){
					bean.setPhone(array[9]);
				}
				if(array.length >= 11){
					bean.setGrade(array[10].trim());
				}
				if(array.length >= 12){
					bean.setKeyUpdateTime(array[11]);
				}
				if(array.length >= 13){
					bean.setCustomPartNo(array[12]);
				}
			}
			beans.add(bean);
		}
		return beans;
	}

	
	private class HistoryLoadTask extends LoadingTask{
		public HistoryLoadTask(LoadingView loadingView) {
			super(loadingView);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer loadData(Integer... params) {
			int flag = 1;
			//获取所有车的遥控控制数据
			String brandsData = userPrefs.getAllCarBrandsData();
			// Brand data is used only when it contains '#'. Its first "#|" piece is split on '#'
			// into one entry per brand, and each entry's first field is the key for that brand's
			// BrandPrefs.
			if(!brandsData.equals("") && brandsData.contains("#")){
				String[] array = StringUtil.split(brandsData, "#|");
				String[] brandInfos = array[0].split("#");
				if(brandInfos != null && brandInfos.length > 0){
					List<String> ids = parseIds(brandInfos);
					for(int i = 0; i < ids.size(); i++){
						BrandPrefs brandPrefs = new BrandPrefs(context.getApplicationContext(), ids.get(i));
						if(brandPrefs != null){
							String brandData = brandPrefs.getBrands();
							ArrayList<MemberInfo> beans = null;
							// A brand whose stored data lacks "#|" adds no remotes, and this does
							// not fail the load.
							if(brandData != null  && !brandData.equals("") && brandData.contains("#|")){
								String[] array2 = StringUtil.split(brandData, "#|");
								String[] brandInfo = array2[0].split("#");
								if(brandInfo != null && brandInfo.length > 0){
									beans = parseRemoteBeans(brandInfo); 
								}
							}
							if(beans != null)remoteBeans.addAll(beans);
						}
					}				}
			}		
			
			// Only the history decides the result. Without stored history containing "#|", or with
			// no entries, the task returns -1 even if remotes were loaded.
			rawData = userPrefs.getLastHistoryUpdate();
			if(rawData != null && !rawData.equals("") && rawData.contains("#|")){
				String[] array = StringUtil.split(rawData, "#|");
				String[] infos = array[0].split("#");
				if(infos != null && infos.length > 0){
					records = parseRecords(infos);
					final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
					if(records != null){//订单记录按更新时间从新到旧排序
						Collections.sort(records,new Comparator<Object>() {
							@Override
							public int compare(Object lhs, Object rhs) {
								return compareRecords((OrderRecord)lhs, (OrderRecord)rhs);
							}

							private int compareRecords(OrderRecord lhs, OrderRecord rhs) {
								String rhsDate = "";
								String lhsDate = "";
								try{	
									// The arguments are swapped so newer update times sort first;
									// the format has fixed-width fields, so comparing the
									// formatted strings follows time order. Each side is parsed
									// alone, so an unparseable time ("") sorts last either way.
									rhsDate = dateFormat.format(dateFormat.parse(rhs.getUpdateTime()));
								}catch(ParseException e){
									e.printStackTrace();
								}
								try{
									lhsDate = dateFormat.format(dateFormat.parse(lhs.getUpdateTime()));
								}catch(ParseException e){
									e.printStackTrace();
								}
								
								return rhsDate.compareTo(lhsDate);
							}
					});
					}
					// Every record is checked against every remote, so when several remotes share
					// an id the last one's grade wins; records with no match are left unchanged.
					if(records.size() > 0){//更新每条订单记录状态
						for(OrderRecord record : records){
							for(MemberInfo remoteBean : remoteBeans){//由订单ID匹配订单状态
								if(record.getKeyId().equals(String.valueOf(remoteBean.getId()))){
									record.setGrade(remoteBean.getGrade());
								}
							}
						}
					}
				}else{
					flag = -1;
				}
			}else{
				flag = -1;
			}	
			return flag;
		}
		
		@Override
		protected void showResult(Integer result) {
			super.showResult(result);
			// On -1 the adapter keeps whatever it had and the loading view shows the no-data text.
			if(result == 1){
				if(adapter != null && records != null){
					adapter.setUpdates(records);
				}
			}else{
				if(loadingView != null){
					loadingView.setText(R.string.no_data_history);
				}
			}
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
		if(app != null){
			app.removeActivity(this);
		}
		// Only a running load is cancelled; the records are then cleared so the list data goes
		// with the activity.
		if(loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING){
			loadTask.cancel(true);
		}
		if(records != null)records.clear();
	}
}

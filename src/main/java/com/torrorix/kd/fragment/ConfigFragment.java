/*
 * Checks the server's list of key IDs and versions against the copy saved in settings, shows
 * whether an update exists, and on request runs a chain of background tasks to sync the data.
 * KeyVersionTask fills remoteKeys and newKeyUrls at each view creation. The start button runs
 * BrandSyncTask, whose success starts KeyDataDownloadTask, whose full success starts
 * BinDownloadTask with newKeyUrls. The tasks pass results through the fragment's fields, and the
 * downloading flag marks a running chain. Only a fully successful bin download saves the server's
 * version text locally, so a partial run is found again at the next check.
 */
package com.torrorix.kd.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrorix.kd.R;
import com.torrorix.kd.activity.DownloadAllRCDataActivity;
import com.torrorix.kd.application.MApplication;
import com.torrorix.kd.bean.OrderRecord;
import com.torrorix.kd.bean.StatusInfo;
import com.torrorix.kd.storage.BrandPrefs;
import com.torrorix.kd.storage.SettingsPrefs;
import com.torrorix.kd.util.AppConstants;
import com.torrorix.kd.util.HttpUtil;
import com.torrorix.kd.util.LoadingTask;
import com.torrorix.kd.util.StringUtil;
import com.torrorix.kd.util.ToastUtils;
import com.torrorix.kd.view.HorizontalProgressBarWithNumber;
import com.torrorix.kd.view.LoadingView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

/**
 * Registers itself as the click listener for the views wired up in initViews, so every tap is
 * routed through onClick.
 */
public class ConfigFragment extends Fragment implements View.OnClickListener {
	private View rootView;	
	private Intent intent = null;	
	private RelativeLayout offlineLayout = null;
	
	/**
	 * Set true by start and retry, and false by cancel, by a failed brand or key data sync, and
	 * when the bin task finishes; onHiddenChanged skips its re-check while it is true.
	 */
	private boolean downloading = false;
	private boolean syncing =  false;
	/**
	 * Raw server text from the version check; its part before the first "#|" is compared with the
	 * local copy, and the whole text is saved once every bin file has downloaded.
	 */
	private String remoteKeyVersions = null;
	private String localKeyVersions = null;
	private ArrayList<OrderRecord> remoteKeys = null;
	private ArrayList<OrderRecord> localKeys = null;
	/**
	 * Remote records with no local record that has both the same key ID and the same version.
	 */
	private ArrayList<OrderRecord> newKeys;
	/**
	 * Bin URLs queued for BinDownloadTask: either the new keys only or every remote key, depending
	 * on the branch taken in KeyVersionTask.showResult.
	 */
	private String[] newKeyUrls = null;
	/**
	 * Holds only the URLs that failed in the last bin run, so the retry button downloads just
	 * those.
	 */
	private String[] retryUrls = null;
	private String[] failedBrandUrls = null;
	/**
	 * Written by BrandSyncTask in the background and read in its onPostExecute to start the
	 * per-brand sync.
	 */
	private String[] brandUrls = null;
	private List<StatusInfo> brands;
	
	private HorizontalProgressBarWithNumber progressBar = null;
	private TextView updateFlagText = null;
	private TextView statusText = null;
	private LinearLayout downloadLayout = null;
	private Button startButton = null;
	private Button cancelButton = null;
	private Button retryButton = null;
	private SettingsPrefs prefs = null;
	
	private LoadingView loadingView;
	private MApplication app = null;
	

	/**
	 * The task references are kept so that start, cancel and onHiddenChanged can cancel a run that
	 * is still going.
	 */
	private BrandSyncTask brandTask = null;
	private KeyDataDownloadTask keyDataTask = null;
	private KeyVersionTask keyVersionTask = null;
	private BinDownloadTask binTask = null;
	
	public ConfigFragment(){
		
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// The inflated tree is kept across view recreation, but initViews still runs each time and
		// so starts a fresh version check.
		if(rootView == null){
			rootView = inflater.inflate(R.layout.fragment_config, container,false);
		}
		
		initViews();
		
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// When the fragment is shown again with no download running and the application reports
		// new offline data, stale sync tasks are cancelled and the version check is redone.
		if(hidden){
			System.out.println("隐藏");
		}else{
			System.out.println("显示");
			if(!downloading){
				if(app != null && app.hasNewOfflineData()){
					if(brandTask != null && brandTask.getStatus()==AsyncTask.Status.RUNNING){
						brandTask.cancel(true);
					}
					if(keyDataTask != null  && keyDataTask.getStatus()== AsyncTask.Status.RUNNING){
						keyDataTask.cancel(true);
					}
					
					keyVersionTask = new KeyVersionTask(loadingView);
					keyVersionTask.execute(0);
				}
			}
			
		}
	}
	
	/**
	 * Looks up the views, opens the settings store and prepares the storage folders; with no
	 * mounted external storage it shows an error and closes the activity instead of checking
	 * versions.
	 */
	private void initViews() {
		intent = new Intent();	
		app = (MApplication)getActivity().getApplication();
		prefs = new SettingsPrefs(getActivity().getApplicationContext(), "torrorix_kdcn_saveUser");
		
		offlineLayout = (RelativeLayout) rootView.findViewById(R.id.offlinedown_ll);
		updateFlagText = (TextView) rootView.findViewById(R.id.find_update_flag);
		progressBar = (HorizontalProgressBarWithNumber) rootView.findViewById(R.id.updateprogress);
		downloadLayout = (LinearLayout) rootView.findViewById(R.id.down_viewll);
		statusText = (TextView) rootView.findViewById(R.id.status_display_tv);
		startButton = (Button) rootView.findViewById(R.id.start_download_btn);
		cancelButton = (Button) rootView.findViewById(R.id.cancle_download_btn);
		retryButton = (Button) rootView.findViewById(R.id.retry_download_btn);
		loadingView = (LoadingView) rootView.findViewById(R.id.loading);

		offlineLayout.setOnClickListener(this);		
		downloadLayout.setOnClickListener(this);		
		startButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		retryButton.setOnClickListener(this);
		
		if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment
				.getExternalStorageState())) {
			// mkdir makes only the last level of a path, so the KeyDiyEntry folder is made before
			// the code data folder.
			File configDir = new File(Environment.getExternalStorageDirectory()+"/KeyDiyEntry/");
			if(!configDir.exists()){
				configDir.mkdir();
			}		
			
			File storageDir = new File(AppConstants.CODE_DATA_DIR);
			if (!storageDir.exists()) {
				storageDir.mkdir();
			}
			
			// The version check must finish before start is pressed, because it builds newKeyUrls
			// for the end of the chain.
			keyVersionTask = new KeyVersionTask(loadingView);
			keyVersionTask.execute(0);
		} else {
			ToastUtils.show(getActivity(), getResources().getString(R.string.sd_error));
			getActivity().finish();
		}		
		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {			
		case R.id.offlinedown_ll:
			intent.setClass(getActivity(), DownloadAllRCDataActivity.class);
			getActivity().startActivity(intent);
			getActivity().overridePendingTransition(R.anim.push_in, R.anim.push_out);
			break;			
		// Any brand or key data task still running is cancelled first so that only one chain
		// writes to the shared fields.
		case R.id.start_download_btn:
			downloading = true;
			startButton.setVisibility(View.GONE);
			cancelButton.setVisibility(View.VISIBLE);
			retryButton.setVisibility(View.GONE);
			
			if(brandTask != null && brandTask.getStatus()==AsyncTask.Status.RUNNING){
				brandTask.cancel(true);
			}
			if(keyDataTask != null  && keyDataTask.getStatus()== AsyncTask.Status.RUNNING){
				keyDataTask.cancel(true);
			}
			
			brandTask = new BrandSyncTask();
			brandTask.execute(0);
			
			break;
		// cancel(true) may interrupt a request in flight; the start label is reset because the
		// version check can leave it showing the retry text.
		case R.id.cancle_download_btn:
			downloading = false;
			
			if(brandTask != null && brandTask.getStatus()==AsyncTask.Status.RUNNING){
				brandTask.cancel(true);
			}
			if(keyDataTask != null  && keyDataTask.getStatus()== AsyncTask.Status.RUNNING){
				keyDataTask.cancel(true);
			}
			if(binTask != null && binTask.getStatus()==AsyncTask.Status.RUNNING){
				binTask.cancel(true);	
				binTask = null;
				System.out.println("取消downBinAsyTask");
			}
			retryButton.setVisibility(View.GONE);
			startButton.setText(getResources().getString(R.string.download));
			startButton.setVisibility(View.VISIBLE);
			cancelButton.setVisibility(View.GONE);		
			
			break;
		// Reuses only the failed URLs from the last bin run; nothing is started when retryUrls is
		// null.
		case R.id.retry_download_btn:
			downloading = true;
			retryButton.setVisibility(View.GONE);
			startButton.setVisibility(View.GONE);
			cancelButton.setVisibility(View.VISIBLE);
			
			binTask = new BinDownloadTask(getActivity());
			if(binTask != null && retryUrls != null){
				binTask.execute(retryUrls);			
			}
			
			break;
		default:
			break;
		}
	}
	
	/*
	 * 解析Key版本内容
	 */
	private ArrayList<OrderRecord> parseKeys(String[] records){
		// Each record is "id,no,version", e.g. "12,A3,20" gives key ID 12, number A3, version 20;
		// a record with fewer than three fields still adds an empty OrderRecord, so the list size
		// always equals the record count.
		ArrayList<OrderRecord> rcs = new ArrayList<OrderRecord>();
		
		for(int i=0; i<records.length; i++){			
			OrderRecord rc = new OrderRecord();
			String[] fields = records[i].split(",");
			if (fields.length >= 3) {
				rc.setKeyId(fields[0]);
				rc.setKeyNo(fields[1]);
				rc.setVersion(fields[2]);
			}
			rcs.add(rc);
		}
		return rcs;
	}
	
	/*
	 * 根据远程的Key版本信息构造KeyID.bin文件地址
	 */
	public String[] buildKeyUrls(List<OrderRecord> rcs){
		// The literal "KeyID" in the template is replaced by each key's ID, so key 57 maps to a
		// path ending in codeData/57.bin; the array keeps the input order.
		String[] binUrls = new String[rcs.size()];
		for (int i=0; i<rcs.size(); i++){
			String binTempl = "http://203.0.113.8:8088/mobileKD/kdimg/codeData/KeyID.bin";
			binUrls[i] = binTempl.replaceAll("KeyID", rcs.get(i).getKeyId());
		}
		return binUrls;
	}
	
	/*
	 * 下载发现的新的或者被更新的Key
	 */
	private boolean downloadFile(String url) {
		// Returns true only when the server answers 200 and the body has been written; any
		// exception yields false, which BinDownloadTask counts as a failure.
		boolean ok = true;
		// The local file name is the text after the last "/", e.g. "57.bin".
		String fileName = url.substring(url.lastIndexOf("/") + 1, url.length());
		HttpClient client = new DefaultHttpClient();  
        // Both the connect and the read wait are capped at 10 seconds, so one stalled key cannot
        // block the whole loop for long.
        client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);  
        client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000); 
		HttpGet request = new HttpGet(HttpUtil.resolve(url));
		FileOutputStream fos = null;
		try {
			HttpResponse response = client.execute(request);
			// An error page is no key file.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return false;
			}
			InputStream in = response.getEntity().getContent();

			if (in != null) {
				// The folders are created again here in case they were removed after initViews
				// ran.
				File configDir = new File(Environment.getExternalStorageDirectory()+"/KeyDiyEntry/");
				if(!configDir.exists()){
					configDir.mkdir();
				}		
				
				File storageDir = new File(AppConstants.CODE_DATA_DIR);
				if (!storageDir.exists()) {
					storageDir.mkdir();
				}
				
				File binFile = new File(storageDir, fileName);
				// An older copy is deleted and the file is rewritten from the stream in 1 KB
				// chunks.
				if (binFile.exists()) {
					binFile.delete();
				}
				fos = new FileOutputStream(binFile);
				byte[] buff = new byte[1024];
				int len = 0;
				while ((len = in.read(buff)) != -1) {
					fos.write(buff, 0, len);
				}
			}
			fos.flush();
			if (fos != null)
				fos.close();
			System.out.println("下载成功");
		} catch (ClientProtocolException e) {
			ok = false;
			e.printStackTrace();
		} catch (IOException e) {
			ok = false;
			e.printStackTrace();
		} catch(Exception e){
			ok = false;
		} finally {
			try {
				if (fos != null)
					fos.close();
			} catch (IOException e) {
			}
			// A new client is made for each call, so its connection manager is shut down here on
			// every path.
			client.getConnectionManager().shutdown();
		}
		return ok;
	}
	
	/*
	 * 解析车型品牌信息
	 */
	private List<StatusInfo> parseBrands(String[] records){
		// Each record is "id,name"; a non-numeric ID makes Integer.parseInt throw, which
		// BrandSyncTask catches, leaving its result at -1.
		List<StatusInfo> infos = new ArrayList<StatusInfo>();
		
		for(int i=0; i<records.length; i++){			
			StatusInfo info = new StatusInfo();
			String[] fields = records[i].split(","); 
			
			if(fields.length>=2){
				info.setBrandId(Integer.parseInt(fields[0]));
				info.setBrandName(fields[1]);
				
			}
			infos.add(info);
		}
		return infos;
	}
	
	/*
	 * 根据远程的车型品牌信息构造访问车型品牌的Http地址
	 */
	public String[] buildBrandUrls(List<StatusInfo> infos){
		// The brand ID is appended after "brandid=", e.g. 8 gives "...brandid=8";
		// KeyDataDownloadTask recovers it as the text after the last "=".
		String[] brandUrls = new String[infos.size()];
		for (int i=0; i<infos.size(); i++){
			String brandTempl = "http://203.0.113.8:8088/mobileKD/keypage.aspx?brandid=";
			brandUrls[i] = brandTempl + infos.get(i).getBrandId();
		}
		return brandUrls;
	}
	
	/*
	 * 同时获取本地遥控器Id和版本、服务器端遥控器Id和版本,新增的遥控器数目，并决定是否启动更新
	 */
	private class KeyVersionTask extends LoadingTask{	
		public KeyVersionTask(LoadingView layout) {
			super(layout);
		}
		@Override
		protected Integer loadData(Integer... params) {

			// The result stays -1 unless a response containing "#" arrives; a null response or any
			// exception leaves it there.
			int result = -1;// 执行load任务的返回值 1：查询成功 -1：查询失败

			try {
				remoteKeyVersions = HttpUtil.get("http://203.0.113.8:8088/mobileKD/keyverpage.aspx");

				if (remoteKeyVersions != null && remoteKeyVersions.contains("#")) {
					// Records are the first piece of splitting by "#|", then split on "#", e.g.
					// "1,A,3#2,B,5#|rest" gives "1,A,3" and "2,B,5".
					String[] records = StringUtil.split(remoteKeyVersions, "#|")[0].split("#");
					remoteKeys = parseKeys(records);
					result = 1;
				}
			} catch (Exception e) {
			}
			return result;
		}

		@Override
		protected void showResult(Integer result) {
			super.showResult(result);
			// Three cases: no local data queues every remote key; local text equal to remote
			// queues every key again under the retry label; differing text queues only new or
			// changed keys.
			if(result==1){
				localKeyVersions = prefs.getAllBinAndVerData();
				
				if(!localKeyVersions.equals("")){									
					if(!StringUtil.split(remoteKeyVersions, "#|")[0].equals(
							StringUtil.split(localKeyVersions, "#|")[0])){
						startButton.setVisibility(View.VISIBLE);
						
						updateFlagText.setTextColor(Color.parseColor("#ff0000"));
						updateFlagText.setText(getResources().getString(R.string.find_update));
						
						String[] records = StringUtil.split(localKeyVersions, "#|")[0].split("#");
						localKeys = parseKeys(records);
						
						newKeys= new ArrayList<OrderRecord>();
						boolean found = false;
						
						// found is reset on each local record that does not match, so it ends true
						// only after an exact match; e.g. local "5,X,1" against remote "5,X,2" has
						// a different version, so key 5 is queued.
						for(int i=0; i<remoteKeys.size(); i++){
							String remoteOrderId = remoteKeys.get(i).getKeyId();
							String remoteTime = remoteKeys.get(i).getVersion();
							for(int j=0; j<localKeys.size(); j++){
								if(remoteOrderId.equals(localKeys.get(j).getKeyId()) && 
										remoteTime.equals(localKeys.get(j).getVersion())){
									found = true;
									break;
								}
								found = false;
							}
							if(!found){
								newKeys.add(remoteKeys.get(i)); 
							}
						}
						
						newKeyUrls = buildKeyUrls(newKeys);						
						
						statusText.setText(getResources().getString(R.string.find_newrc_count) + newKeyUrls.length);
					}else{
						updateFlagText.setTextColor(Color.parseColor("#0F80E7"));
						updateFlagText.setText(getResources().getString(R.string.haveupdata));
						startButton.setVisibility(View.VISIBLE);
						startButton.setText(getResources().getString(R.string.retry_download));
						newKeyUrls = buildKeyUrls(remoteKeys);
					}
				}else{
					updateFlagText.setTextColor(Color.parseColor("#0F80E7"));
					updateFlagText.setText(getResources().getString(R.string.local_nodata));
					newKeyUrls = buildKeyUrls(remoteKeys);
					startButton.setVisibility(View.VISIBLE);					
				}	
			}
			else{								
				// With both buttons hidden, the chain cannot start until a later check succeeds.
				System.out.println("遥控器id和版本获取失败");
				statusText.setText(getResources().getString(R.string.query_failue));
				startButton.setVisibility(View.GONE);
				cancelButton.setVisibility(View.GONE);
			}
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
	}		
	
	/*
	 * 同步发现的车型品牌信息
	 */
	private class BrandSyncTask extends AsyncTask<Integer, String, Integer>{

		public BrandSyncTask(){
			
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			statusText.setText(getResources().getString(R.string.issynchronous_brands));
		}
		/**
		 * The brand text is saved to settings before parsing; a null response throws on equals and
		 * is caught like any other error, leaving the result at -1.
		 */
		@Override
		protected Integer doInBackground(Integer... params) {
			
			int result = -1;// 执行load任务的返回值 1：查询成功 -1：查询失败

			try {
				String brandVersions = HttpUtil.get("http://203.0.113.8:8088/mobileKD/brandpage.aspx");

				if (!brandVersions.equals("") && brandVersions.contains("#")) {
					prefs.setAllCarBrandsData(brandVersions);
					String[] records = StringUtil.split(brandVersions, "#|")[0].split("#");
					brands = parseBrands(records);
					brandUrls = buildBrandUrls(brands);
					result = 1;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Success hands the brand URLs to the key data sync; failure clears downloading and
			// brings back the start button.
			if(result==1){
				//启动车型品牌同步
				if(brandUrls != null){
					keyDataTask = new KeyDataDownloadTask(getActivity());
					keyDataTask.execute(brandUrls);							
				}
			}else{
				downloading = false;
				statusText.setText(getResources().getString(R.string.query_failue));
				startButton.setVisibility(View.VISIBLE);
				cancelButton.setVisibility(View.GONE);
			}
		
		}
	}
	
	/*
	 * 同步各车型品牌的遥控器数据
	 */
	private class KeyDataDownloadTask extends AsyncTask<String, Integer, Integer>{	
		private Integer successCount;
		private int total;
		private List<String> failedUrls = null;
		boolean ok = false;
		
		public KeyDataDownloadTask(Context context){
			failedUrls = new ArrayList<String>();
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setProgress(0);
			statusText.setText(getResources().getString(R.string.issynchronousloading));
		}
		/**
		 * isCancelled is checked between requests, so a cancel stops the loop at the next URL.
		 */
		@Override
		protected Integer doInBackground(String... params) {
			total = params.length;
			successCount = 0;
			for (String url : params) {
				if (isCancelled()) {
					break;
				}
				ok = false;
				try{
					// Each brand's response is stored under a BrandPrefs named by its brand ID; a
					// reply counts as valid only if it is non-empty and contains "#".
					String brandId = url.substring(url.lastIndexOf("=") + 1, url.length());
					BrandPrefs brandPrefs = new BrandPrefs(getActivity().getApplicationContext(), brandId);
					String carTypesData = HttpUtil.get(url);
					if(carTypesData == null || carTypesData.equals("") || !carTypesData.contains("#")){
						ok = false;
					}else{
						brandPrefs.setBrands(carTypesData);
						ok = true;
					}
				}catch(Exception e){
					e.printStackTrace();
					ok = false;
				}	
	
				if (ok) {
					successCount++;
					// Progress counts successes only, e.g. 3 of 7 gives 300 / 7 = 42 in integer
					// math, so the bar ends below 100 whenever a brand fails.
					publishProgress(successCount * 100 / total);
				} else {
					failedUrls.add(url);
				}
			}
			return successCount;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);

			if (!isCancelled()) {
				progressBar.setProgress(values[0]);
			
			}
		}

		/**
		 * AsyncTask skips onPostExecute for a cancelled task, so this runs only for a loop that
		 * went through every URL.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			syncing = false;
			// Any failed brand stops the chain here; the bin download starts only when every brand
			// synced.
			if (result != total) {
				downloading = false;
				failedBrandUrls = new String[failedUrls.size()];
				for (int i = 0; i < failedUrls.size(); i++) {
					failedBrandUrls[i] = failedUrls.get(i);
				}
				statusText.setText(getResources().getString(R.string.faile_synchronous_count) + (total-result));
				
				startButton.setVisibility(View.VISIBLE);				
				cancelButton.setVisibility(View.GONE);
			}else{		
				binTask = new BinDownloadTask(getActivity());
				if(binTask != null && newKeyUrls != null){
					binTask.execute(newKeyUrls);			
				}
			}
		}
	}
	
	/*
	 * 下载发现的新的或被更新的遥控器bin文件
	 */
	private class BinDownloadTask extends AsyncTask<String, Integer, Integer> {	
		private Integer successCount;
		private int total;
		private List<String> failedUrls = null;
		private Activity activity;
		
		public BinDownloadTask(Activity activity) {
			this.activity = activity;
			failedUrls = new ArrayList<String>();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setProgress(0);
			statusText.setText(getResources().getString(R.string.isdownloading));
		}

		@Override
		protected Integer doInBackground(String... params) {
			// A cancel returns the count so far; the framework then calls onCancelled instead of
			// onPostExecute.
			total = params.length;
			successCount = 0;
			for (String url : params) {
				if (isCancelled()) {
					return successCount;
				}
				if(downloadFile(url)){
					successCount = successCount + 1;
					publishProgress(successCount * 100 / total);
				}else{
					failedUrls.add(url);
				}
			}
			
			return successCount;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);

			if (!isCancelled()) {
				progressBar.setProgress(values[0]);
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			downloading = false;			
			// With newKeyUrls empty, total and result are both 0, so the success branch runs and
			// saves the versions.
			if (result != total) {
				retryUrls = new String[failedUrls.size()];
				for (int i = 0; i < failedUrls.size(); i++) {
					retryUrls[i] = failedUrls.get(i);
				}
				statusText.setText(getResources().getString(R.string.faile_count) + (total - result));				
				cancelButton.setVisibility(View.GONE);
				startButton.setVisibility(View.GONE);	
				retryButton.setVisibility(View.VISIBLE);
				
				System.out.println("还有：" + (total-result)+" 个未下载");								
			} else {
				if(prefs != null){
					// Saving the server's text makes the next check find local and remote equal,
					// so the same keys are not reported again.
					prefs.setAllBinAndVerData(remoteKeyVersions);
				}
				Log.e("zzz", "全部下载完成");
				if(app != null){
					// Clearing the application's flag stops the check in onHiddenChanged from
					// running again.
					app.setUpdateAvailable(false);
				}

				statusText.setText(getResources().getString(R.string.success_synchronous));
				updateFlagText.setTextColor(Color.parseColor("#0F80E7"));
				updateFlagText.setText(getResources().getString(R.string.haveupdata));
				cancelButton.setVisibility(View.GONE);
				startButton.setVisibility(View.GONE);
				
			}
		}

		/**
		 * The framework's default onCancelled(Integer) also calls onCancelled(), so both of these
		 * overrides run on a cancel.
		 */
		@Override
		protected void onCancelled(Integer result) {
			super.onCancelled(result);
			System.out.println("onCancelled,integer");
			statusText.setText(getResources().getString(R.string.hasbeen_cancle));
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			System.out.println("onCancelled");
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Analytics page tracking is opened here and closed in onPause, so each visible period is
		// counted under this fragment's name.
		MobclickAgent.onPageStart("ConfigFragment");
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ConfigFragment");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}

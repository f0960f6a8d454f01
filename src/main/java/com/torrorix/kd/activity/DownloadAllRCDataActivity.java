/*
 * Synchronizes remote-control key data from a server into local files and shared preferences
 * through a chain of AsyncTasks that share this activity's fields. On creation, KeyVersionTask
 * fetches the server's key list, compares it with the locally saved version string, and fills
 * newKeys and binUrls with what must be fetched. Pressing start runs QueryBrandsTask, which loads
 * the brand list and builds one key-page URL per brand. Its success starts DownloadKeyPageTask,
 * whose full success starts DownloadBinTask, or finishes at once when no bin files are needed.
 * Partial failures keep the failed URLs for the retry buttons, and the busy flag blocks leaving
 * the screen while a step runs.
 */
package com.torrorix.kd.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrorix.kd.R;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

public class DownloadAllRCDataActivity extends BaseSwipeBackActivity implements View.OnClickListener
{
	/**
	 * Brand list parsed by QueryBrandsTask in the background and read again in its onPostExecute
	 * to show the brand count.
	 */
	private List<StatusInfo> brands;
	private ImageView backButton = null;
	private KeyVersionTask keyVersionTask = null;
	private DownloadBinTask downloadBinTask = null;
	/**
	 * Raw server response listing every key record before the "#|" marker; after a fully
	 * successful sync it is stored as the local version.
	 */
	private String serverVersion = null;
	private LoadingView loadingView;
	private String localVersion = null;
	/**
	 * All key records parsed from serverVersion, with one entry per "#"-separated record,
	 * including malformed ones.
	 */
	private ArrayList<OrderRecord> serverKeys = null;
	private ArrayList<OrderRecord> localKeys = null;
	/**
	 * Server records that have no local record with the same id and version; filled only when a
	 * local version exists and differs from the server's, otherwise it stays null.
	 */
	private ArrayList<OrderRecord> newKeys;
	/**
	 * Bin file URLs for the records flagged "1"; these are fetched after every key page has been
	 * stored.
	 */
	private String[] binUrls = null;
	private String[] keyPageUrls = null;
	private HorizontalProgressBarWithNumber progressBar = null;
	private TextView updateFlagText = null;
	private TextView statusText = null;
	private Button startButton = null;
	private Button cancelButton = null;
	private Button retryBrandButton = null;
	private Button retryButton = null;
	private Button finishButton = null;
	private SettingsPrefs userPrefs = null;
	/**
	 * True from a start or retry press until a chain ends or is cancelled; while set, back
	 * navigation and the update list are refused.
	 */
	private boolean busy = false;
	private boolean downloadingBrands = false;
	/**
	 * URLs that failed in the last bin run, kept so the retry button downloads only those.
	 */
	private String[] failedBinUrls = null;
	/**
	 * Brand page URLs that failed in the last page run, used by the brand retry button.
	 */
	private String[] failedKeyPageUrls = null;
	private LinearLayout downloadListLayout = null;
	private QueryBrandsTask queryBrandsTask = null;
	private DownloadKeyPageTask downloadKeyPageTask = null;
	/**
	 * Set only when a login password and user id are saved and the server tag is positive; each
	 * brand page request then carries the tag as a UserID parameter.
	 */
	private boolean hasUserId = false;
	private TextView carCountText = null;
	private TextView remoteCountText = null;
	private TextView netVersionCountText = null;

	/**
	 * Count of server records whose download flag is "2", summed in KeyVersionTask.loadData and
	 * shown next to the remote count.
	 */
	private int newVersionCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Keeps the screen on while this window is visible, so a long download is not left behind
		// a screen timeout.
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_downloadallrcdata);
		statusBarHelper.setTranslucentStatus(true);
		statusBarHelper.setTintResource(R.color.title_bg);
		initViews();
	}

	private void initViews()
	{
		backButton = (ImageView) findViewById(R.id.backid);
		updateFlagText = (TextView) findViewById(R.id.find_update_flag);
		progressBar = (HorizontalProgressBarWithNumber) findViewById(R.id.updateprogress);
		statusText = (TextView) findViewById(R.id.status_display_tv);
		startButton = (Button) findViewById(R.id.start_download_btn);
		cancelButton = (Button) findViewById(R.id.cancle_download_btn);
		retryBrandButton = (Button) findViewById(R.id.retry_downloadBrand_btn);
		retryButton = (Button) findViewById(R.id.retry_download_btn);
		finishButton = (Button) findViewById(R.id.finish_download_btn);
		loadingView = (LoadingView) findViewById(R.id.loading);
		userPrefs = new SettingsPrefs(getApplicationContext(), "torrorix_kdcn_saveUser");
		downloadListLayout = (LinearLayout) findViewById(R.id.down_viewll);
		carCountText = (TextView) findViewById(R.id.count_carTv);
		remoteCountText = (TextView) findViewById(R.id.count_remoteTv);
		netVersionCountText = (TextView) findViewById(R.id.count_netversionTv);
		keyVersionTask = new KeyVersionTask(loadingView);
		downloadBinTask = new DownloadBinTask(this);
		backButton.setOnClickListener(this);
		startButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		retryBrandButton.setOnClickListener(this);
		retryButton.setOnClickListener(this);
		finishButton.setOnClickListener(this);
		downloadListLayout.setOnClickListener(this);

		if (app != null)
		{
			app.addActivity(this);
		}

		// Both data folders must exist before any bin file is written; without mounted external
		// storage the activity shows an error and closes.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			File keyDirFile = new File(Environment.getExternalStorageDirectory() + "/KeyDiyEntry/");
			if (!keyDirFile.exists())
			{
				keyDirFile.mkdir();
			}

			File codeDataDir = new File(AppConstants.CODE_DATA_DIR);
			if (!codeDataDir.exists())
			{
				codeDataDir.mkdir();
			}

		}
		else
		{
			ToastUtils.show(this, getResources().getString(R.string.sd_error));
			finish();
		}

		// hasUserId stays false when credentials are missing or the stored server tag is zero or
		// negative.
		if (userPrefs.getLoginPwd() == null || userPrefs.getLoginUserId() == null)
		{
			hasUserId = false;
		}
		else
		{
			if (userPrefs.getLoginUserIdServerTag() > 0)
			{
				hasUserId = true;
			}
		}

		// The version check starts at once on the thread-pool executor instead of waiting in the
		// default serial queue.
		keyVersionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.backid:
				if (!busy)
				{
					finish();
					overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);

				}
				else
				{
					ToastUtils.show(this, getResources().getString(R.string.please_wait));
				}
				break;
			// Any still-running brand or page task is cancelled before a new chain starts, so two
			// chains never write the shared URL and brand fields at once.
			case R.id.start_download_btn:
				busy = true;
				startButton.setVisibility(View.GONE);
				cancelButton.setVisibility(View.VISIBLE);
				retryBrandButton.setVisibility(View.GONE);
				retryButton.setVisibility(View.GONE);

				if (queryBrandsTask != null && queryBrandsTask.getStatus() == AsyncTask.Status.RUNNING)
				{
					queryBrandsTask.cancel(true);
				}

				if (downloadKeyPageTask != null && downloadKeyPageTask.getStatus() == AsyncTask.Status.RUNNING)
				{
					downloadKeyPageTask.cancel(true);
				}

				queryBrandsTask = new QueryBrandsTask();
				queryBrandsTask.execute(0);
				break;
			// cancel(true) interrupts the running task; a cancelled AsyncTask gets onCancelled
			// instead of onPostExecute, so none of the success steps that save versions run.
			case R.id.cancle_download_btn:
				busy = false;
				cancelButton.setVisibility(View.GONE);
				retryBrandButton.setVisibility(View.GONE);
				retryButton.setVisibility(View.GONE);
				startButton.setVisibility(View.VISIBLE);

				if (queryBrandsTask != null && queryBrandsTask.getStatus() == AsyncTask.Status.RUNNING)
				{
					queryBrandsTask.cancel(true);
				}

				if (downloadKeyPageTask != null && downloadKeyPageTask.getStatus() == AsyncTask.Status.RUNNING)
				{
					downloadKeyPageTask.cancel(true);
				}
				if (downloadBinTask != null && downloadBinTask.getStatus() == AsyncTask.Status.RUNNING)
				{
					downloadBinTask.cancel(true);
					System.out.println("取消downBinAsyTask");
				}
				break;
			// Restarts only the failed brand pages; when they all succeed, DownloadKeyPageTask
			// moves on to the bin files just as in a first run. With no failed list, no task is
			// started.
			case R.id.retry_downloadBrand_btn:
				busy = true;
				retryBrandButton.setVisibility(View.GONE);
				cancelButton.setVisibility(View.VISIBLE);
				startButton.setVisibility(View.GONE);
				retryButton.setVisibility(View.GONE);
				if (queryBrandsTask != null && queryBrandsTask.getStatus() == AsyncTask.Status.RUNNING)
				{
					queryBrandsTask.cancel(true);
				}

				if (downloadKeyPageTask != null && downloadKeyPageTask.getStatus() == AsyncTask.Status.RUNNING)
				{
					downloadKeyPageTask.cancel(true);
				}
				if (failedKeyPageUrls != null)
				{
					/*
					 * 失败的url序列不为空，直接从失败的url序列开始下载
					 */
					downloadKeyPageTask = new DownloadKeyPageTask(this);
					downloadKeyPageTask.execute(failedKeyPageUrls);
				}
				break;
			case R.id.retry_download_btn:
				busy = true;
				retryBrandButton.setVisibility(View.GONE);
				retryButton.setVisibility(View.GONE);
				startButton.setVisibility(View.GONE);
				cancelButton.setVisibility(View.VISIBLE);
				// A new task object is needed on every retry because an AsyncTask instance can
				// execute only once.
				downloadBinTask = new DownloadBinTask(this);
				if (downloadBinTask != null && failedBinUrls != null)
				{
					downloadBinTask.execute(failedBinUrls);
				}
				break;
			case R.id.finish_download_btn:
				finish();
				overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
				break;
			// Opens the list of just-updated keys when idle; with no new keys it only shows a
			// toast.
			case R.id.down_viewll:
				if(!busy){
					if(newKeys == null || newKeys.size() < 1){
						ToastUtils.show(this, getResources().getString(R.string.haveupdata));
					}else{
						Intent intent = new Intent();
						intent.setClass(this, ShowRCJustUpdateActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("showrcjustupdate", newKeys);
						intent.putExtras(bundle);
						startActivity(intent);
						overridePendingTransition(R.anim.push_in, R.anim.push_out);
					}
					
				}else{
					ToastUtils.show(this, getResources().getString(R.string.please_wait));
				}
			default:
				break;
		}
	}

	/**
	 * Downloads one bin file into the code data folder, replacing any file of the same name, with
	 * 10-second connect and read timeouts. Returns true only when the server answers 200 and the
	 * whole body is copied; any exception leaves the result false.
	 */
	private boolean downloadFile(String downloadUrl)
	{
		InputStream inputStream = null;
		FileOutputStream outStream = null;
		boolean success = false;
		// The file name is the text after the last slash, e.g. ".../codeData/123.bin" gives
		// "123.bin".
		int startIndex = downloadUrl.lastIndexOf("/");
		int endIndex = downloadUrl.length();
		String fileName = downloadUrl.substring(++startIndex, endIndex);

		HttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
		httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);

		HttpGet getRequest = new HttpGet(HttpUtil.resolve(downloadUrl));

		try
		{
			HttpResponse response = httpClient.execute(getRequest);
			// An error status such as not found brings no code file, only its error page.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
			{
				return false;
			}
			inputStream = response.getEntity().getContent();

			if (inputStream != null)
			{
				File keyDirFile = new File(Environment.getExternalStorageDirectory() + "/KeyDiyEntry/");
				if (!keyDirFile.exists())
				{
					keyDirFile.mkdir();
				}
				File codeDataDir = new File(AppConstants.CODE_DATA_DIR);
				if (!codeDataDir.exists())
				{
					codeDataDir.mkdir();
				}
				File file = new File(codeDataDir, fileName);
				// The resolved file must sit directly in the code data folder; a name such as ".."
				// fails this check, throws, and the method returns false.
				if (!codeDataDir.getCanonicalFile().equals(file.getCanonicalFile().getParentFile()))
				{
					throw new IOException("Invalid file name: " + fileName);
				}
				// An older copy is deleted first so the new bytes are never appended to stale
				// data.
				if (file.exists())
				{
					file.delete();
				}
				outStream = new FileOutputStream(file);

				byte[] httpBuffer = new byte[1024];
				int len = 0;
				while ((len = inputStream.read(httpBuffer)) != -1)
				{
					outStream.write(httpBuffer, 0, len);
				}
			}

			outStream.flush();
			if (outStream != null)
			{
				outStream.close();
			}
			// Reached only when no exception was thrown during the request and copy.
			success = true;
		}
		catch (ClientProtocolException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				if (outStream != null)
					outStream.close();
			}
			catch (IOException e)
			{
			}
			// Each call builds its own client, so its connection manager is shut down here to
			// release the connection.
			httpClient.getConnectionManager().shutdown();
		}

		return success;
	}

	/**
	 * Parses records of the form "id,no,version[,flag,status,time]", e.g. "12,K7,v3,1,0,t" sets
	 * all six fields. Fields 4 to 6 are read only when at least six values exist; a record with
	 * fewer than three values is still added as an empty OrderRecord, so the output always has the
	 * same length as the input. The same parser is used for server data, the local version and the
	 * saved history.
	 */
	private ArrayList<OrderRecord> parseKeyRecords(String[] keyRecordArray)
	{
		ArrayList<OrderRecord> records = new ArrayList<OrderRecord>();

		OrderRecord serverOrder;
		for (int i = 0; i < keyRecordArray.length; i++)
		{
			serverOrder = new OrderRecord();
			String[] vals = keyRecordArray[i].split(",");
			if (vals.length >= 3)
			{
				serverOrder.setKeyId(vals[0]);
				serverOrder.setKeyNo(vals[1]);
				serverOrder.setVersion(vals[2]);
				if (vals.length >= 6)
				{
					serverOrder.setDownloadFlag(vals[3]);
					serverOrder.setStatus(vals[4]);
					serverOrder.setUpdateTime(vals[5]);
				}
			}
			records.add(serverOrder);
		}
		return records;
	}

	/**
	 * Parses "id,name" brand records, e.g. "5,Foo" gives id 5 and name Foo. A record whose id is
	 * not an integer is skipped entirely, while one with fewer than two values is added with
	 * default fields.
	 */
	private List<StatusInfo> parseBrands(String[] brandArray)
	{
		List<StatusInfo> brands = new ArrayList<StatusInfo>();
		StatusInfo brand;
		for (int i = 0; i < brandArray.length; i++)
		{
			brand = new StatusInfo();
			String[] vals = brandArray[i].split(",");
			if (vals.length >= 2)
			{
				try
				{
					brand.setBrandId(Integer.parseInt(vals[0]));
				}
				catch (Exception e)
				{
					continue;
				}
				brand.setBrandName(vals[1]);
			}
			brands.add(brand);
		}

		return brands;
	}

	/**
	 * Removes from the given list every record whose flag is not "1", which is why callers pass a
	 * copy of their list, then swaps each remaining key id into the template. Example: flags 1, 2,
	 * 1 leave the first and third records and give two URLs.
	 */
	public String[] buildBinUrls(List<OrderRecord> orderRecords)
	{	
		// only records flagged "1" get a bin file
		for(int i=0;i<orderRecords.size();i++){
			String flag = orderRecords.get(i).getDownloadFlag();
			if(!flag.equals("1")){
				orderRecords.remove(i);
				// Stepping the index back keeps it on the element that shifted into the removed
				// slot, so no record is skipped.
				i--;
			}
		}
		String binUrlTemplate = "http://203.0.113.10:8088/mobileKD/kdimg/codeData/KeyID.bin";
		String[] binUrls = new String[orderRecords.size()];
		for (int i = 0; i < orderRecords.size(); i++)
		{
			binUrls[i] = binUrlTemplate.replaceAll("KeyID", orderRecords.get(i).getKeyId());
		}

		return binUrls;
	}

	/**
	 * Builds one key-page URL per brand by appending its id; DownloadKeyPageTask later reads the
	 * id back from the text after the last "=".
	 */
	public String[] buildKeyPageUrls(List<StatusInfo> brandList)
	{
		String retUrl = null;
		String[] urlArray = new String[brandList.size()];
		for (int i = 0; i < brandList.size(); i++)
		{
			retUrl = "http://203.0.113.10:8088/mobileKD/keypage.aspx?brandid=";
			retUrl += brandList.get(i).getBrandId();
			urlArray[i] = retUrl;
		}
		return urlArray;
	}

	/**
	 * Builds the update history: new records first, then the saved ones parsed from the text
	 * before "#|", capped at 50 entries. Without a saved history, or one lacking "#|", only the
	 * new records are returned. Example: 10 new plus 45 saved is 55, so indexes 54 down to 50 are
	 * dropped, keeping all 10 new and the 40 newest saved.
	 */
	private ArrayList<OrderRecord> mergeWithSaved(List<OrderRecord> newList)
	{
		ArrayList<OrderRecord> updateList = new ArrayList<OrderRecord>();

		String currSaved = userPrefs.getLastHistoryUpdate();
		if (currSaved == null || currSaved.equals("") || !currSaved.contains("#|"))
		{
			updateList.addAll(newList);
		}
		else
		{
			String savedHistory = StringUtil.split(currSaved, "#|")[0];
			ArrayList<OrderRecord> savedList = parseKeyRecords(savedHistory.split("#"));
			int maxSize = savedList.size() + newList.size();
			updateList.addAll(newList);
			updateList.addAll(savedList);
			if (maxSize > 50)
			{
				// Removing from the end backwards keeps the lower indexes valid while the list
				// shrinks.
				for (int i = maxSize - 1; i >= 50; i--)
				{
					updateList.remove(i);
				}
			}
		}

		return updateList;
	}

	/**
	 * Writes records as six comma-separated fields joined by "#" and ends the string with "#|",
	 * the same layout that mergeWithSaved splits and parses back. An empty list gives null.
	 */
	private String serializeKeyRecords(List<OrderRecord> orderList)
	{
		String serialString = null;
		StringBuilder sb = null;

		if (orderList.size() != 0)
		{
			sb = new StringBuilder("");
			for (OrderRecord oRec : orderList)
			{
				sb.append(oRec.getKeyId());
				sb.append(",");
				sb.append(oRec.getKeyNo());
				sb.append(",");
				sb.append(oRec.getVersion());
				sb.append(",");
				sb.append(oRec.getDownloadFlag());
				sb.append(",");
				sb.append(oRec.getStatus());
				sb.append(",");
				sb.append(oRec.getUpdateTime());
				sb.append("#");
			}
			// Drops the trailing "#" from the last record before the end marker is added.
			sb.deleteCharAt(sb.length() - 1);

			sb.append("#|");
			serialString = sb.toString();
		}

		return serialString;
	}

	/**
	 * loadData fetches and parses the server key list and returns 1 on success or -1 on failure;
	 * showResult branches on that code to update the counts and choose what to download.
	 */
	private class KeyVersionTask extends LoadingTask
	{
		public KeyVersionTask(LoadingView loadingView)
		{
			super(loadingView);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

		}

		@Override
		protected void showResult(Integer result)
		{
			super.showResult(result);
			if (result == 1)
			{
				if (userPrefs != null)
				{

					// The brand count comes from the brand data saved by an earlier sync; without
					// the "#|" marker it is shown as unknown.
					String allCarBrands = userPrefs.getAllCarBrandsData();
					if (allCarBrands.equals("") || !allCarBrands.contains("#|"))
					{
						carCountText.setText("" + getResources().getString(R.string.count_unknown));
					}
					else
					{
						String[] brandList = StringUtil.split(allCarBrands, "#|")[0].split("#");
						carCountText.setText("" + brandList.length);
					}
				}
				if(serverKeys != null){
					remoteCountText.setText(""+serverKeys.size());
				}
				
				
				
				
				if (serverKeys != null) {
					remoteCountText.setText("" + serverKeys.size());
					netVersionCountText.setText(""+newVersionCount);
				}
				
				
				localVersion = userPrefs.getAllBinAndVerData();

				// No local version means a first sync: every server record flagged "1" gets a bin
				// URL, and newKeys stays null, so no history entry is written.
				if (localVersion.equals(""))
				{
					updateFlagText.setTextColor(Color.parseColor("#0F80E7"));
					updateFlagText.setText(getResources().getString(R.string.local_nodata));
					statusText.setText(getResources().getString(R.string.is_first_update));
					List<OrderRecord> serverList = new ArrayList<OrderRecord>();
					serverList.addAll(serverKeys);
					binUrls = buildBinUrls(serverList);
					startButton.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.VISIBLE);

				}
				else
				{
					// Identical record lists mean nothing changed; the start button is not shown
					// in this branch.
					if (StringUtil.split(serverVersion, "#|")[0].equals(StringUtil.split(localVersion, "#|")[0]))
					{
						updateFlagText.setTextColor(Color.parseColor("#0F80E7"));
						updateFlagText.setText(getResources().getString(R.string.haveupdata));
						List<OrderRecord> serverList = new ArrayList<OrderRecord>();
						serverList.addAll(serverKeys);
						binUrls = buildBinUrls(serverList);
					}
					else
					{
						startButton.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.VISIBLE);
						updateFlagText.setTextColor(Color.parseColor("#ff0000"));
						updateFlagText.setText(getResources().getString(R.string.find_update));
						String entireLocList = StringUtil.split(localVersion, "#|")[0];

						String[] localKeyRecords = entireLocList.split("#");
						localKeys = parseKeyRecords(localKeyRecords);

						newKeys = new ArrayList<OrderRecord>();
						boolean matchFlag = false;
						String keyId;
						String createTime;
						// A server key counts as new when no local record has both the same id and
						// the same version, e.g. server (7, v2) against local (7, v1) gives no
						// match, so key 7 is added.
						for (int i = 0; i < serverKeys.size(); i++)
						{
							keyId = serverKeys.get(i).getKeyId();
							createTime = serverKeys.get(i).getVersion();
							for (int j = 0; j < localKeys.size(); j++)
							{
								// 更新为按id和生成时间双重匹配
								if (keyId.equals(localKeys.get(j).getKeyId())
										&& createTime.equals(localKeys.get(j).getVersion()))
								{
									matchFlag = true;
									break;
								}
								matchFlag = false;
							}
							if (!matchFlag)
							{
								newKeys.add(serverKeys.get(i));
							}
						}
						List<OrderRecord> newList = new ArrayList<OrderRecord>();
						newList.addAll(newKeys);
						binUrls = buildBinUrls(newList);
						statusText.setText(getResources().getString(R.string.find_newrc_count) + newKeys.size());
					}
				}
			}
			else
			{
				// Failure hides both action buttons, so no download can start from this screen.
				System.out.println("遥控器id和版本获取失败");
				statusText.setText(getResources().getString(R.string.query_failue));
				startButton.setVisibility(View.GONE);
				cancelButton.setVisibility(View.GONE);
			}
		}

		@Override
		protected Integer loadData(Integer... params)
		{
			int result = -1;
			try
			{
				/*
				 * 访问服务器获取在线版本
				 */
				serverVersion = HttpUtil.get("http://203.0.113.10:8088/mobileKD/keyverpage.aspx");
				// A usable response must contain the "#|" marker; the records before it are split
				// on "#".
				if (serverVersion == null || !serverVersion.contains("#|"))
				{
					result = -1;
				}
				else
				{
					String recordList = StringUtil.split(serverVersion, "#|")[0];
					String[] recordsArray = recordList.split("#");
					if (recordsArray == null || recordsArray.length <= 0)
					{
						result = -1;
					}
					else
					{
						serverKeys = parseKeyRecords(recordsArray);
						for (int i = 0; i < serverKeys.size(); i++)
						{
							if ("2".equals(serverKeys.get(i).getDownloadFlag()))
							{
								newVersionCount++;
							}
						}
						result = 1;
					}
				}
			}
			catch (Exception e)
			{
			}

			return result;
		}
	}

	/*
	 * asynchronous download .bin file to SDcard
	 */
	private class DownloadBinTask extends AsyncTask<String, Integer, Integer>
	{
		/**
		 * Number of URLs in this run; the progress percentage and the failure count are based on
		 * it.
		 */
		private int totalCount;
		private Integer successCount;
		private List<String> failedUrls = null;

		public DownloadBinTask(Activity context)
		{
			failedUrls = new ArrayList<String>();
		}

		@Override
		protected Integer doInBackground(String... params)
		{
			// Progress is successCount * 100 / totalCount, e.g. 3 of 8 gives 37; it moves only on
			// success, so failed files keep the bar below 100.
			totalCount = params.length;
			successCount = 0;
			for (String binUrl : params)
			{
				// Cancellation is checked between files; returning early sends the count to
				// onCancelled instead of onPostExecute.
				if (isCancelled())
				{
					return successCount;
				}
				if (downloadFile(binUrl))
				{
					successCount++;
					int progress = successCount * 100 / totalCount;
					publishProgress(progress);
				}
				else
				{
					failedUrls.add(binUrl);
				}
			}
			return successCount;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			progressBar.setProgress(0);
			statusText.setText(getResources().getString(R.string.isdownloading));
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			super.onPostExecute(result);

			busy = false;
			// Any failure keeps the failed URLs for the retry button and shows how many failed,
			// e.g. 8 total and 6 done shows 2.
			if (result != totalCount)
			{
				failedBinUrls = new String[failedUrls.size()];
				for (int i = 0; i < failedUrls.size(); i++)
				{
					failedBinUrls[i] = failedUrls.get(i);
				}

				statusText.setText(getResources().getString(R.string.faile_count) + (totalCount - result));
				cancelButton.setVisibility(View.GONE);
				startButton.setVisibility(View.GONE);
				retryButton.setVisibility(View.VISIBLE);
			}
			else
			{
				if (userPrefs != null)
				{
					// Saving the server string as the local version makes the next version check
					// find no difference. History is merged only when there are new keys, and an
					// exception there does not stop the success path.
					userPrefs.setAllBinAndVerData(serverVersion);
					try
					{
						if (newKeys != null && newKeys.size() > 0)
						{

							List<OrderRecord> updateList = mergeWithSaved(newKeys);
							String serialUpdateStr = serializeKeyRecords(updateList);
							userPrefs.setLastHistoryUpdate(serialUpdateStr);

						}
					}
					catch (Exception e)
					{

					}

				}
				if (app != null)
				{
					app.setUpdateAvailable(false);
				}
				statusText.setText(getResources().getString(R.string.success_synchronous));
				updateFlagText.setTextColor(Color.parseColor("#0F80E7"));
				updateFlagText.setText(getResources().getString(R.string.haveupdata));
				cancelButton.setVisibility(View.GONE);
				startButton.setVisibility(View.GONE);
				finishButton.setVisibility(View.VISIBLE);
				ToastUtils.show(getApplicationContext(), getResources().getString(R.string.success_synchronous));
				// After a full success the screen closes on its own.
				finish();
				overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{
			super.onProgressUpdate(values);
			// Updates that arrive after cancel are ignored so the bar stays where it stopped.
			if (!isCancelled())
			{
				progressBar.setProgress(values[0]);
			}
		}

		@Override
		protected void onCancelled(Integer result)
		{
			super.onCancelled(result);

			// Runs instead of onPostExecute, so a cancelled run saves neither the version nor the
			// failed URL list.
			statusText.setText(getResources().getString(R.string.hasbeen_cancle));
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
		}

	}

	/**
	 * Fetches the brand list in the background, stores it, and on success hands the per-brand URLs
	 * to DownloadKeyPageTask. It first sorts newKeys so the newest update times come first.
	 */
	private class QueryBrandsTask extends AsyncTask<Integer, Integer, Integer>
	{

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			statusText.setText(getResources().getString(R.string.issynchronous_brands));
		}

		@Override
		protected Integer doInBackground(Integer... params)
		{
			int operationResult = 1;
			@SuppressLint("SimpleDateFormat")
			final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
			if (newKeys != null && newKeys.size() >= 1)
			{

				Collections.sort(newKeys, new Comparator()
				{

					@Override
					public int compare(Object orecord1, Object orecord2)
					{
						return compareUpdateTimes((OrderRecord) orecord1, (OrderRecord) orecord2);
					}

					// Each time is parsed and formatted again into fixed-width, zero-padded
					// fields, so comparing the strings matches time order; comparing the second
					// with the first puts newer times first.
					public int compareUpdateTimes(OrderRecord order1, OrderRecord order2)
					{
						String firstDate = "";
						String secondDate = "";
						// Each side is parsed alone: a missing or unparseable time ("") sorts last either way
						try
						{
							secondDate = dateFormat.format(dateFormat.parse(order2.getUpdateTime()));
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						try
						{
							firstDate = dateFormat.format(dateFormat.parse(order1.getUpdateTime()));
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						return secondDate.compareTo(firstDate);
					}
				});
			}

			/*
			 * 访问服务器，获取品牌所对应的id
			 */
			try
			{
				// The response must contain "#", and the records before "#|" are used; a null
				// response ends in the catch and gives -1.
				String brandsData = HttpUtil.get("http://203.0.113.10:8088/mobileKD/brandpage.aspx");
				if (brandsData.equals("") || !brandsData.contains("#"))
				{
					operationResult = -1;
				}
				else
				{
					String recordList = StringUtil.split(brandsData, "#|")[0];
					if (recordList == null || recordList.equals(""))
					{
						operationResult = -1;
					}
					else
					{

						String[] brandArray = recordList.split("#");
						if (brandArray == null || brandArray.length <= 0)
						{
							operationResult = -1;
						}
						else
						{
							brands = parseBrands(brandArray);
							keyPageUrls = buildKeyPageUrls(brands);
							// The raw brand response is saved so KeyVersionTask can show the brand
							// count on a later visit.
							userPrefs.setAllCarBrandsData(brandsData);
						}
					}

				}

			}
			catch (Exception e)
			{
				e.printStackTrace();
				operationResult = -1;
			}

			return operationResult;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			super.onPostExecute(result);

			// On success the brand count is shown and the page downloads start; on failure the
			// chain stops and the start button returns.
			if (result == 1)
			{
				if (brands != null)
				{
					carCountText.setText("" + brands.size());
				}
				if (keyPageUrls != null)
				{
					// 执行下载betching文件的任务
					downloadKeyPageTask = new DownloadKeyPageTask(DownloadAllRCDataActivity.this);
					downloadKeyPageTask.execute(keyPageUrls);
				}

			}
			else
			{
				busy = false;
				statusText.setText(getResources().getString(R.string.query_failue));
				startButton.setVisibility(View.VISIBLE);
				cancelButton.setVisibility(View.GONE);
			}
		}

	}

	/*
	 * asynchronous download of each brand's key page, stored per brand
	 */
	private class DownloadKeyPageTask extends AsyncTask<String, Integer, Integer>
	{
		private int totalCount;
		private Integer successCount;
		private List<String> failedUrls = null;
		/**
		 * Reset for every URL, so one brand's result never carries over to the next.
		 */
		boolean saved = false;
		private String requestUrl = "";

		public DownloadKeyPageTask(Context context)
		{
			failedUrls = new ArrayList<String>();
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			progressBar.setProgress(0);
			statusText.setText(getResources().getString(R.string.issynchronousloading));
		}

		@Override
		protected Integer doInBackground(String... params)
		{
			totalCount = params.length;
			successCount = 0;
			String response;
			for (String url : params)
			{
				if (isCancelled())
				{
					return successCount;
				}

				saved = false;
				try
				{
					// get brandId from the end of the url
					int startIndex = url.lastIndexOf("=") + 1;
					// Example: "...keypage.aspx?brandid=5" gives brand id "5", and that id names
					// the preferences file.
					String brandId = url.substring(startIndex, url.length());
					BrandPrefs brandPrefs = new BrandPrefs(getApplicationContext(), brandId);

					if (hasUserId)
					{
						requestUrl = url + "&UserID=" + userPrefs.getLoginUserIdServerTag();
					}
					else
					{
						requestUrl = url;
					}
					response = HttpUtil.get(requestUrl);
					// Only a non-empty response containing "#" is stored; anything else counts the
					// URL as failed.
					if (response != null && !response.equals("") && response.contains("#"))
					{
						brandPrefs.setBrands(response);
						saved = true;
					}

				}
				catch (Exception e)
				{
					e.printStackTrace();
					saved = false;
				}

				if (saved)
				{
					successCount++;
					int progress = successCount * 100 / totalCount;
					publishProgress(progress);
				}
				else
				{
					failedUrls.add(url);
				}
			}

			return successCount;
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{
			super.onProgressUpdate(values);
			if (!isCancelled())
			{
				progressBar.setProgress(values[0]);
			}
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			super.onPostExecute(result);
			downloadingBrands = false;
			// If any page failed, the chain stops here and only the brand retry button is offered.
			if (result != totalCount)
			{
				busy = false;
				failedKeyPageUrls = new String[failedUrls.size()];
				for (int i = 0; i < failedUrls.size(); i++)
				{
					failedKeyPageUrls[i] = failedUrls.get(i);
				}
				statusText.setText(getResources().getString(R.string.faile_synchronous_count) + (totalCount - result));
				startButton.setVisibility(View.GONE);
				cancelButton.setVisibility(View.GONE);
				retryBrandButton.setVisibility(View.VISIBLE);

			}
			else
			{
				// When every page is stored, the bin files follow; with no bin URLs the task saves
				// the version and history itself, in the same way DownloadBinTask does on success.
				downloadBinTask = new DownloadBinTask(DownloadAllRCDataActivity.this);
				if (downloadBinTask != null && binUrls != null && binUrls.length > 0)
				{
					downloadBinTask.execute(binUrls);
				}
				else
				{
					Log.i("DownloadAllRCData", "无需下载bin文件");

					if (userPrefs != null)
					{
						userPrefs.setAllBinAndVerData(serverVersion);

						if (newKeys != null && newKeys.size() > 0)
						{
							List<OrderRecord> updateList = mergeWithSaved(newKeys);
							String serialUpdateStr = serializeKeyRecords(updateList);
							userPrefs.setLastHistoryUpdate(serialUpdateStr);
						}
					}
					
					
					if (app != null)
					{
						app.setUpdateAvailable(false);
					}
					statusText.setText(getResources().getString(R.string.success_synchronous));
					updateFlagText.setTextColor(Color.parseColor("#0F80E7"));
					updateFlagText.setText(getResources().getString(R.string.haveupdata));
					startButton.setVisibility(View.GONE);
					cancelButton.setVisibility(View.GONE);
					finishButton.setVisibility(View.VISIBLE);
					
					ToastUtils.show(getApplicationContext(), getResources().getString(R.string.success_synchronous));
					finish();
					overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
				}
			}
		}

		@Override
		protected void onCancelled(Integer result)
		{
			super.onCancelled(result);
			// Runs instead of onPostExecute, so a cancelled run records no failed pages and starts
			// no bin download.
			statusText.setText(getResources().getString(R.string.hasbeen_cancle));
		}

	}

	@Override
	public void onBackPressed()
	{
		// Leaving is refused while a download chain runs, as with the title back button.
		if (!busy)
		{
			finish();
			overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
		}
		else
		{
			ToastUtils.show(this, getResources().getString(R.string.please_wait));
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Reports the page resume to the Umeng analytics SDK; onPause reports the matching pause.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (app != null)
		{
			app.removeActivity(this);
		}
		// Running page and bin tasks are cancelled so they stop fetching and do not update this
		// closed screen.
		if (downloadBinTask != null && downloadBinTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			downloadBinTask.cancel(true);
		}
		if (downloadKeyPageTask != null && downloadKeyPageTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			downloadKeyPageTask.cancel(true);
		}
	}

}

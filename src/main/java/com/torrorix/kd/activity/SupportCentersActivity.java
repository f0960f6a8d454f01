/*
 * Builds the support-center list in two passes that share the activity's fields. CachedDealersTask
 * parses the record saved in preferences, sorts it by distance from the last stored coordinates,
 * and then starts the live query: it shows a dialog, posts a timeout, and requests a location.
 * onLocationChanged stores the new position and works out a country code, either directly or
 * through a reverse-geocoding thread. UiHandler turns that code into a dealers URL and fetches it
 * on a worker thread, and DealerSearchTask parses the reply the same way and caches it. When the
 * stored short name is CN, only the nearest entry is shown.
 */
package com.torrorix.kd.activity;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.model.LatLng;
import com.torrorix.kd.R;
import com.torrorix.kd.adapter.DealersCityAdapter;
import com.torrorix.kd.bean.LocationInfo;
import com.torrorix.kd.storage.SettingsPrefs;
import com.torrorix.kd.util.GeoTransform;
import com.torrorix.kd.util.HttpUtil;
import com.torrorix.kd.util.LoadingTask;
import com.torrorix.kd.util.StringUtil;
import com.torrorix.kd.util.ToastUtils;
import com.torrorix.kd.view.CustomListView;
import com.torrorix.kd.view.LoadingDialog;
import com.torrorix.kd.view.LoadingView;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen listing nearby support centers. A cached list from preferences is shown first, then a
 * fresh one is fetched once the location (and from it a country code) is known. Handler codes: 0
 * means timeout or failure, 1 means the country code is ready, 2 means a response has arrived, 3
 * is sent after the list is shown, and RESTART_WHAT restarts the query.
 */
public class SupportCentersActivity extends BaseSwipeBackActivity implements View.OnClickListener,AdapterView.OnItemClickListener, AMapLocationListener {
    /**
     * Chosen so it does not clash with codes 0 to 3, which UiHandler also handles.
     */
    private final static int RESTART_WHAT=4;
    /**
     * Delay before timeoutRunnable posts code 0; 20000 ms gives locating plus fetching 20 seconds
     * in total.
     */
    private final static long QUERY_TIMEOUT_MS=20000L;
    private LocationManagerProxy locationManager;
    private CustomListView listView=null;
    private SettingsPrefs userPrefs=null;
    /**
     * The AMap city code is appended to this in UiHandler when the country code is CN.
     */
    private String cityPageUrl="http://203.0.113.10:8088/mobileKD/dealercitypage.aspx?citycode=";
    /**
     * The country short code is appended to this in UiHandler for any country other than CN.
     */
    private String areaPageUrl="http://203.0.113.20/mobilekd/dealerPage.aspx?Area=";
    private String dealersUrl=null;
    private String country=null;
    private String province=null;
    private String city=null;
    private String countryCode=null;
    /**
     * When latitude and longitude are both 0.0, the parsers skip distance calculation and give
     * every entry the fallback distance.
     */
    private double latitude = 0.00;
	private double longitude = 0.00;
	/**
	 * Written by the fetch thread in UiHandler and read by DealerSearchTask.
	 */
	private String responseData=null;
	/**
	 * Holds the first "#|" segment of responseData, which is the text that gets cached in
	 * preferences.
	 */
	private String dealerRecord=null;
	private String dealerList=null;
	private String[] dealerEntries=null;
	private DealersCityAdapter adapter=null;
	/**
	 * Filled and sorted by whichever task ran last; outside CN this same list is handed to the
	 * adapter.
	 */
	private ArrayList<LocationInfo> dealers=null;
	private LoadingDialog progressDialog=null;
	private String cityCode=null;
	private Handler handler=new UiHandler(this);
	private TextView titleView=null;
	private LoadingView loadingView=null;
	private CachedDealersTask localLoadTask=null;
	private DealerSearchTask searchTask=null;
	/**
	 * Posted with QUERY_TIMEOUT_MS before each query and removed on a reply (code 2), on restart
	 * and in onDestroy, so it fires only when no reply came in time.
	 */
	private Runnable timeoutRunnable=new Runnable()
    {
        @Override
        public void run()
        {
        	// Code 0 dismisses the dialog, ends the pull-to-refresh and shows the failure toast.
        	handler.sendEmptyMessage(0);
        }

    };
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		statusBarHelper.setTranslucentStatus(true);
		statusBarHelper.setTintResource(R.color.title_bg);
		setContentView(R.layout.activity_supportcenters);
		initViews();
	}
	private void initViews()
	{
		findViewById(R.id.backid).setOnClickListener(this);
		// These preferences hold the last coordinates, the cached dealer record and the current
		// country short name.
		userPrefs=new SettingsPrefs(this.getApplicationContext(), "torrorix_kdcn_saveUser");
		if (app!=null)
        {
        	app.addActivity(this);
        }
		progressDialog = LoadingDialog.createDialog(this);
		listView = (CustomListView) findViewById(R.id.listView_localdealers);
		titleView=(TextView)findViewById(R.id.supportcenters_title);
		loadingView=(LoadingView)findViewById(R.id.loading);
		// Pull-to-refresh is the only list gesture that triggers work here; paging is turned off.
		listView.setCanLoadMore(false);
		listView.setOnRefreshListener(new CustomListView.OnRefreshListener() {
			
			@Override
			public void onRefresh()
			{
				// Stops an in-flight parse before a new query starts, so two parses do not both
				// fill dealers.
				if ((searchTask!=null) && (searchTask.getStatus()==AsyncTask.Status.RUNNING))
				{
					searchTask.cancel(true);
				}
				if (HttpUtil.isNetworkAvailable(SupportCentersActivity.this))
				{
					// Goes through the handler so that a refresh runs the same restart path as
					// message RESTART_WHAT.
					handler.sendEmptyMessage(RESTART_WHAT);
				}
				else
				{
					// When offline, this drops the pending timeout and any queued restart, so no
					// failure toast or new query fires later.
					if (handler != null)
					{
						handler.removeCallbacks(timeoutRunnable);
						if (handler.hasMessages(RESTART_WHAT))
						{
							handler.removeMessages(RESTART_WHAT);
						}
					}
					ToastUtils.show(SupportCentersActivity.this, getResources().getString(R.string.network_not_used));
				}			
			}
		});
		adapter=new DealersCityAdapter(SupportCentersActivity.this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		dealers=new ArrayList<LocationInfo>();
		// Starting from the last saved fix lets cached entries get real distances before the new
		// location arrives.
		latitude=Double.parseDouble(userPrefs.getLastLat());
		longitude=Double.parseDouble(userPrefs.getLastLng());
		localLoadTask=new CachedDealersTask(loadingView);
		// Uses the thread pool instead of the serial executor; loadData ignores the single
		// argument 0.
		localLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
	}
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.backid:
			finish();
			overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (adapter!=null)
		{
			// Adapter indexes are one lower than list positions, so position 1 maps to item 0.
			LocationInfo info=(LocationInfo) adapter.getItem(position-1);
			// A coordinate of exactly "0.000000" marks a dealer without a location, so no map is
			// opened for it.
			if ((info.getLongitude().equals("0.000000")) || (info.getLatitude().equals("0.000000")))
			{
				ToastUtils.show(getApplicationContext(), getResources().getString(R.string.addr_is_incomplete));
			}
			else
			{
				try
				{
					// The stored pair is treated as GCJ-02 and converted to WGS-84 for the generic
					// geo: URI; longitude is passed to toLatLng first.
					LatLng wgs84Loc = GeoTransform.gcj02ToWgs84(GeoTransform.toLatLng(Double.parseDouble(info.getLongitude()), Double.parseDouble(info.getLatitude())));
					// A converted point of 31.2,121.5 gives "geo:31.2,121.5?q=" followed by the
					// street, which an installed map app can handle.
					Uri geoUri = Uri.parse("geo:" + wgs84Loc.latitude + "," + wgs84Loc.longitude + "?q=" + info.getStreet());
					Intent mapIntent = new Intent(Intent.ACTION_VIEW, geoUri);
					startActivity(mapIntent);
				} 
				catch (Exception e)
				{
					// Reached when no app handles the intent or a coordinate fails to parse.
					ToastUtils.show(getApplicationContext(), getResources().getString(R.string.no_map));
				}
			}
		}
	}
	
	private void startLocating()
	{
		// Network-based locating with GPS off, using a 2000 ms interval and distance 2. Results
		// arrive in onLocationChanged(AMapLocation), and a failed request is swallowed, which
		// leaves the timeout to end the query.
		locationManager = LocationManagerProxy.getInstance(SupportCentersActivity.this);
		locationManager.setGpsEnable(false);
		try
		{
			locationManager.requestLocationData("lbs", 2000, 2, this);
		} 
		catch (Exception e)
		{}
	}
	
	private void stopLocating()
	{
		// Can run more than once: after the first call the manager is null and this is skipped.
		if (locationManager != null)
		{
			locationManager.removeUpdates(this);
			locationManager.destroy();
		}
		locationManager = null;
	}
	
	/**
	 * The plain Android listener callbacks are required by the interface but do nothing; results
	 * come through the AMap overload.
	 */
	@Override
	public void onLocationChanged(Location location){}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras){}
	
	@Override
	public void onProviderEnabled(String provider){}
	
	@Override
	public void onProviderDisabled(String provider){}
	
	@Override
	public void onLocationChanged(final AMapLocation location)
	{
		// Error code 0 means a valid fix. Locating stops at the first one, so each query uses a
		// single position.
		if ((location != null) && (location.getAMapException().getErrorCode() == 0))
		{
			stopLocating();
			country=location.getCountry();
			province=location.getProvince();
			city=location.getCity();
			latitude=location.getLatitude();
			longitude=location.getLongitude();
			if (userPrefs!=null)
			{
				// Saved so that the next opening of this screen computes cached distances from
				// this point.
				userPrefs.setLastLat(String.valueOf(latitude));
				userPrefs.setLastLng(String.valueOf(longitude));
			}
			if (province!=null)
			{
				// Removes two fixed characters from the province name; when the province is null,
				// the city name with one of them removed is used instead.
				province=province.replaceAll("\u7701", "").replaceAll("\u5e02", "");
			}
			else
			{
				province=city.replaceAll("\u5e02", "");
			}
			// If the country matches either fixed string, the code is set to CN at once and AMap's
			// city code is used to build the URL.
			if ((country.contains("\u4e2d\u56fd")) || (country.contains("China")))
			{
				countryCode="CN";
				cityCode=location.getCityCode();
				handler.sendEmptyMessage(1);
			}
			else
			{
				// Outside China: resolve the country code through reverse geocoding
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							StringBuilder urlString = new StringBuilder();
							urlString.append("http://maps.googleapis.com/maps/api/geocode/json?latlng=");
							urlString.append(location.getLatitude()).append(",");
							urlString.append(location.getLongitude()).append("&sensor=false");
							HttpClient httpClient = new DefaultHttpClient();
							HttpGet httpGet = new HttpGet(HttpUtil.resolve(urlString.toString()));
							HttpResponse httpResponse = httpClient.execute(httpGet);
							if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
							{
								JSONObject jsonObj = new JSONObject(EntityUtils.toString(httpResponse.getEntity()));
								JSONArray innerResultsJsonArray = null;
								JSONArray resultsJsonArray = jsonObj.getJSONArray("results");
								if (resultsJsonArray.length() > 0)
								{
									innerResultsJsonArray = resultsJsonArray.getJSONObject(0).getJSONArray("address_components");
									JSONObject component;
									JSONArray types;
									int typeCount;
									for (int i = 0; i < innerResultsJsonArray.length(); i++)
									{
										component = innerResultsJsonArray.getJSONObject(i);
										types = component.getJSONArray("types");
										typeCount = types.length();
										// Only components whose types array has exactly two
										// entries are checked. For types ["country","political"]
										// with short_name "JP", countryCode becomes "JP". If
										// nothing matches or the request fails, no message is sent
										// and the timeout reports failure.
										if (typeCount == 2)
										{
											for (int j = 0; j < typeCount; j++)
											{
												if (types.getString(j).equals("country"))
												{
													countryCode = component.getString("short_name");
													// Hands control back to the main thread, which
													// builds the URL and starts the fetch.
													handler.sendEmptyMessage(1);
													return;
												}
											}
										}
									}
								}
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}).start();
			}
		}
		else if (location != null)
		{
			// Codes 32 and 33 stop locating and show a toast; any other code keeps locating until
			// the timeout fires.
			switch (location.getAMapException().getErrorCode())
			{
			case 32:
				stopLocating();
				ToastUtils.show(getApplicationContext(), getResources().getString(R.string.authentication_failure));
				break;
			case 33:
				stopLocating();
				ToastUtils.show(getApplicationContext(), getResources().getString(R.string.have_no_permission));
				break;
			}
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	public void onBackPressed()
	{	
		finish();
		overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		stopLocating();
		if (handler!=null)
		{
			// Clears the pending timeout and any queued restart, so neither reaches this screen
			// after it is destroyed.
			handler.removeCallbacks(timeoutRunnable);
			handler.removeMessages(RESTART_WHAT);
		}
		if ((localLoadTask!=null) && (localLoadTask.getStatus()==AsyncTask.Status.RUNNING))
		{
			localLoadTask.cancel(true);
		}
		if ((searchTask!=null) && (searchTask.getStatus()==AsyncTask.Status.RUNNING))
		{
			searchTask.cancel(true);
		}
		if (app!=null)
		{
			app.removeActivity(this);
		}
		if (dealers!=null)
		{
			dealers.clear();
		}
		if ((progressDialog != null) && (progressDialog.isShowing()))
		{
			progressDialog.dismiss();
			progressDialog=null;
		}
		else
		{
			progressDialog=null;
		}
	}
	
	/**
	 * Parses responseData on a worker thread. loadData returns -1 for an empty reply or record, 2
	 * when no dealers are listed, and 1 when dealers is filled and sorted.
	 */
	private class DealerSearchTask extends LoadingTask
	{

		public DealerSearchTask(LoadingView loading)
		{
			super(loading);
		}

		@Override
		protected Integer loadData(Integer... params)
		{
			if ((responseData==null) || responseData.equals(""))
			{
				return -1;
			}
			// Only the first "#|" segment of the reply is used.
			dealerRecord=StringUtil.split(responseData,"#|")[0];
			if ((dealerRecord==null) || dealerRecord.equals(""))
			{
				return -1;
			}
			// The record splits on "#/", and the dealer list is the first non-empty part of the
			// first two. For example, "#/a,b,c#d,e,f" gives "" and "a,b,c#d,e,f", so the second
			// part is used.
			String[] tempArr=dealerRecord.split("#/");
			if ((tempArr==null) || (tempArr.length<=0))
			{
				return 2;
			}
			dealerList=tempArr[0];
			if (dealerList.equals(""))
			{
				if (tempArr.length>=2)
				{
					dealerList=tempArr[1];
				}		
			}
			if (dealerList.equals(""))
			{
				// The record is cached even when it lists no dealers.
				userPrefs.setSupportCenterData(dealerRecord);
				return 2;
			}
			userPrefs.setSupportCenterData(dealerRecord);
			// Entries are separated by "#" and fields by ",".
			dealerEntries=dealerList.split("#");
			dealers.clear();
			for (int i = 0; i < dealerEntries.length; i++)
			{
				LocationInfo info=new LocationInfo();
				// Fields in each entry: region, dealerName, phone, street, latitude, longitude,
				// remark. Missing trailing fields leave defaults.
				tempArr=dealerEntries[i].split(",");
				if (tempArr.length>=3)
				{
					info.setRegion(tempArr[0]);
					info.setDealerName(tempArr[1]);
					info.setPhone(tempArr[2]);
				}
				if (tempArr.length>=4)
				{
					info.setStreet(tempArr[3]);
				}
				if (tempArr.length>=6)
				{
					info.setLatitude(tempArr[4]);
					info.setLongitude(tempArr[5]);
					// The fallback of 5000000 applies when the dealer has no coordinates or our
					// own position is unknown; such entries sort after any dealer closer than
					// that.
					if (((tempArr[4].equals("0.000000")) && (tempArr[5].equals("0.000000"))) || ((latitude==0.00) && (longitude==0.00)))
					{
						info.setDistance(5000000);
					}
					else
					{
						float distanceVal=0.00f;
						try
						{
							// Field 5 (stored through setLongitude) goes into LatLng's latitude
							// slot, and field 4 into its longitude slot.
							distanceVal=AMapUtils.calculateLineDistance(new LatLng(Double.parseDouble(tempArr[5]),Double.parseDouble(tempArr[4])),new LatLng(latitude, longitude));
						}
						catch (Exception e)
						{
							// If a field fails to parse, the distance is measured from point 0,0
							// instead.
							distanceVal=AMapUtils.calculateLineDistance(new LatLng(Double.parseDouble("0.000000"),Double.parseDouble("0.000000")),new LatLng(latitude, longitude));
						}
						info.setDistance(distanceVal);
					}
				}
				else
				{
					info.setDistance(5000000);
				}
				if (tempArr.length>=7)
				{
					info.setRemark(tempArr[6]);
				}
				else
				{
					info.setRemark("");
				}
				dealers.add(info);
			}
			if (dealers!=null)
			{
				// Ascending by distance, so the nearest dealer is at index 0.
				Collections.sort(dealers,new Comparator<LocationInfo>()
				{
					@Override
					public int compare(LocationInfo lhs, LocationInfo rhs)
					{
						return lhs.getDistance() > rhs.getDistance() ? 1
								: lhs.getDistance() == rhs.getDistance() ? 0 : -1;
					}
				});
			}
			return 1;
		}

		@Override
		protected void showResult(Integer result)
		{
			super.showResult(result);
			if (listView!=null)
			{
				// The pull-to-refresh animation ends whatever the result.
				listView.onRefreshComplete();
			}
			if (result==1)
			{
				if (!isCancelled())
				{
					// For CN, only index 0 is shown, which after the ascending sort is the nearest
					// dealer; the full list is shown for any other code.
					if ((userPrefs!=null) && (userPrefs.getCurrentShortName().equalsIgnoreCase("CN")))
					{
						if (dealers.size()>=1)
						{
							ArrayList<LocationInfo> items=new ArrayList<LocationInfo>();
							items.add(dealers.get(0));
							adapter.setItems(items);
						}
					}
					else
					{
						adapter.setItems(dealers);
					}			
					// UiHandler has no case for code 3, so it falls through to the default branch.
					handler.sendEmptyMessage(3);
					ToastUtils.show(SupportCentersActivity.this, getResources().getString(R.string.local_dealers_recsuccess));
				}				
			}
			else if (result==2)
			{
				// Result 2 clears the list; result -1 leaves the items already shown, such as the
				// cached ones.
				adapter.setItems(null);
				loadingView.setText(R.string.local_dealers_nodata);
			}
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}
		
	}
	
	/**
	 * Applies the same parsing and sorting as DealerSearchTask to the cached record, but returns
	 * -1 unless the cache contains "#/", and writes nothing back. Its showResult then starts the
	 * live query, whatever the outcome.
	 */
	private class CachedDealersTask extends LoadingTask
	{
		public CachedDealersTask(LoadingView loading)
		{
			super(loading);
		}
		
		@Override
		protected Integer loadData(Integer... params)
		{
			String tempCache=userPrefs.getSupportCenterData();
			if ((tempCache==null) || tempCache.equals("") || (!tempCache.contains("#/")))
			{
				return -1;
			}
			String[] tempArr=tempCache.split("#/");
			if ((tempArr==null) || (tempArr.length<=0))
			{
				return -1;
			}
			dealerList=tempArr[0];
			if (dealerList.equals(""))
			{
				if (tempArr.length>=2)
				{
					dealerList=tempArr[1];
				}		
			}
			if (dealerList.equals(""))
			{
				return -1;
			}
			dealerEntries=dealerList.split("#");
			dealers.clear();
			for (int i = 0; i < dealerEntries.length; i++)
			{
				LocationInfo info=new LocationInfo();
				tempArr=dealerEntries[i].split(",");
				if (tempArr.length>=3)
				{
					info.setRegion(tempArr[0]);
					info.setDealerName(tempArr[1]);
					info.setPhone(tempArr[2]);
				}
				if (tempArr.length>=4)
				{
					info.setStreet(tempArr[3]);
				}
				if (tempArr.length>=6)
				{
					info.setLatitude(tempArr[4]);
					info.setLongitude(tempArr[5]);
					if (((tempArr[4].equals("0.000000")) && (tempArr[5].equals("0.000000"))) || ((latitude==0.00) && (longitude==0.00)))
					{
						info.setDistance(5000000);
					}
					else
					{
						float distanceVal=0.00f;
						try
						{
							// Reads the pair back through the getters, so the order matches
							// DealerSearchTask: field 5 first, then field 4.
							distanceVal=AMapUtils.calculateLineDistance(new LatLng(Double.parseDouble(info.getLongitude()),Double.parseDouble(info.getLatitude())),new LatLng(latitude, longitude));
						}
						catch (Exception e)
						{
							distanceVal=AMapUtils.calculateLineDistance(new LatLng(Double.parseDouble("0.000000"),Double.parseDouble("0.000000")),new LatLng(latitude, longitude));
						}
						info.setDistance(distanceVal);
					}
				}
				else
				{
					info.setDistance(5000000);
				}
				if (tempArr.length>=7)
				{
					info.setRemark(tempArr[6]);
				}
				else
				{
					info.setRemark("");
				}
				dealers.add(info);
			}
			Collections.sort(dealers,new Comparator<LocationInfo>()
			{
				@Override
				public int compare(LocationInfo lhs, LocationInfo rhs)
				{
					return lhs.getDistance() > rhs.getDistance() ? 1
							: lhs.getDistance() == rhs.getDistance() ? 0 : -1;
				}
			});
			return 1;
		}
		
		@Override
		protected void showResult(Integer result)
		{
			super.showResult(result);
			if (result==1)
			{
				if ((userPrefs!=null) && (userPrefs.getCurrentShortName().equalsIgnoreCase("CN")))
				{
					if (dealers.size()>=1)
					{
						ArrayList<LocationInfo> items=new ArrayList<LocationInfo>();
						items.add(dealers.get(0));
						adapter.setItems(items);
					}
				}
				else
				{
					adapter.setItems(dealers);
				}			
				handler.sendEmptyMessage(3);
			}
			else
			{
				// Any result other than 1 clears the list and shows the loading text while the
				// live query runs.
				adapter.setItems(null);
				if (loadingView!=null)
				{
					loadingView.setText(R.string.query_dealers_loading);	
				}				
			}
			// The live query starts only when a network is available. The timeout is posted before
			// locating starts, so a location that never arrives still ends the query.
			if(HttpUtil.isNetworkAvailable(SupportCentersActivity.this))
			{
				progressDialog.setMessage(getResources().getString(R.string.query_dealers_loading));
				progressDialog.show();
				handler.postDelayed(timeoutRunnable, QUERY_TIMEOUT_MS);
				startLocating();
			}
			else
			{
				if (loadingView!=null)
				{
					loadingView.setText(R.string.network_not_used);	
				}	
				ToastUtils.show(SupportCentersActivity.this, getResources().getString(R.string.network_not_used));
			}
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}
	}

	/**
	 * Created by a field initializer when the activity is built, so messages run on the main
	 * thread and change the activity's fields directly.
	 */
	private static class UiHandler extends Handler
	{
		SupportCentersActivity activity=null;
		WeakReference<SupportCentersActivity> activityRef=null;
		public UiHandler(SupportCentersActivity activity)
		{
			activityRef=new WeakReference<SupportCentersActivity>(activity);
			this.activity=activityRef.get();
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
			case 1:
				// Stores the code. CN uses the city code with the city page and shows the city in
				// the title; any other code, such as "JP", is appended to areaPageUrl and the
				// country is shown.
				if (activity.countryCode!=null)
				{
					activity.userPrefs.setCurrentShortName(activity.countryCode);	
					if (activity.countryCode.equalsIgnoreCase("CN"))
					{
						activity.dealersUrl=activity.cityPageUrl+activity.cityCode;
						activity.titleView.setText(activity.getResources().getString(R.string.local_dealers)+"("+activity.city+")");
					}
					else
					{
						activity.dealersUrl=activity.areaPageUrl+activity.countryCode;
						activity.titleView.setText(activity.getResources().getString(R.string.local_dealers)+"("+activity.country+")");
					}
					new Thread(new Runnable() 
					{
						
						@Override
						public void run()
						{
							try
							{
								// A null or empty reply sends nothing, which leaves the timeout to
								// report failure.
								activity.responseData=HttpUtil.get(activity.dealersUrl);
								if ((activity.responseData!=null) && (!activity.responseData.equals("")))
								{
									activity.handler.sendEmptyMessage(2);
								}					
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					}).start();
				}
				break;
			case 2:
				// A reply arrived: cancel the timeout and dialog, and replace any running parse
				// with a new DealerSearchTask.
				activity.handler.removeCallbacks(activity.timeoutRunnable);	
				if ((activity.progressDialog != null) && (activity.progressDialog.isShowing()))
				{
					activity.progressDialog.cancel();
				}
				if ((activity.searchTask!=null) && (activity.searchTask.getStatus()==AsyncTask.Status.RUNNING))
				{
					activity.searchTask.cancel(true);
				}
				activity.searchTask=activity.new DealerSearchTask(activity.loadingView);
				activity.searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
				break;
			case 0:
				if ((activity.progressDialog != null) && (activity.progressDialog.isShowing()))
				{
					activity.progressDialog.cancel();
				}
				if (activity.listView != null)
				{
					activity.listView.onRefreshComplete();
				}
				ToastUtils.show(activity, activity.getResources().getString(R.string.dealersdownfailed));
				break;
			case RESTART_WHAT:
				// Clears the old timeout and queued restarts first, so only one timeout is pending
				// when the new one is posted.
				if (activity.handler != null)
				{
					activity.handler.removeCallbacks(activity.timeoutRunnable);
					activity.handler.removeMessages(RESTART_WHAT);
				}
				activity.progressDialog.setMessage(activity.getResources().getString(R.string.query_dealers_loading));
                activity.progressDialog.show();
                activity.handler.postDelayed(activity.timeoutRunnable, QUERY_TIMEOUT_MS);
                activity.startLocating();
				break;
			default:
				break;
			}
		}
		
	}

}

/*
 * Shows the data-update tab: two rows open the offline-download and recent-history screens, a
 * badge marks new offline data, and an ImageCycleView rotates advert images. AdvertTask fetches an
 * advert listing over HTTP. parseAdverts turns each '#'-separated record into an ArticleInfo, and
 * buildImageUrls derives one image URL per record. showResult then hands both lists to the
 * carousel. The adverts and imageUrls fields are shared with the carousel callback, which maps a
 * tapped position back to that advert's link. initViews starts a fetch, onHiddenChanged pauses the
 * carousel or resumes it or refetches, and onDestroyView cancels a running fetch.
 */
package com.torrorix.kd.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.torrorix.kd.R;
import com.torrorix.kd.activity.DownloadAllRCDataActivity;
import com.torrorix.kd.activity.HistoryDataUpdateActivity;
import com.torrorix.kd.activity.KdBrowsersActivity;
import com.torrorix.kd.application.MApplication;
import com.torrorix.kd.bean.ArticleInfo;
import com.torrorix.kd.util.HttpUtil;
import com.torrorix.kd.util.LoadingTask;
import com.torrorix.kd.util.StringUtil;
import com.torrorix.kd.view.ImageCycleView;
import com.torrorix.kd.view.LoadingView;
import com.torrorix.kd.view.UpdateBadge;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/*数据更新Freagment*/
public class UpdateDataFragment extends Fragment implements View.OnClickListener {
	private View rootView = null;
	private Intent intent = null;
	
	private RelativeLayout offlineDownLayout = null;
	private RelativeLayout lastHistoryLayout = null;
	
	private MApplication app = null;
	/**离线下载提示*/
	private UpdateBadge newBadge = null;
	
	/**广告页面实体*/
	private ArrayList<ArticleInfo> adverts = null;
	/**广告地址*/
	private List<String> imageUrls = new ArrayList<String>();
	/**显示对象*/
	private ImageCycleView adView = null;
	/**轮播图片显示配置*/
	private DisplayImageOptions displayOptions = null;
	
	/**异步Task*/
	private AdvertTask advertTask = null;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		  if (rootView == null) {   
			  rootView = inflater.inflate(R.layout.fragment_updatedata, container, false);   
		  }
		  initViews();
		  return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	private void initViews() {
		intent = new Intent();
		app = (MApplication) getActivity().getApplication();
		offlineDownLayout = (RelativeLayout) rootView.findViewById(R.id.offlinedown_ll);
		lastHistoryLayout = (RelativeLayout) rootView.findViewById(R.id.lasthistory_ll);
		adView = (ImageCycleView) rootView.findViewById(R.id.kdadvShowView);
		
		// Carousel options: shadow_article while loading, kd_default_big for empty or failed URLs,
		// memory cache only with no disk cache, RGB_565, scaled to the view, and a 300 ms fade.
		displayOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.shadow_article)
			.showImageForEmptyUri(R.drawable.kd_default_big)
			.showImageOnFail(R.drawable.kd_default_big)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.imageScaleType(ImageScaleType.EXACTLY)
			.cacheInMemory(true)
			.cacheOnDisk(false)
			.considerExifParams(true)
			.displayer(new FadeInBitmapDisplayer(300))
			.build();
		
		offlineDownLayout.setOnClickListener(this);
		lastHistoryLayout.setOnClickListener(this);
		// The badge is attached to the offline-download row. Its text and visibility are set later
		// from app.hasNewOfflineData in onResume and onHiddenChanged.
		newBadge = new UpdateBadge(getActivity(), offlineDownLayout);
		
		// A fetch still running from an earlier onCreateView is cancelled before a new one starts,
		// so only the latest task is left to fill adverts and imageUrls.
		if(advertTask!=null && advertTask.getStatus()==AsyncTask.Status.RUNNING){
			advertTask.cancel(true);
		}
		advertTask = new AdvertTask(null);
		// THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of queuing on
		// the default serial executor. The 0 parameter is never read by loadData.
		advertTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{0});
	}
	
	@Override
	public void onClick(View v) {
        switch (v.getId()) {
		case R.id.offlinedown_ll:	//离线下载
			intent.setClass(getActivity(), DownloadAllRCDataActivity.class);
			getActivity().startActivity(intent);
			getActivity().overridePendingTransition(R.anim.push_in, R.anim.push_out);
			break;
		case R.id.lasthistory_ll:	//最近更新
			intent.setClass(getActivity(), HistoryDataUpdateActivity.class);
			getActivity().startActivity(intent);
			getActivity().overridePendingTransition(R.anim.push_in, R.anim.push_out);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if(hidden){
			// When hidden, rotation is stopped only if at least one image URL has been loaded.
			if (imageUrls != null && imageUrls.size() >= 1 && adView != null) {
				adView.stopCycle();
			}// ad pause
		}else{
			if (app != null) {
				if (app.hasNewOfflineData()) {
					if (newBadge != null) {
						newBadge.setText("New");
						newBadge.show();
					}
				} else {
					if (newBadge != null) {
						newBadge.hide();
					}
				}
			}// remind download upgrade
			// When shown again, a carousel with images restarts. With none, because the last fetch
			// failed or produced nothing, the advert listing is requested again.
			if (imageUrls != null && imageUrls.size() >= 1) {
				adView.startCycle();
			} else {

				// 读取广告页面
				if (advertTask != null && advertTask.getStatus() == AsyncTask.Status.RUNNING) {
					advertTask.cancel(true);
				}
				advertTask = new AdvertTask(null);
				advertTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new Integer[] { 0 });
			}
		}
	}
	
	/**图片轮播监听*/
	private ImageCycleView.ImageCycleCallback adListener = new ImageCycleView.ImageCycleCallback() {
		@Override
		public void onItemClick(int position, View imageView) {
			if(adverts!=null && adverts.size()>0){
				try {
					// Only adverts with a non-empty link open KdBrowsersActivity. Any exception,
					// such as a position outside the list, is swallowed, so the tap simply does
					// nothing.
					if(adverts.get(position).getLink() != null && !adverts.get(position).getLink().equals("")){
					Intent intent = new Intent(getActivity(),KdBrowsersActivity.class);
					intent.putExtra("url",adverts.get(position).getLink());
					getActivity().startActivity(intent);
					}
				} catch (Exception e) {
				}
			}
		}
		@Override
		public void loadImage(String imageURL, ImageView imageView) {
			ImageLoader.getInstance().displayImage(imageURL, imageView, displayOptions);
		}
	};
	
	/**图片轮播字符解析*/
	private ArrayList<ArticleInfo> parseAdverts(String[] advertRecords){
		// Each record is split on commas. 'a,b,c' gives title a, subtitle b and link c, while
		// 'a,b' leaves the link unset. A record with fewer than two fields is still added with
		// nothing set, which keeps positions aligned with the image list.
		ArrayList<ArticleInfo> kdAdverts = new ArrayList<ArticleInfo>();
		for(int i=0 ;i<advertRecords.length;i++){
			ArticleInfo adInfo = new ArticleInfo();
			String[] infos = advertRecords[i].split(",");
			if(infos.length>=2){
				adInfo.setTitle(infos[0]);
				adInfo.setSubtitle(infos[1]);
				if(infos.length>=3){
					adInfo.setLink(infos[2]);
				}
			}
			kdAdverts.add(adInfo);
		}
		return kdAdverts;
	}
	
	/**读取服务器图片地址*/
	private List<String> buildImageUrls(ArrayList<ArticleInfo> adv) {
		// Refills the existing imageUrls list in place and returns it, one URL per advert in the
		// same order, so carousel position i matches adverts.get(i). The title replaces keyID in
		// the template, so a title of 12 yields an image named 12.png.
		if (imageUrls != null) {
			imageUrls.clear();
		}
		for (int i = 0; i < adv.size(); i++) {
			String title = String.valueOf(adv.get(i).getTitle());
			imageUrls.add("http://203.0.113.8:8088/mobileKD/kdImg/Product/keyID.png".replace("keyID", title));
		}
 		return imageUrls;
	}
	
	/**广告*/
	private class AdvertTask extends LoadingTask {
		public AdvertTask(LoadingView loading) {
			super(loading);
		}

		@Override
		protected Integer loadData(Integer... params) {
			// The result is -1 on failure: no response, no '#|' marker, or any exception, which is
			// swallowed. It is 1 when adverts and imageUrls were rebuilt.
			int result = -1;
			try {
				String advUrl = "http://203.0.113.8:8088/mobileKD/advertpage.aspx";
				String response = HttpUtil.get(advUrl);
				if (response != null) {
					if (response.contains("#|")){
						String[] parts = StringUtil.split(response, "#|");
						// Only parts[0] is used. It is split on '#' into advert records, so
						// 'a,b,c#d,e' gives two records.
						String[] advertRecords = parts[0].split("#");	//分割广告条目
						if(advertRecords!=null && advertRecords.length>0){
							adverts = parseAdverts(advertRecords);
							imageUrls = buildImageUrls(adverts);
							result = 1;
						}
					}
				}
			} catch (Exception e) {
			}
			return result;
		}

		@Override
		protected void showResult(Integer result) {
			super.showResult(result);
			boolean empty = false;
			if (result == 1) {
				// A single advert whose title is the empty string means 'no adverts', and the
				// carousel is left without data. Otherwise the carousel gets the URLs, the adverts
				// and adListener.
				if (adverts != null && adverts.size() == 1	&& adverts.get(0).getTitle().equals("")) {
					empty = true;
				}
				if (!empty && imageUrls != null && imageUrls.size() >= 1 && adverts != null) {
					adView.setData(imageUrls, adverts,adListener);
				}
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		//友盟页面session
		MobclickAgent.onPageStart("UpdateDataFragment");
		// This is the same badge refresh as in onHiddenChanged: 'New' shows while the application
		// reports new offline data and is hidden otherwise.
		if (app != null) {
			if (app.hasNewOfflineData()) {
				if (newBadge != null) {
					newBadge.setText("New");
					newBadge.show();
				}
			} else {
				if (newBadge != null) {
					newBadge.hide();
				}
			}
		}// remind download upgrade
		
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("UpdateDataFragment");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The running fetch is cancelled with mayInterruptIfRunning true, so its worker thread is
		// interrupted as the view is torn down.
		if(advertTask!=null && advertTask.getStatus()==AsyncTask.Status.RUNNING){
			advertTask.cancel(true);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}

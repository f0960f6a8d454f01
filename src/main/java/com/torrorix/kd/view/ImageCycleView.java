/*
 * Shows a banner carousel: a ViewPager of images, a row of dot indicators and a subtitle line.
 * setData builds the dots and the adapter and starts a three-second countdown. When the countdown
 * ends the pager moves on one page. Any touch on the pager pauses the countdown, and lifting the
 * finger restarts it. The page-change listener keeps currentIndex, the subtitle and the selected
 * dot in step with the visible page. Images are loaded and clicks handled through
 * ImageCycleCallback, and pages reuse ImageViews that were removed earlier.
 */
package com.torrorix.kd.view;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrorix.kd.R;
import com.torrorix.kd.bean.ArticleInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能：图片轮播
 */
public class ImageCycleView extends LinearLayout {

	private ViewPager viewPager = null;
	private TextView messageView = null;
	private ImageView dotView = null;
	/**
	 * One dot per URL. It stays null until setData, and autoScrollTask does nothing while it is
	 * null.
	 */
	private ImageView[] dotViews = null;
	private int currentIndex = 0;
	private ImagePagerAdapter adapter;
	private ArrayList<ArticleInfo> imageItems = null;
	private ViewGroup dotContainer;
	private Context context;
	private float density;
	private Handler handler = new Handler();
	/**
	 * Moves forward one page and wraps at the dot count: with 3 dots, index 2 becomes 3 and then
	 * 0. The task does not repost itself. The next countdown starts in onPageScrollStateChanged
	 * once the pager settles to idle.
	 */
	private Runnable autoScrollTask = new Runnable() {
		public void run() {
			if(dotViews != null){
				currentIndex++;
				if(currentIndex == dotViews.length  ){
					currentIndex = 0;					
				}
				viewPager.setCurrentItem(currentIndex);
			}	
		}		
	};

	/* 初始化 */
	public ImageCycleView(Context context) {
		this(context, null);
	}

	/* 从配置文件初始化 */
	public ImageCycleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// Used to turn the dot size and padding from dp into pixels.
		density = context.getResources().getDisplayMetrics().density;
		LayoutInflater.from(context).inflate(R.layout.ad_cycle_view, this);
		viewPager = (ViewPager) findViewById(R.id.adv_pager);
		messageView = (TextView) findViewById(R.id.adv_msg);
		viewPager.setOnPageChangeListener(new PageChangeListener());
		// Any action other than ACTION_UP, including cancel, stops the countdown. ACTION_UP
		// restarts it. The listener returns false, so the pager still handles the swipe itself.
		viewPager.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_UP:
					startAutoScroll();
					break;
				default:
					stopAutoScroll();	
					break;
				}
				return false;
			}
		});
		dotContainer = (ViewGroup) findViewById(R.id.viewGroup);
	}

	/**
	 * 装填图片数据
	 * 
	 */
	public void setData(List<String> urlList,ArrayList<ArticleInfo> imageItems,ImageCycleCallback callback) {
		// Clears dots from an earlier setData so they do not build up.
		dotContainer.removeAllViews();
		this.imageItems = imageItems;

		// The dot count comes from urlList. onPageSelected indexes imageItems and dotViews by page
		// position, so imageItems needs at least as many entries as urlList.
		int dotLength = urlList.size();
		dotViews = new ImageView[dotLength];
		// Page 0 gets no onPageSelected, so its subtitle is set here.
		if (imageItems != null && imageItems.size() >= 1 && messageView != null) {
			messageView.setText("" + imageItems.get(0).getSubtitle());
		}

		for (int i = 0; i < dotLength; i++) {
			dotView = new ImageView(context);
			// Sizes are rounded to the nearest pixel. At density 2, 10dp gives 20.5 and then 20px,
			// and the 5dp padding gives 10px.
			int dotSize = (int) (10 * density + 0.5f);
			int dotPadding = (int) (5 * density + 0.5f);
			android.widget.LinearLayout.LayoutParams dotViewLP = new android.widget.LinearLayout.LayoutParams(
					dotSize, dotSize);
			dotView.setLayoutParams(dotViewLP);
			dotView.setPadding(dotPadding, dotPadding, dotPadding, dotPadding);
			dotViews[i] = dotView;
			// Only the first dot starts as selected, to match page 0.
			if (i == 0) {
				dotViews[i].setBackgroundResource(R.drawable.home_img_ratio_selected);
			} else {
				dotViews[i].setBackgroundResource(R.drawable.home_img_ratio);
			}

			dotContainer.addView(dotViews[i]);
		}

		adapter = new ImagePagerAdapter(context, urlList, callback);
		viewPager.setAdapter(adapter);
		startAutoScroll();
	}
	/**
	 * 开始轮播
	 */
	public void startCycle(){
		startAutoScroll();
	}
	/**
	 * 停止轮播
	 */
	public void stopCycle(){
		stopAutoScroll();
	}
	private void startAutoScroll(){
		// Removing before posting keeps at most one pending task, so repeated calls do not stack
		// page changes.
		stopAutoScroll();
		handler.postDelayed(autoScrollTask, 3000);
	}
	private void stopAutoScroll(){
		if(handler != null){
			handler.removeCallbacks(autoScrollTask);
		}						
	}

	@Override
	protected void onDetachedFromWindow() {
		// Cancels the pending task so it does not fire after the view leaves the window.
		stopAutoScroll();
		super.onDetachedFromWindow();
	}
	
	/**
	 * 轮播控件的监听事件
	 */
	private final class PageChangeListener implements ViewPager.OnPageChangeListener {

		public void onPageScrollStateChanged(int state) {
			// Idle follows both a user swipe and the programmatic setCurrentItem. This restart is
			// what keeps the automatic cycle going.
			if(state == ViewPager.SCROLL_STATE_IDLE){
				startAutoScroll();
			}
		}

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		public void onPageSelected(int position) {
			// Keeps the auto-scroll index in step with pages the user picks by swiping.
			currentIndex = position;
			if (messageView != null && imageItems != null) {
				messageView.setText(imageItems.get(position).getSubtitle() + "");
			}
			dotViews[position].setBackgroundResource(R.drawable.home_img_ratio_selected);
			for (int i = 0; i < dotViews.length; i++) {
				if (position != i) {
					 dotViews[i].setBackgroundResource(R.drawable.home_img_ratio);
				}
			}

		}
	}

	/**
	 * 填充ImageCycleView
	 */
	private class ImagePagerAdapter extends PagerAdapter {
		private List<String> urls = new ArrayList<String>();
		private Context context;
		private ImageCycleCallback callback;
		/**
		 * Holds ImageViews released by destroyItem for reuse by instantiateItem.
		 */
		private List<ImageView> recycledViews;

		public ImagePagerAdapter(Context context,
									List<String> urls,
									ImageCycleCallback callback) {
			this.context = context;
			this.urls = urls;
			this.callback = callback;
			this.recycledViews = new ArrayList<ImageView>();
		}

		@Override
		public int getCount() {
			return urls.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			final String url = urls.get(position);
			
			ImageView imageView;
			// A reused view gets a new click listener and tag each time, because it may still hold
			// those of an older position.
			if (recycledViews.isEmpty()) {
				imageView = new ImageView(context);
				imageView.setLayoutParams(new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			} else {
				imageView = recycledViews.remove(0);
			}
			imageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					callback.onItemClick(position,v);
				}
			});
			imageView.setTag(url);
			container.addView(imageView);
			// Loading is left to the callback. The view is already in the container and carries
			// its URL as its tag.
			callback.loadImage(url, imageView);

			return imageView;
		}

		/**
		 * Instead of being discarded, the page's view goes into the reuse pool.
		 */
		public void destroyItem(ViewGroup container, int position, Object object) {
			ImageView view = (ImageView) object;
			container.removeView(view);
			recycledViews.add(view);
		}
	}

	/**
	 * 轮播图，图片点击回调类
	 */
	public interface ImageCycleCallback{
		/**
		 * loadImage fills the given view from the URL. onItemClick receives the page position and
		 * the clicked view.
		 */
		public void loadImage(String url,ImageView imageView);
		public void onItemClick(int position,View v);
	}
}

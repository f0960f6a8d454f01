/*
 * Shows a sliding banner of advert images: it fetches the advert list over HTTP, builds one image
 * and one dot per advert, and moves to the next page on a timer. Construction runs initAdvertising
 * and then startAutoScroll. initAdvertising sets the image options and starts LoadAdvTask, and
 * startAutoScroll starts ticking on a background scheduler, but the ticks do nothing until the
 * ViewPager exists. The load task fills adverts, imageUrls and slideCount, and its result hook
 * calls initViews, which inflates the layout and attaches SlideAdapter and PageChangeListener.
 * Each tick advances currentIndex and posts to handler, which moves the pager; detaching shuts the
 * scheduler down and reattaching starts a new one.
 */
package com.torrorix.kd.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.torrorix.kd.R;
import com.torrorix.kd.activity.KdBrowsersActivity;
import com.torrorix.kd.bean.ArticleInfo;
import com.torrorix.kd.util.HttpUtil;
import com.torrorix.kd.util.LoadingTask;
import com.torrorix.kd.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 幻灯片控件
 */
public class AdSlideshowView extends FrameLayout 
{

	public static final boolean ENABLED = true;// 是否启动幻灯片
	
	private ViewPager viewPager;
	private List<ImageView> imageViews;// 滑动的图片集合
	private List<View> dotViews;// 焦点选择的点集合

	private ScheduledExecutorService scheduler;
	private Context context;//上下文,必须传入

	private String[] imageUrls;// 图片地址集合
	private ImageLoader imageLoader = ImageLoader.getInstance();// 图片加载对象
	private DisplayImageOptions displayOptions = null;// 显示时图片的一些设置

	/**
	 * Overwritten with the number of image URLs once a load succeeds; the 5 only holds before
	 * that.
	 */
	private int slideCount = 5;// 幻灯片数量
	private static final int DEFAULT_COUNT = 5;// 默认幻灯数量
	/**
	 * Written by AutoScrollTask on the scheduler thread and by onPageSelected; handler reads it to
	 * choose the page to show.
	 */
	private int currentIndex = 0;// 幻灯片当前的位置
	private TextView msgView = null;// 文字信息显示框
	private ArrayList<ArticleInfo> adverts = null;// 广告实体
	private LoadAdvTask loadTask = null;// 下载广告任务

	/**
	 * 构造函数，初始化广告并开始自动播放
	 */
	public AdSlideshowView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		this.context = context;//给context赋值
		initAdvertising();
		startAutoScroll();
	}

	/**
	 * 构造函数
	 */
	public AdSlideshowView(Context context) 
	{
		this(context, null);
	}

	/*
	 * 构造函数
	 */
	public AdSlideshowView(Context context, AttributeSet attrs) 
	{
		this(context, attrs, 0);
	}

	/**
	 * 开始自动播放
	 */
	private void startAutoScroll() 
	{

		// A new scheduler is made on each call because one that has been shut down accepts no more
		// tasks. The first tick comes after 1 second, then one every 6 seconds.
		scheduler = Executors.newSingleThreadScheduledExecutor();
		scheduler.scheduleAtFixedRate(new AutoScrollTask(), 1, 6, TimeUnit.SECONDS);
	}

	/*
	 * 停止自动播放
	 */
	private void stopAutoScroll() 
	{
		if (scheduler != null) {
			scheduler.shutdown();
		}
	}

	@Override
	protected void onAttachedToWindow() 
	{
		super.onAttachedToWindow();
		// Started again when a view detached earlier comes back.
		if (scheduler.isShutdown()) {
			startAutoScroll();
		}
	}

	@Override
	protected void onDetachedFromWindow() 
	{
		// Shutting down ends the scheduler's thread while the view is off the window;
		// onAttachedToWindow builds a new one.
		stopAutoScroll();
		super.onDetachedFromWindow();
	}
	
	/**
	 * Wraps paging around at either end and keeps the caption and the dots in step with the
	 * selected page.
	 */
	private class PageChangeListener implements ViewPager.OnPageChangeListener 
	{
		/**
		 * Set when a page change starts settling and cleared when a drag begins. It stays true
		 * through idle, so reaching idle with it false means a drag ended without any page change.
		 */
		boolean isSettling = false;

		@Override
		public void onPageScrollStateChanged(int state) 
		{
			switch (state) 
			{
			case ViewPager.SCROLL_STATE_DRAGGING:// 手势滑动中
				isSettling = false;
				break;
			case ViewPager.SCROLL_STATE_SETTLING:// 界面切换中
				isSettling = true;
				break;
			// Example with 3 pages: a leftward drag on page 2 cannot move, so nothing settles,
			// idle arrives with isSettling false, and the pager jumps to page 0. A rightward drag
			// on page 0 jumps to page 2 in the same way.
			case ViewPager.SCROLL_STATE_IDLE:// 滑动结束，即切换完毕或者加载完毕

				// 当前为最后一张，此时从右向左滑，则切换到第一张
				if ((viewPager.getCurrentItem() == viewPager.getAdapter().getCount() - 1)
						&& !isSettling) 
				{
					viewPager.setCurrentItem(0);
				}
				// 当前为第一张，此时从左向右滑，则切换到最后一张
				else if (viewPager.getCurrentItem() == 0 && !isSettling) 
				{
					viewPager.setCurrentItem(viewPager.getAdapter().getCount() - 1);
				}
				break;
			}
		}

		/**
		 * 页面被选中时调用
		 */
		@Override
		public void onPageSelected(int index) 
		{
			// Keeping currentIndex in sync means the next automatic tick continues from the page
			// the user picked.
			currentIndex = index;

			if (msgView != null) {
				// adverts, imageViews and dotViews share one index per page, because initViews
				// builds them in advert order.
				msgView.setText("" + adverts.get(index).getSubtitle());
			}
			for (int i = 0; i < dotViews.size(); i++) 
			{
				if (i == index) {
					dotViews.get(index).setBackgroundResource(R.drawable.dot_focus);
				}
				else 
				{
					dotViews.get(i).setBackgroundResource(R.drawable.dot_blur);
				}
			}
		}

		/**
		 * 当当前页面被滑动时调用
		 */
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// 未使用
		}

	}

	/**
	 * 执行轮播图切换任务
	 */
	private class AutoScrollTask implements Runnable 
	{
		@Override
		public void run() 
		{
			// viewPager stays null until initViews runs after a successful load, so early ticks
			// end here.
			if (viewPager == null || imageViews.isEmpty())
			{
				return;// 广告尚未加载
			}
			synchronized (viewPager) 
			{
				// Example with 3 images: index 2 becomes (2 + 1) % 3 = 0, which wraps to the first
				// page.
				currentIndex = (currentIndex + 1) % imageViews.size();
				// The tick only posts an empty message. handler was created on the thread that
				// built the view, and it makes the actual page move there.
				handler.obtainMessage().sendToTarget();
			}
		}

	}

	/**
	 * 轮播图片适配器
	 */
	private class SlideAdapter extends PagerAdapter 
	{
		@Override
		public int getCount() 
		{
			// One page for each ImageView that initViews built.
			return imageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) 
		{
			return view == object;
		}
		// 加载图片并设置点击跳转
		@Override
		public Object instantiateItem(View container, final int position) 
		{
			// Each position reuses its own ImageView from initViews. Its tag holds the image URL,
			// which imageLoader loads into it with displayOptions.
			ImageView imgView = imageViews.get(position);
			imageLoader.displayImage("" + imgView.getTag(), imgView,displayOptions);
			
			((ViewPager) container).addView(imageViews.get(position));
			imgView.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// Clicking opens the advert's link in the in-app browser. Adverts with
					// no link, or an empty link, do nothing.
					if (adverts != null && adverts.size() > 0) 
					{
						try 
						{
							// The listener captures position, so it reads the advert behind the
							// image that was clicked.
							if (adverts.get(position).getLink() != null
									&& !adverts.get(position).getLink().equals("")) 
							{
								Intent intent = new Intent(context, KdBrowsersActivity.class);
								intent.putExtra("url", adverts.get(position).getLink());
								context.startActivity(intent);
							}
						}
						catch (Exception e) {
							
						}
					}
				}
			});
			// The returned view is the key that isViewFromObject compares against, and the same
			// view is the one destroyItem removes.
			return imageViews.get(position);
		}
		
		@Override
		public void destroyItem(View container, int position, Object object) 
		{
			((ViewPager) container).removeView(imageViews.get(position));
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	};
	
	/**
	 * Handler传递消息
	 */
	private Handler handler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			// currentIndex was already advanced by AutoScrollTask; this only applies it to the
			// pager.
			viewPager.setCurrentItem(currentIndex);
		}

	};

	/**
	 * 初始化广告
	 */
	private void initAdvertising()
	{
		// Both lists must exist before startAutoScroll runs, because AutoScrollTask calls isEmpty
		// on imageViews.
		imageViews = new ArrayList<ImageView>();
		dotViews = new ArrayList<View>();
		
		// 显示图片的配置
		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.shadow_article)
				.showImageForEmptyUri(R.drawable.kd_default_big)
				.showImageOnFail(R.drawable.kd_default_big)
				.bitmapConfig(Bitmap.Config.RGB_565)// 图片格式
				.imageScaleType(ImageScaleType.EXACTLY)
				.cacheInMemory(true)
				.cacheOnDisk(false)
				.considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300))
				.build();
		// An earlier load that is still running is cancelled, so two tasks don't both write
		// adverts and imageUrls.
		if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
			loadTask.cancel(true);
		}
		loadTask = new LoadAdvTask(null);
		// Runs on AsyncTask's shared thread pool rather than the serial default executor.
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
	}
	
	/**
	 * 解析返回的广告
	 * @param advArray 广告字符串数组
	 * @return 广告实体集合
	 */
	private ArrayList<ArticleInfo> parseAdverts(String[] advArray)
	{
		// Example: the records "a,b,c" and "d,e" give two adverts, the second with no link. A
		// record with fewer than two fields still adds an advert with nothing set, so the list
		// size equals advArray.length.
		ArrayList<ArticleInfo> value = new ArrayList<ArticleInfo>();
		for (int i = 0; i < advArray.length; i++) 
		{
			ArticleInfo info = new ArticleInfo();
			String advTemp[] = advArray[i].split(",");//标题，描述，网址
			if(advTemp.length >= 2)
			{
				info.setTitle(advTemp[0]);
				info.setSubtitle(advTemp[1]);
				if(advTemp.length >= 3)
					info.setLink(advTemp[2]);
			}
			value.add(info);
		}
		return value;
	}
	
	/**
	 * 构建imageUrls
	 * @param advItem	广告实体
	 */
	private String[] buildImageUrls(ArrayList<ArticleInfo> advItem)
	{
		// One URL per advert, in the same order, so image i matches advert i.
		String imageValue[] = new String[advItem.size()];
		for (int i = 0; i < advItem.size(); i++) 
		{
			imageValue[i] = "http://203.0.113.8:8088/mobileKD/kdImg/Product/keyID.png";
			// The advert title replaces the "keyID" placeholder in the image path, taken literally.
			imageValue[i] = imageValue[i].replace("keyID", String.valueOf(advItem.get(i).getTitle()));
		}
		return imageValue;
	}

	/**
	 * 初始化Views等UI
	 */
	private void initViews(Context context) 
	{
		// With no URLs nothing is built, and viewPager stays null.
		if(imageUrls == null || imageUrls.length == 0)
		{
			return;
		}
		// The layout is inflated into this view itself. If no adv_msg view is found, msgView is
		// null, and every caption update checks for that.
		msgView = (TextView) LayoutInflater.from(context).inflate(R.layout.layout_advslideshow, this, true).findViewById(R.id.adv_msg);
		// With a single advert there is no page change to fire onPageSelected, so the caption is
		// set here.
		if(adverts != null && adverts.size() == 1 && msgView != null)
		{
			msgView.setText("" + adverts.get(0).getSubtitle());
		}
		
		LinearLayout dotLayout = (LinearLayout) findViewById(R.id.dotLayout);
		// Cleared first so that each advert ends up with exactly one dot.
		dotLayout.removeAllViews();

		for (int i = 0,j = imageUrls.length; i < j; i++) 
		{
			ImageView view = new ImageView(context);
			// The tag carries the URL to instantiateItem, which loads the image only when the page
			// is created.
			view.setTag(imageUrls[i]);
			if (i == 0)
			{// 给一个默认图片
				view.setBackgroundResource(R.drawable.shadow_article);
			}
			view.setScaleType(ImageView.ScaleType.FIT_XY);
			imageViews.add(view);
			// Dots start with no background; onPageSelected gives them the focus or blur drawable.
			ImageView dotView = new ImageView(context);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// The margins are raw pixels, not density-scaled units.
			layoutParams.leftMargin = 4;
			layoutParams.rightMargin = 4;
			dotLayout.addView(dotView, layoutParams);
			dotViews.add(dotView);
		}

		viewPager = (ViewPager) findViewById(R.id.viewPager);
		viewPager.setFocusable(true);

		// The adapter and listener are attached only after both lists are full, because getCount
		// and onPageSelected read them.
		viewPager.setAdapter(new SlideAdapter());
		viewPager.setOnPageChangeListener(new PageChangeListener());

	}

	/*
	 * 图片回收
	 */
	private void recycleImages() 
	{
		for (int i = 0; i < slideCount; i++) 
		{
			Drawable draw = imageViews.get(i).getDrawable();
			if (draw != null) {
				draw.setCallback(null); 
			}
		}
	}

	/**
	 * 下载广告信息
	 */
	private class LoadAdvTask extends LoadingTask 
	{
		public LoadAdvTask(LoadingView lv) {
			super(lv);
		}

		@Override
		protected Integer loadData(Integer... params) 
		{
			// -1 marks failure; showResult builds views only when it gets 1.
			Integer value = -1;
			String advUrl = "http://203.0.113.8:8088/mobileKD/advertpage.aspx";
			try 
			{
				String result = HttpUtil.get(advUrl);
				// Expected reply: records separated by "#", each record "title,subtitle,link",
				// ending at the first "#|". Only the text before that marker is used, so
				// "a,b,c#d,e#|x" yields the records "a,b,c" and "d,e".
				if (result != null && result.contains("#|")) 
				{
					String advText[] = StringUtil.split(result, "#|");
					String advArray[] = advText[0].split("#");
					if(advArray != null && advArray.length > 0)
					{
						adverts = parseAdverts(advArray);
						imageUrls = buildImageUrls(adverts);
						// Keeps slideCount equal to the number of images actually built.
						slideCount = imageUrls.length;
						value = 1;
					}
				}
			}
			catch (Exception e) {
				
			}
			return value;
		}

		@Override
		protected void showResult(Integer result) 
		{
			super.showResult(result);
			if(result == 1)
			{
				// The slideshow is skipped only when exactly one advert came back and its title is
				// empty. Any other count, or a non-empty title, builds it.
				if(adverts == null || adverts.size() != 1 || !adverts.get(0).getTitle().equals(""))
					initViews(context);
			}
		}
	}

}

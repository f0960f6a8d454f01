/*
 * Shows one product picked from the grouped product list. It reads the product bean and its group
 * title from the launching intent's extras, fills the name, remark and group labels, and loads the
 * product picture by id through the shared image loader. Back, by button or key, finishes with the
 * back animation. The activity registers itself with the application during setup and removes
 * itself in onDestroy.
 */
package com.torrorix.kd.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.torrorix.kd.R;
import com.torrorix.kd.bean.UserInfo;
import com.umeng.analytics.MobclickAgent;

/**
 * 推出新产品 --- 详情
 */
public class KdNewProductDetailActivity extends BaseSwipeBackActivity implements
		View.OnClickListener {

	/**
	 * Extra keys: the group screen puts the tapped product under BEAN_EXTRA and its group title
	 * under GROUP_EXTRA before starting this activity.
	 */
	public static final String BEAN_EXTRA = "beantag";
	public static final String GROUP_EXTRA = "grouptag"; 
	
	private UserInfo product = null;
	private String groupName = ""; 
	private Intent launchIntent = null;
	private TextView nameText; 
	private TextView noteText = null;
	 
	private DisplayImageOptions imageOptions = null;
	private ImageView imageView = null; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		statusBarHelper.setTranslucentStatus(true);
		statusBarHelper.setTintResource(R.color.title_bg);
		setContentView(R.layout.activity_kdnewproductdetail);
		initViews();
	}

	@SuppressLint("NewApi")
	private void initViews() {
		launchIntent = getIntent();
		if (launchIntent != null) {
			Bundle bundle = launchIntent.getExtras();
			if (bundle != null) {
				// product stays null when the extras lack it; the labels and picture then keep
				// their layout defaults.
				product = (UserInfo) bundle.getSerializable(BEAN_EXTRA);
				groupName = bundle.getString(GROUP_EXTRA);
			}
		}

		// The same placeholder is used while loading, for an empty URI and on failure. RGB_565
		// uses two bytes per pixel instead of four, and pictures are cached in memory and on disk
		// with a 300 ms fade-in.
		imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.kd_default_small)
				.showImageForEmptyUri(R.drawable.kd_default_small)
				.showImageOnFail(R.drawable.kd_default_small)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300)).build();
		
		nameText = (TextView) findViewById(R.id.headproduct_name);  
		noteText = (TextView) findViewById(R.id.proNote_text);
		imageView = (ImageView) findViewById(R.id.iamge);
		findViewById(R.id.backid).setOnClickListener(this);
		
		if(product != null){
			((TextView) findViewById(R.id.groups_tv)).setText(groupName+"");
			nameText.setText(product.getName());
			noteText.setText(product.getRemark());
			// The picture URL comes from the product id; for example, id 42 yields a file named
			// 42.png.
			ImageLoader.getInstance().displayImage(buildImageUrl(product.getProductId()), imageView, imageOptions);
		}
		
		// Registration here is paired with removeActivity in onDestroy; keep both or neither.
		if(app != null){
			app.addActivity(KdNewProductDetailActivity.this);
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.backid:
			this.finish();
			// Called after finish so the exit uses the back animation instead of the default
			// transition.
			overridePendingTransition(R.anim.activity_back,
					R.anim.activity_finish);
			break;

		default:
			break;
		}

	}
	
	/**
	 * replaceAll takes "keyID" as a regex, and it has no special characters, so each occurrence
	 * becomes the decimal id: 7 gives a path ending in 7.png.
	 */
	private String buildImageUrl(int num) { 
		String url = "http://203.0.113.8:8088/mobileKD/kdImg/Product/keyID.png";
		url = url.replaceAll("keyID", String.valueOf(num));
		return url;
	} 
	 
	@Override
	public void onBackPressed() {
		 
		this.finish();

		overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the call in onPause so the analytics agent counts the time this page is
		// visible.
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
		
		if(app != null){
			app.removeActivity(KdNewProductDetailActivity.this);
		}
	}

	 
}

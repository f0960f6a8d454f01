package com.torrorix.kd.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torrorix.kd.R;
import com.torrorix.kd.util.HttpUtil;
import com.umeng.analytics.MobclickAgent;

/**
 * @ClassName: KdBrowsersActivity 
 * @Description: 网页浏览界面
 */
public class KdBrowsersActivity extends BaseActivity {

	/**
	 * Callers put the page address under this extra key.
	 */
	public static final String URL_KEY = "url";//intent extra
	
	ProgressBar progressBar = null;
	String url = null;
	WebView webView = null;
	ImageView backButton = null;
	TextView titleText = null;
	ImageView menuIcon = null;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		statusBarHelper.setTranslucentStatus(true);
		statusBarHelper.setTintResource(R.color.title_bg);
		setContentView(R.layout.activity_kdbrowser_url);
		
		url = getIntent().getStringExtra(URL_KEY);
		
		if(app != null){
			app.addActivity(this);
		}
		checkUrl();
		if (isFinishing()) {
			return;
		}
		initWebView();
	}
	
	/**
	 * @Description: 检查URL
	 */
	private void checkUrl(){
		// finish() does not stop onCreate; onCreate then returns before initWebView, whose views
		// finish() has already removed.
		if(TextUtils.isEmpty(url)) {
		  finish();
		}
		// Only a "www" prefix is completed; any other address without a scheme is passed on
		// unchanged.
		if (url != null && url.startsWith("www")) {
		  url = "http://" + url;
		}
	}

	@SuppressLint("SetJavaScriptEnabled") 
	private void initWebView(){
		backButton = (ImageView)findViewById(R.id.backid);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
			}
		});
		
		
		progressBar = (ProgressBar) findViewById(R.id.comm_load_url_bar);
		webView = (WebView) findViewById(R.id.comm_webview);
		// JavaScript and DOM storage are turned on so scripted pages work inside the view.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		//如果不设置WebViewClient，请求会跳转系统浏览器  
		webView.setWebViewClient(new WebViewClient(){
		  @Override  
		  public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Web links load here with zoom controls turned on. Any other scheme, such as a phone
			// or mail link, is handed to the system with ACTION_VIEW. A failure such as no
			// matching app is ignored, and returning true keeps the web view from loading the link
			// itself.
			if (url.startsWith("http:") || url.startsWith("https:") ) {
			  webView.getSettings().setBuiltInZoomControls(true);  
			  view.loadUrl(url);  
			  return false;
			}
			try {  
			  Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));  
			  startActivity(intent);  
			} catch(Exception e) {
			  
			}  
			return true;
		  };    
		});
		webView.setWebChromeClient(new WebChromeClient(){
		  @Override  
		  public void onProgressChanged(WebView view, int newProgress) {
			// The bar is shown again on every progress change and hidden once progress reaches
			// 100.
			progressBar.setVisibility(View.VISIBLE);  
			progressBar.setProgress(newProgress);  
			if (newProgress == 100) {
			  progressBar.setVisibility(View.GONE);  
			}
		  };
		});
		webView.loadUrl(HttpUtil.resolve(url));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// The null checks matter because onCreate returns before initWebView when the address was
		// empty.
		if(webView != null){
			this.webView.onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		if(webView != null){
			this.webView.onPause();			
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(webView != null) {
			webView.setVisibility(View.GONE);
			// Passing true also removes the cache files on disk.
			webView.clearCache(true);
			webView.removeAllViews();  
		}
		if(app != null){
			app.removeActivity(this);
		}
	}
	
	/**
	 * Removing every view from the decor view empties the window before the activity finishes, on
	 * every finish path, including the back button and the empty-address check.
	 */
	@Override
	public void finish() {  
	  ((ViewGroup) getWindow().getDecorView()).removeAllViews();  
	  super.finish();  
	}
}

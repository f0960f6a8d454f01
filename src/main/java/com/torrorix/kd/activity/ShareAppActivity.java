/*
 * Shares the app through the ShareSDK one-key share dialog, with a JPEG capture of this screen
 * attached. Tapping the share image hides the back button, the share image and two text views. It
 * then saves the bitmap from StringUtil.takeScreenshot to shareImagePath, shows the views again
 * and opens the share dialog, which reads its image from that same path. At start the activity
 * finishes with a toast if external storage is not mounted. It registers with app when created,
 * removes itself when destroyed, and reports each resume and pause to Umeng analytics.
 */
package com.torrorix.kd.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.torrorix.kd.R;
import com.torrorix.kd.util.StringUtil;
import com.torrorix.kd.util.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShareAppActivity extends BaseSwipeBackActivity implements View.OnClickListener {
	private TextView shareText3View;
	private ImageView backButton = null;
	private ImageView shareImageView = null;
	private TextView shareText2View = null;
	private String shareImageFileName = "/kdcontrol_shareapp.jpg";
	/**
	 * This path is where saveBitmap overwrites the capture and where shareApp points the dialog,
	 * so the two must stay in step.
	 */
	private String shareImagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/AppEntry/"
			+ shareImageFileName;
	private File shareDir = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		statusBarHelper.setTranslucentStatus(true);
		statusBarHelper.setTintResource(R.color.title_bg);
		setContentView(R.layout.activity_shareapp);

		initViews();
	}

	private void initViews() {
		backButton = (ImageView) findViewById(R.id.backid);
		shareImageView = (ImageView) findViewById(R.id.share_iv);
		shareText2View = (TextView) findViewById(R.id.woshare2Tv);
		shareText3View = (TextView) findViewById(R.id.woshare3Tv);
		backButton.setOnClickListener(this);
		shareImageView.setOnClickListener(this);

		// finish() does not stop this method, so the app registration below still runs when
		// storage is missing.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			shareDir = new File(Environment.getExternalStorageDirectory() + "/AppEntry/");
			if (!shareDir.exists()) {
				shareDir.mkdir();
			}
		} else {
			ToastUtils.show(ShareAppActivity.this, getResources().getString(R.string.sd_error));
			this.finish();
		}
		if (app != null) {
			app.addActivity(ShareAppActivity.this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backid:
			ShareAppActivity.this.finish();
			overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
			break;
		case R.id.share_iv:
			// 截图时隐藏按钮和文字
			backButton.setVisibility(View.GONE);
			shareImageView.setVisibility(View.GONE);
			shareText2View.setVisibility(View.GONE);
			shareText3View.setVisibility(View.GONE);
			// The views come back only after saveBitmap returns, and shareApp runs last so that
			// the dialog reads the file just written.
			saveBitmap(StringUtil.takeScreenshot(ShareAppActivity.this));
			backButton.setVisibility(View.VISIBLE);
			shareImageView.setVisibility(View.VISIBLE);
			shareText2View.setVisibility(View.VISIBLE);
			shareText3View.setVisibility(View.VISIBLE);
			shareApp();
			break;
		default:
			break;
		}
	}

	private void shareApp() {
		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();
		// 关闭sso授权
		oks.disableSSOWhenAuthorize();
		oks.setTitle(getString(R.string.app_name));
		oks.setTitleUrl(getResources().getString(R.string.share_url));
		oks.setText(getResources().getString(R.string.woshare_msg2) + "\r\n\r\n"
				+ getResources().getString(R.string.woshare_msg3));
		// If the write failed, deleteFile may already have removed the older capture, so no image
		// may be at this path.
		oks.setImagePath(shareImagePath);
		oks.setComment("");
		oks.setSite(getString(R.string.app_name));
		oks.setSiteUrl("http://www.sharesite.example/");

		// The dialog calls this for each chosen platform before sending, and it edits that
		// platform's params only. Platforms other than the two named keep the full title, text and
		// links.
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
			@Override
			public void onShare(Platform platform, cn.sharesdk.framework.Platform.ShareParams paramsToShare) {
				// QQ不带文本和标题链接，微信不带url
				if ("QQ".equals(platform.getName())) {
					paramsToShare.setText(null);
					paramsToShare.setTitleUrl(null);

				} else if ("Wechat".equals(platform.getName())) {
					paramsToShare.setUrl(null);

				}
			}
		});
		// 启动分享GUI
		oks.show(this);
	}

	/**
	 * Function：写图片到文件 Input：bitmap：图像数据
	 */
	private void saveBitmap(Bitmap bitmap) {
		// The folder check is repeated here in case the folder was removed after the screen
		// opened. mkdir creates only the last folder level.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File dir = new File(Environment.getExternalStorageDirectory() + "/AppEntry/");
			if (!dir.exists()) {
				dir.mkdir();
			}
		}
		FileOutputStream fos = null;
		File file = new File(shareImagePath);
		// The old capture is removed before the new one is written. deleteFile does nothing unless
		// storage is mounted and the path is an existing regular file.
		ShareAppActivity.deleteFile(file);
		try {
			fos = new FileOutputStream(file);
			// compressBitmap builds the whole JPEG in memory, and it is written in one call.
			fos.write(compressBitmap(bitmap));
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			try {
				fos.close();
			} catch (IOException closeError) {
			}
		}
	}

	/**
	 * Function：删除文件 Input：file：文件
	 */
	private static void deleteFile(File file) {
		if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
			if (file.exists() && file.isFile()) {
				file.delete();
			}
		}
	}

	/**
	 * Function：把图像压缩成JPEG Input：bitmap：图像数据 Output：JPEG数据
	 */
	private byte[] compressBitmap(Bitmap bitmap) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Quality 100 gives the least JPEG loss. The byte stream is held in memory only, so it
		// needs no closing.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		return baos.toByteArray();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(ShareAppActivity.this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(ShareAppActivity.this);
	}

	@Override
	public void onBackPressed() {
		// The back key closes the screen with the same exit animation as the back button.
		ShareAppActivity.this.finish();
		overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This pairs with the addActivity call in initViews.
		if (app != null) {
			app.removeActivity(ShareAppActivity.this);
		}
	}
}

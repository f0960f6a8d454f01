package com.torrorix.kd.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.torrorix.kd.R;
import com.torrorix.kd.util.StringUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crops a picked picture to the home banner's shape. Takes the source file in extra "path"; on
 * confirm it saves a centred crop of the banner's aspect ratio to CUT_IMAGE_PATH and returns
 * RESULT_OK with that path in extra "path".
 */
public class CutPictureAty extends BaseActivity implements View.OnClickListener {
	/** The cropped banner; the home page shows it instead of the server's banner while it exists. */
	public static final String CUT_IMAGE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ "/AppEntry/kdcontrol_cutimage.jpg";
	/** Height of the home banner (ShowView), which is as wide as the screen. */
	private static final float BANNER_HEIGHT_DIP = 160.0F;
	private Bitmap picture = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		statusBarHelper.setTranslucentStatus(true);
		statusBarHelper.setTintResource(R.color.title_bg);
		setContentView(R.layout.cut_image);
		initViews();
	}

	private void initViews() {
		findViewById(R.id.cancle).setOnClickListener(this);
		findViewById(R.id.determine_btn).setOnClickListener(this);
		String path = getIntent().getStringExtra("path");
		// Without a "path" extra, picture stays null and confirm only closes the screen.
		if (path != null) {
			// Camera pictures are far larger than the screen: decode at about screen width.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// The first pass reads only the size and decodes no pixels.
			BitmapFactory.decodeFile(path, options);
			// Integer ratio: a 4000px-wide file on a 1080px screen gives 3, which the decoder
			// rounds down to 2. Pictures narrower than the screen give 0, raised to 1.
			options.inSampleSize = Math.max(1, options.outWidth / StringUtil.getScreenWidth(this));
			options.inJustDecodeBounds = false;
			// Null if the file cannot be decoded; then no image is shown and confirm saves
			// nothing.
			picture = BitmapFactory.decodeFile(path, options);
		}
		if (picture != null) {
			((ImageView) findViewById(R.id.img)).setImageBitmap(picture);
		}
		if (app != null) {
			app.addActivity(this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancle:
			finish();
			overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
			break;
		case R.id.determine_btn:
			// RESULT_OK is set only when the file was written. Otherwise finish() returns
			// RESULT_CANCELED, which is the default.
			if (picture != null && saveCrop()) {
				Intent data = new Intent();
				data.putExtra("path", CUT_IMAGE_PATH);
				setResult(RESULT_OK, data);
			}
			finish();
			overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
			break;
		default:
			break;
		}
	}

	/**
	 * Writes the largest centred part of the picture that has the banner's aspect ratio (screen
	 * width : 160dp) to CUT_IMAGE_PATH as a JPEG. Returns false if the file could not be written.
	 */
	private boolean saveCrop() {
		// Banner width over height. For a 1080px screen at density 3.0, 160dp is 480px, so the
		// ratio is 2.25.
		float ratio = (float) StringUtil.getScreenWidth(this) / StringUtil.dipToPx(this, BANNER_HEIGHT_DIP);
		int width = picture.getWidth();
		int height = picture.getHeight();
		// Keep the full height if the picture is too wide, else the full width. For 1080x1440 at
		// ratio 2.25, the height becomes 480.
		if (width > height * ratio) {
			width = (int) (height * ratio);
		} else {
			height = (int) (width / ratio);
		}
		// The offsets centre the crop; 1080x480 from 1080x1440 starts at (0, 480).
		Bitmap crop = Bitmap.createBitmap(picture, (picture.getWidth() - width) / 2,
				(picture.getHeight() - height) / 2, width, height);
		File file = new File(CUT_IMAGE_PATH);
		// The result of mkdirs is not checked. If the folder is still missing, FileOutputStream
		// throws and this returns false.
		file.getParentFile().mkdirs();
		try {
			FileOutputStream fos = new FileOutputStream(file);
			// Quality 100, so the banner is saved with the least JPEG loss.
			crop.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();
			return true;
		} catch (IOException e) {
			return false;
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
		if (app != null) {
			app.removeActivity(this);
		}
	}
}

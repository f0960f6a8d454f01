/*
 * Shows a text description chosen by the int extra FLAG_TAG_EXTRA, which is read once in
 * initViews. The screen registers itself with app on creation and removes itself in onDestroy. The
 * back icon and the back key both just finish the screen with the back animation.
 */
package com.torrorix.kd.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torrorix.kd.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 软件的一些基本描述
 */
public class FunDescriptionActivity extends BaseSwipeBackActivity implements
		View.OnClickListener {
	private TextView descriptionView = null;
	private int flagType = 0;
	public static String FLAG_TAG_EXTRA = "flagtag";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		statusBarHelper.setTranslucentStatus(true);
		statusBarHelper.setTintResource(R.color.title_bg);//设置背景颜色
		setContentView(R.layout.activity_fundescription);
		initViews();
	}

	private void initViews() {
		// A missing extra gives 0, which, like any value outside 1 to 4, goes to the default
		// branch and keeps the text the layout sets.
		flagType = getIntent().getIntExtra(FLAG_TAG_EXTRA, 0);
		descriptionView = (TextView) findViewById(R.id.fundes_Tv);

		findViewById(R.id.backid).setOnClickListener(this);
		if (app != null) {
			app.addActivity(this);
		}

		switch (flagType) {
		case 4:
			descriptionView.setText("");
			break;
		case 3:
			descriptionView.setText("");
			break;
		case 2:
			descriptionView.setText("");
			break;
		case 1:
			descriptionView.setText("");
			break;

		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backid:
			finish();
			overridePendingTransition(R.anim.activity_back,
					R.anim.activity_finish);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Umeng session tracking, paired with MobclickAgent.onPause in onPause.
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
		// Pairs with the app.addActivity call in initViews.
		if (app != null) {
			app.removeActivity(this);
		}
	}
}

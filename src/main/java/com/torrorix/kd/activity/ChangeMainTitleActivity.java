/*
 * Lets the user edit a main title kept in SettingsPrefs under the "torrorix_kdcn_saveUser" store.
 * The edit field is filled with the stored value, and the confirm button writes the text back
 * before closing with result code 1. The back arrow, the cancel button and the system back key
 * close without saving. All three exits use the same activity_back/activity_finish animation pair,
 * and analytics sessions are opened in onResume and closed in onPause.
 */
package com.torrorix.kd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.torrorix.kd.R;
import com.torrorix.kd.storage.SettingsPrefs;
import com.torrorix.kd.util.StringUtil;
import com.torrorix.kd.view.ClearEditText;
import com.umeng.analytics.MobclickAgent;

public class ChangeMainTitleActivity extends BaseSwipeBackActivity implements View.OnClickListener{
	private ImageView backView = null;
	private ClearEditText titleEdit = null;
	private Button cancleButton = null,confirmButton = null;
	private SettingsPrefs userPrefs = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		statusBarHelper.setTranslucentStatus(true);
		statusBarHelper.setTintResource(R.color.title_bg);
		setContentView(R.layout.activity_changemaintitle);
		initViews();
	}
	
	private void initViews(){
		backView = (ImageView) findViewById(R.id.backid);
		userPrefs = new SettingsPrefs(getApplicationContext(), "torrorix_kdcn_saveUser");
		titleEdit = (ClearEditText)findViewById(R.id.maintitle_edit);
		cancleButton = (Button) findViewById(R.id.cancle_btn);
		confirmButton =(Button) findViewById(R.id.determine_btn);
		backView.setOnClickListener(this);
		cancleButton.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
		if (userPrefs != null) {
			titleEdit.setText(""+userPrefs.getMainTitle());
			if (userPrefs.getMainTitle()!=null) {
				// Puts the cursor after the filled-in text so typing adds to the end of it; a null
				// stored title skips this step.
				titleEdit.setSelection(userPrefs.getMainTitle().length());
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backid:
			finish();
			overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
			break;
		case R.id.cancle_btn:
			// Hides the soft keyboard before finishing so it does not stay open over the previous
			// screen.
			StringUtil.hideKeyboard(this);
			finish();	
			overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
			break;
		case R.id.determine_btn:
			StringUtil.hideKeyboard(this);
			String newTitle = titleEdit.getText().toString();
			// An empty string passes this check and is saved, which clears the stored title.
			if (newTitle!=null&&userPrefs!=null) {
				userPrefs.setMainTitle(newTitle);
			}
			// The caller gets result code 1 with no extras; the new title is kept only in the
			// prefs.
			setResult(1, new Intent());
			finish();
			overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
			break;
		default:
			break;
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
	public void onBackPressed(){
		// Finishes directly instead of calling super so that the custom exit animation replaces
		// the default one.
		finish();	
		overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}

/*
 * Collects a search query and passes it on to SearchListRControlsActivity. The keyboard search
 * action and the submit button both read the box; non-empty text goes into the extras under
 * EXTRA_SEARCH_TEXT, the list activity starts, and this one finishes so that Back skips it. On
 * empty text the button shows a toast, while the keyboard action does nothing but still consumes
 * the event.
 */
package com.torrorix.kd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.torrorix.kd.R;
import com.torrorix.kd.util.StringUtil;
import com.torrorix.kd.util.ToastUtils;
import com.torrorix.kd.view.ClearEditText;
import com.umeng.analytics.MobclickAgent;

public class SearchRemotesBeforeActivity extends BaseSwipeBackActivity implements View.OnClickListener {

	private ClearEditText searchEdit = null;

	/**
	 * Holds the text last read from the box; it is overwritten on each search action or button
	 * press.
	 */
	private String keyword = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		statusBarHelper.setTranslucentStatus(true);
		statusBarHelper.setTintResource(R.color.title_bg);
		setContentView(R.layout.activity_searchremotebefore);
		initViews();
	}

	/**
	 * 初始化视图布局
	 */
	private void initViews() {
		searchEdit = (ClearEditText) findViewById(R.id.search_edT);
		findViewById(R.id.backid).setOnClickListener(this); 
		findViewById(R.id.searchcommit_btn).setOnClickListener(this);

		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				
				boolean stop = false;
				// Returns true for any search action, even empty input, so the IME does not handle
				// the event further.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {

					keyword = searchEdit.getText().toString();

					if (!TextUtils.isEmpty(keyword)) {

						Intent intent = new Intent();
						intent.setClass(SearchRemotesBeforeActivity.this,
								SearchListRControlsActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString(
								SearchListRControlsActivity.EXTRA_SEARCH_TEXT,
								keyword);
						intent.putExtras(bundle);
						startActivity(intent);

						// Finishing after startActivity takes this screen off the back stack; the
						// transition is set after finish so it applies to this exit.
						finish();
						overridePendingTransition(R.anim.push_in,
								R.anim.push_out);
					}
					
					stop = true;
				}
				
				return stop;
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backid:
			StringUtil.hideKeyboard(this);
			finish();
			overridePendingTransition(R.anim.activity_back,
					R.anim.activity_finish);
			break;
		case R.id.searchcommit_btn:

			keyword = searchEdit.getText().toString();

			// Uses the same rule as the keyboard path: only non-empty text starts the list screen.
			if (!TextUtils.isEmpty(keyword)) {

				Intent intent = new Intent();
				intent.setClass(SearchRemotesBeforeActivity.this,
						SearchListRControlsActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString(SearchListRControlsActivity.EXTRA_SEARCH_TEXT,
						keyword);
				intent.putExtras(bundle);
				startActivity(intent);

				finish();
				overridePendingTransition(R.anim.push_in, R.anim.push_out);
			} else {
				// Only the button path warns about empty input; the keyboard path stays silent.
				ToastUtils.show(getApplicationContext(), getResources()
						.getString(R.string.limit_no_empty));
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Paired with the call in onPause, so the analytics agent sees when this screen is active.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		MobclickAgent.onPause(this);
	}

	@Override
	public void onBackPressed() {
		// Exits with the same animation as the back button, but without hiding the keyboard.
		finish();
		overridePendingTransition(R.anim.activity_back,
				R.anim.activity_finish);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}

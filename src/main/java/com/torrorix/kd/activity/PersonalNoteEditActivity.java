/*
 * Edits one text field of an order, chosen by the int "editFlag" extra, and posts the new value to
 * the server. initViews reads the extras and sets the title, length limit and initial text for
 * that field, then attaches a watcher that keeps input within maxLength and updates the count
 * label. On commit, onClick strips separator characters, checks the length, shows the loading
 * dialog and starts SubmitValueTask. On status 0 the task finishes the page with RESULT_FIRST_USER
 * and the edit flag in BACK_FLAG_KEY; back navigation finishes with RESULT_CANCELED.
 */
package com.torrorix.kd.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrorix.kd.R;
import com.torrorix.kd.bean.OrderInfo;
import com.torrorix.kd.util.HttpUtil;
import com.torrorix.kd.util.StringUtil;
import com.torrorix.kd.util.ToastUtils;
import com.torrorix.kd.view.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PersonalNoteEditActivity extends BaseSwipeBackActivity implements View.OnClickListener {
	
	/**
	 * Extra key under which the caller passes the serialized OrderInfo being edited; its
	 * getKeyId() is sent as the "ID" parameter.
	 */
	public static final String VALUE_TAG_KEY = "rcontrolprivaluetag";
	// 页面切换标示符 1为编辑单号 ；2为编辑备注
	private ImageView backButton = null;
	private TextView titleText = null;
	private OrderInfo noteItem = null;
	/**
	 * Read from the "editFlag" extra; values 1 to 4 select the field and map to priType "0" to "3"
	 * in SubmitValueTask, while any other value makes the commit button do nothing.
	 */
	private int editFlag = 0;
	private int keyId = 0;
	/**
	 * Stays -1 when no extras are passed; sent as "UserID".
	 */
	private int loginUserId = -1;

	private Button commitButton = null;
	private EditText contentEdit = null;
	/**
	 * Cleaned text set on the UI thread in onClick just before SubmitValueTask starts; the task
	 * reads it from its background thread.
	 */
	private String content = null;
	/**
	 * First segment of the server response before "#|", parsed as a status code in onPostExecute.
	 */
	private String resultValue = null;

	private LoadingDialog loadingDialog = null;
	/**
	 * Limit enforced by textWatcher and shown as the denominator of the "n/max" label: 50 for
	 * flags 1, 3 and 4, and 1000 for flag 2.
	 */
	private int maxLength = 0;
	private TextView lengthNotice = null;
	
	private TextView clearText = null;
	/**
	 * Result extra carrying editFlag after a successful commit, so the caller can tell which field
	 * changed.
	 */
	public static String BACK_FLAG_KEY = "temp_flagforback";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personalnoteedit);
		statusBarHelper.setTranslucentStatus(true);
		statusBarHelper.setTintResource(R.color.title_bg);
		initViews();
	}

	/**
	 * maxLength must be set before the watcher is attached at the end of this method; attaching it
	 * last also keeps the initial setText from passing through the length check.
	 */
	private void initViews() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			noteItem = (OrderInfo) bundle.getSerializable(VALUE_TAG_KEY);
			editFlag = bundle.getInt("editFlag");
			keyId =bundle.getInt("KeyID");
			loginUserId = bundle.getInt("LoginUserIDServerTAG");
		}
		backButton = (ImageView) findViewById(R.id.backid);
		commitButton = (Button) findViewById(R.id.commit_btn);
		titleText = (TextView) findViewById(R.id.personaledit_titleTv);
		lengthNotice = (TextView) findViewById(R.id.lenNoticeTv);
		contentEdit = (EditText) findViewById(R.id.personal_edT);
		
		clearText = (TextView) findViewById(R.id.clear_tv);
		loadingDialog = LoadingDialog.createDialog(this);
		loadingDialog.setCancelable(false);

		backButton.setOnClickListener(this);
		commitButton.setOnClickListener(this);
		clearText.setOnClickListener(this);
		if (app != null) {
			app.addActivity(this);
		}
		// Flag 1 fills the editor only when the note is non-empty, but it always moves the cursor
		// and sets the counter. Flags 2 to 4 skip all three steps when the stored value is a
		// single space.
		if (editFlag == 1) {
			maxLength = 50;
			titleText.setText(getResources().getString(R.string.kdNO));
			if (noteItem != null) {
				if (!noteItem.getNote().equals("")) {
					contentEdit.setText(noteItem.getNote());
				}
				contentEdit.setSelection(noteItem.getNote().length());
				lengthNotice.setText(new StringBuilder().append(noteItem.getNote().length()).append("/").append(maxLength).toString());
			}
		} else if (editFlag == 2) {
			maxLength = 1000;
			titleText.setText(getResources().getString(R.string.kd_personal_note));
			if (noteItem != null && !noteItem.getPersonalNote().equals(" ")) {
				contentEdit.setText(noteItem.getPersonalNote());
				contentEdit.setSelection(noteItem.getPersonalNote().length());
				lengthNotice.setText(new StringBuilder().append(noteItem.getPersonalNote().length()).append("/").append(maxLength).toString());
			}
		} else if (editFlag == 3) {
			maxLength = 50;
			titleText.setText(getResources().getString(R.string.partNo));
			if (noteItem != null && !noteItem.getCustomPartNo().equals(" ")) {
				contentEdit.setText(noteItem.getCustomPartNo());
				contentEdit.setSelection(noteItem.getCustomPartNo().length());
				lengthNotice.setText(new StringBuilder().append(noteItem.getCustomPartNo().length()).append("/").append(maxLength).toString());
			}
		} else if (editFlag == 4) {
			maxLength = 50;
			// The string resource contains a full-width colon, which is removed so the text can
			// serve as a title.
			titleText.setText(getResources().getString(R.string.retail_price).replace("：", ""));
			if (noteItem != null && !noteItem.getRetailPrice().equals(" ")) {
				contentEdit.setText(noteItem.getRetailPrice());
				contentEdit.setSelection(noteItem.getRetailPrice().length());
				lengthNotice.setText(new StringBuilder().append(noteItem.getRetailPrice().length()).append("/").append(maxLength).toString());
			}
		}
		contentEdit.addTextChangedListener(textWatcher);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backid:
			StringUtil.hideKeyboard(this);
			setResult(BaseSwipeBackActivity.RESULT_CANCELED, new Intent());
			finish();
			overridePendingTransition(R.anim.activity_back,R.anim.activity_finish);
			break;
		case R.id.commit_btn:
			content = contentEdit.getText().toString();
			// Together with the next line, '#' and '|' are dropped and ',' becomes '*', so
			// "a,b#c|" is sent as "a*bc". The length checks below apply to this cleaned text, not
			// to what was typed.
			content = content.replaceAll("#", "");
			// 因为此标识符作为本程序分隔符使用，故将其屏蔽
			content = content.replace(",","*").replace("|","");
			Log.i("dev", "PersonalValue:" + content);
			// Limits mirror maxLength for each flag. The dialog is shown only if it is not already
			// up, and the task dismisses it. Text over the limit only produces a toast, and
			// nothing is sent.
			if (editFlag == 1) {
				if (content.length() <= 50) {
					if (loadingDialog != null && !loadingDialog.isShowing()) {
						loadingDialog.show();
					}
					new SubmitValueTask().execute(0);
				} else {
					ToastUtils.show(this, getResources().getString(R.string.personalnote_kdno_istoolen));
				}
			} else if (editFlag == 2) {
				if (content.length() <= 1000) {
					if (loadingDialog != null && !loadingDialog.isShowing()) {
						loadingDialog.show();
					}
					new SubmitValueTask().execute(0);
				} else {
					ToastUtils.show(this, getResources().getString(R.string.personalnote_kdpri_istoolen) + "：" + content.length());
				}
			} else if (editFlag == 3) {
				if (content.length() <= 50) {
					if (loadingDialog != null && !loadingDialog.isShowing()) {
						loadingDialog.show();
					}
					new SubmitValueTask().execute(0);
				} else {
					ToastUtils.show(this, getResources().getString(R.string.personalnote_kdno_istoolen) + "：" + content.length());
				}
			}else if (editFlag == 4) {
				if (content.length() <= 50) {
					if (loadingDialog != null && !loadingDialog.isShowing()) {
						loadingDialog.show();
					}
					new SubmitValueTask().execute(0);
				} else {
					ToastUtils.show(this, getResources().getString(R.string.personalnote_kdno_istoolen));
				}
			}
			break;
			
		// Clearing passes through textWatcher, so the counter resets to 0/max.
		case R.id.clear_tv:
			if(contentEdit!=null){
				contentEdit.setText("");
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 限制输入字符总长度不超过 maxLength。
	 */
	private TextWatcher textWatcher = new TextWatcher() {
		// Set in onTextChanged; afterTextChanged compares its length with maxLength.
		private CharSequence currentText;
		private int selectionStart;
		private int selectionEnd;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			currentText = s;
		}

		@Override
		public void afterTextChanged(Editable s) {
			// The watcher is removed while it edits and restores the text, so delete and setText
			// do not re-enter afterTextChanged. Each loop pass deletes the character just before
			// the cursor. For example, pasting 5 characters into 48 of 50 with the cursor after
			// the paste removes the last 3 pasted.
			selectionStart = contentEdit.getSelectionStart();
			selectionEnd = contentEdit.getSelectionEnd();
			contentEdit.removeTextChangedListener(textWatcher);
			while (currentText.length() > maxLength) {
				s.delete(selectionStart - 1, selectionEnd);
				selectionStart--;
				selectionEnd--;
			}
			contentEdit.setText(s);
			contentEdit.setSelection(selectionStart);
			contentEdit.addTextChangedListener(textWatcher);
			// The counter shows the length after trimming.
			lengthNotice.setText(new StringBuilder().append(currentText.length()).append("/").append(maxLength).toString());
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Analytics session start, paired with the call in onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);

	}
	
	@Override
	public void onBackPressed() {
		// Same exit as the back button, but without hiding the keyboard.
		setResult(BaseSwipeBackActivity.RESULT_CANCELED, new Intent());
		finish();
		overridePendingTransition(R.anim.activity_back,R.anim.activity_finish);
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(app!=null){
			// Leaves the app-wide activity list joined in initViews.
			app.removeActivity(this);
		}
	}

	/**
	 * Posts the value on a background thread. It returns 1 when the response contains "#|",
	 * storing the status in resultValue, and -1 on a null response, a missing separator or any
	 * exception.
	 */
	private class SubmitValueTask extends AsyncTask<Integer, Void, Integer> {

		@Override
		protected Integer doInBackground(Integer... params) {
			int res = 1;
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			// Every branch sends the same five parameters and differs only in priType: flag 1
			// sends "0", 2 sends "1", 3 sends "2" and 4 sends "3". noteItem must be non-null here
			// because its key id is read.
			if (editFlag == 1) {
				pairs.add(new BasicNameValuePair("UserID", String.valueOf(loginUserId)));
				pairs.add(new BasicNameValuePair("KeyID", String.valueOf(keyId)));
				pairs.add(new BasicNameValuePair("ID", noteItem.getKeyId()));
				pairs.add(new BasicNameValuePair("priValue", content));
				pairs.add(new BasicNameValuePair("priType", "0"));
			} else if (editFlag == 2) {
				pairs.add(new BasicNameValuePair("UserID", String.valueOf(loginUserId)));
				pairs.add(new BasicNameValuePair("KeyID", String.valueOf(keyId)));
				pairs.add(new BasicNameValuePair("ID", noteItem.getKeyId()));
				pairs.add(new BasicNameValuePair("priValue", content));
				pairs.add(new BasicNameValuePair("priType", "1"));
			} else if (editFlag == 3) {
				pairs.add(new BasicNameValuePair("UserID", String.valueOf(loginUserId)));
				pairs.add(new BasicNameValuePair("KeyID", String.valueOf(keyId)));
				pairs.add(new BasicNameValuePair("ID", noteItem.getKeyId()));
				pairs.add(new BasicNameValuePair("priValue", content));
				pairs.add(new BasicNameValuePair("priType", "2"));
			}else if (editFlag == 4) {
				pairs.add(new BasicNameValuePair("UserID", String.valueOf(loginUserId)));
				pairs.add(new BasicNameValuePair("KeyID", String.valueOf(keyId)));
				pairs.add(new BasicNameValuePair("ID", noteItem.getKeyId()));
				pairs.add(new BasicNameValuePair("priValue", content));
				pairs.add(new BasicNameValuePair("priType", "3"));
			}
			try {
				String url = "http://203.0.113.8:8088/mobileKD/editKeyPriValue.aspx";
				String response = HttpUtil.post(url, pairs);
				// The expected response is a status followed by "#|"; only the first segment is
				// kept.
				if (response == null || !response.contains("#|")) {
					res = -1;
				} else {
					resultValue = StringUtil.split(response, "#|")[0];
				}
			} catch (Exception e) {
				e.printStackTrace();
				res = -1;
			}
			return res;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// The dialog is dismissed before any outcome is handled, so it does not stay up after
			// a failure.
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			// Status 0 means success, 1 rejected, 3 no message, 4 app update required and -1
			// server error; anything else is unknown. A non-numeric status shows the
			// special-string message and keeps the page open. For example, "0#|" finishes the page
			// with the flag in the result, while "1#|" leaves it open.
			if (result == 1) {
				int resultval = 0;
				try {
					resultval = Integer.parseInt(resultValue);
				} catch (Exception e) {
					ToastUtils.show(PersonalNoteEditActivity.this, getResources().getString(R.string.personalnote_special_string));
					return;
				}
				if (resultval == 0) {
					ToastUtils.show(PersonalNoteEditActivity.this, getResources().getString(R.string.personalnote_commit_success));
					Intent intent = new Intent();
					intent.putExtra(BACK_FLAG_KEY, editFlag);
					setResult(BaseSwipeBackActivity.RESULT_FIRST_USER, intent);
					finish();
					overridePendingTransition(R.anim.activity_back,
							R.anim.activity_finish);
				} else if (resultval == 1) {
					ToastUtils.show(PersonalNoteEditActivity.this, getResources().getString(R.string.personalnote_commit_falise));
				} else if (resultval == 3) {

				} else if (resultval == 4) {
					ToastUtils.show(PersonalNoteEditActivity.this,
							getResources().getString(R.string.pleaseupdateyourapp));
				} else if (resultval == -1) {
					ToastUtils.show(PersonalNoteEditActivity.this, getResources().getString(R.string.server_error));
				} else {
					ToastUtils.show(PersonalNoteEditActivity.this,
							getResources().getString(R.string.commint_error_unknown));
				}
			} else {
				// Reached on a network failure or a response without "#|".
				ToastUtils.show(PersonalNoteEditActivity.this, getResources().getString(R.string.personalnote_commit_error));
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}
}

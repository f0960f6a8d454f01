/*
 * Lets the user write a feedback note for one key and submits it in two network steps. On commit
 * the text is sanitized and length-checked, and ChkCodeTask then fetches a check code for the user
 * and key. Unless that code is one of the listed error values, its onResult starts CommitTask,
 * which posts the code, the note and the user details. The shared fields chkCode, content and
 * serverResult are written in the background and read on the UI thread. The loading dialog opens
 * on commit and is dismissed on each path that ends the flow.
 */
package com.torrorix.kd.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.torrorix.kd.R;
import com.torrorix.kd.util.HttpUtil;
import com.torrorix.kd.util.StringUtil;
import com.torrorix.kd.util.ToastUtils;
import com.torrorix.kd.view.AlertDialogBuilder;
import com.torrorix.kd.view.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 编辑反馈
 */
public class FeedbackNoteEditActivity extends BaseSwipeBackActivity implements
		View.OnClickListener {
	// 获取传递值
	private int userId = -1;
	private int keyId = 0;
	private String keyUpTime = "";
	private String userNick = "";
	private String userIcon = "";
	/**
	 * Set by ChkCodeTask from the server reply and then sent back by CommitTask as the chkCode
	 * parameter.
	 */
	private String chkCode = "";
	
	private EditText contentEdit = null;
	/**
	 * Holds the sanitized note; CommitTask reads it on its worker thread.
	 */
	private String content = null;
	
	/**
	 * The first "#|" segment of the commit reply, parsed as an integer status code in
	 * CommitTask.onResult.
	 */
	private String serverResult = null;
	private LoadingDialog loadingDialog = null;
	private ChkCodeTask chkCodeTask = null;
	private CommitTask commitTask = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		statusBarHelper.setTranslucentStatus(true);
		statusBarHelper.setTintResource(R.color.title_bg);
		setContentView(R.layout.activity_feedbacknoteedit);
		initView();
	}
	
	private void initView() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null){
			userId = bundle.getInt("LoginUserIDServerTAG");
			keyId = bundle.getInt("KeyID");
			keyUpTime = bundle.getString("keyUpTime");
			userNick = bundle.getString("UserNick");
			userIcon = bundle.getString("UserIcon");
		}
		loadingDialog = LoadingDialog.createDialog(this);
		contentEdit = (EditText) findViewById(R.id.personal_edT);
		findViewById(R.id.backid).setOnClickListener(this);
		findViewById(R.id.commit_btn).setOnClickListener(this);
		if (app != null)
			app.addActivity(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backid:
			StringUtil.hideKeyboard(this);
			Intent result_intent = new Intent();
			setResult(RESULT_CANCELED, result_intent);
			finish();
			overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
			break;
		case R.id.commit_btn:
			// A repeated tap requests cancellation of both tasks from the earlier attempt before
			// starting over.
			if (chkCodeTask != null && chkCodeTask.getStatus() == AsyncTask.Status.RUNNING) {
				chkCodeTask.cancel(true);
			}
			if (commitTask != null && commitTask.getStatus() == AsyncTask.Status.RUNNING) {
				commitTask.cancel(true);
			}
			content = contentEdit.getText().toString();
			if (!TextUtils.isEmpty(content)) {
				// '#' and '|' are removed, and commas become '*', which the display screen turns
				// back into commas. For example "a,b#c|d" becomes "a*bcd".
				content = content.replace("#", "");// 去掉#
				content = content.replace(",", "*").replace("|", "");// 把,换成*，去掉|
				// The length is measured after sanitizing, so removed characters don't count; at
				// most 499 characters are accepted.
				if (content.length() < 500){
					// Limit String Length
					if (loadingDialog != null && !loadingDialog.isShowing()){
						loadingDialog.show();
					}
					chkCodeTask = new ChkCodeTask();
					chkCodeTask.execute(0);
				}else {
					// The toast appends the sanitized length so the user can see how far over the
					// limit the note is.
					ToastUtils.show(getApplicationContext(), getResources().getString(R.string.personalnote_feedback_istoolen) + "：" + content.length());
				}
			}else {
				// Empty text starts no request.
				ToastUtils.show(this, getResources().getString(R.string.personalnote_empty));
			}
			break;
		}
	}
	/**
	 * 弹出成功对话框
	 */
	private void showSuccessDialog(){
		// The dialog cannot be cancelled; its only button finishes the screen with result code 1.
		AlertDialogBuilder builder = new AlertDialogBuilder(this);
		AlertDialogBuilder alertDialog = builder.create();
		alertDialog
			.setTitle(getResources().getString(R.string.notice))
			.setMessage(getResources().getString(R.string.feedback_success))
			.setCancelable(false)
			.setPositiveButton(getResources().getString(R.string.konwn_it),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent result_intent = new Intent();
						setResult(1, result_intent);
						FeedbackNoteEditActivity.this.finish();
						overridePendingTransition(R.anim.activity_back,R.anim.activity_finish);
					}
				}).show();
	}
	@Override
	public void onBackPressed() {
		// The back key finishes with RESULT_CANCELED, the same as the on-screen back button.
		Intent result_intent = new Intent();
		setResult(RESULT_CANCELED, result_intent);
		finish();
		overridePendingTransition(R.anim.activity_back,R.anim.activity_finish);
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
	protected void onDestroy() {
		super.onDestroy();
		// Requests cancellation of either task still running when the screen is destroyed.
		if (chkCodeTask != null && chkCodeTask.getStatus() == AsyncTask.Status.RUNNING) {
			chkCodeTask.cancel(true);
		}
		if (commitTask != null && commitTask.getStatus() == AsyncTask.Status.RUNNING) {
			commitTask.cancel(true);
		}
		if (app != null)
			app.removeActivity(this);
	}
	
	/**
	 * First step of a commit: doInBackground fetches the check code and onPostExecute decides
	 * whether to go on to CommitTask.
	 */
	private class ChkCodeTask extends AsyncTask<Integer, Integer, Integer>{
		
		@Override
		protected Integer doInBackground(Integer... params) {
			return fetchChkCode(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			onResult(result);
		}
		
		protected Integer fetchChkCode(Integer...params){
			// Stays -1 when the reply lacks the "#|" marker or the request throws; the exception
			// is swallowed.
			int result = -1;
			String path = "http://203.0.113.8:8088/mobileKD/getchkcode.aspx" +
					"?UserID=" + userId +
					"&KeyID=" + keyId +
					"&chkType=1&iOS=0";
			try {
				String json = HttpUtil.get(path);
				if (json != null && json.contains("#|")){
					String[] values = StringUtil.split(json, "#|");
					// Only the text before the first "#|" is kept as the code.
					chkCode = values[0];
					result = 1;
				}
			} catch (Exception e) {
			}
			return result;
		}
		protected void onResult(Integer result){
			super.onPostExecute(result);
			if (result == 1){
				// "-1", "1", "2" and "3" are treated as error replies, each closing the dialog
				// with its own message. Any other value is taken as a valid code.
				if (chkCode.equals("-1")){
					loadingDialog.dismiss();
					ToastUtils.show(getApplicationContext(), getResources().getString(R.string.server_error));
				}else if (chkCode.equals("1")){
					loadingDialog.dismiss();
					ToastUtils.show(getApplicationContext(), getResources().getString(R.string.userId_notexit));
				}else if (chkCode.equals("2")){
					loadingDialog.dismiss();
					ToastUtils.show(getApplicationContext(), getResources().getString(R.string.remote_notexit));
				}else if (chkCode.equals("3")){
					loadingDialog.dismiss();
					ToastUtils.show(getApplicationContext(), getResources().getString(R.string.chkCode_linmit));
				}else {
					// The loading dialog stays open here and is closed in CommitTask.onResult.
					commitTask = new CommitTask();
					commitTask.execute(0);
				}
			}else {
				// A failed fetch closes the dialog, if it is open, and reports a server error.
				if (loadingDialog != null && loadingDialog.isShowing()){
					loadingDialog.dismiss();
				}
				ToastUtils.show(getApplicationContext(), getResources().getString(R.string.server_error));
			}
		}
	}
	
	/**
	 * Second step, started only by ChkCodeTask.onResult after a usable check code has been
	 * received.
	 */
	private class CommitTask extends AsyncTask<Integer, Integer, Integer>{

		@Override
		protected Integer doInBackground(Integer... params) {
			return submit(params);
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			onResult(result);
		}
		
		protected Integer submit(Integer...params){
			int result = -1;
			String server_url = "http://203.0.113.8:8088/mobileKD/editfeedback.aspx";
			// Each value goes through String.valueOf, so a null field is sent as the text "null".
			List<NameValuePair> postparams = new ArrayList<NameValuePair>();
			postparams.add(new BasicNameValuePair("UserID",String.valueOf(userId)));
			postparams.add(new BasicNameValuePair("KeyID",String.valueOf(keyId)));
			postparams.add(new BasicNameValuePair("chkCode",String.valueOf(chkCode)));
			postparams.add(new BasicNameValuePair("FDContent",String.valueOf(content)));
			postparams.add(new BasicNameValuePair("keyUpTime",String.valueOf(keyUpTime)));
			postparams.add(new BasicNameValuePair("UserNick",String.valueOf(userNick)));
			postparams.add(new BasicNameValuePair("icoLink",String.valueOf(userIcon)));
			try {
				String json = HttpUtil.post(server_url, postparams);
				if (json != null && json.contains("#|")) {
					String[] values = StringUtil.split(json, "#|");
					// The status code is the text before the first "#|"; onResult parses it.
					serverResult = values[0];
					result = 1;
				}
			} catch (Exception e) {
				Log.d("FeedbackNoteEdit", e.toString());
			}
			return result;
		}
		protected void onResult(Integer result){
			super.onPostExecute(result);
			// The dialog is closed first, whatever the outcome.
			if (loadingDialog != null && loadingDialog.isShowing()){
				loadingDialog.dismiss();
			}
			if (result == 1) {
				int feedbackResponse;
				try {
					// A reply that is not an integer is reported as a server error and the screen
					// stays open.
					feedbackResponse = Integer.parseInt(serverResult);
				}catch (Exception e) {
					ToastUtils.show(FeedbackNoteEditActivity.this, getResources().getString(R.string.server_error));
					return;
				}
				// Only 0 leads to the success dialog and finishing; every other code shows a toast
				// and leaves the note in place so the user can commit again.
				switch (feedbackResponse) {
				case -1: // 服务器未正确响应
					ToastUtils.show(getApplicationContext(), getResources().getString(R.string.server_error));
					break;
				case 0: // 评论提交成功
					showSuccessDialog();
					break;
				case 1: // 用户userid在服务器不存在
					ToastUtils.show(getApplicationContext(), getResources().getString(R.string.userId_notexit));
					break;
				case 2: // 服务器不存在该遥控器
					ToastUtils.show(getApplicationContext(), getResources().getString(R.string.remote_notexit));
					break;
				case 3: // 传输的校验码不匹配
					ToastUtils.show(getApplicationContext(), getResources().getString(R.string.chkCode_error));
					break;
				case 4: // 校验码超时
					ToastUtils.show(getApplicationContext(), getResources().getString(R.string.chkCode_timeout));
					break;
				default:
					ToastUtils.show(FeedbackNoteEditActivity.this, getResources().getString(R.string.server_error));
					break;
				}
			}else {
				// Reached when the reply lacked the "#|" marker or the post threw.
				ToastUtils.show(getApplicationContext(), getResources().getString(R.string.server_error));
			}
		}
	}
}

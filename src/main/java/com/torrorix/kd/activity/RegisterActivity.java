/*
 * Registration screen: it checks a nickname and a password typed twice, then sends them to a
 * registration endpoint on a background task. On a success code it at once runs a second
 * background task that logs in with the same credentials. Both tasks read the activity fields
 * userId, password and userType, which onClick sets before the first task starts. Each task writes
 * its parsed reply code into registerCode or loginCode for its showResult to act on. A successful
 * login stores the account in the preferences store, calls LoginActivity.loginCommunity and closes
 * the screen; back navigation instead returns to LoginActivity.
 */
package com.torrorix.kd.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.torrorix.kd.R;
import com.torrorix.kd.storage.SettingsPrefs;
import com.torrorix.kd.util.HttpUtil;
import com.torrorix.kd.util.LoadingTask;
import com.torrorix.kd.util.StringUtil;
import com.torrorix.kd.util.ToastUtils;
import com.torrorix.kd.view.LoadingDialog;
import com.torrorix.kd.view.LoadingView;
import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;

public class RegisterActivity extends BaseSwipeBackActivity implements
		View.OnClickListener {
	private ImageView backButton = null;
	private Button registerButton = null;
	private String nickName = null;// 昵称
	private String userId = null;// 用户名
	private String password = null;// 密码
	private String userIcon = null;
	/**
	 * Both stay -1 until onClick sets userType to 0; userStatus is never assigned here.
	 */
	private int userStatus = -1;// 用户状态
	private int userType = -1;// 用户类型
	private EditText nicknameEt = null;
	private EditText pwd1Et = null;
	private EditText pwd2Et = null;

	private String nickNameInput = null;
	private String passwordInput = null;
	private String confirmInput = null;

	private RegisterTask registerTask = null;

	/**
	 * Set by RegisterTask.loadData from the first field of the server reply and read only when
	 * loadData returned 1.
	 */
	private int registerCode;// 注册返回码
	private int loginCode;// 登录返回码
	/** 用户配置存储 */
	private SettingsPrefs userStore = null;
	private LoadingDialog loadingDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		statusBarHelper.setTranslucentStatus(true);
		statusBarHelper.setTintResource(R.color.title_bg);
		initViews();
	}

	private void initViews() {
		// LoginTask writes the logged-in account's name, password, ID, type, icon and server tag
		// into this store.
		userStore = new SettingsPrefs(getApplicationContext(),
				"torrorix_kdcn_saveUser");
		loadingDialog = LoadingDialog.createDialog(this);
		backButton = (ImageView) findViewById(R.id.backid);
		registerButton = (Button) findViewById(R.id.register_btn);
		nicknameEt = (EditText) findViewById(R.id.nickname_ET);
		pwd1Et = (EditText) findViewById(R.id.pwd_1_et);
		pwd2Et = (EditText) findViewById(R.id.pwd_2_et);
		backButton.setOnClickListener(this);
		registerButton.setOnClickListener(this);

		if (app != null) {
			app.addActivity(this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backid:
			// The back button goes to LoginActivity instead of only finishing, the same as
			// onBackPressed.
			intent.setClass(this, LoginActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.activity_back,
					R.anim.activity_finish);
			finish();
			break;
		case R.id.register_btn:
			nickNameInput = nicknameEt.getText().toString();
			passwordInput = pwd1Et.getText().toString();
			confirmInput = pwd2Et.getText().toString();
			if (TextUtils.isEmpty(nickNameInput)
					|| TextUtils.isEmpty(passwordInput)
					|| TextUtils.isEmpty(confirmInput)) {
				ToastUtils.show(this,
						getResources().getString(R.string.input_not_null));
				return;
			}
			// The nickname doubles as the login user ID, and no icon is kept for a newly
			// registered user.
			nickName = nickNameInput;
			userId = nickNameInput;
			userType = 0;
			userIcon = null;

			// A mismatched confirmation shows a toast and returns before the dialog appears or any
			// request starts.
			if (passwordInput.equals(confirmInput)) {
				password = passwordInput;
			} else {
				ToastUtils.show(this,
						getResources().getString(R.string.twopwd_notmatch));
				return;
			}
			if (loadingDialog != null) {
				loadingDialog.show();
			}
			// A null LoadingView is passed, so progress is shown through loadingDialog instead.
			registerTask = new RegisterTask(null);
			registerTask.execute(0);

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
	public void onBackPressed() {
		intent.setClass(this, LoginActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
		finish();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (app != null) {
			app.removeActivity(this);
		}
		// Interrupts an in-flight registration request when the screen is destroyed.
		if (registerTask != null
				&& registerTask.getStatus() == AsyncTask.Status.RUNNING) {
			registerTask.cancel(true);
		}
	}

	/**
	 * 注册任务
	 */
	private class RegisterTask extends LoadingTask {
		public RegisterTask(LoadingView loadingView) {
			super(loadingView);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer loadData(Integer... params) {
			// -1 means the request threw or the reply was null or lacked the "#|" separator; 1
			// means registerCode was parsed.
			int code = -1;// 返回码
			/** 拼装网络URL，发送请求 */
			try {
				// Both values are URL-encoded as UTF-8, so a nickname such as "a b" is sent as
				// "a+b".
				String registerUrl = "http://203.0.113.8:8088/mobileKD/Regist.aspx?UserID="
					+ URLEncoder.encode(userId, "UTF-8") + "&Password=" + URLEncoder.encode(password, "UTF-8") + "&UserType="
					+ userType;
				String result = HttpUtil.get(registerUrl);
				// The code is the text before the first "#|"; for example "25#|x" gives
				// registerCode 25. A non-numeric first field throws, and the catch leaves code at
				// -1.
				if (result != null && result.contains("#|")) {
					String[] results = StringUtil.split(result, "#|");
					registerCode = Integer.parseInt(results[0]);
					code = 1;
				}
			} catch (Exception e) {
			}
			return code;
		}

		@Override
		protected void showResult(Integer result) {
			super.showResult(result);
			if (loadingDialog != null && loadingDialog.isShowing()) {
				// If the task was cancelled, the dialog is left as it is.
				if (!isCancelled()) {
					loadingDialog.dismiss();
				}
			}
			if (result == 1) {
				Log.i("RegisterActivity", "注册返回：" + registerCode);
				// Codes above 20 count as success; for example 25 starts the login. A 1 means the
				// name exists and -1 a server error, while values such as 0 or 5 show nothing.
				if (registerCode > 20) {
					ToastUtils.show(RegisterActivity.this,
							getResources().getString(R.string.register_success));
					// 注册成功后，立刻登录
					if (loadingDialog != null) {
						loadingDialog.show();
					}
					// This depends on userId, password and userType still holding the values set
					// in onClick.
					new LoginTask(null).execute(0);
				} else {
					switch (registerCode) {
					case 1:// 账号已存在
						ToastUtils.show(RegisterActivity.this, getResources()
								.getString(R.string.register_name_exist));
						break;
					case -1:// 服务器错误
						ToastUtils.show(RegisterActivity.this,
								getResources().getString(R.string.server_error));
						break;
					default:
						break;
					}
				}

			} else {
				ToastUtils.show(RegisterActivity.this, getResources()
						.getString(R.string.server_result_error));
			}
		}
	}

	/**
	 * 登录任务
	 */
	private class LoginTask extends LoadingTask {
		public LoginTask(LoadingView loadingView) {
			super(loadingView);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer loadData(Integer... params) {
			int code = -1;// 返回码
			/** 拼装网络URL，发送请求 */
			try {
				String loginUrl = "http://203.0.113.8:8088/mobileKD/Login.aspx?UserID="
					+ URLEncoder.encode(userId, "UTF-8") + "&Password=" + URLEncoder.encode(password, "UTF-8") + "&UserType="
					+ userType;
				String result = HttpUtil.get(loginUrl);
				if (result != null && result.contains("#|")) {
					String[] results = StringUtil.split(result, "#|");
					loginCode = Integer.parseInt(results[0]);
					code = 1;
				}
			} catch (Exception e) {
			}
			return code;
		}

		@Override
		protected void showResult(Integer result) {
			super.showResult(result);
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			if (result == 1) {
				Log.i("LoginActivity", "返回值：" + loginCode);
				// The same rule as registration applies: above 20 is success, and that code is
				// stored as the user's server tag.
				if (loginCode > 20) {
					if (userStore != null) {
						userStore.setLoginName(nickName);
						userStore.setLoginPwd(password);
						userStore.setLoginUserId(userId);
						userStore.setLoginUserType(userType);
						userStore.setLoginUserIcon(userIcon);
						userStore.setLoginUserIdServerTag(loginCode);
					}
					LoginActivity.loginCommunity(userId, nickName);
					ToastUtils.show(RegisterActivity.this, ""
							+ getResources().getString(R.string.login_success));
					// After a successful login the screen finishes directly, without opening
					// LoginActivity as the back path does.
					finish();
					overridePendingTransition(R.anim.activity_back,
							R.anim.activity_finish);
				} else {
					switch (loginCode) {
					case 1:// 账号不存在
						ToastUtils
								.show(RegisterActivity.this, getResources()
										.getString(R.string.login_name_noexit));
						break;
					case 2:// 密码错误
						ToastUtils
								.show(RegisterActivity.this, getResources()
										.getString(R.string.login_namepwd_error));
						break;
					case -1:// 服务器错误
						ToastUtils
								.show(RegisterActivity.this,
										getResources().getString(
												R.string.server_error));
						break;
					default:
						break;
					}
				}
			} else {
				Log.i("LoginActivity", "网络异常");
				ToastUtils.show(RegisterActivity.this,
						getResources().getString(R.string.server_result_error));
			}
		}
	}

}

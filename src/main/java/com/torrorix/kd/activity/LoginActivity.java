/*
 * Signs the user in with either a typed nickname and password or a QQ or WeChat authorization,
 * then checks the account against a remote HTTP endpoint. Third-party callbacks are forwarded
 * through UIHandler, so handleMessage runs on the UI thread. There it copies the platform profile
 * into the shared user fields and starts LoginTask. LoginTask reads a numeric code from the reply.
 * For a third-party user it may run RegisterTask, which can start LoginTask again. A successful
 * login writes the user fields to preferences, sets the community user and closes the screen.
 */
package com.torrorix.kd.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;

import com.torrorix.kd.R;
import com.torrorix.kd.storage.SettingsPrefs;
import com.torrorix.kd.util.HttpUtil;
import com.torrorix.kd.util.LoadingTask;
import com.torrorix.kd.util.StringUtil;
import com.torrorix.kd.util.ToastUtils;
import com.torrorix.kd.view.AlertDialogBuilder;
import com.torrorix.kd.view.LoadingDialog;
import com.torrorix.kd.view.LoadingView;
import com.mob.tools.utils.UIHandler;
import com.umeng.analytics.MobclickAgent;
import com.umeng.comm.core.beans.CommConfig;
import com.umeng.comm.core.beans.CommUser;

import java.net.URLEncoder;
import java.util.HashMap;

/**
 * 登录
 * 
 */
public class LoginActivity extends
		com.torrorix.kd.activity.BaseSwipeBackActivity implements
		Handler.Callback, View.OnClickListener, PlatformActionListener {
	/**
	 * Message codes that the ShareSDK callbacks pass through UIHandler to handleMessage.
	 */
	private static final int MSG_USERID_FOUND = 1;
	private static final int MSG_AUTH_SUCCESS = 2;
	private static final int MSG_AUTH_CANCELED = 3;
	private static final int MSG_AUTH_FAILED = 4;
	private static final int MSG_AUTH_COMPLETED = 5;

	// 界面
	private ImageView backView = null;
	private Button loginButton = null;
	private Button registerButton = null;
	
	// 第三方登录
	private int platformType = -1;
	/**
	 * Set to 0 for a nickname/password login, otherwise to the platformType of the third-party
	 * login (1 QQ, 2 WeChat). It is sent to the server as UserType and decides whether a "not
	 * found" reply leads to registration.
	 */
	private int userType = -1;
	private String userName = null;
	private String userId = null;
	private String password = null;
	private String userIcon = null;
	/**
	 * QQ avatar URL taken from the profile map in onComplete. When it is non-null, handleMessage
	 * uses it instead of the platform icon for QQ logins.
	 */
	private String figureUrl = null; 
	/**
	 * Only a third-party login overwrites this, so the nickname path sends and stores whatever
	 * value is current.
	 */
	private String gender = "m";
	
	// 业务
	private SettingsPrefs userStore = null;
	/**
	 * Kept so that a new third-party login or onDestroy can cancel a task that is still running.
	 */
	private LoginTask loginTask = null;
	private RegisterTask registerTask = null;
	private LoadingDialog loadingDialog = null;
	/**
	 * Written by the tasks' loadData on a worker thread and read afterwards in showResult. A
	 * loginResult of 20 or more is stored as the user's server tag.
	 */
	private int loginResult;
	private int registerResult;
	
	private String nickname = null;
	private String passwordInput = null;
	private EditText nicknameEdit = null;
	private EditText passwordEdit = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		ShareSDK.initSDK(getApplicationContext());
		statusBarHelper.setTranslucentStatus(true);
		statusBarHelper.setTintResource(R.color.title_bg);
		initViews();
	}

	private void initViews() {
		intent = new Intent();
		backView = (ImageView) findViewById(R.id.backid);
		loginButton = (Button) findViewById(R.id.login_btn);
		registerButton = (Button) findViewById(R.id.goto_register);
		// Preferences file in which a successful login records the user fields.
		userStore = new SettingsPrefs(getApplicationContext(),
				"torrorix_kdcn_saveUser");
		
		loadingDialog = LoadingDialog.createDialog(this);
		// Not cancelable, so the dialog shown during a third-party login stays up until
		// LoginTask's showResult or onDestroy dismisses it.
		loadingDialog.setCancelable(false);
		
		nicknameEdit = (EditText) findViewById(R.id.login_nickname_et);
		passwordEdit = (EditText) findViewById(R.id.login_pwd_et);
		
		findViewById(R.id.login_wechat).setOnClickListener(this);
		findViewById(R.id.login_qq).setOnClickListener(this);
		
		backView.setOnClickListener(this);
		loginButton.setOnClickListener(this);
		registerButton.setOnClickListener(this);

		if (app != null) {
			app.addActivity(this);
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
		case R.id.login_qq:
			// Cancels a login or registration still in flight before a new authorization, since
			// both tasks read the user fields that the new login will overwrite.
			if (loginTask != null
					&& loginTask.getStatus() == AsyncTask.Status.RUNNING) {
				loginTask.cancel(true);
			}
			if (registerTask != null
					&& registerTask.getStatus() == AsyncTask.Status.RUNNING) {
				registerTask.cancel(true);
			}
			
			// Recorded before authorizing so that handleMessage can copy it into userType when the
			// profile arrives.
			platformType = 1;
			Platform qzone = new QZone(this);
			authorize(qzone);
			break;
		case R.id.login_wechat:
			if (loginTask != null
					&& loginTask.getStatus() == AsyncTask.Status.RUNNING) {
				loginTask.cancel(true);
			}
			if (registerTask != null
					&& registerTask.getStatus() == AsyncTask.Status.RUNNING) {
				registerTask.cancel(true);
			}
			
			platformType = 2;
			Platform wx = new Wechat(this);
			authorize(wx);
			break;
		case R.id.login_btn:
			nickname = nicknameEdit.getText().toString();
			passwordInput = passwordEdit.getText().toString();
			// Both fields are required. The nickname serves as both the user name and the ID, and
			// userType 0 keeps a "not found" reply from turning into a registration.
			if (!TextUtils.isEmpty(nickname) && !TextUtils.isEmpty(passwordInput)) {
				userType = 0;
				userName = nickname;
				userId = nickname;
				userIcon = null;
				password = passwordInput;
				// Unlike the third-party path, this path does not show the loading dialog.
				loginTask = new LoginTask(null);
				loginTask.execute(new Integer[] { 0 });
			} else {
				ToastUtils.show(this,
						getResources().getString(R.string.input_not_null));
			}
			break;
		case R.id.goto_register:
			intent.setClass(this, RegisterActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.push_in, R.anim.push_out);
			finish();
			break;
		default:
			break;
		}
	}

	private void authorize(Platform plat) {
		// A valid stored session is removed first, so the platform asks for authorization again
		// instead of reusing the old account.
		if (plat.isValid()) {
			plat.removeAccount();
		}

		plat.setPlatformActionListener(this);
		plat.SSOSetting(false);
		// Requests the authorized user's own profile; the outcome arrives in onComplete, onError
		// or onCancel with ACTION_USER_INFOR.
		plat.showUser(null);
	}

	private void sendAuthResult(Platform plat, String openID,
			HashMap<String, Object> res) {
		// Only the platform object is passed on; handleMessage reads the user name, ID, icon and
		// gender from its stored data.
		Message msg = new Message();
		msg.what = MSG_AUTH_SUCCESS;
		msg.obj = plat;
		UIHandler.sendMessage(msg, this);
	}

	// ShareSDK 回调方法
	/**
	 * 取消回调
	 * 
	 * @param plat
	 *            已取消授权的平台对象
	 * @param action
	 *            取消授权的操作
	 */
	@Override
	public void onCancel(Platform plat, int action) {
		if (action == Platform.ACTION_USER_INFOR) {
			UIHandler.sendEmptyMessage(MSG_AUTH_CANCELED, this);
		}
	}

	/**
	 * 完成回调
	 * 
	 * @param plat
	 *            已授权的平台对象
	 * @param action
	 *            授权后的操作
	 * @param res
	 *            返回的资料对象
	 */
	@Override
	public void onComplete(Platform plat, int action,
			HashMap<String, Object> res) {
		if (action == Platform.ACTION_USER_INFOR) {
			// The "completed" message is queued before the success message, so its toast appears
			// before LoginTask starts.
			UIHandler.sendEmptyMessage(MSG_AUTH_COMPLETED, this);

			if (platformType == 1) {// QQ
				try {
					// On any failure, such as a missing key, figureUrl keeps its previous value.
					figureUrl = res.get("figureurl_qq_2").toString();
				} catch (Exception e) {

				}
			}

			sendAuthResult(plat, plat.getDb().getUserId(), res);
		}
	}

	/**
	 * 错误回调
	 * 
	 * @param plat
	 *            出现错误的平台对象
	 * @param action
	 *            错误所在的操作
	 * @param throwable
	 *            具体的错误对象
	 */
	@Override
	public void onError(Platform plat, int action, Throwable throwable) {
		if (action == Platform.ACTION_USER_INFOR) {
			UIHandler.sendEmptyMessage(MSG_AUTH_FAILED, this);
		}
		throwable.printStackTrace();
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_USERID_FOUND: {
			ToastUtils.show(this,
					getResources().getString(R.string.userid_found));
		}
			break;
		case MSG_AUTH_SUCCESS: {
			Platform plat = (Platform) msg.obj;
			// Copies the profile into the fields LoginTask sends. The password is empty for
			// third-party logins.
			userType = platformType;
			userName = plat.getDb().getUserName();
			userId = plat.getDb().getUserId();
			userIcon = plat.getDb().getUserIcon();
			if (userType == 1 && figureUrl != null) {
				userIcon = figureUrl;
			}
			password = "";
			gender = plat.getDb().getUserGender();
			// The isFinishing check avoids showing the dialog on an activity that is closing.
			if (loadingDialog != null && !loadingDialog.isShowing()
					&& !LoginActivity.this.isFinishing()) {
				loadingDialog.show();
			}	
			loginTask = new LoginTask(null);
			// Runs on the shared thread pool, whereas the nickname and registration paths use
			// execute().
			loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					new Integer[] { 0 });
		}
			break;
		case MSG_AUTH_CANCELED: {
			ToastUtils.show(this,
					getResources().getString(R.string.auth_cancel));
		}
			break;
		case MSG_AUTH_COMPLETED: {
			ToastUtils.show(this,
					getResources().getString(R.string.auth_complete));
		}
			break;
		case MSG_AUTH_FAILED: {
			ToastUtils.show(this,
					getResources().getString(R.string.auth_error));
		}
			break;
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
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
		// Stops ShareSDK, then asks any running task to stop and dismisses the dialog so it is not
		// left on a destroyed window.
		ShareSDK.stopSDK(this);
		super.onDestroy();

		if (app != null) {
			app.removeActivity(this);
		}
		
		if (loginTask != null
				&& loginTask.getStatus() == AsyncTask.Status.RUNNING) {
			loginTask.cancel(true);
		}
		if (registerTask != null
				&& registerTask.getStatus() == AsyncTask.Status.RUNNING) {
			registerTask.cancel(true);
		}
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	/**登录友盟社区: the community user is the app's logged-in user*/
	static void loginCommunity(String userId, String userName) {
		// Replaces the community config's logged-in user with a new user that carries only this ID
		// and name.
		CommUser user = new CommUser();
		user.id = userId;
		user.name = userName;
		CommConfig.getConfig().loginedUser = user;
	}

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
			int result = -1;

			try {
				String getUrl = "http://203.0.113.10:8088/mobileKD/Login.aspx?UserID="
					+ URLEncoder.encode(userId, "UTF-8") + "&Password=" + URLEncoder.encode(password, "UTF-8") + "&UserType=" + userType;
				String loginInfo = HttpUtil.get(getUrl);
				if (loginInfo != null) {
					if (loginInfo.contains("#|")) {
						String[] loginInfos = StringUtil.split(loginInfo, "#|");
						loginResult = Integer.parseInt(loginInfos[0]);
						result = 1;
					}
				}
			} catch (Exception e) {

			}

			return result;
		}

		@Override
		protected void showResult(Integer result) {
			super.showResult(result);

			// The dismiss is skipped when the task was cancelled.
			if (loadingDialog != null && loadingDialog.isShowing()
					&& !isCancelled()) {
				loadingDialog.dismiss();
			}

			// A result of 1 means a code was parsed. Codes below 20 are statuses, and any code of
			// 20 or more counts as a successful login. Example: loginResult 37 takes the else
			// branch, saves the user with tag 37 and closes the screen.
			if (result == 1) {
				if (loginResult < 20) {
					switch (loginResult) {
					case -1:// 服务器异常
						ToastUtils.show(
								LoginActivity.this,
								getResources()
										.getString(R.string.server_error));
						break;
					case 1:
						// On a third-party login, code 1 registers the platform ID, and a
						// successful registration then logs in again. On a nickname login it only
						// reports that the name does not exist.
						if (userType != 0) {
							registerTask = new RegisterTask(null);
							registerTask.execute(new Integer[] { 0 });
						} else {
							ToastUtils.show(LoginActivity.this,
									getResources().getString(R.string.login_name_noexit));
						}
						break;
					case 0:
						// Saves the same fields as the branch for codes of 20 or more, with 0 as
						// the server tag.
						if (userStore != null) {
							userStore.setLoginName(userName);
							userStore.setLoginPwd(password);
							userStore.setLoginUserId(userId);
							userStore.setLoginUserType(userType);
							userStore.setLoginUserIcon(userIcon);
							userStore.setLoginUserIdServerTag(loginResult);
							userStore.setLoginUserGender(gender);
						}
						loginCommunity(userId, userName);
	
						ToastUtils
								.show(getApplicationContext(),
										""
												+ getResources()
														.getString(
																R.string.login_success));
						finish();
						overridePendingTransition(R.anim.activity_back,
								R.anim.activity_finish);
						break;
					case 2:// 密码不正确
						ToastUtils.show(LoginActivity.this,
								getResources().getString(R.string.login_namepwd_error));
						break;
					case 4:// 该版本太低，请升级
						ToastUtils.show(LoginActivity.this,
								getResources().getString(R.string.pleaseupdateyourapp));
						break;
					// Other codes below 20, such as 3, give no feedback and leave the screen open.
					default:
						break;
					}
				} else {
					if (userStore != null) {
						userStore.setLoginName(userName);
						userStore.setLoginPwd(password);
						userStore.setLoginUserId(userId);
						userStore.setLoginUserType(userType);
						userStore.setLoginUserIcon(userIcon);
						userStore.setLoginUserIdServerTag(loginResult);
						userStore.setLoginUserGender(gender);
					}
					loginCommunity(userId, userName);

					ToastUtils
							.show(LoginActivity.this,
									""
											+ getResources()
													.getString(
															R.string.login_success));
					finish();
					overridePendingTransition(R.anim.activity_back,
							R.anim.activity_finish);
				}
			} else {
				// Reached when loadData returned -1: no reply, no "#|" separator, or an exception.
				Log.i("LoginActivity", "网络异常");
				ToastUtils.show(LoginActivity.this,
						getResources().getString(R.string.server_result_error));
			}
		}
	}

	private class RegisterTask extends LoadingTask {
		public RegisterTask(LoadingView loadingView) {
			super(loadingView);
		}

		@Override
		protected Integer loadData(Integer... params) {
			int result = -1;

			try {
				String getUrl = "http://203.0.113.10:8088/mobileKD/Regist.aspx?UserID="
					+ URLEncoder.encode(userId, "UTF-8")
					+ "&Password="
					+ URLEncoder.encode(password, "UTF-8")
					+ "&UserType="
					+ userType;
				String registerInfo = HttpUtil.get(getUrl);
				if (registerInfo != null) {
					if (registerInfo.contains("#|")) {
						String[] registerInfos = StringUtil.split(
								registerInfo, "#|");
						registerResult = Integer.parseInt(registerInfos[0]);
						result = 1;
					}
				}
			} catch (Exception e) {

			}

			return result;
		}

		@Override
		protected void showResult(Integer result) {
			super.showResult(result);

			if (result == 1) {
				Log.i("devlog", "注册返回：" + registerResult);
				// Codes up to and including 20 go through the switch, so 20 itself falls to
				// default and does nothing. Code 21 or more, like code 0, starts a new LoginTask
				// to log the registered user in.
				if (registerResult <= 20) {
					switch (registerResult) {
					case -1:// 服务器异常
						ToastUtils.show(LoginActivity.this,
								getResources().getString(R.string.server_error));
						break;
					case 1:// 该用户已注册
						ToastUtils.show(LoginActivity.this,
								getResources().getString(R.string.register_name_exist));
						break;
					case 4:// 该版本太低，请升级
						ToastUtils.show(LoginActivity.this,
								getResources().getString(R.string.pleaseupdateyourapp));
						break;
					case 0:
						loginTask = new LoginTask(null);
						loginTask.execute(new Integer[] { 0 });
						break;
					default:
						break;
					}
				} else {
					loginTask = new LoginTask(null);
					loginTask.execute(new Integer[] { 0 });
				}
			} else {
				ToastUtils.show(LoginActivity.this,
						getResources().getString(R.string.server_result_error));
			}
		}
	}
}

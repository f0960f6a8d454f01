/*
 * Shows the personal-center tab: login state, the version label, and rows that open settings,
 * history, messages, sharing, about and the app-store page, plus update checking and logout. Login
 * state lives in a SettingsPrefs store. A user counts as logged in only when both the stored user
 * id and password are non-null, and onResume and onHiddenChanged use that test to swap the login
 * prompt for the user name. Both logout paths clear the stored credentials, reset the text views
 * and call logoutCommunity to end the community SDK session. checkUpdate registers a listener on
 * UmengUpdateAgent that turns each result into a dialog or toast, and onDestroy removes it.
 */
package com.torrorix.kd.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.torrorix.kd.R;
import com.torrorix.kd.activity.AboutActivity;
import com.torrorix.kd.activity.GeneralSettingsActivity;
import com.torrorix.kd.activity.GenerateHistoryActivity;
import com.torrorix.kd.activity.LoginActivity;
import com.torrorix.kd.activity.PushMsgShowActivity;
import com.torrorix.kd.activity.ShareAppActivity;
import com.torrorix.kd.storage.SettingsPrefs;
import com.torrorix.kd.util.StringUtil;
import com.torrorix.kd.util.ToastUtils;
import com.torrorix.kd.view.AlertDialogBuilder;
import com.umeng.analytics.MobclickAgent;
import com.umeng.comm.core.beans.CommConfig;
import com.umeng.comm.core.beans.CommUser;
import com.umeng.comm.core.impl.CommunityFactory;
import com.umeng.comm.core.login.LoginListener;
import com.umeng.comm.core.utils.CommonUtils;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

/*更多，个人中心*/
public class MoreFragment extends Fragment implements View.OnClickListener {
	/**
	 * Inflated only on the first onCreateView and reused afterwards; initViews looks up and
	 * re-binds every child view on it each time.
	 */
	private View rootView = null;
	
	private Intent intent = null;
	
	private TextView loginText = null;
	private TextView userNameText = null;
	private ImageView userImage = null;
	private RelativeLayout updateAppLayout = null;
	private RelativeLayout burnRecordLayout = null;
	private RelativeLayout aboutLayout = null;
	private RelativeLayout pushMsgLayout = null;
	
	private TextView versionText = null;
	
	private LinearLayout shareAppLayout = null;
	private LinearLayout markStoreLayout = null;
	private LinearLayout settingLayout = null;
	private LinearLayout exitLayout = null;
	
	/**
	 * Created in initViews, so it is null until the first onCreateView. The click handlers and
	 * onResume check it for that reason before reading login state.
	 */
	private SettingsPrefs userInfo = null;
	
	/**头像图片显示配置*/
	private DisplayImageOptions displayOptions = null;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		  if (rootView == null) {   
			  rootView = inflater.inflate(R.layout.fragment_more, container, false);   
		  }
		  initViews();
		  return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	private void initViews() {
		intent = new Intent();
		// Built with the application context rather than the activity, over the prefs name used by
		// the login screens' shared store.
		userInfo = new SettingsPrefs(getActivity().getApplicationContext(), "torrorix_kdcn_saveUser");
		
		userImage = (ImageView) rootView.findViewById(R.id.user_img_iv);
		loginText = (TextView) rootView.findViewById(R.id.login_tv);
		userNameText = (TextView) rootView.findViewById(R.id.user_name_tv);
		
		updateAppLayout = (RelativeLayout) rootView.findViewById(R.id.update_app_rl);
		versionText = (TextView) rootView.findViewById(R.id.subVersions_app);
		shareAppLayout = (LinearLayout) rootView.findViewById(R.id.shareapp_ll);
		markStoreLayout = (LinearLayout) rootView.findViewById(R.id.markstore_ll);
		settingLayout = (LinearLayout) rootView.findViewById(R.id.setting_ll);
		exitLayout = (LinearLayout) rootView.findViewById(R.id.exit_ll);
		aboutLayout = (RelativeLayout) rootView.findViewById(R.id.about_ll);
		pushMsgLayout = (RelativeLayout) rootView.findViewById(R.id.pushmsgshow_ll);
		burnRecordLayout = (RelativeLayout) rootView.findViewById(R.id.burnrecord_ll);
		
		userImage.setOnClickListener(this);
		loginText.setOnClickListener(this);
		userNameText.setOnClickListener(this);
		
		//显示版本号
		versionText.setText("v"+StringUtil.getVersionName(getActivity()));
		updateAppLayout.setOnClickListener(this);
		shareAppLayout.setOnClickListener(this);
		markStoreLayout.setOnClickListener(this);
		settingLayout.setOnClickListener(this);
		exitLayout.setOnClickListener(this);
		aboutLayout.setOnClickListener(this);
		pushMsgLayout.setOnClickListener(this);
		burnRecordLayout.setOnClickListener(this);
		
		// Avatar options: default_user_image stands in while loading, for an empty URI and on
		// failure. RGB_565 uses 2 bytes per pixel instead of 4. EXACTLY scales the decode to the
		// view size. Images are cached in memory and on disk, EXIF orientation is applied, and
		// each image fades in over 300 ms.
		displayOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.default_user_image)
			.showImageForEmptyUri(R.drawable.default_user_image)
			.showImageOnFail(R.drawable.default_user_image)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.imageScaleType(ImageScaleType.EXACTLY)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.displayer(new FadeInBitmapDisplayer(300))
			.build();
	}
	
	@Override
	public void onClick(View v) {
        switch (v.getId()) {
		
		case R.id.user_img_iv:
			// A tap on the avatar offers logout when logged in and opens LoginActivity otherwise.
			// Nothing happens while userInfo is still null.
			if(userInfo!=null){
				//退出登录用户询问
				if(userInfo.getLoginUserId()!=null && userInfo.getLoginPwd()!=null){
					// The positive button runs the same reset as the exit row. Both credential
					// fields become null and the server tag and user type become -1, so the
					// logged-in test fails on the next check.
					new AlertDialogBuilder(getActivity()).create()
			    	.setTitle("")
			    	.setMessage(getResources().getString(R.string.exit_userlogin))
			    	.setPositiveButton(getResources().getString(R.string.exit) , new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							userInfo.setLoginUserId(null);
							userInfo.setLoginPwd(null);
							userInfo.setLoginUserIdServerTag(-1);
							userInfo.setLoginUserType(-1);
							// The views are switched back here directly because onHiddenChanged
							// and onResume only ever switch to the logged-in layout.
							loginText.setVisibility(View.VISIBLE);
							userNameText.setVisibility(View.GONE);
							//友盟退出登陆社区
							logoutCommunity();
						}
			    	})
			    	.setNegativeButton(getResources().getString(R.string.cancel), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							
						}
			    	}).show();
				}else{
					intent.setClass(getActivity(), LoginActivity.class);
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.push_in, R.anim.push_out);
				}
			}
			
			break;
		case R.id.login_tv:
			intent.setClass(getActivity(), LoginActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.push_in, R.anim.push_out);
			break;
		case R.id.setting_ll:	//通用设置
			intent.setClass(getActivity(), GeneralSettingsActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.push_in, R.anim.push_out);
			break;
		case R.id.burnrecord_ll:	//启动烧录历史记录
			intent.setClass(getActivity(), GenerateHistoryActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.push_in, R.anim.push_out);
			break;
		case R.id.pushmsgshow_ll:	//启动消息中心
			intent.setClass(getActivity(), PushMsgShowActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.push_in, R.anim.push_out);
			break;
		case R.id.update_app_rl:
			// The toast appears at once; the actual outcome arrives later through the listener set
			// in checkUpdate.
			ToastUtils.show(getActivity(), getResources().getString(R.string.Checking_updating));
			checkUpdate();
			break;
		case R.id.shareapp_ll:
			intent.setClass(getActivity(), ShareAppActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.push_in, R.anim.push_out);
			break;
		case R.id.markstore_ll:
			openMarket();
			break;
		case R.id.about_ll:
			intent.setClass(getActivity(), AboutActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.push_in, R.anim.push_out);
			break;
		case R.id.exit_ll:	//退出登录
			// Unlike the avatar path, this dialog opens whether or not a user is logged in. Login
			// state is checked only after confirmation, and a logged-out user gets the
			// un_login_exit_error toast.
			new AlertDialogBuilder(getActivity()).create()
	    	.setTitle("")
	    	.setMessage(getResources().getString(R.string.exit_user))
	    	.setPositiveButton(getResources().getString(R.string.ok) , new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// When userInfo is null the local reset is skipped, yet logoutCommunity below
					// still runs, so confirming always attempts the community logout.
					if(userInfo!=null){
						if(userInfo.getLoginUserId()!=null  && userInfo.getLoginPwd()!=null){
							userInfo.setLoginUserId(null);
							userInfo.setLoginPwd(null);
							userInfo.setLoginUserIdServerTag(-1);
							userInfo.setLoginUserType(-1);
							loginText.setVisibility(View.VISIBLE);
							userNameText.setVisibility(View.GONE);
						}else{
							ToastUtils.show(getActivity(), getActivity().getResources().getString(R.string.un_login_exit_error));
						}
					}
					//友盟退出登陆社区
					logoutCommunity();
				}
	    	})
	    	.setNegativeButton(getResources().getString(R.string.cancel), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
				}
	    	}).show();
			
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Runs when the tab becomes visible (hidden false) and only moves to the logged-in layout,
		// showing getLoginName. Unlike onResume, it neither reverts to the login prompt nor
		// reloads the avatar.
		if(!hidden){
			if(userInfo!=null){
				if(userInfo.getLoginUserId()!=null  && userInfo.getLoginPwd()!=null){
					loginText.setVisibility(View.GONE);
					userNameText.setVisibility(View.VISIBLE);
					userNameText.setText(userInfo.getLoginName());
				}
			}
		}
	}
	
	/**打开应用市场软件详情*/
	private void openMarket(){
		// A market: URI lets an installed store app open this app's detail page. If no app can
		// handle it, startActivity throws ActivityNotFoundException, which is caught here to show
		// cannot_findMarkstore.
		try {
			Intent uriIntent = new Intent(Intent.ACTION_VIEW);
			uriIntent.setData(Uri.parse("market://details?id=com.torrorix.kd"));
			startActivity(uriIntent);
		} catch (Exception e) {
			ToastUtils.show(getActivity(), getResources().getString(R.string.cannot_findMarkstore));
		}
	}
	
	/**友盟-检查版本更新*/
	private void checkUpdate(){
		// Delta updates are requested and the SDK's own popup is turned off, so every result goes
		// to the listener below. The update dialog is shown only for case 0.
		UmengUpdateAgent.setDeltaUpdate(true);
		UmengUpdateAgent.setUpdateAutoPopup(false);
		
		//启动友盟检查
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			@Override
			public void onUpdateReturned(int updateType, UpdateResponse updateInfo) {
				// The updateType codes are 0 update available, 1 none, 2 no Wi-Fi and 3 timeout;
				// any other value is ignored. Each case checks getActivity because the network
				// result may come back after the fragment has been detached.
				switch (updateType) {
				case 0: // has update
					//调用友盟SDK的默认升级窗口
					if(getActivity()!=null){
						UmengUpdateAgent.showUpdateDialog(getActivity(), updateInfo);
					}
					break;
				case 1: // has no update
					if(getActivity()!=null){
						ToastUtils.show(getActivity(), getActivity().getResources().getString(R.string.no_newapk));
					}
					break;
				case 2: // none wifi
					if(getActivity()!=null){
						ToastUtils.show(getActivity(), getActivity().getResources().getString(R.string.no_wifi));
					}
					break;
				case 3: // time out
					if(getActivity()!=null){
						ToastUtils.show(getActivity(), getActivity().getResources().getString(R.string.check_timeout));
					}
					break;
				}
			}
		});
		// Starts the check on demand. The listener is registered before this call so the result is
		// not missed.
		UmengUpdateAgent.forceUpdate(getActivity());
	}
	
	/**注销友盟登录*/
	private void logoutCommunity() {
		// Status 200 counts as success: the shared CommConfig message counts are cleared,
		// CommonUtils.logout runs, and loginedUser is replaced by an empty CommUser. Any other
		// code is only logged. The callback's userInfo parameter shadows the prefs field and is
		// not read.
		CommunityFactory.getCommSDK(getActivity()).logout(getActivity(), new LoginListener() {
			@Override
			public void onStart() {}
			@Override
			public void onComplete(int stCode, CommUser userInfo) {
				if (stCode != 200) {
					Log.d("kdlog", "umeng logout failed");
				} else {
					CommConfig.getConfig().mMessageCount.clear();
					CommonUtils.logout();
					CommConfig.getConfig().loginedUser = new CommUser();
				}
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		//友盟页面session
		MobclickAgent.onPageStart("MoreFragment");
		// Re-applies the logged-in layout each time the fragment resumes, such as on return from
		// LoginActivity. The avatar is fetched only when an icon URL is stored; otherwise the
		// image view is left as it is.
		if(userInfo!=null){
			if(userInfo.getLoginUserId()!=null  && userInfo.getLoginPwd()!=null){
				loginText.setVisibility(View.GONE);
				userNameText.setVisibility(View.VISIBLE);
				userNameText.setText(userInfo.getLoginName());
				if(userInfo.getLoginUserIcon()!=null ){
					ImageLoader.getInstance().displayImage(userInfo.getLoginUserIcon(),userImage, displayOptions);
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Closes the analytics page session opened in onResume under the same name.
		MobclickAgent.onPageEnd("MoreFragment");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The listener is held by the static UmengUpdateAgent and refers back to this fragment, so
		// it is cleared here to stop later callbacks from reaching a destroyed fragment.
		UmengUpdateAgent.setUpdateListener(null);
	}
}

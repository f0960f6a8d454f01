/*
 * Shows one remote key's details and the signed-in user's private notes for it, and drives writing
 * that key's 4096-byte code file to a Bluetooth LE device. The code file is read from external
 * storage into kdBuffer, downloading it first when needed, and is checked before an ActionDialog
 * offers the write modes; those clicks come back to onClick and call BleController.startTransfer.
 * The StatusCallback methods that are used only post messages, so MessageHandler does all dialog,
 * countdown and retry work on one thread. A finished wired or wireless write appends the key id to
 * a stored list, fetches a check code and uploads the list, which is cleared when the server
 * accepts it. Background tasks load the private values, the check code and the latest firmware
 * version into shared activity fields.
 */
package com.torrorix.kd.activity;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.torrorix.kd.R;
import com.torrorix.kd.bean.MemberInfo;
import com.torrorix.kd.bean.OrderInfo;
import com.torrorix.kd.ble.BleController;
import com.torrorix.kd.callback.StatusCallback;
import com.torrorix.kd.storage.SettingsPrefs;
import com.torrorix.kd.util.AppConstants;
import com.torrorix.kd.util.HttpUtil;
import com.torrorix.kd.util.LoadingTask;
import com.torrorix.kd.util.StringUtil;
import com.torrorix.kd.util.SystemUtils;
import com.torrorix.kd.util.ToastUtils;
import com.torrorix.kd.view.ActionDialog;
import com.torrorix.kd.view.AlertDialogBuilder;
import com.torrorix.kd.view.ExpandableTextView;
import com.torrorix.kd.view.LoadingDialog;
import com.torrorix.kd.view.LoadingView;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;

/**
 * Acts as its own click listener for the page rows and for the ActionDialog items. It is also the
 * StatusCallback that BleController reports to, but only between onResume and onPause.
 */
public class RemoteControlDetailActivity extends BaseSwipeBackActivity
		implements View.OnClickListener, StatusCallback
{
	private static final String TAG = "RemoteControlDetail";

	/**
	 * Key under which the caller puts the serialized MemberInfo; initViews reads it back from the
	 * launching intent's extras.
	 */
	public static final String REMOTE_BEAN_TAG = "rcontrolbeantag";// 编辑信息传输Tag

	/**
	 * Codes 0 to 14 are this activity's own messages. BleController events are posted under the
	 * separate codes 101, 107, 108 and 109, so the two sets must not overlap.
	 */
	private static final int MSG_SHOW_SUCCESS_DIALOG = 0;
	private static final int MSG_SHOW_GRAY_DIALOG = 1;
	private static final int MSG_FREQUENCY_WRITTEN = 2;
	private static final int MSG_SHOW_DOWNLOAD_DIALOG = 3;
	private static final int MSG_BIN_DOWNLOADED = 4;
	private static final int MSG_DOWNLOAD_FAILED = 5;
	private static final int MSG_SHOW_MAKE_BY_PC = 6;
	private static final int MSG_COUNTDOWN_TICK = 7;
	private static final int MSG_CONNECT_TIMEOUT = 8;
	private static final int MSG_SHOW_UPDATE_DIALOG = 9;
	private static final int MSG_UPDATE_DONE = 10;
	private static final int MSG_READ_FIRMWARE = 11;
	private static final int MSG_FIRMWARE_UPDATE_DIALOG = 12;
	private static final int MSG_FIRMWARE_TOO_OLD = 13;
	private static final int MSG_ANALOG_PHONES_DIALOG = 14;

	/**
	 * Request code for the system prompt that turns Bluetooth on. It shares the value 4 with
	 * MSG_BIN_DOWNLOADED without clashing, because request codes and message codes are matched in
	 * different places.
	 */
	private static final int REQUEST_ENABLE_BT = 4;

	/**
	 * Built once when the class loads, under the external storage root. saveShareImage writes the
	 * screenshot to this path and shareRemote hands the same path to the share sheet.
	 */
	private static String shareImageName = "/kdcontrol_share.jpg";
	private static String shareImagePath = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/KeyDiyEntry/" + shareImageName;
	
	/**
	 * Size of kdBuffer, and the exact byte count that verifyKdBin demands from a code file.
	 */
	private static int BUFFER_SIZE = 4096;
	
	/**
	 * keyId comes from the passed MemberInfo and names the code file, the picture and every server
	 * query. userId is set by ChkCodeTask's constructor and read when EditUseKeyTask is built.
	 */
	private int keyId, userId;
	private ExpandableTextView codeHelpView;
	
	private String deviceAddress; // Kd address
	private BluetoothAdapter bluetoothAdapter;
	
	private MemberInfo remoteBean = null; // 主界面列表传来的key信息
	private ImageView backButton = null;
	private ImageView shareButton = null;
	private ImageView rcIconView = null;
	private TextView kindTv = null;
	/**
	 * Copied from MemberInfo in initViews. partNo also fills the bracketed tag whenever a custom
	 * part number is shown.
	 */
	private String keyUpdateTime = "", kdVersion = null, partNo = null,
			fccId = null, frequency = null;
	private String remoteExtra = null, codeHelpText = null;
	/**
	 * Frequency returned by FrequencyUpdateActivity; MSG_FREQUENCY_WRITTEN stores its four bytes
	 * into kdBuffer at offset 3906.
	 */
	private float frequencyValue = 0.0f;
	private String customPartNo = null;
	/**
	 * Starts as the launching intent. The advanced-settings and firmware paths reuse it with a new
	 * target class, so its original extras travel along.
	 */
	private Intent activityIntent = null;
	private OrderInfo privateValue = null; // 用户的私有信息值
	private TextView updateTimeTv = null;
	private TextView typeTv = null;
	private TextView titleTv = null;
	private TextView kdVersionTv = null;
	private TextView partNoTv = null, fccTv = null, frequencyTv = null;
	private TextView personalNoteTv = null,
			feedbackNoteTv = null,
			retailPriceBigTv = null,
			retailPriceTv = null;

	private LoadPrivateTask loadPrivateTask = null;
	private LoadingView loadingView = null;
	private TextView binStatusTv = null; // 手机中是否存在该车辆码表，生成界面显示
	private Button generateButton = null;
	private DisplayImageOptions displayImageOptions = null;
	private RelativeLayout personalNoteLayout = null;
	private RelativeLayout remoteFeedbackLayout = null;
	private RelativeLayout retailPriceLayout = null;
	private LinearLayout contentLayout = null;
	/**
	 * Request code 1 for the note editors; onActivityResult reloads the private values when that
	 * request ends with result 1.
	 */
	private int privateNoteRequest = 1;
	private SettingsPrefs userStore = null;
	/**
	 * Set by parsePrivateValue from the fifth field, and -1 when that field is absent or cannot be
	 * parsed. Status 3 blocks the note and feedback rows.
	 */
	private int userStatus = -1; // 用户状态，3为封号
	
	private BleController bleManager = null;
	/**
	 * Created with the other field initializers, so timeoutRunnable and the callbacks can post to
	 * it from the start. Its messages run on the main looper, because activities are built on the
	 * main thread.
	 */
	private MessageHandler handler = new MessageHandler(this);
	/**
	 * Each of these dialog fields is non-null only while its dialog is up. The handler tests the
	 * field so that it builds the dialog once and afterwards only changes its text.
	 */
	private AlertDialogBuilder nfcDialog = null;
	private AlertDialogBuilder productDialog = null;
	private AlertDialogBuilder errorDialog = null;
	/**
	 * Byte count returned by the last read in readFile; verifyKdBin accepts the file only when
	 * this equals BUFFER_SIZE.
	 */
	private int bytesRead = 0;
	/**
	 * Holds the key's code file, which onClick sends for writing. The bytes at 3904 and 3905 and a
	 * float at 3906 are checked and edited in place.
	 */
	private byte[] kdBuffer = new byte[BUFFER_SIZE];
	/**
	 * Mirrors whether binFile exists; it is refreshed in initViews and after each download.
	 */
	private boolean binOnSdCard = false;
	private File kdDir = null;
	private File binFile = null;
	private LoadingDialog progressDialog = null;
	/**
	 * Write mode chosen before startTransfer: 0xBB, 0x3B or 0xAA. Once progress reaches 100, 0xAA
	 * opens the analog-phones screen and any other value records the key as made.
	 */
	private byte responseCode = 0;
	private Timer timer = null;
	private TimerTask timerTask = null;
	/**
	 * Seconds shown in the NFC search dialog. It is reset to 30 when state 1 begins and lowered by
	 * each countdown tick.
	 */
	private int countdownSeconds = 30; // seconds
	/**
	 * Last NFC state from message 107: 0 when the dialog opens, then 1, 2 or 3. It keeps repeated
	 * state-1 messages from restarting the countdown.
	 */
	private int nfcState = 0;
	private MediaPlayer mediaPlayer = null;

	/**
	 * Filled by ChkCodeTask from the server reply and sent by EditUseKeyTask. The values -1, 1, 2
	 * and 3 are error replies.
	 */
	private String chkCode = "";
	/**
	 * Upload reply text from before the '#|' marker; handleUploadResult parses it as an integer
	 * code.
	 */
	private String serverResult = null;
	private ChkCodeTask chkCodeTask = null;
	private EditUseKeyTask userUploadTask = null;
    
	/**
	 * Copied from the note editor's result and handed back through setResult when the page is
	 * left. LoadPrivateTask also uses the value 2 to pick the placeholder note text.
	 */
	private int returnCode = 0; // 传给列表界面的返回值
	private LinearLayout downAgainLayout = null;
	
	// 获取最新固件版本号
    private String latestVersion = "";
    /**
     * Built by FirmwareCheckTask from the server's major and sub parts and the device's two middle
     * parts, then passed to FwUpdateActivity.
     */
    private String newFirmwareVersion = "";
	// 当前固件版本号
	private String currentFirmwareVersion = "";
	/**
	 * Started from the analog-phones dialog. A running task is cancelled before a new one is made.
	 */
	private FirmwareCheckTask firmwareCheckTask = null;
	
	/**
	 * Posted 15 seconds after a connecting state and removed by later connection states.
	 * MSG_CONNECT_TIMEOUT therefore fires only if the device did not answer within that time.
	 */
	private Runnable timeoutRunnable = new Runnable()
	{

		@Override
		public void run()
		{
			// send time out message
			handler.sendEmptyMessage(MSG_CONNECT_TIMEOUT);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Keeps the display from turning off during a long connect or write.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		statusBarHelper.setTranslucentStatus(true);
		statusBarHelper.setTintResource(R.color.title_bg);

		setContentView(R.layout.activity_remotecontroldetailbig);

		initViews();
	}

	/**
	 * Runs once from onCreate. It reads the key from the intent, sets up Bluetooth, binds views
	 * and click handlers, checks external storage and the code file, fills the text fields, and
	 * starts loading private values when a user is signed in.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void initViews()
	{
		/* data from main list */
		activityIntent = getIntent();
		if (activityIntent != null)
		{
			Bundle extrasBundle = activityIntent.getExtras();
			if (extrasBundle != null)
			{
				// The extras must hold a MemberInfo under REMOTE_BEAN_TAG; every key field below
				// is read from it.
				remoteBean = (MemberInfo) extrasBundle.getSerializable(RemoteControlDetailActivity.REMOTE_BEAN_TAG); // 列表中传来的值

				keyId = remoteBean.getId(); // KeyID
				kdVersion = remoteBean.getKdVersion(); // KD版本1，2
				partNo = remoteBean.getName(); // PartNo
				fccId = remoteBean.getFccId(); // FCC ID
				frequency = remoteBean.getFrequency(); // 频率
				remoteExtra = remoteBean.getRemoteExtra(); // remoteExtra
				codeHelpText = remoteBean.getCodeHelp(); // Code Helps
				keyUpdateTime = remoteBean.getKeyUpdateTime(); // keyUpdateTime
				customPartNo = remoteBean.getCustomPartNo(); // 定制PartNo
			}
		}
		// Options for the key picture: one placeholder for loading, empty and failed loads,
		// caching in memory and on disk, and rounded corners of radius 300.
		displayImageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.h001).showImageForEmptyUri(R.drawable.h001)
				.showImageOnFail(R.drawable.h001).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).displayer(new RoundedBitmapDisplayer(300)).build();
		// Stored login and settings. The login check used throughout this page needs a non-null
		// password, a non-null user id and a server tag above zero.
		userStore = new SettingsPrefs(getApplicationContext(), "torrorix_kdcn_saveUser");
		progressDialog = LoadingDialog.createDialog(this);
        // BLE needs API 18. On older systems only the plain adapter is fetched and bleManager
        // stays null; the generate button guards against this by refusing below API 18.
        if (SystemUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
        	BluetoothManager mBluetoothManager = null;

        	if (mBluetoothManager == null)
        	{
        		mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        		if (mBluetoothManager == null)
        		{
        			Log.e(TAG, "Unable to initialize BluetoothManager.");
        		}
        	}
        	
        	bluetoothAdapter = mBluetoothManager.getAdapter();
        	
        	// The shared BleController. It reports to this activity only after onResume adds the
        	// callback.
        	bleManager = BleController.getInstance(this);
        }
        else
        {
        	bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

		backButton = (ImageView) findViewById(R.id.backid);
		shareButton = (ImageView) findViewById(R.id.share_iv);
		titleTv = (TextView) findViewById(R.id.rcdetailtitle_tv);
		rcIconView = (ImageView) findViewById(R.id.rc_icon);
		updateTimeTv = (TextView) findViewById(R.id.kdVerupdatetime_tv);
		typeTv = (TextView) findViewById(R.id.kdrc_type2_tv);
		partNoTv = (TextView) findViewById(R.id.customizePartNoTv);
		kindTv = (TextView) findViewById(R.id.kind_tv);
		kdVersionTv = (TextView) findViewById(R.id.kdVerStyle_tv);
		fccTv = (TextView) findViewById(R.id.fccId_tv);
		frequencyTv = (TextView) findViewById(R.id.frequency_tv);
		personalNoteTv = (TextView) findViewById(R.id.kd_personal_note_tv);
		feedbackNoteTv = (TextView) findViewById(R.id.kd_remotefeedback_note_tv);
		retailPriceTv = (TextView) findViewById(R.id.kd_retailprice_tv);
		binStatusTv = (TextView) findViewById(R.id.bin_isexit_tv);
		loadingView = (LoadingView) findViewById(R.id.loading);
		generateButton = (Button) findViewById(R.id.generate_btn);
		contentLayout = (LinearLayout) findViewById(R.id.content_rl);
		personalNoteLayout = (RelativeLayout) findViewById(R.id.personalnote_rl);
		codeHelpView = (ExpandableTextView) findViewById(R.id.expand_text_view);
		remoteFeedbackLayout = (RelativeLayout) findViewById(R.id.remoteFeedback_rl);
		retailPriceLayout = (RelativeLayout) findViewById(R.id.retailprice_rl);
		retailPriceBigTv = (TextView) findViewById(R.id.kdretailpriceBig_tv);
		downAgainLayout = (LinearLayout) findViewById(R.id.downagain_ll);
		backButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		generateButton.setOnClickListener(this);
		contentLayout.setOnClickListener(this);
		personalNoteLayout.setOnClickListener(this);
		remoteFeedbackLayout.setOnClickListener(this);
		retailPriceLayout.setOnClickListener(this);
		downAgainLayout.setOnClickListener(this);

		// app comes from the base class; this registration is undone in onDestroy.
		if (app != null)
		{
			app.addActivity(this);
		}
		// Check for SD card
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == false)
		{
			ToastUtils.show(this, getResources().getString(R.string.sd_error));
			finish();
		}
		else
		{
			// Creates the app folder if it is missing. mkdir makes only the last level of the
			// path, so the parent must already exist.
			kdDir = new File(Environment.getExternalStorageDirectory() + "/KeyDiyEntry/");
			if (!kdDir.exists())
				kdDir.mkdir();
			
			// binFile first names the code-data folder and is then replaced by <keyId>.bin inside
			// it. For example, key 42 gives 42.bin, which is the same name downloadBin saves to.
			binFile = new File(AppConstants.CODE_DATA_DIR);
			if (!binFile.exists())
				binFile.mkdir();
			binFile = new File(binFile, String.valueOf(keyId) + ".bin");
			if (binFile.exists())
			{
				binOnSdCard = true;
				binStatusTv.setText(getResources().getString(R.string.bin_onsdcard));
			}
			else
			{
				binOnSdCard = false;
				binStatusTv.setText(getResources().getString(R.string.bin_notonsdcard));
			}
		}
		// kdVersion 1 and 2 each set a label, and 2 also says the code needs the network. Any
		// other number leaves the label as it is, and text that is not a number is ignored.
		if (kdVersion != null && !kdVersion.equals(""))
		{
			try {
				int kdVer = Integer.parseInt(kdVersion);
				if (kdVer == 1)
					kdVersionTv.setText(getResources().getString(R.string.kdVer_official));
				else if (kdVer == 2)
				{
					kdVersionTv.setText(getResources().getString(R.string.kdVer_other));
					binStatusTv.setText(getResources().getString(R.string.bin_neednetwork));
				}
			} catch (Exception e) {}
		}
		else
			kdVersionTv.setText(getResources().getString(R.string.kdVer_error));
		updateTimeTv.setText(String.valueOf(keyUpdateTime)); // keyUpdateTime
		if (remoteBean != null)
			typeTv.setText(remoteBean.getType()); // Type
		// A custom part number counts only when it is not null, empty or a single space. It then
		// becomes the main label, with the catalogue part number shown in brackets: custom X1 with
		// part 123 shows X1 and [123].
		if (customPartNo != null && !customPartNo.equals("") && !customPartNo.equals(" "))
		{
			partNoTv.setText(String.valueOf(customPartNo)); // PartNo
			partNoTv.setTextColor(getResources().getColor(R.color.content_color_right));
			kindTv.setText("["+partNo+"]");
			kindTv.setVisibility(View.VISIBLE);
			
			if (remoteBean != null)
			{
				// Grade "0" turns the label red: the bracket tag here, or the part number in the
				// other branch.
				if (remoteBean.getGrade().equals("0"))
					kindTv.setTextColor(getResources().getColor(R.color.red));
			}
		}
		else
		{
			partNoTv.setText(String.valueOf(partNo)); // PartNo
			kindTv.setVisibility(View.GONE);
			partNoTv.setTextColor(getResources().getColor(R.color.black));
			
			if (remoteBean != null)
			{
				if (remoteBean.getGrade().equals("0"))
					partNoTv.setTextColor(getResources().getColor(R.color.red));
			}
		}
		// A blank or single-space FCC id leaves the layout's default text in place.
		if (!fccId.equals(" ") && !fccId.equals(""))
			fccTv.setText(String.valueOf(fccId)); // FCC ID
		frequencyTv.setText(String.valueOf(frequency) + "MHz");
		// Falls back to a stock help text when the key has none.
		if (!codeHelpText.equals(" ") && !codeHelpText.equals(""))
			codeHelpView.setText(String.valueOf(codeHelpText));
		else
			codeHelpView.setText(getResources().getString(R.string.codeHelp_defalut));
		// The keyID placeholder in the image address is replaced by the key id, for example 42, so
		// each key gets its own picture.
		String imageUrl = "http://203.0.113.8:8088/mobileKD/kdimg/key/keyID.png".replaceAll("keyID", String.valueOf(keyId));
		ImageLoader.getInstance().displayImage(imageUrl, rcIconView, displayImageOptions);

		/* 登录获取个人笔记的值 */
		if (userStore.getLoginPwd() != null && userStore.getLoginUserId() != null && userStore.getLoginUserIdServerTag() > 0)
		{
			personalNoteTv.setText(userStore.getLoginName() + getResources().getString(
					R.string.kd_personal_note_defalut_foruser_first) + getResources().getString(R.string.kd_personal_note_defalut_foruser_second));
			loadingView.setText(R.string.loadingforgetprivalue);
			loadPrivateTask = new LoadPrivateTask(loadingView);
			// Runs on the thread pool so it does not wait behind other AsyncTasks queued on the
			// default serial executor.
			loadPrivateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[] { 0 });
		}
	}

	/**
	 * Handles the page's own rows and also the item ids of ActionDialog, which is given this
	 * activity as its listener. The write modes differ only in the command byte, the buffer and
	 * the responseCode passed to startTransfer.
	 */
	@Override
	public void onClick(View v)
	{
		Intent i;
		Bundle bundleData;
		switch (v.getId())
		{
			// Returns returnCode to the caller under BACK_FLAG_KEY with result 1, the same as
			// onBackPressed.
			case R.id.backid:
				i = new Intent();
				i.putExtra(PersonalNoteEditActivity.BACK_FLAG_KEY, returnCode);
				setResult(1, i);
				finish();
				overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
				break;
			// The checks run in a fixed order. The API level comes first because bleManager is
			// null below 18, then Bluetooth must be on, then connected, and only a live connection
			// goes on to verifyKdBin.
			case R.id.generate_btn:
				if (SystemUtils.getSdkVersion() < Build.VERSION_CODES.JELLY_BEAN_MR2)
				{
					ToastUtils.show(this, getResources().getString(R.string.error_sdk_not_supported));
					
					return;
				}

				if (!bluetoothAdapter.isEnabled())
                {
                	// Prompt user to turn on Bluetooth
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // The answer arrives in onActivityResult; cancelling the prompt closes this
                    // page.
                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                }
				else
				{
					// 1: 已连接
					if (bleManager.getState() != BleController.STATE_CONNECTED)
					{
						// With a saved device address, reconnectCount is zeroed so the timeout
						// handler allows its full set of retries. Without one, the user is sent to
						// the device settings screen.
						deviceAddress = userStore.getWantConnectMacAddr();
						if (deviceAddress != null)
						{
							ToastUtils.show(this, getResources().getString(R.string.isconnecting));
							BleController.reconnectCount = 0;
							bleManager.setScan(true, deviceAddress);
						}
						else
						{
							ToastUtils.show(this, getResources().getString(R.string.current_isdisconnect));
							startActivity(new Intent(this, SettingForBleActivity.class));
							overridePendingTransition(R.anim.push_in, R.anim.push_out);
						}
					}
					else
						verifyKdBin();
				}
				break;
			// Hides the back and share icons and replaces the title with the share heading plus at
			// most six characters of the user name ("abcdefgh" becomes "abcdef"). The screenshot
			// is taken in that state, and then the icons and title are restored.
			case R.id.share_iv:
				shareButton.setVisibility(View.INVISIBLE);
				backButton.setVisibility(View.INVISIBLE);
				String shareUserName = userStore.getLoginName();
				if (shareUserName != null)
				{
					if (shareUserName.length() > 6)
						shareUserName = shareUserName.substring(0, 6);
					titleTv.setText((new StringBuilder(getResources().getString(R.string.share_hero))).append(shareUserName).toString());
				}
				saveShareImage(StringUtil.takeScreenshot(this));
				shareButton.setVisibility(View.VISIBLE);
				backButton.setVisibility(View.VISIBLE);
				// The title is restored only when it was replaced, using the same name check.
				if (userStore.getLoginName() != null)
					titleTv.setText(getResources().getString(R.string.remotecontrols_details));
				// shareRemote reads the file that saveShareImage just wrote, so the save must come
				// first.
				shareRemote();
				break;
			case R.id.content_rl:
				// Status 3 from the private values blocks this row with a dialog whose button only
				// closes it.
				if (userStatus == 3)
				{
					new AlertDialogBuilder(this).create().setMessage(getResources().getString(R.string.userstatue_notuse))
							.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
								}
							}).show();

					break;
				}
				// When the private values are loaded with content, opens the note editor with
				// editFlag 3. When they are missing, shows a failure toast and reloads them
				// instead.
				if (userStore.getLoginPwd() != null && userStore.getLoginUserId() != null && userStore.getLoginUserIdServerTag() > 0)
				{
					if (privateValue != null && privateValue.getContent() != null)
					{
						i = new Intent(this, PersonalNoteEditActivity.class);
						bundleData = new Bundle();
						bundleData.putSerializable("rcontrolprivaluetag", privateValue);
						bundleData.putInt("editFlag", 3);
						bundleData.putInt("LoginUserIDServerTAG", userStore.getLoginUserIdServerTag());
						bundleData.putInt("KeyID", keyId);
						i.putExtras(bundleData);
						startActivityForResult(i, privateNoteRequest);
						overridePendingTransition(R.anim.push_in, R.anim.push_out);
					}
					else
					{
						ToastUtils.show(getApplicationContext(), getResources().getString(R.string.fail_getprivalue));
						loadPrivateTask = new LoadPrivateTask(loadingView);
						loadPrivateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[] { 0 });
					}
					break;
				}
				ToastUtils.show(getApplicationContext(), getResources().getString(R.string.kd_personal_note_defalut));
				break;
			// Feedback that exists and is not blank opens the feedback viewer; otherwise the
			// feedback editor opens. Both use request code 2, which onActivityResult does not
			// handle.
			case R.id.remoteFeedback_rl:
				if (userStatus == 3)
				{
					new AlertDialogBuilder(this).create().setMessage(getResources().getString(R.string.userstatue_bebanned))
							.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
								}
							}).show();

					break;
				}
				if (userStore.getLoginPwd() != null && userStore.getLoginUserId() != null && userStore.getLoginUserIdServerTag() > 0)
				{
					if (privateValue != null && (!privateValue.getFeedbackNote().equals(" ")) && (!privateValue.getFeedbackNote().equals("")))
					{
						i = new Intent(this, DisplayRemoteFeedbackActivity.class);
						bundleData = new Bundle();
						bundleData.putString("PartNo", partNo);
						bundleData.putInt("LoginUserIDServerTAG", userStore.getLoginUserIdServerTag());
						bundleData.putInt("KeyID", keyId);
						bundleData.putString("keyUpTime", keyUpdateTime);
						bundleData.putString("UserNick", userStore.getLoginName());
						bundleData.putString("UserIcon", userStore.getLoginUserIcon());
						i.putExtras(bundleData);
						startActivityForResult(i, 2);
						overridePendingTransition(R.anim.push_in, R.anim.push_out);
					}
					else
					{
						i = new Intent(this, FeedbackNoteEditActivity.class);
						bundleData = new Bundle();
						bundleData.putString("PartNo", partNo);
						bundleData.putInt("LoginUserIDServerTAG", userStore.getLoginUserIdServerTag());
						bundleData.putInt("KeyID", keyId);
						bundleData.putString("keyUpTime", keyUpdateTime);
						bundleData.putString("UserNick", userStore.getLoginName());
						bundleData.putString("UserIcon", userStore.getLoginUserIcon());
						i.putExtras(bundleData);
						startActivityForResult(i, 2);
						overridePendingTransition(R.anim.push_in, R.anim.push_out);
					}
					break;
				}
				ToastUtils.show(getApplicationContext(), getResources().getString(R.string.kd_personal_note_defalut));
				break;
			// Same rules as content_rl, but it needs a user id in the private values and opens the
			// editor with editFlag 2.
			case R.id.personalnote_rl:
				if (userStatus == 3)
				{
					new AlertDialogBuilder(this).create().setMessage(getResources().getString(R.string.userstatue_notuse))
							.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
								}
							}).show();

					break;
				}
				if (userStore.getLoginPwd() != null && userStore.getLoginUserId() != null && userStore.getLoginUserIdServerTag() > 0)
				{
					if (privateValue != null && privateValue.getUserId() != null)
					{
						i = new Intent(this, PersonalNoteEditActivity.class);
						bundleData = new Bundle();
						bundleData.putSerializable("rcontrolprivaluetag", privateValue);
						bundleData.putInt("editFlag", 2);
						bundleData.putInt("LoginUserIDServerTAG", userStore.getLoginUserIdServerTag());
						bundleData.putInt("KeyID", keyId);
						i.putExtras(bundleData);
						startActivityForResult(i, privateNoteRequest);
						overridePendingTransition(R.anim.push_in, R.anim.push_out);
					}
					else
					{
						ToastUtils.show(getApplicationContext(), getResources().getString(R.string.fail_getprivalue));
						loadPrivateTask = new LoadPrivateTask(loadingView);
						loadPrivateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[] { 0 });
					}
					break;
				}
				ToastUtils.show(getApplicationContext(), getResources().getString(R.string.kd_personal_note_defalut));
				break;
			// Retail price editing uses editFlag 4 and, unlike the other rows, is not blocked by
			// user status 3.
			case R.id.retailprice_rl:
				if (userStore.getLoginPwd() != null && userStore.getLoginUserId() != null && userStore.getLoginUserIdServerTag() > 0)
				{
					if (privateValue != null && privateValue.getRetailPrice() != null)
					{
						i = new Intent(this, PersonalNoteEditActivity.class);
						bundleData = new Bundle();
						bundleData.putSerializable("rcontrolprivaluetag", privateValue);
						bundleData.putInt("editFlag", 4);
						bundleData.putInt("LoginUserIDServerTAG", userStore.getLoginUserIdServerTag());
						bundleData.putInt("KeyID", keyId);
						i.putExtras(bundleData);
						startActivityForResult(i, privateNoteRequest);
						overridePendingTransition(R.anim.push_in, R.anim.push_out);
					}
					else
					{
						ToastUtils.show(getApplicationContext(), getResources().getString(R.string.fail_getprivalue));
						loadPrivateTask = new LoadPrivateTask(loadingView);
						loadPrivateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[] { 0 });
					}
					break;
				}
				ToastUtils.show(getApplicationContext(), getResources().getString(R.string.kd_personal_note_defalut));
				break;
			// Posts the update dialog, whose download ends in MSG_UPDATE_DONE instead of checking
			// the code file again.
			case R.id.downagain_ll: // 重新下载            	
            	if (handler != null)
            		handler.sendEmptyMessage(MSG_SHOW_UPDATE_DIALOG);
				break;

			// Wired write: responseCode 0xBB, command 16 and the whole kdBuffer. Nothing is sent
			// unless the device is still connected.
			case R.id.wriedgeneration_rl:
				responseCode = (byte) 0xBB;
				if (bleManager != null && bleManager.getState() == BleController.STATE_CONNECTED)
					bleManager.startTransfer(
							(byte) 16, 
							kdBuffer, 
							(short)0, 
							responseCode);
				break;
			// Wireless write: same command and buffer, with responseCode 0x3B.
			case R.id.wriedlessgeneration_rl:
				responseCode = 0x3B;
				if (bleManager != null && bleManager.getState() == BleController.STATE_CONNECTED)
					bleManager.startTransfer(
							(byte) 16, 
							kdBuffer, 
							(short)0, 
							responseCode);
				break;
			// Sends command 32 with no data and the byte 81. A reply typed 81 that arrives through
			// onBytesWithTypeReceived is handled as MSG_READ_FIRMWARE.
			case R.id.analogphones_rl:
				if (bleManager != null && bleManager.getState() == BleController.STATE_CONNECTED)
				{
					bleManager.startTransfer(
							(byte) 32, 
							null, 
							(short)0, 
							(byte) 81);
				}
				break;
			// Only a buffer with the marker bytes at 3904 and 3905 has a frequency float at 3906
			// to edit. FrequencyUpdateActivity receives it under _frequency with request code 3.
			case R.id.advancedsettings_rl:
				if (kdBuffer[3904] == (byte) 0x88 && kdBuffer[3905] == (byte) 0x48)
				{
					float readValue = StringUtil.bytesToFloat(kdBuffer, 3906);
					activityIntent.setClass(this, FrequencyUpdateActivity.class);
					activityIntent.putExtra("_frequency", readValue);
					startActivityForResult(activityIntent, 3);
					overridePendingTransition(R.anim.push_in, R.anim.push_out);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Decides what to show before a write. Only kdVersion "1" is written from the phone, and its
	 * file must exist, read without error and hold exactly 4096 bytes. Marker bytes present give
	 * the normal action dialog and absent markers give the gray one; a wrong size asks for a new
	 * download. If readFile fails, nothing is shown. Each outcome is posted to the handler rather
	 * than shown directly.
	 */
	private void verifyKdBin()
	{
		if ("1".equals(kdVersion))
        {
            if (binOnSdCard)
            {
            	if (readFile(binFile.getAbsolutePath(), false))
                {
                    if (bytesRead == BUFFER_SIZE)
                    {
                        if (kdBuffer[3904] == (byte) 0x88 && kdBuffer[3905] == (byte) 0x48)
                        {
                            handler.sendEmptyMessage(MSG_SHOW_SUCCESS_DIALOG);
                        }
                        else
                        {
                            handler.sendEmptyMessage(MSG_SHOW_GRAY_DIALOG);
                        }
                    }
                    else
                    {
                    	ToastUtils.show(getApplicationContext(), getResources().getString(R.string.EC_ERROR_KDBIN));
                        
                        handler.sendEmptyMessage(MSG_SHOW_DOWNLOAD_DIALOG);
                    }
                }
            }
            else
            {
            	handler.sendEmptyMessage(MSG_SHOW_DOWNLOAD_DIALOG);
            }
        }
        else
        {
            handler.sendEmptyMessage(MSG_SHOW_MAKE_BY_PC);
        }
	}

	/* 解析用户的私有信息值 */
	private OrderInfo parsePrivateValue(String v)
	{
		// Splits the reply on commas into user id, key id, note, personal note, status, content,
		// feedback time, feedback note, custom part number and retail price. Each group is set
		// only once the field count reaches 4, 5, 6, 8 or 10, so fewer than four fields gives an
		// empty OrderInfo. In text fields '*' becomes ',' and '?' a space: "7,42,a*b,c?d,3" gives
		// note "a,b", personal note "c d" and status 3.
		OrderInfo privateValue = new OrderInfo();
		String tempValues[] = v.split(",");
		if (tempValues.length >= 4)
		{
			privateValue.setUserId(tempValues[0]);
			if (tempValues[1] != null)
				privateValue.setKeyId(tempValues[1]);
			if (tempValues[2] != null)
				privateValue.setNote(tempValues[2].replace("*", ",").replace("?", " "));
			if (tempValues[3] != null)
				privateValue.setPersonalNote(tempValues[3].replace("*", ",").replace("?", " "));
			if (tempValues.length >= 5)
			{
				try
				{
					// Also sets the activity's userStatus, which the click handlers and
					// LoadPrivateTask check. Spaces are stripped first, and a bad value gives -1.
					userStatus = Integer.parseInt(tempValues[4].replace(" ", ""));
				}
				catch (Exception e)
				{
					userStatus = -1;
				}

				privateValue.setUserStatus(userStatus);
			}

			if (tempValues.length >= 6)
			{
				privateValue.setContent(tempValues[5].replace("*", ",").replace("?", " "));
			}
			if (tempValues.length >= 8)
			{
				privateValue.setFeedbackTime(tempValues[6].trim());
				privateValue.setFeedbackNote(tempValues[7].replace("*", ",").replace("?", " "));
			}
			if (tempValues.length >= 10)
			{
				privateValue.setCustomPartNo(tempValues[8].trim());
				privateValue.setRetailPrice(tempValues[9]);
			}
		}
		return privateValue;
	}

	/**
	 * Opens the share sheet with the app name, the share link and the saved screenshot. The text
	 * is the personal note when it is loaded and not blank, otherwise the stock share message.
	 */
	private void shareRemote()
	{
		// 初始化ShareSDK
		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();
		// 关闭sso授权
		oks.disableSSOWhenAuthorize();

		oks.setTitle(getString(R.string.app_name));
		oks.setTitleUrl(getResources().getString(R.string.share_url));
		if (privateValue != null && (!privateValue.getPersonalNote().equals(" ")) && (!privateValue.getPersonalNote().equals("")))
		{
			oks.setText(privateValue.getPersonalNote());
		}
		else
		{
			oks.setText(getResources().getString(R.string.share_msg));
		}
		oks.setImagePath(shareImagePath); // 分享图片
		oks.setUrl(getResources().getString(R.string.share_url));
		oks.setComment("");
		oks.setSite(getString(R.string.app_name));
		oks.setSiteUrl("http://www.remotemaker.example/");

		// 启动分享GUI
		oks.show(this);
	}

	/**
	 * Writes the bitmap as a quality-100 JPEG to shareImagePath after deleting any older file.
	 * Write errors are only printed, and the caller still goes on to share whatever is on disk.
	 */
	private void saveShareImage(Bitmap myBitmap)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == true)
		{
			File kdDir = new File(Environment.getExternalStorageDirectory() + "/KeyDiyEntry/");
			if (!kdDir.exists())
				kdDir.mkdir();
		}

		File shareImageFile = new File(shareImagePath);
		deleteFile(shareImageFile);
		try
		{
			FileOutputStream fos = new FileOutputStream(shareImageFile);
			byte[] bytes = bitmapToBytes(myBitmap);
			fos.write(bytes);
			fos.close();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes only when external storage is mounted and the path is a regular file; directories
	 * and missing paths are left alone.
	 */
	private static void deleteFile(File file)
	{  
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
            if (file.exists())
            {
                if(file.isFile())
                {
                    file.delete();
                }
            }
        }
    } 
	
	/**
	 * Compresses the whole bitmap in memory; quality 100 gives the least JPEG loss and the largest
	 * output.
	 */
	private byte[] bitmapToBytes(Bitmap bitmap)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		return baos.toByteArray();
	}

	/**
	 * Each used callback only posts its value, so all view work happens on the handler's thread.
	 * Connection codes go as 101, errors as 107, device replies as 108 and progress as 109.
	 */
	@Override
	public void onCodeReceived(int code)
	{
		handler.obtainMessage(101, code, -1).sendToTarget();
	}

	@Override
	public void onStateChanged(byte state)
	{
		// The reply byte travels in the bundle under "responsecode", where case 108 reads it.
		Message message = handler.obtainMessage(108);
		Bundle bundle = new Bundle();
		bundle.putByte("responsecode", state);
		message.setData(bundle);
		handler.sendMessage(message);
	}

	@Override
	public void onBytesReceived(byte[] data)
	{
		// not used
	}

	@Override
	public void onError(int error)
	{
		// Case 107 reads this value as the NFC search state.
		handler.obtainMessage(107, error, -1).sendToTarget();
	}

	@Override
	public void onProgress(int progress)
	{
		// Progress is a percentage; case 109 treats 100 and above as a finished write.
		handler.obtainMessage(109, progress, -1).sendToTarget();
	}

	@Override
	public void onListReceived(ArrayList<String> list, int progress)
	{
		// not used
	}
	
	/**
	 * Copies the payload and its type byte into the message. The handler acts only on type 81,
	 * which it reads as a firmware version.
	 */
	@Override
	public void onBytesWithTypeReceived(byte[] data, byte type)
	{
		Message message = handler.obtainMessage(MSG_READ_FIRMWARE);
		Bundle bundle = new Bundle();
		bundle.putByteArray("_byteArray", data);
		bundle.putByte("_byteTag", type);
		message.setData(bundle);
		handler.sendMessage(message);
	}

	/**
	 * Opens the file from assets or from the path and fills kdBuffer from the start with a single
	 * read call. bytesRead keeps what that call returned, which is -1 for an empty file. Returns
	 * false when opening, reading or closing throws an IOException, in which case bytesRead is
	 * left unchanged.
	 */
	private boolean readFile(String fileName, boolean fromAssets)
	{
		boolean res = false;
		InputStream fh;

		try
		{
			if (fromAssets == true)
			{
				fh = getAssets().open(fileName);
			}
			else
			{
				File kdFile = new File(fileName);
				fh = new FileInputStream(kdFile);
			}
			bytesRead = fh.read(kdBuffer, 0, kdBuffer.length);
			
			fh.close();
			res = true;
		}
		catch (IOException ex)
		{
			System.out.println("File open failed: " + fileName + "\n");
			return res;
		}
		return res;
	}

	/**
	 * Fetches the code file for keyId and saves it in the code-data folder, replacing any old
	 * copy. The saved name is the address's last segment, so key 42 saves 42.bin, matching
	 * binFile. Connect and read each time out after 10 seconds. Returns true only after the body
	 * has been written and closed. It runs on a worker thread started from a dialog, and the
	 * connection manager is shut down in every case.
	 */
	private boolean downloadBin()
	{
		boolean flag = false;
		String strUrl = "http://203.0.113.8:8088/mobileKD/kdimg/codeData/KeyID.bin".replaceAll("KeyID", String.valueOf(keyId));
		String fileSaveName = strUrl.substring(strUrl.lastIndexOf("/") + 1, strUrl.length());
		HttpClient client = new DefaultHttpClient();
		client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
		client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);

		HttpGet get = new HttpGet(HttpUtil.resolve(strUrl));
		FileOutputStream fos = null;
		try
		{
			HttpResponse response = client.execute(get);
			// An error status such as not found brings no code file, only its error page.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
			{
				return false;
			}
			InputStream is = response.getEntity().getContent();
			if (is != null)
			{
				File kdDir = new File(Environment.getExternalStorageDirectory() + "/KeyDiyEntry/");
				if (!kdDir.exists())
					kdDir.mkdir();
				
				kdDir = new File(AppConstants.CODE_DATA_DIR);
				if (!kdDir.exists())
					kdDir.mkdir();
				
				File saveFile = new File(kdDir, fileSaveName);
				if (saveFile.exists())
					saveFile.delete();
				
				fos = new FileOutputStream(saveFile);
				// Copies the body in 1 KB chunks until read returns -1.
				byte[] buf = new byte[1024];
				int ch = -1;
				while ((ch = is.read(buf)) != -1)
				{
					fos.write(buf, 0, ch);
				}
			}
			fos.flush();
			if (fos != null)
			{
				fos.close();
			}
			flag = true;
		}
		catch (ClientProtocolException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				if (fos != null)
					fos.close();
			}
			catch (IOException e)
			{
			}
			// Releases the client's connections whether or not the download worked.
			client.getConnectionManager().shutdown();
		}
		return flag;
	}
	
	/**
	 * Request 1 with result 1 comes from a note editor: its back flag is kept and the private
	 * values are reloaded. Request 3 with RESULT_OK brings a new frequency, which the handler
	 * writes into kdBuffer. A cancelled Bluetooth prompt closes the page. Other requests, such as
	 * the feedback screens' request 2, are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
			case 1:
				switch (resultCode)
				{
					case 1:
						// data is read without a null check, so an editor returning result 1 must
						// also return an intent.
						returnCode = data.getIntExtra(PersonalNoteEditActivity.BACK_FLAG_KEY, 0);
						if (userStore.getLoginPwd() != null && userStore.getLoginUserId() != null && userStore.getLoginUserIdServerTag() > 0)
						{
							loadingView.setText(R.string.loadingforgetprivalue);
							loadPrivateTask = new LoadPrivateTask(loadingView);
							loadPrivateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[] { 0 });
						}
						
						break;
					default:
						break;
				}
				break;
			case 3:
				if (resultCode == RESULT_OK)
				{
					frequencyValue = data.getFloatExtra("_frequency", 0.0f);
					handler.sendEmptyMessage(MSG_FREQUENCY_WRITTEN);
				}
				break;
			case REQUEST_ENABLE_BT:
				// When the request to enable Bluetooth returns
	            if (requestCode == REQUEST_ENABLE_BT)
	            {
	                // Bluetooth is not enabled
	            	if (resultCode == RESULT_CANCELED)
	            		finish();
	            }
	            break;
			default:
				break;
		}
	}
	
	/**
	 * Callbacks are added only while the page is resumed and removed in onPause, so BLE events
	 * reach this page only while it is in front.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		
		MobclickAgent.onResume(this);
		
		if (SystemUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2 && bleManager != null)
			bleManager.addCallback(this);
		
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		MobclickAgent.onPause(this);
		
		if (SystemUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2 && bleManager != null)
			bleManager.removeCallback(this);
	}

	/**
	 * Gives the same result as the back icon, so the list receives returnCode whichever way the
	 * user leaves.
	 */
	@Override
	public void onBackPressed()
	{
		Intent i = new Intent();
		i.putExtra(PersonalNoteEditActivity.BACK_FLAG_KEY, returnCode);
		setResult(1, i);
		finish();
		overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
	}

	/**
	 * Cancels the private-value, check-code and upload tasks if they are running, and drops every
	 * queued message and the pending timeout so nothing is posted to a destroyed page.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (app != null)
		{
			app.removeActivity(this);
		}

		if (loadPrivateTask != null && loadPrivateTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			loadPrivateTask.cancel(true);
		}

		if (chkCodeTask != null && chkCodeTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			chkCodeTask.cancel(true);
		}

		if (userUploadTask != null && userUploadTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			userUploadTask.cancel(true);
		}

		if (handler != null)
		{
			handler.removeCallbacksAndMessages(null);
		}
	}
	
	/**
	 * Holds the activity weakly so queued or delayed messages do not keep a closed page alive.
	 * Messages are dropped once the activity is gone or finishing. All dialog, countdown and retry
	 * logic for the page runs here.
	 */
	private static class MessageHandler extends Handler
	{
		WeakReference<RemoteControlDetailActivity> activityRef;

		public MessageHandler(RemoteControlDetailActivity act)
		{
			activityRef = new WeakReference<RemoteControlDetailActivity>(act);
		}

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			final RemoteControlDetailActivity activity = activityRef.get();

			if (activity != null && !activity.isFinishing())
			{
				switch (msg.what)
				{
					// Codes 0 to 2, and code 3 when not already connected, cancel any pending
					// 15-second timeout before acting. Code 0 then starts a fresh timeout.
					case 101: // 蓝牙连接状态
						switch (msg.arg1)
						{
							case 0: // 正在连接
								ToastUtils.show(activity, activity.getResources().getString(R.string.connecting));
								if (activity.handler != null)
									activity.handler.removeCallbacks(activity.timeoutRunnable);
								// Restarts the 15-second timeout. If no later code clears it,
								// MSG_CONNECT_TIMEOUT reports the failure.
								activity.handler.postDelayed(activity.timeoutRunnable, 15000L);
								
								// The connecting dialog is shown once and is closed by the
								// connected, failed and timeout codes.
								if (activity.progressDialog != null && !activity.progressDialog.isShowing())
									activity.progressDialog.show();
								
								break;
							case 1: // 已连接
								ToastUtils.show(activity, activity.getResources().getString(R.string.connected));
								if (activity.handler != null)
									activity.handler.removeCallbacks(activity.timeoutRunnable);
								if (activity.progressDialog != null && activity.progressDialog.isShowing())
									activity.progressDialog.dismiss();
								// A new connection goes straight on to checking the code file,
								// continuing the generate-button flow.
								activity.verifyKdBin();
								break;
							case 2: // 连接失败
								ToastUtils.show(activity, activity.getResources().getString(R.string.unable_connect_device));
								if (activity.handler != null)
									activity.handler.removeCallbacks(activity.timeoutRunnable);
								
								if (activity.progressDialog != null && activity.progressDialog.isShowing())
									activity.progressDialog.dismiss();
								
								// Retries a direct connect to the last address asked for, without
								// scanning first.
								if (activity.deviceAddress != null && activity.bleManager != null)
									activity.bleManager.connect(activity.deviceAddress);
								break;
							case 3: // 连接超时
								// Ignored when the device is already connected.
								if (activity.bleManager != null && activity.bleManager.getState() == BleController.STATE_CONNECTED)
									break;

								if (activity.handler != null)
									activity.handler.removeCallbacks(activity.timeoutRunnable);
								
								if (activity.progressDialog != null && activity.progressDialog.isShowing())
									activity.progressDialog.dismiss();
								
								// 最多自动重连5次
								if (BleController.reconnectCount <= 4)
								{
									// The count goes from 1 to 5 across retries, with each retry
									// scanning again. The sixth timeout finds 5, falls through,
									// resets the count to 0 and shows the final timeout toast.
									++BleController.reconnectCount;
									activity.deviceAddress = activity.userStore.getWantConnectMacAddr();
									if (activity.deviceAddress != null)
									{
										ToastUtils.show(activity, activity.getResources().getString(R.string.keep_kd_on));
										if (activity.bleManager != null)
										{
											activity.bleManager.setScan(true, activity.deviceAddress);
										}
									}
									break;
								}
								BleController.reconnectCount = 0;
								
								ToastUtils.show(activity, activity.getResources().getString(R.string.unable_connect_timeout));
								break;
							case 4:
								ToastUtils.show(activity, activity.getResources().getString(R.string.code_133));
								break;
							case 5:
								ToastUtils.show(activity, activity.getResources().getString(R.string.code_129));
								break;
							default:
								break;
						}
						break;
					// The NFC search dialog is built once, and only while bleManager reports
					// ready. Its exit button stops the countdown and resets that ready flag.
					case 107: // NFC状态
						if (activity.nfcDialog == null)
						{
							if (activity.bleManager.isReady())
							{
								// show dialog
								activity.nfcDialog = new AlertDialogBuilder(activity).create()
								.setCancelable(false)
										.setTitle(activity.getResources().getString(R.string.EC_NFC))
										.setMessage("")
										.setPositiveButton(activity.getResources().getString(R.string.exit),
												new android.view.View.OnClickListener()
												{
													public void onClick(View view)
													{
														if (activity.timer != null)
														{
															activity.timer.cancel();
															activity.timer = null;
														}
														if (activity.timerTask != null)
														{
															activity.timerTask.cancel();
															activity.timerTask = null;
														}
														// Clearing the field lets the next 107 message build
														// a fresh dialog.
														activity.nfcDialog = null;
														if (activity.bleManager != null)
															activity.bleManager.resetReady();
													}
												});
								activity.nfcDialog.show();
								activity.nfcState = 0;
							}
						}
						
						if (activity.nfcDialog != null)
						{
							switch (msg.arg1)
							{
								case 1:
									// The countdown starts only on entering state 1, so repeated
									// state-1 messages keep the running timer. The text shows
									// countdownSeconds as it stands at this message, because ticks
									// lower the count without redrawing it.
									if (activity.nfcState != 1)
									{
										activity.nfcState = 1;
										activity.countdownSeconds = 30;
										// remove existing timer
										if (activity.timer != null)
										{
											activity.timer.cancel();
											activity.timer = null;
										}
										if (activity.timerTask != null)
										{
											activity.timerTask.cancel();
											activity.timerTask = null;
										}
										// start timer
										activity.timer = new Timer();
										// The timer fires immediately and then every 1000 ms. Its
										// task only posts MSG_COUNTDOWN_TICK, so the count itself
										// changes on the handler's thread.
										activity.timerTask = activity.new CountdownTask();

										activity.timer.scheduleAtFixedRate(
												activity.timerTask, 0, 1000);
									}
									activity.nfcDialog.setTitle(" ");
									activity.nfcDialog.setMessage(
											 new StringBuilder(
											 activity.getResources()
											 .getString(R.string.cannot_find_kd_nfc))
											 .append("\r\n")
											 .append(activity.countdownSeconds)
											 .append(activity.getResources().getString(R.string.find_kd_nfc_countdown)).toString());
									break;
								// Device found: stops the countdown and asks the user to press the
								// key.
								case 2:
									activity.nfcState = 2;
									// remove existing timer
									if (activity.timer != null)
									{
										activity.timer.cancel();
										activity.timer = null;
									}
									if (activity.timerTask != null)
									{
										activity.timerTask.cancel();
										activity.timerTask = null;
									}
									activity.nfcDialog.setTitle(activity.getResources().getString(R.string.find_kd_nfc));
									activity.nfcDialog.setMessage(activity.getResources().getString(R.string.press_key_nfckd));
									break;
								// Search finished: stops the timer and closes the dialog so that a
								// later search builds a new one.
								case 3:
									activity.nfcState = 3;
									
									if (activity.timer != null)
									{
										activity.timer.cancel();
										activity.timer = null;
									}
									if (activity.timerTask != null)
									{
										activity.timerTask.cancel();
										activity.timerTask = null;
									}
									if (activity.nfcDialog != null)
									{
										activity.nfcDialog.dismiss();
										activity.nfcDialog = null;
									}
									break;
								default:
									break;
							}
						}
						
						break;
					// The progress dialog is built on the first progress message. 0 shows a start
					// text, 1 to 99 show the progress text followed by the number and "%" (for
					// example 42%), and 100 or more means the write finished.
					case 109: // 生成进度
						if (activity.productDialog == null)
						{
							activity.productDialog = new AlertDialogBuilder(activity).create()
							.setCancelable(
									false)
									.setTitle("")
									.setMessage("")
									.setPositiveButton(activity.getResources().getString(R.string.exit), new android.view.View.OnClickListener()
									{
										public void onClick(View view)
										{
											// Clearing the field makes the next progress message
											// build a new dialog.
											activity.productDialog = null;
										}
									});
							activity.productDialog.show();
						}

						if (activity.productDialog != null)
						{
							if (msg.arg1 < 100)
							{
								if (msg.arg1 == 0) // start writing
								{
									if (activity.productDialog != null)
										activity.productDialog.setMessage(activity.getResources().getString(R.string.EC_PRODUCT_PROGRESS_START));
								}
								else
								{
									if (activity.productDialog != null)
										activity.productDialog.setMessage((new StringBuilder(activity.getResources().getString(R.string.EC_PRODUCT_PROGRESS)))
												.append(msg.arg1).append("%").toString());
								}
							}
							else
							{
								if (activity.productDialog != null)
									activity.productDialog.setMessage(activity.getResources().getString(R.string.EC_PRODUCT_SUCCESS));

								// Plays a short sound on success. If the player cannot be made or
								// started, any player is released and the flow continues.
								try
								{
									activity.mediaPlayer = MediaPlayer.create(activity,
											R.raw.opendoor);
									activity.mediaPlayer.setLooping(false);
									activity.mediaPlayer.start();
								}
								catch (Exception e)
								{
									// 播放失败
									if (activity.mediaPlayer != null)
									{
										activity.mediaPlayer.release();
										activity.mediaPlayer = null;
									}
								}

								// Releases the player when playback ends, so a later success
								// creates a new one.
								if (activity.mediaPlayer != null)
									activity.mediaPlayer
											.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
											{

												@Override
												public void onCompletion(MediaPlayer mp)
												{
													mp.reset();
													mp.release();
													if (activity.mediaPlayer != null)
													{
														activity.mediaPlayer.release();
														activity.mediaPlayer = null;
													}
												}
											});

								// 0xAA is set only in MSG_READ_FIRMWARE for a direct copy, so this
								// finished write opens the analog-phones screen instead of
								// recording a made key.
								if (activity.responseCode == (byte) 0xAA)
								{
									if (activity.productDialog != null && activity.productDialog.isShowing())
									{
										activity.productDialog.dismiss();
										activity.productDialog = null;
									}
									
									// Analog phones
									Intent intent = new Intent();
									intent.setClass(activity, AnalogPhonesActivity.class);
									activity.startActivity(intent);
									activity.overridePendingTransition(R.anim.push_in, R.anim.push_out);
									
									break;
								}
								else
								{
									// update server and make
									String copymatRemoteLst = null;
									// Appends keyId to the stored comma list of made keys: empty
									// becomes "42", and "42" becomes "42,57". The list is kept
									// until an upload is accepted, so keys whose upload failed go
									// out with the next one.
									copymatRemoteLst = activity.userStore.getMatRemote();
									if (copymatRemoteLst == null || copymatRemoteLst.equals(""))
									{
										activity.userStore.setMatRemote(String.valueOf(activity.keyId));
									}
									else
									{
										copymatRemoteLst = copymatRemoteLst + "," + activity.keyId;
										activity.userStore.setMatRemote(copymatRemoteLst);
									}
									// Keeps only one check-code request running. The new task's
									// constructor also sets userId for the upload that follows.
									if (activity.chkCodeTask != null && activity.chkCodeTask.getStatus() == AsyncTask.Status.RUNNING)
									{
										activity.chkCodeTask.cancel(true);
									}
									activity.chkCodeTask = activity.new ChkCodeTask();
									activity.chkCodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[] { 0 });
								}
							}
						}

						break;
					// Each tick lowers the count by one, and the tick that finds it at 1 stops the
					// timer, closes the dialog and resets the ready flag. Starting from 30 with
					// the first tick at once, the thirtieth tick closes the search about 29
					// seconds in.
					case MSG_COUNTDOWN_TICK:
						if (activity.countdownSeconds > 1)
						{
							--activity.countdownSeconds;
						}
						else
						{// finish procedure
							if (activity.timer != null)
							{
								activity.timer.cancel();
								activity.timer = null;
							}
							if (activity.timerTask != null)
							{
								activity.timerTask.cancel();
								activity.timerTask = null;
							}
							if (activity.nfcDialog != null)
							{
								activity.nfcDialog.dismiss();
								activity.nfcDialog = null;
							}

							// Reset
							if (activity.bleManager != null)
								activity.bleManager.resetReady();
						}
						break;
					// Device reply byte, where 0 and 91 are ignored. Any other value closes the
					// progress and NFC dialogs, stops the countdown and shows a single error
					// dialog whose message is chosen by the code, with a generic text for unlisted
					// codes. The local responseCode here is the reply, not the write-mode field.
					case 108: // 设备应答码
                        byte responseCode = msg.getData().getByte("responsecode", (byte)0);
                        if (responseCode != 0 && responseCode != 91)
                        {
                        	// Error
                        	if (activity.productDialog != null && activity.productDialog.isShowing())
            				{
								activity.productDialog.dismiss();
								activity.productDialog = null;
							}
                    		
                    		if (activity.timer != null)
        					{
        						activity.timer.cancel();
        						activity.timer = null;
        					}
        					if (activity.timerTask != null)
        					{
        						activity.timerTask.cancel();
        						activity.timerTask = null;
        					}
        					if (activity.nfcDialog != null && activity.nfcDialog.isShowing())
        					{
        						activity.nfcDialog.dismiss();
        						activity.nfcDialog = null;
        					}
        					
        					// The dialog is made once, and further errors only change its message
        					// until the user closes it.
        					if (activity.errorDialog == null)
        					{
        						activity.errorDialog = new AlertDialogBuilder(activity).create()
        								.setCancelable(
        										false)
        										.setTitle(activity.getResources().getString(R.string.error))
        										.setMessage("")
        										.setPositiveButton(activity.getResources().getString(R.string.exit), new android.view.View.OnClickListener()
        										{
        											public void onClick(View view)
        											{
        												activity.errorDialog = null;
        											}
        										});
        						activity.errorDialog.show();
        					}
        					
        					if (activity.errorDialog != null)
        					{
        						switch (responseCode)
        		                {
        		                    case 1:
        		                    	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_BTOPEN));
        		                        break;
        		                    case 2:
        		                    	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_BTSETTING));
        		                        break;
        		                    case 3:
        		                    	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_NORESPONSE));
        		                        break;
        		                    case 4:
        		                    	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_FORMAT));
        		                        break;
        		                    case 5:
        		                    	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_CRC));
        		                        break;
        		                    case 6:
        		                    	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_STR));
        		                        break;
        		                    case 7:
        		                    	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_REPLY));
        		                        break;
        		                    case 8:
        		                    	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_FUC));
        		                        break;
        		                    case 9:
        		                    	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_LICENSE));
        		                        break;
        		                    case 10:
        		                    	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_FILE));
        		                        break;
        		                    case 11:
        		                    	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_FILEMAX));
        		                        break;
        		                    case 12:
        		                    	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_CMD));
        		                        break;
        		                    case 13:
        		                    	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_PARAMETERSDATA));
        		                        break;
        		                    case 14:
        		                    	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_MAX));
        		                        break;
        		                    case 15:
        		                    	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_NORMAL));
        		                        break;
        		                    case 17:
        		                    	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_NOKD));
        		                        break;
        		                    case 19:
        		                    	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_LIC_POINT_LESS));
        		                        break;
        		                    case 20:
        		                    	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_LIC_KD_SAVE));
        		                        break;
        		                    case 21:
        		                    	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_LOCKED));
        		                        break;
        		                    case 22:
        		                    	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_NOPLIC));
        		                        break;
        		                    case 23:
        		                    	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_KDVER_HIGH));
        		                        break;
        		                    case 24:
        		                    	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_KDVER_LOW));
        		                        break;
        		                    case 25:
        		                    	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_KD_LIMIT));
        		                        break;
        		                    case 27:
        		                    	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_KD_BATTERY));
        		                        break;
        		                    case 29:
        		                    	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_KD_A));
        		                        break;
        		                    case 30:
        		                    	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_KD_NA));
        		                        break;
        		                    case 31:
        		                    	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_KD_ERROR));
        		                        break;
        		                    case 39:
        		                    	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_KD_REMOTE_ERROR));
        		                        break;
        		                    case 59:
        		                    	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_NEWREMOTE));
        		                        break;
        		                    case 60:
        		                    	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_RF60_SERIES3));
        		                        break;
        		                    case 88:
        		                    	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_KD_CONNECT_WIRELESS));
        		                    	break;
        		                    case 89:
        		                    	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_KD_NOFIND_WIRELESS));
        		                    	break;
        		                    case 90:
        		                    	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_KD_IDENTITY_WIRELESS));
        		                    	break;
        		                    case 91:
        		                    	break;
        		                    case 92:
        		                    	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_KD_PRODUCE_TIMEOUT));
        		                    	break;
        		                    default:
        		                    	activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_KD_unknown_error));
        		                    	break;
        		                }
        					}
                        }

						break;
					// Reached when the 15-second timeout runs out: reports the failure and closes
					// the connecting dialog.
					case MSG_CONNECT_TIMEOUT:
						ToastUtils.show(activity, activity.getResources().getString(R.string.unable_connect_timeout));
						if (activity.handler != null)
							activity.handler.removeCallbacks(activity.timeoutRunnable);
						if (activity.progressDialog != null && activity.progressDialog.isShowing())
							activity.progressDialog.dismiss();
						break;
					// Code file verified with the frequency markers: the action dialog's advanced
					// row is blue. The gray variant below is used when the markers are missing.
					case MSG_SHOW_SUCCESS_DIALOG:
						ActionDialog actionDialog = new ActionDialog(activity);
						actionDialog.setOnItemClickListener(activity).setAdvancedTextColor(activity.getResources().getColor(R.color.blue_new)).show();
						break;
					case MSG_SHOW_GRAY_DIALOG:
						ActionDialog actionDialog2 = new ActionDialog(activity);
						actionDialog2.setOnItemClickListener(activity).setAdvancedTextColor(activity.getResources().getColor(R.color.gray)).show();
						break;
					// Writes the new frequency's four bytes into kdBuffer at 3906, where
					// advancedsettings_rl read it, then shows the action dialog again if the
					// device is still connected.
					case MSG_FREQUENCY_WRITTEN: // 频率已写入
						System.arraycopy(StringUtil.floatToBytes(activity.frequencyValue), 0, activity.kdBuffer, 3906, 4);
						if (activity.bleManager.getState() == BleController.STATE_CONNECTED)
						{
							ActionDialog actionDialog3 = new ActionDialog(activity);
							actionDialog3.setOnItemClickListener(activity).setAdvancedTextColor(activity.getResources().getColor(R.color.blue_new)).show();
						}
						break;
					// Asks whether to download the code file. The download runs on a new thread
					// because it does network I/O, and its result comes back as MSG_BIN_DOWNLOADED
					// or MSG_DOWNLOAD_FAILED.
					case MSG_SHOW_DOWNLOAD_DIALOG: // 需要下载
						AlertDialogBuilder downloadDialog = new AlertDialogBuilder(activity).create();
						downloadDialog.setCancelable(false).setMessage(activity.getResources().getString(R.string.EC_DOWN_BIN))
								.setPositiveButton(activity.getResources().getString(R.string.down), new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										new Thread(new Runnable()
										{
											public void run()
											{
												if (activity.downloadBin())
													activity.handler.sendEmptyMessage(MSG_BIN_DOWNLOADED);
												else
													activity.handler.sendEmptyMessage(MSG_DOWNLOAD_FAILED);
											}
										}).start();
									}
								}).setNegativeButton(activity.getResources().getString(R.string.cancel), new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
									}
								}).show();

						break;
					// Refreshes binOnSdCard from the file and runs verifyKdBin again, so a good
					// download goes straight on to the action dialog.
					case MSG_BIN_DOWNLOADED: // 下载完成
						if (activity.binFile.exists())
						{
							activity.binOnSdCard = true;
							activity.binStatusTv.setText(activity.getResources().getString(R.string.bin_onsdcard));
						}
						else
						{
							activity.binOnSdCard = false;
							activity.binStatusTv.setText(activity.getResources().getString(R.string.bin_notonsdcard));
						}

						activity.verifyKdBin();
						
						break;
					// Shown when kdVersion is not 1; the message only informs, and its button only
					// closes it.
					case MSG_SHOW_MAKE_BY_PC: // 由上位机完成
						AlertDialogBuilder makeKdDialog = new AlertDialogBuilder(activity).create();
						makeKdDialog.setCancelable(false).setTitle("").setMessage(activity.getResources().getString(R.string.MakeKDByPC))
								.setPositiveButton(activity.getResources().getString(R.string.konwn_it), new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
									}
								}).show();

						break;
					case MSG_DOWNLOAD_FAILED: // 下载失败
						ToastUtils.show(activity, activity.getResources().getString(R.string.EC_ERROR_DOWN_KDBIN));
						break;
					// Same download as MSG_SHOW_DOWNLOAD_DIALOG, but success ends in
					// MSG_UPDATE_DONE, which refreshes the status without checking the file again.
					case MSG_SHOW_UPDATE_DIALOG:
						AlertDialogBuilder updateDialog = new AlertDialogBuilder(activity).create();
						updateDialog.setCancelable(false).setTitle("")
								.setMessage(activity.getResources().getString(R.string.EC_DOWN_BIN))
								.setPositiveButton(activity.getResources().getString(R.string.down), new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										new Thread(new Runnable()
										{
											public void run()
											{
												if (activity.downloadBin() == true)
													activity.handler.sendEmptyMessage(MSG_UPDATE_DONE);
												else
													activity.handler.sendEmptyMessage(MSG_DOWNLOAD_FAILED);
											}
										}).start();

									}
								}).setNegativeButton(activity.getResources().getString(R.string.cancel), new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
									}
								}).show();
						break;
					case MSG_UPDATE_DONE: // 更新完成
						ToastUtils.show(activity, activity.getResources().getString(R.string.haveupdata));
						
						if (activity.binFile.exists())
						{
							activity.binOnSdCard = true;
							activity.binStatusTv.setText(activity.getResources().getString(R.string.bin_onsdcard));
						}
						else
						{
							activity.binOnSdCard = false;
							activity.binStatusTv.setText(activity.getResources().getString(R.string.bin_notonsdcard));
						}

						break;
					case MSG_READ_FIRMWARE:
						Bundle data = msg.getData();
						byte[] tempBytes = data.getByteArray("_byteArray");
						if (data.getByte("_byteTag", (byte) 0) == 81)
						{
							activity.currentFirmwareVersion = new StringBuilder(String.format("%02x", tempBytes[3]))
							.append(".").append(String.format("%02x", tempBytes[2])).append(".").append(String.format("%02x", tempBytes[1])).append(".").append(String.format("%02x", tempBytes[0])).toString();
							String[] project = activity.currentFirmwareVersion.split("\\.");
							int firmwareVer = 0;
							try
							{
								firmwareVer = Integer.parseInt(project[3], 16);
							}
							catch (Exception e)
							{}
							if (firmwareVer >= 9) // 固件支持可直接默写
							{
								activity.responseCode = (byte) 0xAA;
								if (activity.bleManager != null && activity.bleManager.getState() == BleController.STATE_CONNECTED)
									activity.bleManager.startTransfer(
											(byte) 16, 
											activity.kdBuffer, 
											(short)0, 
											activity.responseCode);
							}
							else
							{
								if (activity.handler != null)
									activity.handler.sendEmptyMessage(MSG_ANALOG_PHONES_DIALOG);
							}
						}
						break;
					// Offers the firmware update. The update screen opens only if the device is
					// still connected and receives both the current and the new version strings.
					case MSG_FIRMWARE_UPDATE_DIALOG:
                        new AlertDialogBuilder(activity).create().setTitle(activity.getResources().getString(R.string.findnewfw)).setMessage(activity.getResources().getString(R.string.newfw_tips))
                        .setCancelable(false)
                        .setPositiveButton(activity.getResources().getString(R.string.ok), new android.view.View.OnClickListener()
						{
							public void onClick(View view)
							{
								if (activity.bleManager != null && activity.bleManager.getState() == BleController.STATE_CONNECTED)
								{
									if (activity.activityIntent == null)
										activity.activityIntent = new Intent();
									
									activity.activityIntent.setClass(activity, FwUpdateActivity.class);
									
									Bundle data = new Bundle();
									data.putString("_currentfir", activity.currentFirmwareVersion);
									data.putString("_netfir", activity.newFirmwareVersion);
									activity.activityIntent.putExtras(data);
									activity.startActivity(activity.activityIntent);
									activity.overridePendingTransition(R.anim.push_in, R.anim.push_out);
								}
								else
								{
									ToastUtils.show(activity, activity.getResources().getString(R.string.not_connected));
								}
							}
							}).setNegativeButton(activity.getResources().getString(R.string.cancel), new android.view.View.OnClickListener()
							{
								public void onClick(View view)
								{
									
								}
							}).show();
						break;
					// Newer firmware exists but the device's sub version is below 6, so only a
					// notice is shown.
					case MSG_FIRMWARE_TOO_OLD:
                        new AlertDialogBuilder(activity).create().setTitle(activity.getResources().getString(R.string.findnewfw)).setMessage(activity.getResources().getString(R.string.newfw_tips_belowsix))
                        .setCancelable(false)
                        .setPositiveButton(activity.getResources().getString(R.string.ok), new android.view.View.OnClickListener()
						{
							public void onClick(View view)
							{
							}
							}).show();
						break;
					// The OK button starts FirmwareCheckTask, whose result chooses between the two
					// firmware dialogs; no dialog appears when the device is up to date.
					case MSG_ANALOG_PHONES_DIALOG:
                        new AlertDialogBuilder(activity).create().setTitle(activity.getResources().getString(R.string.analogphones)).setMessage(activity.getResources().getString(R.string.fwforcopymake))
                        .setCancelable(false)
                        .setPositiveButton(activity.getResources().getString(R.string.ok), new android.view.View.OnClickListener()
						{
							public void onClick(View view)
							{
								if (activity.firmwareCheckTask != null && activity.firmwareCheckTask.getStatus() == AsyncTask.Status.RUNNING)
									activity.firmwareCheckTask.cancel(true);
								
								activity.firmwareCheckTask = activity.new FirmwareCheckTask();
								activity.firmwareCheckTask.execute(new Integer[] { 0 });
							}
						}).show();
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Runs on the Timer's own thread and only posts a tick, so every state change happens on the
	 * handler's thread.
	 */
	private class CountdownTask extends TimerTask
	{
		@Override
		public void run()
		{
			handler.sendEmptyMessage(MSG_COUNTDOWN_TICK);
		}
	}

	/* 获取私有信息值 */
	private class LoadPrivateTask extends LoadingTask
	{
		/**
		 * Passes the loading view to LoadingTask; loadData does the fetch and showResult updates
		 * the labels.
		 */
		public LoadPrivateTask(LoadingView loadingView)
		{
			super(loadingView);
		}

		/**
		 * Requests this user's values for keyId and parses the part before the first '#|' marker
		 * into privateValue. Returns 1 on success, and -1 when the reply is empty, lacks the
		 * marker or the request throws.
		 */
		@Override
		protected Integer loadData(Integer... params)
		{
			int result = -1;	// 失败
			String url = "http://203.0.113.8:8088/mobileKD/getPriValue.aspx?UserID="+ userStore.getLoginUserIdServerTag() + "&KeyID=" + keyId;
			try
			{
				String val = HttpUtil.get(url);
				if (val != null && (!val.equals("")) && val.contains("#|"))
				{
					String tempVal = StringUtil.split(val, "#|")[0];
                    privateValue = parsePrivateValue(tempVal);
					
					result = 1;	// 成功
				}
			}
			catch (Exception e)
			{}
			return result;
		}

		/**
		 * Acts only on result 1. It shows the personal note, a status-3 toast, the feedback note,
		 * the part-number labels (by the same rules as initViews) and the retail price after the
		 * rmb prefix. Blank notes and an empty price leave the current text, except that a blank
		 * personal note after returnCode 2 shows the second placeholder line.
		 */
		@Override
		protected void showResult(Integer result)
		{
			super.showResult(result);

			if (result == 1 && privateValue != null)
			{
				// Modify personal note
				if ((!privateValue.getPersonalNote().equals(" ")) && (!privateValue.getPersonalNote().equals("")))
					personalNoteTv.setText(privateValue.getPersonalNote());
				else
				{
					// 处理返回值
					if (returnCode == 2)
						personalNoteTv.setText(getResources().getString(R.string.kd_personal_note_defalut_foruser_second));
				}

				if (userStatus == 3)
					ToastUtils.show(RemoteControlDetailActivity.this, getResources().getString(R.string.userstatue_notuse));
				
				if ((!privateValue.getFeedbackNote().equals(" ")) && (!privateValue.getFeedbackNote().equals("")))
					feedbackNoteTv.setText(privateValue.getFeedbackNote());
				
				// PartNo
				if ((!privateValue.getCustomPartNo().equals(" ")) && (!privateValue.getCustomPartNo().equals("")))
				{
					partNoTv.setText(String.valueOf(privateValue.getCustomPartNo())); // PartNo
					partNoTv.setTextColor(getResources().getColor(R.color.content_color_right));
					kindTv.setText("["+partNo+"]");
					kindTv.setVisibility(View.VISIBLE);
					
					if (remoteBean != null)
					{
						if (remoteBean.getGrade().equals("0"))
							kindTv.setTextColor(getResources().getColor(R.color.red));
					}
				}
				else
				{
					partNoTv.setText(String.valueOf(partNo)); // PartNo
					kindTv.setVisibility(View.GONE);
					partNoTv.setTextColor(getResources().getColor(R.color.black));
					
					if (remoteBean != null)
					{
						if (remoteBean.getGrade().equals("0"))
							partNoTv.setTextColor(getResources().getColor(R.color.red));
					}
				}
				
				if (!privateValue.getRetailPrice().equals(""))
				{
					retailPriceBigTv.setText((new StringBuilder(getResources().getString(R.string.rmb)))
							.append(privateValue.getRetailPrice()).toString());
					retailPriceTv.setText((new StringBuilder(getResources().getString(R.string.rmb)))
							.append(privateValue.getRetailPrice()).toString());
				}
			}
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}
	}

	/* 获取校验码 */
	private class ChkCodeTask extends AsyncTask
	{
		/**
		 * Raw AsyncTask: the work is forwarded to typed helpers, with the params cast to Integer[]
		 * and the result to Integer.
		 */
		@Override
		protected Object doInBackground(Object... params)
		{
			return fetchChkCode((Integer[]) params);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			handleChkCodeResult((Integer) result);
		}

		/**
		 * Sets the outer userId from the server tag, or to 21 when no password or user id is
		 * stored. EditUseKeyTask reads this value later, so this task must be built first.
		 */
		public ChkCodeTask()
		{
			/* 获取用户信息 */
			userId = userStore.getLoginUserIdServerTag();
			if (userStore.getLoginPwd() == null || userStore.getLoginUserId() == null)
			{
				userId = 21;
			}
		}

		protected Integer fetchChkCode(Integer... params)
		{
			int result = -1;
			// chkType 3 and iOS 0 are fixed query values; on success chkCode receives the reply
			// text before '#|'.
			String url = "http://203.0.113.8:8088/mobileKD/getchkcode.aspx?UserID=" + userId + "&KeyID=" + keyId + "&chkType=3&iOS=0";
			try
			{
				String val = HttpUtil.get(url);
				if (val != null && val.contains("#|"))
				{
					chkCode = StringUtil.split(val, "#|")[0];
					
					result = 1;
				}
			}
			catch (Exception e)
			{
			}
			return result;
		}

		/**
		 * Replies -1, 1, 2 and 3 are only logged, and any other code starts EditUseKeyTask. A
		 * failed request closes the progress dialog if it is showing.
		 */
		protected void handleChkCodeResult(Integer result)
		{
			super.onPostExecute(result);

			if (result == 1)
			{
				if (chkCode.equals("-1"))
				{
					Log.i(TAG, getResources().getString(R.string.server_error));
				}
				else if (chkCode.equals("1"))
				{
					Log.i(TAG, getResources().getString(R.string.userId_notexit));
				}
				else if (chkCode.equals("2"))
				{
					Log.i(TAG, getResources().getString(R.string.remote_notexit));
				}
				else if (chkCode.equals("3"))
				{
					Log.i(TAG, getResources().getString(R.string.chkCode_linmit));
				}
				else
				{
					/* 联网上传生成列表 */
					userUploadTask = new EditUseKeyTask();
					userUploadTask.execute(new Integer[] { 0 });
				}
			}
			else
			{
				// Dismiss progress dialog
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
				
				Log.i(TAG, getResources().getString(R.string.server_error));
			}
			
		}
	}

	/* 联网上传生成列表 */
	private class EditUseKeyTask extends AsyncTask
	{
		/**
		 * Defaults kept when a login is stored but userId is not above 0: an empty icon and nick,
		 * with userIdText taken from the outer userId when the task is built.
		 */
		String iconLink = "";
		String nickName = "";
		String userIdText = String.valueOf(RemoteControlDetailActivity.this.userId);

		@Override
		protected Object doInBackground(Object... params)
		{
			return uploadUser((Integer[]) params);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			handleUploadResult((Integer) result);
		}

		/**
		 * A signed-in user with userId above 0 sends their icon link and nick name, with '#', ','
		 * and '|' removed from the nick. Without a stored login, the fixed id 21 and the nick "No
		 * Login" are sent.
		 */
		public EditUseKeyTask()
		{
			if (userStore.getLoginPwd() != null && userStore.getLoginUserId() != null)
			{
				if (userId > 0) // 正常登录
				{
					iconLink = userStore.getLoginUserIcon();

					nickName = userStore.getLoginName();
					if (nickName != null)
						nickName = nickName.replace("#", "").replace(",", "").replace("|", ""); // 过滤
				}
			}
			else
			// 未登录用户
			{
				userIdText = "21"; // 21用户ID
				iconLink = ""; // iconLink
				nickName = "No Login"; // nickName
			}
		}

		/**
		 * Posts the check code together with the whole stored list of made keys. When the reply
		 * contains '#|', serverResult gets the part before it.
		 */
		protected Integer uploadUser(Integer... params)
		{
			int result = -1;
			String keyIdMats = userStore.getMatRemote();

			List<BasicNameValuePair> entries = new ArrayList<BasicNameValuePair>();
			entries.add(new BasicNameValuePair("UserID", userIdText));
			entries.add(new BasicNameValuePair("chkCode", chkCode));
			entries.add(new BasicNameValuePair("iOS", String.valueOf(0)));
			entries.add(new BasicNameValuePair("UserNick", nickName));
			entries.add(new BasicNameValuePair("icoLink", iconLink));
			entries.add(new BasicNameValuePair("KeyIDLst", keyIdMats));
			String val = null;
			try
			{
				val = HttpUtil.post("http://203.0.113.8:8088/mobileKD/editUseKeyLst.aspx", entries);
				if (val != null && val.contains("#|"))
				{
					serverResult = StringUtil.split(val, "#|")[0]; 
					
					result = 1;
				}
			}
			catch (Exception e)
			{
			}
			return result;
		}

		/**
		 * Code 0 means the list was accepted, and it is cleared so those keys are not sent again.
		 * Other codes are logged and the list is kept for the next upload. A reply that is not a
		 * number ends here without logging.
		 */
		protected void handleUploadResult(Integer result)
		{
			super.onPostExecute(result);

			if (result == 1)
			{
				int respCode;
				try
				{
					respCode = Integer.parseInt(serverResult);
				} catch (Exception e) {return;}
				switch (respCode)
				{
					case -1:
						Log.d(TAG, getResources().getString(R.string.server_error));
						break;
					case 0: // Success mat
						// clear copymatRemoteLst in UserStore
						if (userStore != null)
							userStore.setMatRemote("");
						
						Log.i("copymat", "mat success");
						
						break;
					case 1:
						Log.d(TAG, getResources().getString(R.string.userId_notexit));
						break;
					case 2:
						Log.d(TAG, getResources().getString(R.string.remote_notexit));
						break;
					case 3:
						Log.d(TAG, getResources().getString(R.string.chkCode_error));
						break;
					case 4:
						Log.d(TAG, getResources().getString(R.string.chkCode_timeout));
						break;
					default:
						Log.i(TAG, getResources().getString(R.string.server_error));

						break;
				}
			}
			else
			{
				Log.i(TAG, getResources().getString(R.string.server_error));
			}
		}
	}
	
	/* 获取最新固件版本 */
    private class FirmwareCheckTask extends AsyncTask
    {

        @Override
        protected Object doInBackground(Object... params)
        {
            return checkFirmware((Integer[])params);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            handleFirmwareResult((Integer)result);
        }
        
        public FirmwareCheckTask()
        {}
        
        /**
         * Fetches the latest version text and keeps the part before '#|' in latestVersion. Returns
         * 1 only when that part is not empty.
         */
        protected Integer checkFirmware(Integer... params)
        {
            int result = -1;
            try
            {
                String val = HttpUtil.get("http://203.0.113.8:8088/mobileKD/FireVerPage.aspx");
                if (val != null && (!val.equals("")) && val.contains("#|"))
                {
                	String splits[] = StringUtil.split(val, "#|");
                	latestVersion = splits[0];
                	if (latestVersion != null && !latestVersion.equals(""))
                	{
                		result = 1;
                	}
                }
            }
            catch (Exception e)
            {
            }
            return result;
        }
        
        protected void handleFirmwareResult(Integer result)
        {
            super.onPostExecute(result);
            
            // The result is ignored if the task was cancelled, for example when it was replaced
            // from the analog-phones dialog.
            if (result == 1 && (!isCancelled()))
            {
            	if (latestVersion != null && latestVersion.contains(".") && currentFirmwareVersion != null)
            	{
            		
	            	String latestBytes[] = latestVersion.split("\\.");
	            	String firmwareBytes[] = currentFirmwareVersion.split("\\.");
	
	            	if (latestBytes.length >= 2 && firmwareBytes.length>=4)
	            	{
		            	newFirmwareVersion = new StringBuilder(latestBytes[0]).append(".").append(firmwareBytes[1])
		            			.append(".").append(firmwareBytes[2]).append(".").append(latestBytes[1]).toString();
	            		
		            	try
		            	{
		            		int latestSub = Integer.parseInt(latestBytes[1], 16);
		            		int currentSub = Integer.parseInt(firmwareBytes[3], 16);
		            		if (latestSub > currentSub)
		            		{
		            			if (currentSub >= 6)
		            			{
		            				if (handler != null)
				        				handler.sendEmptyMessage(MSG_FIRMWARE_UPDATE_DIALOG);
		            			}
		            			else
		            			{
		            				if (handler != null)
		            					handler.sendEmptyMessage(MSG_FIRMWARE_TOO_OLD);
		            			}
		            		}
		            	}
		            	catch (NumberFormatException e) {}
	            	}
            	}
            }
        }

    }
	
}

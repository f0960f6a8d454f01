/*
 * Builds the home screen: a set of tappable rows that open other activities, a header picture the
 * user can replace through a pick-then-crop flow, and the BLE connection and firmware-update
 * prompts. onResume registers the fragment as a BleController callback and starts
 * FirmwareCheckTask. That task fetches a server version and posts MSG_REQUEST_VERSION, and
 * UiHandler then asks the connected device for its version. The reply comes back through
 * onBytesWithTypeReceived as MSG_VERSION_DATA, where the two versions are compared to pick an
 * update dialog. Connection status codes arrive through onCodeReceived as message 101, which shows
 * toasts, retries scans and finishes a frequency-detection launch recorded in pendingAction. The
 * header shows the cropped file if one exists, otherwise a server picture chosen from saved
 * preferences, and AppDataTask refreshes that choice from the server.
 */
package com.torrorix.kd.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.torrorix.kd.R;
import com.torrorix.kd.activity.ContactUsActivity;
import com.torrorix.kd.activity.CutPictureAty;
import com.torrorix.kd.activity.DisclaimerCopyorMakeNewActivity;
import com.torrorix.kd.activity.FrequencyDetectionActivity;
import com.torrorix.kd.activity.FwUpdateActivity;
import com.torrorix.kd.activity.GenerateHistoryActivity;
import com.torrorix.kd.activity.KdNewProductGroupActivity;
import com.torrorix.kd.activity.KdVideoCenterActivity;
import com.torrorix.kd.activity.LinksForfriendsActivity;
import com.torrorix.kd.activity.ListBrandsActivity;
import com.torrorix.kd.activity.PushMsgShowActivity;
import com.torrorix.kd.activity.SearchRemotesBeforeActivity;
import com.torrorix.kd.activity.SettingForBleActivity;
import com.torrorix.kd.activity.ShareAppActivity;
import com.torrorix.kd.bean.CartItem;
import com.torrorix.kd.ble.BleController;
import com.torrorix.kd.callback.StatusCallback;
import com.torrorix.kd.storage.SettingsPrefs;
import com.torrorix.kd.util.HttpUtil;
import com.torrorix.kd.util.StringUtil;
import com.torrorix.kd.util.SystemUtils;
import com.torrorix.kd.util.ToastUtils;
import com.torrorix.kd.view.AlertDialogBuilder;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class NewHomeFragment extends Fragment implements View.OnClickListener,
        StatusCallback {
	


    /**
     * Page name passed to the analytics page start and end calls in onResume and onPause.
     */
    private static final String PAGE_NAME = "NewHomeFragment";

    /**
     * Adapter set in initViews and used only to check whether Bluetooth is enabled.
     * getDefaultAdapter returns null on hardware without Bluetooth, so uses test it for null
     * first.
     */
    private BluetoothAdapter bluetoothAdapter;

    /**
     * MAC address of the device to connect to, re-read from preferences before each scan in
     * connectToDevice and in the retry path of message 101.
     */
    private String deviceAddress;

    /**
     * Server firmware text taken from the first piece of the firmware page response;
     * MSG_VERSION_DATA splits it on "." and reads only its first two parts.
     */
    private String serverFirmware = "";
    /**
     * Version offered to FwUpdateActivity: server part 0, device parts 1 and 2, then server part
     * 1.
     */
    private String newFirmwareVersion = "";
    /**
     * Device version as four dot-separated two-digit hex fields, built from reply bytes 3, 2, 1
     * and 0 in that order.
     */
    private String currentFirmwareVersion = "";

    /**
     * Intent shared by most navigation rows; setClass only swaps the target, so any extras already
     * on it stay on it.
     */
    private Intent navIntent = null;

    private RelativeLayout remotesLayout = null;
    private RelativeLayout frequencyLayout = null;
    private RelativeLayout copyMakeNewLayout = null;
    private RelativeLayout productsLayout = null;
    private RelativeLayout videoCenterLayout = null;
    private RelativeLayout contactUsLayout = null;

    private RelativeLayout bleSettingLayout = null;
    //消息中心
    private RelativeLayout msgCenterLayout = null;
    private RelativeLayout burnRecordLayout = null;

    /**
     * Singleton BLE controller, assigned only on API 18 and above, so it stays null on older
     * systems.
     */
    private BleController bleManager = null;

    /**
     * Preferences file holding the saved device MAC address, the cached header record data and the
     * header picture cache key.
     */
    private SettingsPrefs userPrefs = null;

    /**
     * BLE callbacks post here so that toasts, dialogs and activity launches run on the handler's
     * thread and not on the callback's thread.
     */
    private Handler uiHandler = new UiHandler(this);

    /**
     * Action to finish once a connection succeeds: 0 means open FrequencyDetectionActivity, -1
     * means none. Version replies are compared only while it is -1.
     */
    private int pendingAction = -1;

    /**
     * Most recent firmware check; onResume and onPause cancel it if it is still running.
     */
    private FirmwareCheckTask firmwareCheckTask = null;

    private View rootView;
    private ImageView headerImage = null;

    private static final int REQUEST_PICK_IMAGE = 2;
    private static final int REQUEST_CUT_IMAGE = 3;
    private static final int REQUEST_ENABLE_BT = 4;

    /**
     * Handler message codes; connection status uses the literal code 101 rather than a constant.
     */
    private static final int MSG_REQUEST_VERSION = 1;
    private static final int MSG_VERSION_DATA = 2;
    private static final int MSG_SHOW_UPDATE = 3;
    private static final int MSG_SHOW_OLD_VERSION = 4;
    private static final int MSG_RESERVED_FIVE = 5;

    /**
     * Raw header data string saved by AppDataTask; records are separated by "#" and fields within
     * a record by ",".
     */
    private String savedAppData = "";

    /**
     * Header record parsed from savedAppData; AppDataTask compares it with the freshly downloaded
     * record.
     */
    private  CartItem savedAppInfo;

    /**
     * Image loader options: the same placeholder for loading, empty URI and failure, disk cache
     * only, RGB_565 bitmaps, exact scaling and a 300 ms fade-in.
     */
    private DisplayImageOptions imageOptions = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The root view is inflated only once and reused when the view is re-created. initViews
        // still runs every time, re-binding listeners and starting a new AppDataTask. With a null
        // parent, the layout's root layout params are not applied.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_newhomepage, null);
        }
        initViews();
        return rootView;
    }

    @SuppressLint("NewApi")
    private void initViews() {
        // A fresh shared intent each time the view is bound, dropping any extras added earlier.
        navIntent = new Intent();
        remotesLayout = (RelativeLayout) rootView.findViewById(R.id.Remotes_rl);
        frequencyLayout = (RelativeLayout) rootView
                .findViewById(R.id.Fredete_rl);
        copyMakeNewLayout = (RelativeLayout) rootView
                .findViewById(R.id.Copymakenew_rl);
        productsLayout = (RelativeLayout) rootView
                .findViewById(R.id.Products_rl);
        videoCenterLayout = (RelativeLayout) rootView
                .findViewById(R.id.Videocenter_rl);
        contactUsLayout = (RelativeLayout) rootView
                .findViewById(R.id.Contantsus_rl);

        bleSettingLayout = (RelativeLayout) rootView
                .findViewById(R.id.Settingforble_rl);
        msgCenterLayout =   (RelativeLayout) rootView
                .findViewById(R.id.MsgCenter_rl);

        burnRecordLayout = (RelativeLayout) rootView
                .findViewById(R.id.Burnrecord_rl);

        headerImage = (ImageView) rootView.findViewById(R.id.ShowView);

        remotesLayout.setOnClickListener(this);
        frequencyLayout.setOnClickListener(this);
        copyMakeNewLayout.setOnClickListener(this);
        productsLayout.setOnClickListener(this);
        videoCenterLayout.setOnClickListener(this);
        contactUsLayout.setOnClickListener(this);
        bleSettingLayout.setOnClickListener(this);
        msgCenterLayout.setOnClickListener(this);
        burnRecordLayout.setOnClickListener(this);
        headerImage.setOnClickListener(this);

        View	remotesearch = rootView
                .findViewById(R.id.remotesearch_rl);
        remotesearch.setOnClickListener(this);

        View woshare = rootView
                .findViewById(R.id.woshare_rl);
        woshare.setOnClickListener(this);
        View link_friend = rootView
                .findViewById(R.id.link_friend_rl);
        link_friend.setOnClickListener(this);

        // Opens the named preferences file through the application context so that it does not
        // hold this activity.
        userPrefs = new SettingsPrefs(getActivity().getApplicationContext(),
                "torrorix_kdcn_saveUser");

        // BluetoothManager exists only from API 18. There the adapter comes from the system
        // service and the BLE controller is created; older systems get only the default adapter,
        // with no controller.
        if (SystemUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // The local starts as null, so the inner block always runs; it is the system service
            // lookup that may yield null.
            BluetoothManager bluetoothManager = null;
            if (bluetoothManager == null) {
                bluetoothManager = (BluetoothManager) getActivity()
                        .getSystemService(Context.BLUETOOTH_SERVICE);
                if (bluetoothManager == null) {
                    Log.e("HomeBle", "Unable to initialize BluetoothManager.");
                }
            }
            bluetoothAdapter = bluetoothManager.getAdapter();
            bleManager = BleController.getInstance(getActivity().getApplicationContext());
        } else {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        /*
         * image display options
		 */
        imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.kd_adv)
                .showImageForEmptyUri(R.drawable.kd_adv).showImageOnFail(R.drawable.kd_adv)
                .bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.EXACTLY)
                .cacheInMemory(false).cacheOnDisk(true).considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(300)).build();
        // Header data saved by an earlier AppDataTask run. It is parsed only if it is non-empty
        // and contains "#".
        savedAppData = userPrefs.getIndexBigPic();

        if (savedAppData!=null&&!savedAppData.equals("")&&savedAppData.contains("#")){
            String []saveAppInfos =StringUtil.split(savedAppData,
                    "#|");
            // The first piece returned by StringUtil.split is split on "#" into records; for
            // example "12,Promo,link,3" gives one record, which parseAppInfo reads as id 12, type
            // 3.
            if(!"".equals(saveAppInfos[0])){
                String []strArrays=saveAppInfos[0].split("#");


                if(strArrays !=null&&strArrays.length>0){

                    savedAppInfo =parseAppInfo(strArrays);
                }

            }

        }

        // A user-cropped image takes priority; the server picture for the saved record's id is
        // shown only when no cropped file exists.
        File cutImageFile = new File(CutPictureAty.CUT_IMAGE_PATH);
        try {
            if (cutImageFile.exists()) {
                Bitmap bitmap = BitmapFactory
                        .decodeFile(CutPictureAty.CUT_IMAGE_PATH);
                if (bitmap != null) {
                    headerImage.setImageBitmap(bitmap);
                }
            } else {
                if(savedAppInfo!=null){
                    String url ="http://203.0.113.8:8088/mobileKD/kdImg/AppData/"+savedAppInfo.getId()+".png";
                    ImageLoader.getInstance().displayImage(url,
                            headerImage, imageOptions);

                }

            }
        } catch (Exception e) {
        }
        // Runs on the thread pool so that it does not wait behind a FirmwareCheckTask on the
        // default serial executor.
        new AppDataTask(getActivity()).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, 0);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The picker is started from the fragment, so its result returns to this fragment's
            // onActivityResult as REQUEST_PICK_IMAGE, which then starts the crop step.
            case R.id.ShowView:
                //编辑封面
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_PICK_IMAGE);
                getActivity().overridePendingTransition(R.anim.push_in,
                        R.anim.push_out);
                break;
            case R.id.Remotes_rl:
                //遥控器列表
                navIntent.setClass(getActivity(), ListBrandsActivity.class);
                getActivity().startActivity(navIntent);
                getActivity().overridePendingTransition(R.anim.push_in,
                        R.anim.push_out);
                break;
            case R.id.remotesearch_rl:
                navIntent.setClass(getActivity(), SearchRemotesBeforeActivity.class);
                startActivity(navIntent);
                getActivity().overridePendingTransition(R.anim.push_in,
                        R.anim.push_out);
                break;
            case R.id.Fredete_rl:
                //频率检测
                pendingAction = 0;
                // Only requests that Bluetooth be enabled and returns at once; the steps below run
                // without waiting for the user's answer.
                checkBluetoothEnabled();
                // Already connected: clear the pending action and open the activity straight away;
                // otherwise start a scan and let the connect message finish the job.
                if (bleManager != null && bleManager.getState() == BleController.STATE_CONNECTED) {
                    pendingAction = -1;
                    Intent detectIntent = new Intent(getActivity(),
                            FrequencyDetectionActivity.class);
                    getActivity().startActivity(detectIntent);
                    getActivity().overridePendingTransition(R.anim.push_in,
                            R.anim.push_out);
                } else {
                    connectToDevice();
                }
                break;
            case R.id.Copymakenew_rl:
                //二次编程
                navIntent.setClass(getActivity(), DisclaimerCopyorMakeNewActivity.class);
                getActivity().startActivity(navIntent);
                getActivity().overridePendingTransition(R.anim.push_in,
                        R.anim.push_out);
                break;
            case R.id.Products_rl:
                //我的kd
                navIntent.setClass(getActivity(), KdNewProductGroupActivity.class);
                getActivity().startActivity(navIntent);
                getActivity().overridePendingTransition(R.anim.push_in,
                        R.anim.push_out);
                break;
            case R.id.Settingforble_rl:
                //配置空遥
                if (SystemUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    if (bluetoothAdapter != null
                            && !bluetoothAdapter.isEnabled()) {
                        Intent enableBtIntent = new Intent(
                                BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        getActivity().startActivityForResult(enableBtIntent,
                                REQUEST_ENABLE_BT);
                    } else {

                        navIntent.setClass(getActivity(), SettingForBleActivity.class);
                        startActivity(navIntent);
                        getActivity().overridePendingTransition(
                                R.anim.push_in, R.anim.push_out);
                    }
                } else {
                    ToastUtils
                            .show(getActivity(),
                                    getResources()
                                            .getString(
                                                    R.string.error_sdk_not_supported));
                }

                break;
            case R.id.MsgCenter_rl:
                //消息中心
                navIntent.setClass(getActivity(), PushMsgShowActivity.class);
                startActivity(navIntent);
                getActivity().overridePendingTransition(R.anim.push_in,
                        R.anim.push_out);
                break;
            case R.id.Burnrecord_rl:
                //烧录记录
                navIntent.setClass(getActivity(), GenerateHistoryActivity.class);
                startActivity(navIntent);
                getActivity().overridePendingTransition(R.anim.push_in,
                        R.anim.push_out);
                break;
            case R.id.Videocenter_rl:
                //视频中心
                navIntent.setClass(getActivity(), KdVideoCenterActivity.class);
                getActivity().startActivity(navIntent);
                getActivity().overridePendingTransition(R.anim.push_in,
                        R.anim.push_out);

                break;
            case R.id.woshare_rl:
                //分享应用
                navIntent.setClass(getActivity(),
                        ShareAppActivity.class);
                startActivity(navIntent);
                getActivity().overridePendingTransition(R.anim.push_in,
                        R.anim.push_out);

                break;

            case R.id.link_friend_rl:
                navIntent.setClass(getActivity(),
                        LinksForfriendsActivity.class);
                startActivity(navIntent);
                getActivity().overridePendingTransition(R.anim.push_in,
                        R.anim.push_out);

                break;
            case R.id.Contantsus_rl:
                //联系我们
                navIntent.setClass(getActivity(), ContactUsActivity.class);
                getActivity().startActivity(navIntent);
                getActivity().overridePendingTransition(R.anim.push_in,
                        R.anim.push_out);
                break;
        }
    }

    /**
     * @see com.torrorix.kd.callback.StatusCallback#onCodeReceived(int)
     */
    @Override
    public void onCodeReceived(int code) {
        // Posts the status code as arg1 of message 101, so UiHandler handles codes 0 to 5 on its
        // own thread.
        uiHandler.obtainMessage(101, code, -1).sendToTarget();
    }

    /**
     * @see com.torrorix.kd.callback.StatusCallback#onListReceived(java.util.ArrayList,
     *      int)
     */
    @Override
    public void onListReceived(ArrayList<String> list, int progress) {
    }

    /**
     * @see com.torrorix.kd.callback.StatusCallback#onStateChanged(byte)
     */
    @Override
    public void onStateChanged(byte newState) {
    }

    /**
     * @see com.torrorix.kd.callback.StatusCallback#onBytesReceived(byte[])
     */
    @Override
    public void onBytesReceived(byte[] receivedBytes) {
    }

    /**
     * @see com.torrorix.kd.callback.StatusCallback#onBytesWithTypeReceived(byte[],
     *      byte)
     */
    @Override
    public void onBytesWithTypeReceived(byte[] receivedBytes, byte returnTag) {
        // Packs the reply bytes and their tag under the keys MSG_VERSION_DATA reads back; a
        // missing tag reads as 0 there.
        Message msgState = uiHandler.obtainMessage(MSG_VERSION_DATA);
        Bundle data = new Bundle();
        data.putByteArray("_byteArray", receivedBytes);
        data.putByte("_byteTag", returnTag);
        msgState.setData(data);
        uiHandler.sendMessage(msgState);
    }

    /**
     * @see com.torrorix.kd.callback.StatusCallback#onError(int)
     */
    @Override
    public void onError(int error_code) {
    }

    /**
     * @see com.torrorix.kd.callback.StatusCallback#onProgress(int)
     */
    @Override
    public void onProgress(int progressPercentage) {

    }

    /**
     * check ble enable
     */
    private void checkBluetoothEnabled() {
        // Below API 18 it only shows the unsupported toast, and no enable request is made.
        if (SystemUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
        } else {
            ToastUtils
                    .show(getActivity(),
                            getResources().getString(
                                    R.string.error_sdk_not_supported));
        }
    }

    /**
     * connect to device
     */
    private void connectToDevice() {
        // Does nothing when the controller is null (below API 18) or already connected.
        if (bleManager != null && bleManager.getState() != BleController.STATE_CONNECTED) {
            deviceAddress = userPrefs.getWantConnectMacAddr();
            // A null address means no device has been saved, so the user is sent to the BLE
            // settings screen instead of scanning.
            if (deviceAddress != null) {

                ToastUtils.show(getActivity(),
                        getResources().getString(R.string.isconnecting));

                // Resets the shared retry counter so that the code-3 path of message 101 gets its
                // full set of retries for this attempt.
                BleController.reconnectCount = 0;
                bleManager.setScan(true, deviceAddress);
            } else {
                ToastUtils.show(getActivity(), getResources().getString(R.string.current_isdisconnect));
                Intent intent = new Intent(getActivity(),
                        SettingForBleActivity.class);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.push_in,
                        R.anim.push_out);
            }
        }
    }

    /**
     * firmware update handler
     */
    private static class UiHandler extends Handler {
        /**
         * The fragment is read from the weak reference once, in the constructor, and that stored
         * value is used for every later message.
         */
        WeakReference<NewHomeFragment> fragmentRef;
        NewHomeFragment fragment;

        public UiHandler(NewHomeFragment fragment) {
            fragmentRef = new WeakReference<NewHomeFragment>(fragment);
            this.fragment = fragmentRef.get();
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages are ignored when no fragment was captured.
            if (fragment != null) {
                switch (msg.what) {
                    // Asks a connected, idle device for its firmware version with command 0x20 and
                    // tag 81; MSG_VERSION_DATA treats replies tagged 81 as the version.
                    case MSG_REQUEST_VERSION:
                        if (SystemUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            if (fragment.bleManager != null
                                    && fragment.bleManager.getState() == BleController.STATE_CONNECTED
                                    && !fragment.bleManager.isBusy()) {
                                fragment.pendingAction = -1;
                                fragment.bleManager.startTransfer((byte) 0x20,
                                        null, (short) 0, (byte) 81);
                            }
                        }
                        break;
                    case MSG_VERSION_DATA:
                        byte[] receivedBytes = msg.getData().getByteArray(
                                "_byteArray");
                        byte returnTag = msg.getData().getByte("_byteTag",
                                (byte) 0);
                        if (returnTag == 81) {
                            fragment.currentFirmwareVersion = ""
                                    + String.format("%02x", receivedBytes[3])
                                    + "."
                                    + String.format("%02x", receivedBytes[2])
                                    + "."
                                    + String.format("%02x", receivedBytes[1])
                                    + "."
                                    + String.format("%02x", receivedBytes[0]);
                            // The comparison runs only when no frequency-detection launch is
                            // pending, and it needs a server version containing ".".
                            if (fragment.pendingAction == -1) {
                                if (fragment.serverFirmware != null
                                        && fragment.serverFirmware.contains(".")) {
                                    String[] serverVer = fragment.serverFirmware
                                            .split("\\.");
                                    String[] currentVer = fragment.currentFirmwareVersion
                                            .split("\\.");
                                    if (serverVer.length >= 2
                                            && currentVer.length >= 4) {
                                        fragment.newFirmwareVersion = ""
                                                + serverVer[0] + "."
                                                + currentVer[1] + "."
                                                + currentVer[2] + "."
                                                + serverVer[1];
                                        // A non-hex part throws during parsing; the exception is
                                        // swallowed and no dialog is shown.
                                        try {
                                            int serverVerInt = Integer
                                                    .parseInt(serverVer[1], 16);
                                            int currentVerInt = Integer
                                                    .parseInt(currentVer[3], 16);
                                            if (serverVerInt > currentVerInt) {
                                                if (currentVerInt >= 6) {
                                                    // Dialogs are posted only while the host activity is
                                                    // not finishing, so no dialog is shown on a closing
                                                    // window.
                                                    if (fragment != null
                                                            && !fragment
                                                            .getActivity()
                                                            .isFinishing()) {
                                                        fragment.uiHandler
                                                                .sendEmptyMessage(MSG_SHOW_UPDATE);
                                                    }
                                                } else {
                                                    if (fragment != null
                                                            && !fragment
                                                            .getActivity()
                                                            .isFinishing()) {
                                                        fragment.uiHandler
                                                                .sendEmptyMessage(MSG_SHOW_OLD_VERSION);
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case MSG_SHOW_UPDATE:
                        // Marks the controller busy before the dialog appears; MSG_REQUEST_VERSION
                        // skips the version query while the controller is busy.
                        fragment.bleManager.setBusy(true);
                        // The dialog cannot be cancelled by the back key. OK opens
                        // FwUpdateActivity with the current and proposed versions under
                        // "_currentfir" and "_netfir", but only while still connected; otherwise
                        // it shows a not-connected toast. Cancel's listener does nothing here.
                        new AlertDialogBuilder(fragment.getActivity())
                                .create()
                                .setTitle(fragment.getResources().getString(
                                        R.string.findnewfw))
                                .setMessage(fragment.getResources().getString(
                                        R.string.newfw_tips))
                                .setCancelable(false)
                                .setPositiveButton(fragment.getResources().getString(R.string.ok),
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                if (fragment.bleManager != null
                                                        && fragment.bleManager
                                                        .getState() == BleController.STATE_CONNECTED) {
                                                    if (fragment.navIntent == null) {
                                                        fragment.navIntent = new Intent();
                                                    }
                                                    fragment.navIntent.setClass(
                                                            fragment.getActivity(),
                                                            FwUpdateActivity.class);
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString(
                                                            "_currentfir",
                                                            fragment.currentFirmwareVersion);
                                                    bundle.putString("_netfir",
                                                            fragment.newFirmwareVersion);
                                                    fragment.navIntent.putExtras(bundle);
                                                    fragment.getActivity().startActivity(
                                                            fragment.navIntent);
                                                    fragment.getActivity()
                                                            .overridePendingTransition(
                                                                    R.anim.push_in,
                                                                    R.anim.push_out);
                                                } else {
                                                    ToastUtils.show(
                                                            fragment.getActivity(),
                                                            fragment.getResources()
                                                                    .getString(
                                                                            R.string.not_connected));
                                                }
                                            }
                                        })
                                .setNegativeButton(fragment.getResources()
                                                .getString(R.string.cancel),
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                            }
                                        }).show();
                        break;
                    // For devices whose last version field is below 6: an information-only dialog
                    // with an OK button and no update launch.
                    case MSG_SHOW_OLD_VERSION:
                        fragment.bleManager.setBusy(true);
                        new AlertDialogBuilder(fragment.getActivity())
                                .create()
                                .setTitle(fragment.getResources().getString(
                                        R.string.findnewfw))
                                .setMessage(fragment.getResources().getString(
                                        R.string.newfw_tips_belowsix))
                                .setCancelable(false)
                                .setPositiveButton(fragment.getResources().getString(R.string.ok),
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                            }
                                        }).show();
                        break;
                    // Connection status codes from onCodeReceived: 0 connecting, 1 connected, 2
                    // unable to connect, 3 disconnected and retry, 4 and 5 specific error toasts.
                    case 101:
                        switch (msg.arg1) {
                            case 0:
                                ToastUtils.show(fragment.getActivity(), fragment
                                        .getResources()
                                        .getString(R.string.connecting));
                                break;
                            case 1:
                                ToastUtils
                                        .show(fragment.getActivity(), fragment
                                                .getResources()
                                                .getString(R.string.connected));
                                if (fragment.bleManager != null
                                        && fragment.bleManager.getState() == BleController.STATE_CONNECTED) {
                                    // Finishes the frequency-detection launch recorded in onClick,
                                    // then clears it so a later reconnect does not open the
                                    // activity again.
                                    if (fragment.pendingAction == 0) {
                                        fragment.pendingAction = -1;
                                        Intent intent = new Intent(fragment.getActivity(), FrequencyDetectionActivity.class);
                                        fragment.getActivity().startActivity(intent);
                                        fragment.getActivity().overridePendingTransition(R.anim.push_in, R.anim.push_out);
                                    }
                                }
                                break;
                            case 2:
                                ToastUtils.show(fragment.getActivity(), fragment
                                        .getResources()
                                        .getString(R.string.unable_connect_device));
                                break;
                            case 3:
                                if (fragment.bleManager == null
                                        || fragment.bleManager.getState() != BleController.STATE_CONNECTED) {
                                    // The counter starts at 0 and is incremented on each retry, so
                                    // values 0 through 4 allow five rescans. The sixth failure
                                    // resets it to 0 and shows the timeout toast.
                                    if (BleController.reconnectCount <= 4) {
                                        BleController.reconnectCount++;
                                        fragment.deviceAddress = fragment.userPrefs
                                                .getWantConnectMacAddr();
                                        // Without a saved address, no rescan happens and the
                                        // counter has still been incremented.
                                        if (fragment.deviceAddress != null) {
                                            ToastUtils
                                                    .show(fragment
                                                            .getActivity(),
                                                            fragment.getResources()
                                                                    .getString(
                                                                            R.string.keep_kd_on));
                                            if (fragment.bleManager != null) {
                                                fragment.bleManager.setScan(true,
                                                        fragment.deviceAddress);
                                            }
                                        }
                                    } else {
                                        BleController.reconnectCount = 0;

                                        ToastUtils
                                                .show(fragment.getActivity(),
                                                        fragment.getResources()
                                                                .getString(
                                                                        R.string.unable_connect_timeout));
                                    }
                                }
                                break;
                            case 4:
                                ToastUtils.show(fragment.getActivity(), fragment
                                        .getResources().getString(
                                                R.string.code_133));
                                break;
                            case 5:
                                ToastUtils.show(fragment.getActivity(), fragment
                                        .getResources().getString(
                                                R.string.code_129));
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * get server firmware version
     */
    private class FirmwareCheckTask extends AsyncTask<Integer, String, Object> {
        /**
         * Creating the task also clears pendingAction. Because onResume creates a new task, a
         * frequency-detection launch still pending when the fragment pauses is dropped on resume.
         */
        public FirmwareCheckTask(Context c) {
            serverResponse = null;
            pendingAction = -1;
        }

        private String serverResponse = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Integer... params) {
            return checkFirmware(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            applyFirmwareCheck((Integer) result);
        }

        /**
         * The server is queried only on API 18 and above while a device is connected. The result
         * is 1 when the response contains "#", and -1 otherwise or on any exception.
         */
        protected Integer checkFirmware(Integer... params) {
            try {
                if (SystemUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2 && bleManager != null
                        && bleManager.getState() == BleController.STATE_CONNECTED) {
                    serverResponse = HttpUtil.get(
                            "http://203.0.113.8:8088/mobileKD/FireVerPage.aspx");
                }
                if (serverResponse != null && serverResponse.contains("#")) {
                    return 1;
                }
            } catch (Exception e) {
            }
            return -1;
        }

        /**
         * super.onPostExecute is called here instead of in onPostExecute. Work continues only for
         * result 1 on an uncancelled task, and the response must also contain "#|" before its
         * first piece becomes serverFirmware.
         */
        protected void applyFirmwareCheck(Integer checkResult) {
            super.onPostExecute(checkResult);
            if (checkResult == 1 && !this.isCancelled()) {
                if (serverResponse != null && serverResponse.contains("#|")) {
                    serverFirmware = StringUtil
                            .split(serverResponse, "#|")[0];
                    if (serverFirmware != null && !serverFirmware.equals("")) {
                        if (uiHandler != null) {
                            // Starts the device side of the comparison; the device reply then
                            // drives MSG_VERSION_DATA.
                            uiHandler.sendEmptyMessage(MSG_REQUEST_VERSION);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers only while resumed, so status and version replies reach this fragment only
        // between onResume and onPause; onPause removes the callback under the same SDK check.
        if (SystemUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bleManager.addCallback(this);
        }
        // for statistics
        MobclickAgent.onPageStart(PAGE_NAME);
        // Any still-running check is cancelled before a new one starts, leaving at most one active
        // check per resume.
        if (firmwareCheckTask != null
                && firmwareCheckTask.getStatus() == AsyncTask.Status.RUNNING) {
            firmwareCheckTask.cancel(true);
        }
        firmwareCheckTask = new FirmwareCheckTask(getActivity());
        firmwareCheckTask.execute(0);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (SystemUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bleManager.removeCallback(this);
        }
        // for statistics
        MobclickAgent.onPageEnd(PAGE_NAME);
        if (firmwareCheckTask != null
                && firmwareCheckTask.getStatus() == AsyncTask.Status.RUNNING) {
            firmwareCheckTask.cancel(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // A URI with an authority is treated as content and queried for the DATA column to get
            // a file path. A URI without one is used directly as a path. Both routes hand the path
            // to CutPictureAty under "path".
            case REQUEST_PICK_IMAGE:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Uri selectedImageUri = data.getData();
                    if (!TextUtils.isEmpty(selectedImageUri.getAuthority())) {

                        Cursor cursor = getActivity().getContentResolver()
                                .query(selectedImageUri,
                                        new String[]{MediaStore.Images.Media.DATA},
                                        null,
                                        null,
                                        null);
                        // A null cursor, a missing DATA column or an empty result all end with the
                        // "image not found" toast and no crop step.
                        if (cursor == null) {
                            Toast.makeText(getActivity().getApplicationContext(), "图片没找到", Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                            String imagePath = column >= 0 && cursor.moveToFirst() ? cursor.getString(column) : null;
                            cursor.close();
                            if (imagePath == null) {
                                Toast.makeText(getActivity().getApplicationContext(), "图片没找到", Toast.LENGTH_SHORT).show();
                                return;
                            }

							/*launch cut image activity*/
                            Intent cutIntent = new Intent(getActivity(), CutPictureAty.class);
                            cutIntent.putExtra("path", imagePath);
                            startActivityForResult(cutIntent, REQUEST_CUT_IMAGE);
                        }
                    } else {
                        String selectedImagePath = selectedImageUri.getPath();
                        Intent cutIntent = new Intent(getActivity(), CutPictureAty.class);
                        cutIntent.putExtra("path", selectedImagePath);
                        startActivityForResult(cutIntent, REQUEST_CUT_IMAGE);
                    }
                }
                break;
            case REQUEST_CUT_IMAGE:
                // The crop activity returns the saved file path under "path". A file that cannot
                // be decoded gives null from decodeFile, and that null is passed to the view as
                // is.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String picturePath = data.getStringExtra("path");
                    try {
                        Bitmap bitmap = BitmapFactory.decodeFile(picturePath);
                        headerImage.setImageBitmap(bitmap);
                    } catch (Exception e) {
                    }
                }
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Downloads the current header record and, when it differs from the saved one, replaces the
     * stored data, the cropped image and the cached picture.
     */
    private class AppDataTask extends AsyncTask<Integer, String, Object> {
        private CartItem appInfo;
        private File appPicDir;
        private String response = "";

        public AppDataTask(Context c) {
            // Uses getActivity, so the task must be created while the fragment is attached; the
            // directory is the image loader's own cache directory for the given subpath.
            appPicDir = StorageUtils.getOwnCacheDirectory(getActivity()
                    .getApplicationContext(), "Android/data/com.torrorix.kd");
        }

        @Override
        protected Object doInBackground(Integer... params) {
            return appData(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            applyAppData((Integer) result);
        }

        /**
         * Parses the response the same way initViews parses the saved data. A non-numeric id makes
         * parseAppInfo throw, which ends up here as -1.
         */
        protected Integer appData(Integer... params) {
            try {
                response = HttpUtil
                        .get("http://203.0.113.8:8088/mobileKD/getappData.aspx?appType=0");

                if (response != null && !response.equals("") && response.contains("#")) {
                    String []somAppInfos =StringUtil.split(response,
                            "#|");
                    if(!"".equals(somAppInfos[0])){
                        String []strArrays=somAppInfos[0].split("#");


                        if(strArrays !=null&&strArrays.length>0){

                            appInfo =parseAppInfo(strArrays);
                            return 1;
                        }

                    }

                }
            } catch (Exception e) {
            }
            return -1;
        }

        protected void applyAppData(Integer result) {
            super.onPostExecute(result);
            if (result == 1) {
                // Acts only when both a saved and a fresh record exist; with no saved record,
                // nothing is stored or displayed here.
                if (savedAppInfo != null && appInfo!=null) {
                    // A higher type or a different id counts as a new record. For example, saved
                    // id 12 type 3 against fresh id 12 type 4 replaces the picture, while fresh id
                    // 12 type 3 keeps the current one.
                    if (appInfo.getType() > savedAppInfo.getType()
                            || appInfo.getId() != savedAppInfo
                            .getId()) {
                        if (userPrefs != null) {
                            userPrefs.setIndexBigPic(response);
                        }
                        // Deleting the cropped file lets the new server picture win over the
                        // user's crop, both here and in later initViews runs.
                        File cfile = new File(CutPictureAty.CUT_IMAGE_PATH);
                        if (cfile != null && cfile.exists()
                                && cfile.isFile()) {
                            cfile.delete();
                        }
                        // Removes the file stored under the previous cache key before recording
                        // the key for the new URL.
                        File file = new File(appPicDir + "/"
                                + userPrefs.getIndexPicCache());
                        if (file != null && file.exists()) {
                            file.delete();
                        }

                        String url ="http://203.0.113.8:8088/mobileKD/kdImg/AppData/"+appInfo.getId()+".png";
                        userPrefs
                                .setIndexPicCache(encodeString(url));
                        ImageLoader.getInstance().displayImage(url,
                                headerImage, imageOptions);
                    } else {
                        // Unchanged record: a cropped file, if present, is shown; otherwise the
                        // server picture for the current id is shown.
                        File cfile = new File(CutPictureAty.CUT_IMAGE_PATH);
                        if (cfile != null && cfile.isFile()
                                && cfile.exists()) {
                            try {
                                Bitmap bitmap = BitmapFactory
                                        .decodeFile(CutPictureAty.CUT_IMAGE_PATH);
                                if (bitmap != null) {
                                    headerImage.setImageBitmap(bitmap);
                                }
                            } catch (Exception e) {
                            }
                        } else {
                            String url ="http://203.0.113.8:8088/mobileKD/kdImg/AppData/"+appInfo.getId()+".png";
                            ImageLoader.getInstance().displayImage(url,
                                    headerImage, imageOptions);

                        }
                    }
                }
            }
        }
    }

    /**
     * Each "#" record is split on commas: fields 0 and 1 (id, name) need two parts, fields 2 and 3
     * (link, type) need four, and field 4 (remark) needs five. Later records overwrite earlier
     * values, so each field comes from the last record that has it.
     */
    private CartItem parseAppInfo(String[] arrays){

        CartItem  appInfo =new CartItem();
        for(int i = 0;i<arrays.length;i++){
            String [] arrayTemps =arrays[i].split(",");
            if(arrayTemps.length >=2){
                appInfo.setId(Integer.parseInt(arrayTemps[0]));
                appInfo.setName(arrayTemps[1]);
            }
            if(arrayTemps.length >=4){
                appInfo.setLink(arrayTemps[2]);
                // A non-numeric type skips the rest of that record, including its remark, while
                // keeping its id, name and link; a non-numeric id is not caught and propagates to
                // the caller.
                try {
                    appInfo.setType(Integer.parseInt(arrayTemps[3]));
                }catch (NumberFormatException e){
                    continue;
                }

            }
            if(arrayTemps.length >=5){
                appInfo.setRemark(arrayTemps[4]);
            }

        }

        return appInfo;
    }

    /**
     * Turns a URL into the file name given by the image loader's hash-code generator; AppDataTask
     * stores it as the header picture cache key and later deletes the file under it.
     */
    private String encodeString(String aString) {
        HashCodeFileNameGenerator encoder = new HashCodeFileNameGenerator();
        return encoder.generate(aString).toString();
    }
}

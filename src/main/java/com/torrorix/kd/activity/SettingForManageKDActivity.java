/*
 * Shows the details of one paired device and lets the user rename it. The typed name is saved
 * under the MAC address passed in the launch intent. While a BLE connection is up, the screen
 * reads the device's firmware version, ID, dealer code, points and voltage through a chain of
 * requests. Each reply comes in through the StatusCallback methods, is packed into a Message and
 * is handled by ActivityHandler, which sends the next request. The firmware reply also starts
 * FetchVersionTask, which fetches the server version over HTTP and, when that version is newer,
 * shows the update entry. The callback is registered in onResume and removed in onPause, so
 * replies are only handled while the screen is in front.
 */
package com.torrorix.kd.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.torrorix.kd.R;
import com.torrorix.kd.ble.BleController;
import com.torrorix.kd.callback.StatusCallback;
import com.torrorix.kd.storage.DeviceDbHelper;
import com.torrorix.kd.storage.SettingsPrefs;
import com.torrorix.kd.util.HttpUtil;
import com.torrorix.kd.util.StringUtil;
import com.torrorix.kd.util.SystemUtils;
import com.torrorix.kd.util.ToastUtils;
import com.torrorix.kd.view.AlertDialogBuilder;
import com.torrorix.kd.view.ClearEditText;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SettingForManageKDActivity extends BaseSwipeBackActivity implements View.OnClickListener, StatusCallback {
    /**
     * Intent extra key for the device name; initViews puts this name in the edit box.
     */
    public static final String PAIRED_DEVICE_NAME = "paired_devicename";
    /**
     * Intent extra key for the MAC address; the rename is stored under this address, and without
     * it the commit button does nothing.
     */
    public static final String PAIRED_DEVICE_MAC_ADDR = "paired_devicemacaddr";
    /**
     * Bundle key that onBytesWithTypeReceived uses to pass the reply payload to the handler's
     * message 0 branch.
     */
    public static final String BYTE_ARRAY_KEY = "_byteArray";
    /**
     * Bundle key for the reply's tag byte; the message 0 branch picks its step by this tag.
     */
    public static final String BYTE_TAG_KEY = "_byteTag";
    private String TAG = "SettingForManageKD";
    /**
     * Holds the intent that started the screen. The update click reuses this same object to start
     * FwUpdateActivity, so the extras it already has stay in it.
     */
    private Intent launchIntent = null;
    private ClearEditText keyNameEdit = null;
    private String deviceName = null;
    private String deviceMacAddr = null;
    private DeviceDbHelper keyDiyNameStore = null;
    private String keyName = null;
    private TextView firmwareVersionTv = null;
    private TextView updateOadTv = null;
    private TextView deviceIdTv = null;
    private TextView dealerCodeTv = null;
    private TextView leavePointsTv = null;
    private TextView powerValueTv = null;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Shared controller from BleController.getInstance. It stays null when the system is older
     * than API 18, and every BLE call below checks for null first.
     */
    private BleController kdConnection = null;
    private String currentFirmware = "";
    /**
     * Created while the activity is constructed on the main thread, so it uses the main looper.
     * Callback work posted to it therefore runs where views may be touched.
     */
    private ActivityHandler handler = new ActivityHandler(this);
    /**
     * Written by the background fetch with the server version. applyVersion then rebuilds it into
     * the four-part form that is handed to FwUpdateActivity.
     */
    private String newFirmware = null;
    private FetchVersionTask fetchVersionTask = null;
    /**
     * Kept from the tag 82 reply until the tag 83 reply arrives, when remaining points = total
     * minus used.
     */
    private int totalPoints = 0;
    private int usedPoints = 0;
    private SettingsPrefs userPreferences = null;
    private String deviceAddress = null;
    /**
     * Set only in applyVersion. It decides whether a click on the update entry opens the update
     * screen or shows the notice dialog.
     */
    private boolean needUpdate = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        statusBarHelper.setTranslucentStatus(true);
        statusBarHelper.setTintResource(R.color.title_bg);
        setContentView(R.layout.activity_settingformanagekd);
        initViews();
    }

    @SuppressLint("NewApi")
    private void initViews() {
        keyDiyNameStore = new DeviceDbHelper(this);
        // This preference file supplies getWantConnectMacAddr, the address the handler's retry
        // branch scans for.
        userPreferences = new SettingsPrefs(this.getApplicationContext(), "torrorix_kdcn_saveUser");
        findViewById(R.id.backid).setOnClickListener(this);
        findViewById(R.id.commit_btn).setOnClickListener(this);
        keyNameEdit = (ClearEditText) findViewById(R.id.keydiy_name);
        // Registers the screen with the app; onDestroy removes it again.
        app.addActivity(this);
        launchIntent = getIntent();
        deviceName = launchIntent.getStringExtra(PAIRED_DEVICE_NAME);
        deviceMacAddr = launchIntent.getStringExtra(PAIRED_DEVICE_MAC_ADDR);
        // A missing name leaves the box empty. Otherwise the cursor is placed after the last
        // character so typing continues at the end.
        if (null == deviceName) {
            keyNameEdit.setText("");
        } else {
            keyNameEdit.setText(deviceName);
            keyNameEdit.setSelection(deviceName.length());
        }
        firmwareVersionTv = (TextView) findViewById(R.id.firmware_version);
        updateOadTv = (TextView) findViewById(R.id.update_oad_tv);
        deviceIdTv = (TextView) findViewById(R.id.device_idTv);
        dealerCodeTv = (TextView) findViewById(R.id.dealer_codeTv);
        leavePointsTv = (TextView) findViewById(R.id.leave_pointsTv);
        powerValueTv = (TextView) findViewById(R.id.powervalueTv);
        updateOadTv.setOnClickListener(this);
        // BLE needs API level 18 or later
        if (SystemUtils.getSdkVersion() < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            ToastUtils.show(this, getResources().getString(R.string.error_sdk_not_supported));
            finish();
        } else {
            BluetoothManager bluetoothManager = null;
            if (bluetoothManager == null) {
                bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                if (bluetoothManager == null) {
                    Log.e(TAG, "Unable to initialize BluetoothManager.");
                }
            }
            // This adapter is the one onResume checks when it asks the user to turn Bluetooth on.
            bluetoothAdapter = bluetoothManager.getAdapter();
            // The same controller instance is shared with the rest of the app; this screen only
            // adds and removes its callback on it.
            kdConnection = BleController.getInstance(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backid:
                finish();
                overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
                break;
            case R.id.commit_btn:
                // Trimming turns an all-space entry into an empty string, which the length check
                // then rejects with the empty-name toast.
                keyName = keyNameEdit.getText().toString().trim();
                if (null != deviceMacAddr) {
                    if (null != keyName && keyName.length() > 0) {
                        // Stores the new name with the MAC address as the key, so renaming the
                        // same device again overwrites the earlier name.
                        keyDiyNameStore.updateDeviceName(keyName, deviceMacAddr);
                        ToastUtils.show(this, getResources().getString(R.string.keydiy_name_update_success));
                        try {
                            // Pauses 100 ms on the calling thread before closing; an interrupt is
                            // caught and ignored.
                            Thread.sleep(100);
                        } catch (Exception e) {
                        }
                        finish();
                        overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
                    } else {
                        ToastUtils.show(this, getResources().getString(R.string.keydiy_name_isnull));
                    }
                }
                break;
            case R.id.update_oad_tv:
                // needUpdate is true only when the server build is newer and the device build is 6
                // or higher. Otherwise the click goes to the notice dialog.
                if (needUpdate) {
                    if (kdConnection != null && kdConnection.getState() == BleController.STATE_CONNECTED) {
                        if (null == launchIntent) {
                            launchIntent = new Intent();
                        }
                        // Redirects the launch intent to FwUpdateActivity and adds the current and
                        // new firmware strings under "_currentfir" and "_netfir".
                        launchIntent.setClass(SettingForManageKDActivity.this, FwUpdateActivity.class);
                        Bundle extras = new Bundle();
                        extras.putString("_currentfir", currentFirmware);
                        extras.putString("_netfir", newFirmware);
                        launchIntent.putExtras(extras);
                        startActivityForResult(launchIntent, 2);
                        overridePendingTransition(R.anim.push_in, R.anim.push_out);
                    } else {
                        ToastUtils.show(getApplicationContext(), getResources().getString(R.string.not_connected));
                    }
                } else {
                    if (handler != null) {
                        // Message 1 makes the handler show the dialog for devices whose build is
                        // too low for the update screen.
                        handler.sendEmptyMessage(1);
                    }
                }
                break;
        }
    }

    @Override
    public void onCodeReceived(int code) {
        // Passes the status code as arg1 of message 101, so it is handled on the handler's
        // main-thread looper instead of on the caller's thread.
        handler.obtainMessage(101, code, -1).sendToTarget();
    }

    @Override
    public void onStateChanged(byte state) {
        // Carries the state byte in the bundle under "responsecode"; the 108 branch reads it back
        // with 0 as the default.
        Message message = handler.obtainMessage(108);
        Bundle bundle = new Bundle();
        bundle.putByte("responsecode", state);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    @Override
    public void onBytesReceived(byte[] bytes) {
    }

    @Override
    public void onProgress(int progress) {
    }

    @Override
    public void onError(int code) {
    }

    @Override
    public void onListReceived(ArrayList<String> data, int progress) {
    }

    @Override
    public void onBytesWithTypeReceived(byte[] dataArray, byte type) {
        // Message 0 carries both the payload and its tag, because one handler branch serves every
        // step of the read chain.
        Message message = handler.obtainMessage(0);
        Bundle bundle = new Bundle();
        bundle.putByteArray(BYTE_ARRAY_KEY, dataArray);
        bundle.putByte(BYTE_TAG_KEY, type);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Asks the user to turn Bluetooth on using request code 1; onActivityResult closes the
        // screen if the user cancels.
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
        }
        if (SystemUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (kdConnection != null) {
                // Registering here and removing in onPause means replies are delivered only while
                // this screen is resumed.
                kdConnection.addCallback(this);
            }
        }
        if (kdConnection != null && kdConnection.getState() == BleController.STATE_CONNECTED) {
            // Starts the read chain with the tag 81 request. Each reply in the handler sends the
            // next request, so one call here walks the whole chain.
            kdConnection.startTransfer((byte) 32, null, (short) 0, (byte) 81);
        } else {
            Log.i(TAG, "\u672a\u8fde\u63a5");
            // When not connected, the firmware field shows the disconnected text and no request is
            // sent.
            firmwareVersionTv.setText(getResources().getString(R.string.disconnected));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        if (SystemUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (kdConnection != null) {
                // After removal, any replies still coming from a running chain are no longer
                // handled, and the chain restarts on the next onResume.
                kdConnection.removeCallback(this);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            // Declining the Bluetooth enable request closes the screen, because nothing here works
            // without Bluetooth.
            if (resultCode == Activity.RESULT_CANCELED) {
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the running fetch keeps applyVersion from running for it once the screen is
        // gone, because a cancelled AsyncTask does not get onPostExecute.
        if (fetchVersionTask != null && fetchVersionTask.getStatus() == AsyncTask.Status.RUNNING) {
            fetchVersionTask.cancel(true);
        }
        if (null != app) {
            app.removeActivity(this);
        }
    }

    /**
     * Dispatches on msg.what: 101 for status codes, 108 for state bytes, 0 for data replies and 1
     * for the notice dialog. Every branch uses the activity field set in the constructor.
     */
    private static class ActivityHandler extends Handler {
        WeakReference<SettingForManageKDActivity> activityRef;
        SettingForManageKDActivity activity;

        public ActivityHandler(SettingForManageKDActivity activity) {
            activityRef = new WeakReference<SettingForManageKDActivity>(activity);
            this.activity = activityRef.get();
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 101:
                    // Codes 0, 2, 4 and 5 only show a toast. Code 1 also restarts the read chain
                    // from the tag 81 request, and code 3 runs the retry below when no connection
                    // is up.
                    switch (msg.arg1) {
                        case 0:
                            ToastUtils.show(activity, activity.getResources().getString(R.string.connecting));
                            break;
                        case 1:
                            ToastUtils.show(activity, activity.getResources().getString(R.string.connected));
                            if (activity.kdConnection != null && activity.kdConnection.getState() == BleController.STATE_CONNECTED) {
                                activity.kdConnection.startTransfer((byte) 32, null, (short) 0, (byte) 81);
                            }
                            break;
                        case 2:
                            ToastUtils.show(activity, activity.getResources().getString(R.string.unable_connect_device));
                            break;
                        case 3:
                            // retry connecting to the saved device a limited number of times
                            if (!(null != activity.kdConnection && activity.kdConnection.getState() == BleController.STATE_CONNECTED)) {
                                if (null != activity.userPreferences) {
                                    if (null != activity.userPreferences.getWantConnectMacAddr()) {
                                        // reconnectCount is static on BleController. Starting from
                                        // 0, it lets five scans run (counts 0 to 4, ending at 5);
                                        // the sixth code 3 resets it to 0 and shows the timeout
                                        // toast.
                                        if (BleController.reconnectCount <= 4) {
                                            BleController.reconnectCount++;
                                            activity.deviceAddress = activity.userPreferences.getWantConnectMacAddr();
                                            if (null != activity.deviceAddress) {
                                                ToastUtils.show(activity, activity.getResources().getString(R.string.keep_kd_on));
                                                if (null != activity.kdConnection) {
                                                    // Scans for the saved address; a later status code 1
                                                    // or 3 continues from there.
                                                    activity.kdConnection.setScan(true, activity.deviceAddress);
                                                }
                                            }
                                        } else {
                                            BleController.reconnectCount = 0;
                                            ToastUtils.show(activity, activity.getResources().getString(R.string.unable_connect_timeout));
                                        }
                                    }
                                }
                            }
                            break;
                        case 4:
                            ToastUtils.show(activity, activity.getResources().getString(R.string.code_133));
                            break;
                        case 5:
                            ToastUtils.show(activity, activity.getResources().getString(R.string.code_129));
                            break;
                    }
                    break;
                case 108:
                    byte responsecode = msg.getData().getByte("responsecode", (byte) 0);
                    // Codes 0 and 91 show nothing. Each listed code has its own message, and any
                    // other code, such as 16 or 18, falls to the unknown-error toast.
                    if (responsecode != 0 && responsecode != 91) {
                        switch (responsecode) {
                            case 1:
                                ToastUtils.show(activity, activity.getResources().getString(R.string.EC_FILD_BTOPEN));
                                break;
                            case 2:
                                ToastUtils.show(activity, activity.getResources().getString(R.string.EC_FILD_BTSETTING));
                                break;
                            case 3:
                                ToastUtils.show(activity, activity.getResources().getString(R.string.EC_FILD_NORESPONSE));
                                break;
                            case 4:
                                ToastUtils.show(activity, activity.getResources().getString(R.string.EC_FILD_FORMAT));
                                break;
                            case 5:
                                ToastUtils.show(activity, activity.getResources().getString(R.string.EC_FILD_CRC));
                                break;
                            case 6:
                                ToastUtils.show(activity, activity.getResources().getString(R.string.EC_FILD_STR));
                                break;
                            case 7:
                                ToastUtils.show(activity, activity.getResources().getString(R.string.EC_FILD_REPLY));
                                break;
                            case 8:
                                ToastUtils.show(activity, activity.getResources().getString(R.string.EC_FILD_FUC));
                                break;
                            case 9:
                                ToastUtils.show(activity, activity.getResources().getString(R.string.EC_FILD_LICENSE));
                                break;
                            case 10:
                                ToastUtils.show(activity, activity.getResources().getString(R.string.EC_FILD_FILE));
                                break;
                            case 11:
                                ToastUtils.show(activity, activity.getResources().getString(R.string.EC_FILD_FILEMAX));
                                break;
                            case 12:
                                ToastUtils.show(activity, activity.getResources().getString(R.string.EC_FILD_CMD));
                                break;
                            case 13:
                                ToastUtils.show(activity, activity.getResources().getString(R.string.EC_FILD_PARAMETERSDATA));
                                break;
                            case 14:
                                ToastUtils.show(activity, activity.getResources().getString(R.string.EC_FILD_MAX));
                                break;
                            case 15:
                                ToastUtils.show(activity, activity.getResources().getString(R.string.EC_FILD_NORMAL));
                                break;
                            case 17:
                                ToastUtils.show(activity, activity.getResources().getString(R.string.EC_FILD_NOKD));
                                break;
                            case 19:
                                ToastUtils.show(activity, activity.getResources().getString(R.string.EC_FILD_LIC_POINT_LESS));
                                break;
                            case 20:
                                ToastUtils.show(activity, activity.getResources().getString(R.string.EC_FILD_LIC_KD_SAVE));
                                break;
                            case 21:
                                ToastUtils.show(activity, activity.getResources().getString(R.string.EC_FILD_LOCKED));
                                break;
                            case 22:
                                ToastUtils.show(activity, activity.getResources().getString(R.string.EC_FILD_NOPLIC));
                                break;
                            case 23:
                                ToastUtils.show(activity, activity.getResources().getString(R.string.EC_FILD_KDVER_HIGH));
                                break;
                            case 24:
                                ToastUtils.show(activity, activity.getResources().getString(R.string.EC_FILD_KDVER_LOW));
                                break;
                            case 25:
                                ToastUtils.show(activity, activity.getResources().getString(R.string.EC_FILD_KD_LIMIT));
                                break;
                            case 27:
                                ToastUtils.show(activity, activity.getResources().getString(R.string.EC_FILD_KD_BATTERY));
                                break;
                            case 29:
                                ToastUtils.show(activity, activity.getResources().getString(R.string.EC_FILD_KD_A));
                                break;
                            case 30:
                                ToastUtils.show(activity, activity.getResources().getString(R.string.EC_FILD_KD_NA));
                                break;
                            case 31:
                                ToastUtils.show(activity, activity.getResources().getString(R.string.EC_FILD_KD_ERROR));
                                break;
                            case 39:
                                ToastUtils.show(activity, activity.getResources().getString(R.string.EC_FILD_KD_REMOTE_ERROR));
                                break;
                            case 59:
                                ToastUtils.show(activity, activity.getResources().getString(R.string.EC_FILD_NEWREMOTE));
                                break;
                            case 60:
                                ToastUtils.show(activity, activity.getResources().getString(R.string.EC_FILD_RF60_SERIES3));
                                break;
                            case 88:
                                ToastUtils.show(activity, activity.getResources().getString(R.string.EC_FILD_KD_CONNECT_WIRELESS));
                                break;
                            case 89:
                                ToastUtils.show(activity, activity.getResources().getString(R.string.EC_FILD_KD_NOFIND_WIRELESS));
                                break;
                            case 90:
                                ToastUtils.show(activity, activity.getResources().getString(R.string.EC_FILD_KD_IDENTITY_WIRELESS));
                                break;
                            case 91:
                                break;
                            case 92:
                                ToastUtils.show(activity, activity.getResources().getString(R.string.EC_FILD_KD_PRODUCE_TIMEOUT));
                                break;
                            default:
                                ToastUtils.show(activity, activity.getResources().getString(R.string.EC_FILD_KD_unknown_error));
                                break;
                        }
                    }
                    break;
                case 0:
                    // Replies arrive in a chain: version, id, dealer code, total points, used points, voltage
                    byte[] dataArray = msg.getData().getByteArray(BYTE_ARRAY_KEY);
                    // A missing tag defaults to 0, which matches none of the branches, so such a
                    // message is ignored.
                    byte resTag = msg.getData().getByte(BYTE_TAG_KEY, (byte) 0);
                    if (resTag == 81) {
                        activity.currentFirmware = String.format("%02x", dataArray[3]) + "." + String.format("%02x", dataArray[2]) + "." + String.format("%02x", dataArray[1]) + "." + String.format("%02x", dataArray[0]);
                        activity.firmwareVersionTv.setText("" + activity.currentFirmware);
                        if (activity.fetchVersionTask != null && activity.fetchVersionTask.getStatus() == AsyncTask.Status.RUNNING) {
                            activity.fetchVersionTask.cancel(true);
                        }
                        // A new task is made for each version reply because an AsyncTask can run
                        // only once; a fetch that is still running is cancelled first.
                        activity.fetchVersionTask = activity.new FetchVersionTask();
                        activity.fetchVersionTask.execute(0);
                        if (activity.kdConnection != null && activity.kdConnection.getState() == BleController.STATE_CONNECTED) {
                            // Next step of the chain: requests tag 80, whose reply fills the
                            // device ID.
                            activity.kdConnection.startTransfer((byte) 32, null, (short) 0, (byte) 80);
                        }
                    } else if (resTag == 80) {
                        // Same reversed byte order, but uppercase and without separators. For
                        // example, {0x78, 0x56, 0x34, 0x12} gives "12345678".
                        String idValue = String.format("%02X", dataArray[3]) + String.format("%02X", dataArray[2]) + String.format("%02X", dataArray[1]) + String.format("%02X", dataArray[0]);
                        activity.deviceIdTv.setText(idValue + "");
                        if (activity.kdConnection != null && activity.kdConnection.getState() == BleController.STATE_CONNECTED) {
                            activity.kdConnection.startTransfer((byte) 32, null, (short) 0, (byte) 85);
                        }
                    } else if (resTag == 85) {
                        // Reads an int from offset 0 of the payload, shows it as the dealer code,
                        // then requests tag 82.
                        int dealerCodeVal = StringUtil.bytesToInt(dataArray, 0);
                        activity.dealerCodeTv.setText(dealerCodeVal + "");
                        if (activity.kdConnection != null && activity.kdConnection.getState() == BleController.STATE_CONNECTED) {
                            activity.kdConnection.startTransfer((byte) 32, null, (short) 0, (byte) 82);
                        }
                    } else if (resTag == 82) {
                        // The total is only stored, not shown; it waits for the used-points reply
                        // that the tag 83 request brings.
                        activity.totalPoints = StringUtil.bytesToInt(dataArray, 0);
                        if (activity.kdConnection != null && activity.kdConnection.getState() == BleController.STATE_CONNECTED) {
                            activity.kdConnection.startTransfer((byte) 32, null, (short) 0, (byte) 83);
                        }
                    } else if (resTag == 83) {
                        activity.usedPoints = StringUtil.bytesToInt(dataArray, 0);
                        // Shows the remaining points. For example, a total of 500 and 120 used
                        // shows "380".
                        activity.leavePointsTv.setText("" + (activity.totalPoints - activity.usedPoints));
                        if (activity.currentFirmware != null) {
                            if (activity.currentFirmware.contains(".")) {
                                String[] currentFirmwares = activity.currentFirmware.split("\\.");
                                if (currentFirmwares.length >= 4) {
                                    try {
                                        // the voltage is only requested on firmware build 6 or later
                                        int currentFlag = Integer.parseInt(currentFirmwares[3], 16);
                                        if (currentFlag < 6) {
                                            // Builds below 6 get the usb_error text, and the chain
                                            // ends here without a voltage request.
                                            activity.powerValueTv.setText(activity.getResources().getString(R.string.usb_error));
                                        } else {
                                            if (activity.kdConnection != null && activity.kdConnection.getState() == BleController.STATE_CONNECTED) {
                                                activity.kdConnection.startTransfer((byte) 32, null, (short) 0, (byte) 79);
                                            }
                                        }
                                    } catch (Exception ex) {
                                    }
                                }
                            }
                        }
                    } else if (resTag == 79) {
                        // Reads a float from offset 0 of the payload; this is the last step of the
                        // chain.
                        float powerVal = StringUtil.bytesToFloat(dataArray, 0);
                        // A value of 3 or less shows the usb text instead of a voltage.
                        if (powerVal <= 3) {
                            activity.powerValueTv.setText(activity.getResources().getString(R.string.usb));
                        } else {
                            // Rounds to two decimals. For example, 3.876 becomes round(387.6) =
                            // 388, then 388 / 100 = 3.88, shown as "3.88V".
                            activity.powerValueTv.setText(Math.round((powerVal * 100)) / 100f + "V");
                        }
                    }
                    break;
                case 1:
                    // The dialog cannot be cancelled with the back key; it is shown when the
                    // update entry is clicked while needUpdate is false.
                    new AlertDialogBuilder(activity).create()
                            .setTitle(activity.getResources().getString(R.string.findnewfw))
                            .setMessage(activity.getResources().getString(R.string.newfw_tips_belowsix))
                            .setCancelable(false)
                            .setPositiveButton(activity.getResources().getString(R.string.ok), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            }).show();
                    break;
            }
        }
    }

    /**
     * An inner class, so it reads and writes the activity's newFirmware, currentFirmware and
     * needUpdate. fetchVersion runs on a worker thread; applyVersion runs on the main thread
     * through onPostExecute.
     */
    private class FetchVersionTask extends AsyncTask<Integer, Integer, Integer> {

        @Override
        protected Integer doInBackground(Integer... params) {
            return fetchVersion(params);
        }

        @Override
        protected void onPostExecute(Integer retCode) {
            applyVersion(retCode);
        }

        public FetchVersionTask() {
            super();
        }

        /**
         * Fetches the latest firmware version from the server.
         *
         * @param params unused
         * @return 1 if a version was received, otherwise -1
         */
        protected Integer fetchVersion(Integer... params) {
            // Stays -1 unless a non-empty version is parsed; any exception during the request or
            // the parsing also leaves -1.
            int result = -1;
            try {
                String responseMsg = HttpUtil.get("http://203.0.113.10:8088/mobileKD/FireVerPage.aspx");
                // The reply must be non-empty and contain the "#|" separator; only the text before
                // the first separator is used as the version.
                if (responseMsg != null && !responseMsg.equals("") && responseMsg.contains("#|")) {
                    String[] retData = StringUtil.split(responseMsg, "#|");
                    // Written on the worker thread; applyVersion reads it later on the main thread
                    // after the task finishes.
                    newFirmware = retData[0];
                    if (null != newFirmware && !newFirmware.equals("")) {
                        result = 1;
                    }
                }
            } catch (Exception ex) {
            }
            return result;
        }

        /**
         * Runs only when result is 1 and the task was not cancelled. It compares builds and sets
         * needUpdate and the visibility of the update entry.
         */
        protected void applyVersion(Integer result) {
            super.onPostExecute(result);
            if (result == 1) {
                // compare the server build with the device build and show the update entry if newer
                if (!isCancelled() && newFirmware != null) {
                    if (newFirmware.contains(".")) {
                        String[] netFirmwares = newFirmware.split("\\.");
                        String[] currentFirmwares = currentFirmware.split("\\.");
                        if (netFirmwares.length >= 2 && currentFirmwares.length >= 4) {
                            newFirmware = netFirmwares[0] + "." + currentFirmwares[1] + "." + currentFirmwares[2] + "." + netFirmwares[1];
                            try {
                                int netFlag = Integer.parseInt(netFirmwares[1], 16);
                                int currentFlag = Integer.parseInt(currentFirmwares[3], 16);
                                // Both builds are parsed as hex. In the example, 8 > 7 and 7 >= 6,
                                // so needUpdate becomes true. An equal or older server build hides
                                // the entry.
                                if (netFlag > currentFlag) {
                                    // builds below 6 only get a notice instead of the OAD update
                                    if (currentFlag >= 6) {
                                        needUpdate = true;
                                        updateOadTv.setVisibility(View.VISIBLE);
                                    } else {
                                        // A newer server build on a device below build 6 still
                                        // shows the entry, but a click on it opens the notice
                                        // dialog instead of the update screen.
                                        needUpdate = false;
                                        updateOadTv.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    needUpdate = false;
                                    updateOadTv.setVisibility(View.INVISIBLE);
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
        }
    }

}

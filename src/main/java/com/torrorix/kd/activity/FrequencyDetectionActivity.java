/*
 * Shows live frequency and modulation readings from a Bluetooth LE device. On start the page makes
 * sure Bluetooth is on, then reconnects to the saved device or sends command 0x51 if already
 * connected. BleController callbacks arrive here and are repackaged as handler messages: 101 for
 * connection codes, 108 for state codes and 106 for readings, so all widget updates run on the
 * handler's thread. The fields status, modulation and frequency are written by onBytesReceived and
 * read by message 106, and isMeasuring gates both the 3-second resend of 0x51 and the 0x00 command
 * sent on pause and destroy.
 */
package com.torrorix.kd.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrorix.kd.R;
import com.torrorix.kd.ble.BleController;
import com.torrorix.kd.callback.StatusCallback;
import com.torrorix.kd.storage.SettingsPrefs;
import com.torrorix.kd.util.StringUtil;
import com.torrorix.kd.util.SystemUtils;
import com.torrorix.kd.util.ToastUtils;
import com.torrorix.kd.view.AlertDialogBuilder;
import com.torrorix.kd.view.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * 频率检测页面
 */
public class FrequencyDetectionActivity extends BaseActivity implements StatusCallback {

    private static final String TAG = "FrequencyDetection";
    /**
     * Request code for the system enable-Bluetooth dialog; onActivityResult matches it to decide
     * whether to close the page or start scanning.
     */
    private static final int REQUEST_ENABLE_BT = 4;
    /**
     * Preferences store that holds the saved device address; getWantConnectMacAddr() returning
     * null means no device has been chosen, which sends the user to the Bluetooth settings page.
     */
    private SettingsPrefs userStorage = null;
    /**
     * Byte 2 of the latest packet, set in onBytesReceived; in message 106, -128 (the same value as
     * (byte) 0x80) ends the page and 0x4A adds a weak-signal toast.
     */
    private byte status = 0;
    private LoadingDialog loadingDialog = null;   //进度条对话框对象
    private BleController bleManager = null;
    /**
     * Created during field initialisation, so it uses the Looper of the thread constructing the
     * activity; every callback below posts here instead of touching views directly.
     */
    private Handler handler = new FrequencyHandler(this);
    /**
     * False until the first reading that is not an exit status arrives in message 106; while
     * false, message -2 keeps resending 0x51, and while true, onPause and onDestroy send 0x00.
     */
    private boolean isMeasuring = false;

    /**
     * Decoded from bytes 5 to 8 of each packet; 0.0f hides the signal image and shows a plain
     * value instead of the formatted text.
     */
    private float frequency;  //频率值
    /**
     * Byte 3 of each packet; any other value leaves the frequency text, isAsk and the chosen
     * animation as they were.
     */
    private byte modulation; //调制方式，0-FSK，1-ASK

    private TextView runningText = null;   //运行中的文本
    private TextView frequencyText = null; //显示频率的文本
    private ImageView signalImage = null;  //频率信号图片

    /**
     * Stays null when the device has no Bluetooth adapter, in which case initView skips the enable
     * request and goes straight to the connection checks.
     */
    private BluetoothAdapter bluetoothAdapter;
    private AnimationDrawable animation;
    /**
     * Address of the device being (re)connected; refreshed from userStorage before each scan and
     * reused by connection code 2 to call connect() directly.
     */
    private String deviceAddress;

    /**
     * Modulation shown by the currently loaded animation drawable, true for ASK; compared with
     * isAsk to decide whether the drawable must be swapped.
     */
    private boolean lastAsk = false;
    /**
     * Modulation of the reading just displayed, true for ASK; set only when modulation is 0 or 1.
     */
    private boolean isAsk = false;

    /**
     * Non-null from the first error code until its exit button is pressed; while it exists,
     * further error codes only replace its message instead of opening another dialog.
     */
    private AlertDialogBuilder errorDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        statusBarHelper.setTranslucentStatus(true);
        statusBarHelper.setTintResource(R.color.title_bg);
        setContentView(R.layout.activity_frequencydetection);

        initView();
    }

    /**
     * Runs once from onCreate after the layout is set, so the findViewById lookups succeed;
     * besides binding views it registers this activity with BleController and picks the start-up
     * path from the Bluetooth and connection state.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void initView() {
        userStorage = new SettingsPrefs(getApplicationContext(), "torrorix_kdcn_saveUser");

        findViewById(R.id.backid).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.activity_back,
                        R.anim.activity_finish);
            }
        });

        runningText = (TextView) findViewById(R.id.isrunning_tv);
        frequencyText = (TextView) findViewById(R.id.freqvalue_tv);
        signalImage = (ImageView) findViewById(R.id.img_askfsk);

        // On API levels below 18 no BleController is created, so bleManager stays null and every
        // later branch that needs it is skipped.
        if (SystemUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bleManager = BleController.getInstance(this);
            bleManager.addCallback(this);
        } else {
            ToastUtils.show(this, getResources().getString(R.string.error_sdk_not_supported));
            finish();
        }
        loadingDialog = LoadingDialog.createDialog(this);
        // 初始化蓝牙适配器
        if (SystemUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            final BluetoothManager bluetoothManager =
                    (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
            }
            // Falls back to null when the system service is missing; a null adapter skips the
            // enable request and the connection branches below still run.
            bluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        } else {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        // Registers with the application's activity list; onDestroy removes it again.
        if (null != app) {
            app.addActivity(this);
        }
        // Ensures Bluetooth is enabled on the device.  If Bluetooth is not
        // currently enabled,
        // fire an intent to display a dialog asking the user to grant
        // permission to enable it.
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } else
            // 状态 1 表示已连接
            if (bleManager != null && bleManager.getState() != BleController.STATE_CONNECTED) {
                // Not connected: re-read the saved address each time so a device chosen later on
                // the settings page is used; with no saved address the user is taken to
                // SettingForBleActivity to pick one.
                deviceAddress = userStorage.getWantConnectMacAddr();
                if (deviceAddress != null) {
                    ToastUtils.show(FrequencyDetectionActivity.this,
                            getResources().getString(R.string.isconnecting));
                    bleManager.setScan(true, deviceAddress);
                } else {
                    ToastUtils.show(FrequencyDetectionActivity.this,
                            getResources().getString(R.string.current_isdisconnect));
                    Intent toBtDevice = new Intent(FrequencyDetectionActivity.this,
                            SettingForBleActivity.class);
                    startActivity(toBtDevice);
                    overridePendingTransition(R.anim.push_in, R.anim.push_out);
                }
            } else if (bleManager != null && bleManager.getState() == BleController.STATE_CONNECTED) {
                // Already connected: clear the flag, arm the 3-second retry and send 0x51 right
                // away. If no reading arrives within 3000 ms, message -2 sends 0x51 again and
                // reschedules itself.
                isMeasuring = false;
                handler.postDelayed(retryRunnable, 3000);
                if (bleManager != null) {
                    bleManager.startTransfer((byte) 0x51, null, (short) 0, (byte) 0);
                }
            } else {
                ToastUtils.show(
                        getApplicationContext(),
                        getResources().getString(
                                R.string.disconnected));
            }

    }

    /**
     * Dispatches on msg.what: -2 retries the start command, -1 stops the signal animation, 101
     * handles connection codes carried in arg1, 106 redraws the latest reading, and 108 shows an
     * error dialog for the state code stored under "responsecode".
     */
    private static class FrequencyHandler extends Handler {
        WeakReference<FrequencyDetectionActivity> activityRef;
        /**
         * Filled from the weak reference once, in the constructor; handleMessage reads this field,
         * not activityRef.
         */
        FrequencyDetectionActivity activity;

        public FrequencyHandler(FrequencyDetectionActivity activity) {
            activityRef = new WeakReference<>(activity);
            this.activity = activityRef.get();
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Guards every case below; without a target activity no message has any effect.
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                // Posted by retryRunnable. It acts only while no reading has arrived and the link
                // is connected; it re-arms the 3-second timer before resending 0x51, so the loop
                // continues until case 106 removes the runnable. If the link is down the loop
                // stops here and is not rescheduled.
                case -2:
                    if (!activity.isMeasuring) {
                        if (activity.bleManager != null && activity.bleManager.getState() == BleController.STATE_CONNECTED) {
                            activity.isMeasuring = false;
                            activity.handler.postDelayed(activity.retryRunnable, 3000);
                            activity.bleManager.startTransfer((byte) 0x51, null, (short) 0, (byte) 0);
                        }
                    }
                    break;
                // Posted 500 ms after the last non-zero reading; stopping and nulling the
                // animation forces case 106 to reload and restart the drawable when the next
                // reading comes.
                case -1:
                    if (activity.animation != null && activity.animation.isRunning()) {
                        activity.animation.stop();
                        activity.animation = null;
                    }
                    break;
                // Connection codes from onCodeReceived in arg1; codes 0 to 3 drive the loading
                // dialog and the reconnect steps, 4 and 5 only show a toast, and any other value
                // is ignored.
                case 101:
                    switch (msg.arg1) {
                        case 0: // 正在连接
                            ToastUtils.show(activity, activity.getResources().getString(R.string.connecting));
                            if (activity.loadingDialog != null && !activity.loadingDialog.isShowing()) {
                                activity.loadingDialog.show();
                            }
                            break;
                        case 1: // 已连接
                            Log.i(TAG, "connected");
                            ToastUtils.show(activity, activity.getResources().getString(R.string.connected));
                            if (activity.loadingDialog != null
                                    && activity.loadingDialog.isShowing()) {
                                activity.loadingDialog.dismiss();
                            }
                            // After a successful connect the start command is sent at once,
                            // without arming the retry timer.
                            if (activity.bleManager.getState() == BleController.STATE_CONNECTED
                                    && activity.bleManager != null) {
                                activity.bleManager.startTransfer((byte) 0x51,
                                        null, (short) 0, (byte) 0);
                            }
                            break;
                        case 2: // 连接失败
                            ToastUtils.show(activity, activity.getResources().getString(R.string.unable_connect_device));
                            if (activity.loadingDialog != null
                                    && activity.loadingDialog.isShowing()) {
                                activity.loadingDialog.dismiss();
                            }
                            // A failed attempt reconnects straight to the last address rather than
                            // scanning again; if no address was ever loaded, nothing more happens.
                            if (activity.deviceAddress != null && activity.bleManager != null) {
                                activity.bleManager.connect(activity.deviceAddress);
                            }
                            break;
                        case 3: // 连接超时
                            if (activity.bleManager == null
                                    || activity.bleManager.getState() != BleController.STATE_CONNECTED) {
                                ToastUtils.show(activity, activity.getResources().getString(R.string.unable_connect_timeout));
                                if (activity.loadingDialog != null
                                        && activity.loadingDialog.isShowing()) {
                                    activity.loadingDialog.dismiss();
                                }
                                // Only while still not connected: reload the saved address and
                                // scan again, so a timeout keeps retrying as long as an address is
                                // saved.
                                activity.deviceAddress = activity.userStorage.getWantConnectMacAddr();
                                if (activity.deviceAddress != null) {
                                    ToastUtils.show(activity, activity.getResources().getString(R.string.isconnecting));
                                    if (activity.bleManager != null) {
                                        activity.bleManager.setScan(true, activity.deviceAddress);
                                    }
                                }
                            }
                            break;
                        // Codes 4 and 5 show their messages without changing the dialog or
                        // reconnecting.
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
                // Redraws from the shared fields as they are when this message runs, not as they
                // were when it was posted.
                case 106:
                    // Exit status: clear the flag so onPause and onDestroy do not send 0x00, show
                    // the exit text and close the page.
                    if (activity.status == -128) {
                        activity.isMeasuring = false;
                        ToastUtils.show(activity, activity.getResources().getString(R.string.EC_SUCCESS_EXITFREMODE));
                        if (null != activity && !activity.isFinishing()) {
                            activity.finish();
                        }
                    } else {
                        if (activity.status == 0x4A) {
                            ToastUtils.show(activity, activity.getResources().getString(R.string.EC_WEAK_KDSIGNAL));
                        }
                        // Any other status counts as a live reading: setting the flag and removing
                        // retryRunnable ends the 0x51 resend loop.
                        activity.isMeasuring = true;
                        if (activity.retryRunnable != null) {
                            activity.handler.removeCallbacks(activity.retryRunnable);
                        }
                        activity.runningText.setVisibility(View.VISIBLE);
                        // Each non-zero reading pushes the 500 ms stop back: the pending
                        // stopAnimationRunnable is removed and posted again, so the animation
                        // keeps running only while readings keep coming in less than 500 ms apart.
                        if (activity.frequency != 0.0f) {
                            activity.signalImage.setVisibility(View.VISIBLE);
                            if (activity.stopAnimationRunnable != null) {
                                activity.handler.removeCallbacks(activity.stopAnimationRunnable);
                            }
                            // 500ms 内没有新数据则停止动画
                            activity.handler.postDelayed(activity.stopAnimationRunnable, 500);
                            // The pattern has no required integer digit and two fixed decimals:
                            // 433.92 becomes "433.92MHz FSK", 315 becomes "315.00MHz ASK", and 0.5
                            // becomes ".50".
                            DecimalFormat df1 = new DecimalFormat(".00");
                            if (activity.modulation == 0) {
                                activity.isAsk = false;
                                activity.frequencyText.setText(df1.format(activity.frequency) + "MHz" + " FSK");
                            } else if (activity.modulation == 1) {
                                activity.isAsk = true;
                                activity.frequencyText.setText(df1.format(activity.frequency) + "MHz" + " ASK");
                            }

                            // The drawable is swapped when none is loaded yet (first reading, or
                            // after case -1) or when the modulation changed: for example FSK
                            // showing (lastAsk false) and an ASK reading arrives (isAsk true), so
                            // the ASK animation replaces it.
                            if (activity.animation == null || activity.isAsk != activity.lastAsk) {
                                if (activity.modulation == 0) {
                                    activity.lastAsk = false;
                                    activity.signalImage.setImageResource(R.drawable.moirefsk_anim);
                                } else if (activity.modulation == 1) {
                                    activity.lastAsk = true;
                                    activity.signalImage.setImageResource(R.drawable.moireask_anim);
                                }
                                activity.animation = (AnimationDrawable) activity.signalImage.getDrawable();
                                activity.animation.start();
                            }
                            // Restarts the same drawable if it was stopped without being cleared,
                            // so every non-zero reading leaves the animation running.
                            if (!activity.animation.isRunning()) {
                                activity.animation = (AnimationDrawable) activity.signalImage.getDrawable();
                                activity.animation.start();
                            }
                        } else {
                            activity.signalImage.setVisibility(View.INVISIBLE);
                            // Reached only for a zero frequency, so this prints "0.0MHz" without a
                            // modulation label.
                            activity.frequencyText.setText(Math.round(activity.frequency * 100f) / 100f + "MHz");
                        }
                    }
                    break;
                case 108:
                    // A missing key reads as 0x00, which falls into the set of codes that show
                    // nothing.
                    byte responseCode = msg.getData().getByte("responsecode", (byte) 0x00);
                    // Codes 0x00, 0x5B, 0x80 and 0x4A are not errors and show nothing. Every other code
                    // shows the dialog, with a generic text for codes not listed below.
                    if (responseCode != (byte) 0x00 && responseCode != (byte) 0x5B &&
                            responseCode != (byte) 0x80 && responseCode != (byte) 0x4A) {
                        // The dialog is built with an empty message and shown once; the switch
                        // below fills in the text, and later codes overwrite it while the same
                        // dialog stays open.
                        if (activity.errorDialog == null) {
                            activity.errorDialog = new AlertDialogBuilder(activity).create()
                                    .setCancelable(false)
                                    .setTitle(activity.getResources().getString(R.string.error))
                                    .setMessage("")
                                    .setPositiveButton(activity.getResources().getString(R.string.exit), new OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // Clearing the field lets the next error code build
                                            // and show a fresh dialog.
                                            activity.errorDialog = null;
                                        }
                                    });
                            activity.errorDialog.show();
                        }
                        // Known codes pick their own string; for example 0x13 shows the
                        // insufficient authorisation count text, and a code such as 0x20, not
                        // listed, falls through to the default.
                        if (activity.errorDialog != null) {
                            switch (responseCode) {
                                case (byte) 0x01:
                                    activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_BTOPEN));
                                    break;
                                case (byte) 0x02:
                                    activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_BTSETTING));
                                    break;
                                case (byte) 0x03:
                                    activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_NORESPONSE));
                                    break;
                                case (byte) 0x04:
                                    activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_FORMAT));
                                    break;
                                case (byte) 0x05:
                                    activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_CRC));
                                    break;
                                case (byte) 0x06:
                                    activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_STR));
                                    break;
                                case (byte) 0x07:
                                    activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_REPLY));
                                    break;
                                case (byte) 0x08:
                                    activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_FUC));
                                    break;
                                case (byte) 0x09:
                                    activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_LICENSE));
                                    break;
                                case (byte) 0x0A:
                                    activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_FILE));
                                    break;
                                case (byte) 0x0B:
                                    activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_FILEMAX));
                                    break;
                                case (byte) 0x0C:
                                    activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_CMD));
                                    break;
                                case (byte) 0x0D:
                                    activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_PARAMETERSDATA));
                                    break;
                                case (byte) 0x0E:
                                    activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_MAX));
                                    break;
                                case (byte) 0x0F:
                                    activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_NORMAL));
                                    break;
                                case (byte) 0x11:
                                    activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_NOKD));
                                    break;
                                case (byte) 0x13:
                                    //提示授权次数不足
                                    activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_LIC_POINT_LESS));
                                    break;
                                case (byte) 0x14:
                                    //提示授权信息保存出错
                                    activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_LIC_KD_SAVE));
                                    break;
                                case (byte) 0x15:
                                    //提示授权信息失效
                                    activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_LOCKED));
                                    break;
                                case (byte) 0x16:
                                    //工具设备信息不匹配
                                    activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_NOPLIC));
                                    break;
                                case (byte) 0x17:
                                    activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_KDVER_HIGH));
                                    break;
                                case (byte) 0x18:
                                    //工具版本过低
                                    activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_KDVER_LOW));
                                    break;
                                case (byte) 0x19:
                                    activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_KD_LIMIT));
                                    break;
                                case (byte) 0x1B:
                                    activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_KD_BATTERY));
                                    break;
                                case (byte) 0x1D:
                                    activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_KD_A));
                                    break;
                                case (byte) 0x1E:
                                    activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_KD_NA));
                                    break;
                                case (byte) 0x1F:
                                    activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_KD_ERROR));
                                    break;
                                case (byte) 0x27:
                                    activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_KD_REMOTE_ERROR));
                                    break;
                                case (byte) 0x3B:
                                    activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_NEWREMOTE));
                                    break;
                                case (byte) 0x3C:
                                    activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_RF60_SERIES3));
                                    break;
                                case (byte) 0x58:
                                    activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_KD_CONNECT_WIRELESS));
                                    break;
                                case (byte) 0x59:
                                    activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_KD_NOFIND_WIRELESS));
                                    break;
                                case (byte) 0x5A:
                                    activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_KD_IDENTITY_WIRELESS));
                                    break;
                                case (byte) 0x5B:
                                    break;
                                case (byte) 0x5C:
                                    activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_KD_PRODUCE_TIMEOUT));
                                    break;
                                case (byte) 0x62:
                                    activity.errorDialog.setMessage(activity.getResources().getString(R.string.strong_interference));
                                    break;
                                // Catches every code not listed, so the dialog never keeps its
                                // initial empty message.
                                default:
                                    activity.errorDialog.setMessage(activity.getResources().getString(R.string.EC_FILD_KD_unknown_error));
                                    break;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Posted 3000 ms after each 0x51 command; it only sends message -2, so the decision to resend
     * is made on the handler's thread with the current isMeasuring value.
     */
    private Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            handler.sendEmptyMessage(-2);
        }
    };
    /**
     * Posted 500 ms after each non-zero reading and cancelled by the next one; when it finally
     * runs, message -1 stops the animation.
     */
    private Runnable stopAnimationRunnable = new Runnable() {
        @Override
        public void run() {
            handler.sendEmptyMessage(-1);
        }
    };

    @Override
    public void onCodeReceived(int code) {
        // Passes the connection code through arg1 to case 101; arg2 is set to -1 and not read.
        handler.obtainMessage(101, code, -1).sendToTarget();
    }

    @Override
    public void onStateChanged(byte stateCode) {
        // The state code travels in a Bundle under "responsecode", the same key and byte type that
        // case 108 reads back.
        Message msg = handler.obtainMessage(108);
        Bundle bundle = new Bundle();
        bundle.putByte("responsecode", stateCode);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * Stores the fields first and then posts 106, so the handler sees at least this packet's
     * values. The packet must be at least 9 bytes long or arraycopy throws; byte 4 is skipped. For
     * example status 0x00, modulation 1 and four frequency bytes at index 5 produce an ASK
     * reading.
     */
    @Override
    public void onBytesReceived(byte[] response) {
        status = response[2];
        modulation = response[3];
        byte buff[] = new byte[4];
        // Copies bytes 5 to 8 into a separate 4-byte array because bytesToFloat is called with
        // offset 0.
        System.arraycopy(response, 5, buff, 0, 4);
        frequency = StringUtil.bytesToFloat(buff, 0);
        handler.sendEmptyMessage(106);
    }

    @Override
    public void onError(int code) {

    }

    @Override
    public void onBytesWithTypeReceived(byte[] response, byte responseType) {

    }

    @Override
    public void onProgress(int progress) {

    }

    @Override
    public void onListReceived(ArrayList<String> list, int progress) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // User chose not to enable Bluetooth.
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                // Only a cancelled request closes the page. Once Bluetooth is on, the saved device
                // is scanned for, and the connect (101 / code 1) starts the detection.
                if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
                    finish();
                    break;
                }
                // Reached when the result is anything other than cancel; with no saved address, or
                // with no BleController, nothing else happens and the page stays idle.
                deviceAddress = userStorage.getWantConnectMacAddr();
                if (deviceAddress != null && bleManager != null) {
                    ToastUtils.show(this, getResources().getString(R.string.isconnecting));
                    bleManager.setScan(true, deviceAddress);
                }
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
        // Sends 0x00 only after a reading has arrived and while still connected. isMeasuring is
        // not cleared here, so onDestroy can send 0x00 again.
        if (bleManager != null && bleManager.getState() == BleController.STATE_CONNECTED && isMeasuring) {
            bleManager.startTransfer((byte) 0x00, null, (short) 0, (byte) 0);
        }
        MobclickAgent.onPause(this);
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.activity_back,
                R.anim.activity_finish);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Same condition as onPause: only sent while connected and after the first reading.
        if (bleManager != null && bleManager.getState() == BleController.STATE_CONNECTED && isMeasuring) {
            bleManager.startTransfer((byte) 0x00, null, (short) 0, (byte) 0);
        }
        if (SystemUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                bleManager != null) {
            // Unregistering stops BleController from delivering further callbacks to this
            // destroyed activity.
            bleManager.removeCallback(this);
        }
        if (signalImage != null) {
            // Resource id 0 clears the image, which also releases the animation drawable set in
            // case 106.
            signalImage.setImageResource(0);
        }
        // Removing both runnables keeps pending -1 and -2 messages from being posted after the
        // page is gone.
        if (stopAnimationRunnable != null) {
            handler.removeCallbacks(stopAnimationRunnable);
        }
        if (retryRunnable != null) {
            handler.removeCallbacks(retryRunnable);
        }
        if (null != app) {
            app.removeActivity(this);
        }
    }
}

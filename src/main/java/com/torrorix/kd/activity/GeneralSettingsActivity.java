/*
 * Settings screen that shows and clears the image cache size and links to the Bluetooth, community
 * and help screens. initViews resolves the Bluetooth adapter once: through BluetoothManager on API
 * 18 and above, and through BluetoothAdapter.getDefaultAdapter below it. On API 18 and above, the
 * Bluetooth row asks the system to enable Bluetooth when the adapter exists but is off, and
 * otherwise opens SettingForBleActivity. The community row needs a logged-in Umeng community user.
 * Clearing the cache is confirmed in a dialog, after which the size label is recomputed.
 */
package com.torrorix.kd.activity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.torrorix.kd.R;
import com.torrorix.kd.util.CacheUtils;
import com.torrorix.kd.util.SystemUtils;
import com.torrorix.kd.util.ToastUtils;
import com.torrorix.kd.view.AlertDialogBuilder;
import com.umeng.analytics.MobclickAgent;
import com.umeng.comm.core.utils.CommonUtils;
import com.umeng.comm.ui.imagepicker.activities.SettingActivity;

/**
 * 通用設置
 *
 */
public class GeneralSettingsActivity extends BaseSwipeBackActivity implements
        View.OnClickListener {
    private RelativeLayout clearLayout = null, bluetoothLayout = null;
    private TextView cacheSizeView = null;
    /**
     * Passed as the "type_class" extra when opening the community SettingActivity.
     */
    private String className;
    /**
     * Request code for the system enable-Bluetooth prompt; onActivityResult matches it but takes
     * no action.
     */
    private static final int REQUEST_ENABLE_BLUETOOTH = 4;// 打开蓝牙请求
    /**
     * Null when BluetoothManager could not be obtained or returns no adapter; a null adapter sends
     * the Bluetooth row straight to SettingForBleActivity.
     */
    private BluetoothAdapter bluetoothAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        statusBarHelper.setTranslucentStatus(true);
        statusBarHelper.setTintResource(R.color.title_bg);//设置背景颜色
        setContentView(R.layout.activity_generalsetting);
        initViews();
    }

    /**
     * NewApi is suppressed because the BluetoothManager calls sit behind the runtime check against
     * JELLY_BEAN_MR2 (API 18).
     */
    @SuppressLint("NewApi")
    private void initViews() {
        className = GeneralSettingsActivity.class.getName();

        findViewById(R.id.backid).setOnClickListener(this);
        findViewById(R.id.Settingforcommuntity_rl).setOnClickListener(this);
        findViewById(R.id.helpcenter_rl).setOnClickListener(this);

        clearLayout = (RelativeLayout) findViewById(R.id.clear_rl);
        cacheSizeView = (TextView) findViewById(R.id.cache_size);
        bluetoothLayout = (RelativeLayout) findViewById(R.id.bluetoothset_rl);

        clearLayout.setOnClickListener(this);
        bluetoothLayout.setOnClickListener(this);

        if (app != null) {
            app.addActivity(this);
        }

        // Any exception from computing the size is swallowed, leaving the label with the text the
        // layout sets.
        try {
            // 获取缓存值的大小
            cacheSizeView.setText("" + CacheUtils.getCacheSize(getApplicationContext()));
        } catch (Exception e) {
        }

        if (SystemUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

            BluetoothManager bluetoothManager = null;
            if (bluetoothManager == null) {
                bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
                if (bluetoothManager == null) {
                    Log.e("GeneralSettings", "Unable to initialize BluetoothManager.");
                }
            }
            // If getSystemService returned null, there is no adapter.
            if (bluetoothManager != null) {
                bluetoothAdapter = bluetoothManager.getAdapter();
            }
        } else {
            // Below API 18 the static default adapter is used instead.
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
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
            case R.id.bluetoothset_rl:// 蓝牙设置
                // Below API 18 the row only shows the unsupported-SDK toast, even though an
                // adapter was fetched in initViews.
                if (SystemUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {// SDK大于等于18
                    // 打开蓝牙弹出框
                    if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                        // The system shows its own enable prompt, and its result comes back to
                        // onActivityResult with REQUEST_ENABLE_BLUETOOTH.
                        Intent enableBtIntent = new Intent(
                                BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent,
                                REQUEST_ENABLE_BLUETOOTH);
                    } else {
                        // intent comes from the base class and is reused; only its
                        // target class is set here.
                        intent.setClass(this, SettingForBleActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.push_in,
                                R.anim.push_out);
                    }
                } else {
                    ToastUtils.show(this, getResources().getString(R.string.error_sdk_not_supported));
                }
                break;
            case R.id.Settingforcommuntity_rl:// 社区设置
                // Without a logged-in community user, only a toast is shown.
                if (CommonUtils.isLogin(this)) {
                    // This local Intent shadows the base-class intent field used in the Bluetooth
                    // branch.
                    Intent intent = new Intent(this, SettingActivity.class);
                    intent.putExtra("type_class", className);
                    startActivity(intent);
                    overridePendingTransition(R.anim.push_in, R.anim.push_out);
                } else {
                    ToastUtils.show(getApplicationContext(), getResources().getString(R.string.comuntity_isoutlogin));
                }
                break;
            case R.id.clear_rl:// 清除缓存
                // Confirming clears both the ImageLoader memory and disk caches and then
                // recomputes the size label; the cancel handler is empty.
                new AlertDialogBuilder(
                        this)
                        .create()
                        .setTitle("")
                        .setMessage(getResources().getString(R.string.clearpic))
                        .setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // 清除图片缓存
                                ImageLoader.getInstance().clearMemoryCache();
                                ImageLoader.getInstance().clearDiskCache();
                                try {
                                    // 获取缓存值的大小
                                    cacheSizeView
                                            .setText(""
                                                    + CacheUtils
                                                    .getCacheSize(getApplicationContext()));
                                } catch (Exception e) {
                                }
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.cancel), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                            }
                        }).show();

                break;
            case R.id.helpcenter_rl:// 帮助中心
                startActivity(new Intent(this, HelpCenterActivity.class));
                overridePendingTransition(R.anim.push_in, R.anim.push_out);
                break;

            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both branches only break, so whether the user accepts or refuses the enable prompt
        // changes nothing here.
        switch (requestCode) {
            case REQUEST_ENABLE_BLUETOOTH:
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Umeng session tracking, paired with MobclickAgent.onPause in onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (app != null) {
            // Undoes the app.addActivity registration made in initViews.
            app.removeActivity(this);
        }
    }

}

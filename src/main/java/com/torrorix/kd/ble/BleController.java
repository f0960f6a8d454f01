package com.torrorix.kd.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.torrorix.kd.callback.DataCallback;
import com.torrorix.kd.callback.StatusCallback;
import com.torrorix.kd.util.Checksum;
import com.torrorix.kd.util.ProtocolCodes;
import com.torrorix.kd.util.StringUtil;
import com.torrorix.kd.util.SystemUtils;

import java.util.ArrayList;
import java.util.UUID;

/**
 * API level 18 is where the LE scan and GATT calls used below first exist on the platform;
 * initialize still checks the running level before asking for BluetoothManager.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BleController {
    // 状态回调
    private ArrayList<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    // 数据监听
    private ArrayList<DataCallback> listeners = new ArrayList<DataCallback>();
    // 搜索超时时间
    private static final long SCAN_TIMEOUT = 6000;
    // 软件响应延迟时间
    private static final long ACK_TIMEOUT = 2000;

    public static final boolean ENABLED = true;
    /**
     * Created lazily by getInstance and never cleared, so the Context given on the first call is
     * the one kept for the life of the process.
     */
    private static BleController INSTANCE;
    // 无操作
    private static final int STATE_IDLE = 0;
    // 写下一次数据
    private static final int STATE_WRITE_HEADER = 1;
    // 写数据体
    private static final int STATE_WRITE_BODY = 2;
    // 写校验
    private static final int STATE_WRITE_TAIL = 3;

    // 连接状态
    public static final int STATE_CONNECTING = 0;
    /**
     * These codes are stored in connectionState and passed to StatusCallback.onCodeReceived;
     * scanTimeoutTask reports the plain number 3, which has the same value as STATE_READY.
     */
    public static final int STATE_CONNECTED = 1;
    public static final int STATE_DISCONNECTED = 2;
    public static final int STATE_READY = 3;
    public static final int STATE_WRITE_ERROR = 4;
    public static final int STATE_DISCOVER_ERROR = 5;

    public static final int CMD_RESET = 101;
    public static final int CMD_UPGRADE = 102;
    public static final int CMD_READ_FILES = 103;
    public static final int CMD_WRITE_FILE = 104;
    public static final int CMD_ERASE = 105;
    public static final int CMD_VERIFY = 106;
    public static final int CMD_SET_PASSWORD = 107;
    public static final int CMD_READ_INFO = 108;
    public static final int CMD_SCAN = 109;

    public static final String EXTRA_DEVICE_NAME = "ecartekdevice_name";
    public static final String EXTRA_DEVICE_ADDR = "ecartekdevice_addr";
    public static final String EXTRA_DATA = "com.torrorix._kd.EXTRA_DATA";
    public static final String EXTRA_DATA2 = "com.torrorix._kd.EXTRA_DATA2";
    public static final String EXTRA_DATA2_ALLDATA = "com.torrorix._kd.EXTRA_DATA2_ALLDATA";
    public static final String EXTRA_RESPONSE_CODE = "responsecode";
    public static final String EXTRA_TOAST = "toast";
    public static final String EXTRA_DEVICE = "torrorix_device";
    public final static String ACTION_GATT_CONNECTED = "com.torrorix._kd.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.torrorix._kd.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.torrorix._kd.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.torrorix._kd.ACTION_DATA_AVAILABLE";
    public final static String ACTION_WRITE = "com.torrorix.write._kd";
    public final static String ACTION_WRITE_FALSE = "com.write_false._kd";
    public final static String ACTION_NOTI_SUCCESS = "com.torrorix._kd._noti_success";
    public final static String ACTION_CHARACTERISTIC_CHANGED = "com.torrorix._kd.CharacteristicChanged";
    public final static String ACTION_CHARACTERISTIC_CHANGED_OTD_ONE = "com.torrorix._kd.CharacteristicChanged_otd_one";
    public final static String ACTION_GATT_ERROR = "com.torrorix._kd.gatt.error";
    public final static String ACTION_GATT_ERROR_OTHER = "com.torrorix._kd.gatt.errorother";
    private static final String TAG = "BleController";
    /**
     * Main service ffe5 holds the write characteristic ffe9, service ffe0 holds the data
     * notification ffe4, and service ffc0 holds the password write ffc1 and its notification ffc2;
     * each UUID string is parsed again at every use.
     */
    private static String SERVICE_UUID_MAIN = "0000ffe5-0000-1000-8000-00805f9b34fb";
    private static String CHAR_UUID_WRITE = "0000ffe9-0000-1000-8000-00805f9b34fb";
    private static String SERVICE_UUID_NOTI = "0000ffe0-0000-1000-8000-00805f9b34fb";
    private static String CHAR_UUID_NOTI = "0000ffe4-0000-1000-8000-00805f9b34fb";
    /**
     * The standard Client Characteristic Configuration descriptor; setNotification writes its
     * enable value so the device starts sending notifications on that characteristic.
     */
    private static String DESCRIPTOR_UUID_CCC = "00002902-0000-1000-8000-00805f9b34fb";
    private static String SERVICE_UUID_PWD = "0000ffc0-0000-1000-8000-00805f9b34fb";
    private static String CHAR_UUID_PWD = "0000ffc1-0000-1000-8000-00805f9b34fb";
    private static String CHAR_UUID_PWD_NOTI = "0000ffc2-0000-1000-8000-00805f9b34fb";
    /**
     * Kept from construction and used both for the Bluetooth system service and as the context for
     * connectGatt.
     */
    private Context context;
    /**
     * Built with no looper argument, so it is bound to the thread that constructs the controller;
     * the scan timeout, the reply timeout and the scan-match work all run on that thread.
     */
    private Handler handler = new Handler();
    // BLE
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Replaced by each connect call and set to null by disconnect; most callbacks read this field
     * rather than their gatt argument.
     */
    public BluetoothGatt gatt = null;
    /**
     * Set by setScan and compared with the address of each scan result; a match triggers
     * connect(String) with this value.
     */
    private String targetAddress;
    private boolean scanning;
    /**
     * sendPacket writes only while this equals STATE_CONNECTED, so STATE_WRITE_ERROR and
     * STATE_DISCOVER_ERROR also block sending until the next successful connection.
     */
    private int connectionState = STATE_DISCONNECTED;

    /**
     * Looked up lazily by sendPacket or set when data notifications are enabled; it is not cleared
     * on disconnect, so it keeps the object from the earlier connection.
     */
    private BluetoothGattCharacteristic writeCharacteristic = null;
    // 呼叫命令
    private byte currentCommand = 0;
    /**
     * Counts handshake resends after a reply of code 15 with subcode 4; startTransfer sets it to 0
     * and at most two resends happen per command.
     */
    private int retryCount = 0;
    // 文件
    private byte[] firmwareData = null;
    // 文件 key
    private byte[] fileKey = null;
    // 文件标志
    private byte commandParam = 0;
    /**
     * Sub-type for the info read of command 32, sent in the request and handed back with
     * onBytesWithTypeReceived so a listener can tell which value arrived.
     */
    private byte commandParam2 = 0;
    /**
     * Number of 256-byte blocks in firmwareData, rounded up; it is the divisor for percent done,
     * so it must be non-zero before a block acknowledgement arrives.
     */
    private int blockCount = 0;
    /**
     * Byte length of firmwareData, read by TransferProgress.reset and by the first-block copies
     * that stop short at the end of the data.
     */
    private int dataLength = 0;
    /**
     * Counts blocks the device has acknowledged; offset times 256 is where the next block starts
     * in firmwareData.
     */
    private TransferProgress progress = new TransferProgress();
    /**
     * Tracks how far the current 258-byte block has been written in 20-byte slices.
     */
    private WriteState writeState = new WriteState();
    /**
     * One block frame: byte 0 is 0xE9, bytes 1 to 256 are file data with zero fill past the end of
     * the file, and byte 257 is the checksum over bytes 1 to 256.
     */
    private byte[] packetBuffer = new byte[258];
    /**
     * Reused for every full 20-byte slice that sendBlock writes.
     */
    private byte[] chunkBuffer = new byte[20];
    /**
     * True while a block is being written; onCharacteristicWrite continues with the next slice
     * only while it is set, and it is cleared after the last slice, on a failed slice write, by
     * WriteState.reset and on disconnect.
     */
    private boolean sending = false;
    /**
     * Reassembly buffer for a multi-notification reply, allocated fresh on each 0xEA start frame.
     */
    private byte[] rxBuffer;
    /**
     * Set by sendCommand when firmwareData carries the marker at offset 3885; it makes a 40-byte
     * tail follow the command frame and lengthens the reply timer for command 16 to SCAN_TIMEOUT.
     */
    private boolean secureFlag = false;
    /**
     * Holds firmware bytes 3860 to 3899, written as two 20-byte packets after the command frame
     * when secureFlag is set.
     */
    private byte[] tailBuffer = new byte[40];
    /**
     * Tells onCharacteristicWrite what follows a completed write: 0 nothing, 1 a command frame was
     * sent, 2 the second tail half is due, 3 a block slice was sent.
     */
    private int writeStep = 0;
    /**
     * Counts unsuccessful search result queries; at 10 the search is started again and the count
     * goes back to 0.
     */
    private int searchRetryCount = 0;
    // 准备状态
    private volatile boolean ready = false;
    /**
     * Written only through setBusy and cleared by the class on disconnect; nothing else here reads
     * it.
     */
    private boolean busy = false;

    private static final int BLOCK_SIZE = 256;
    private static final int CHUNK_SIZE = 20;
    /**
     * rxBuffer is this size plus 10, that is 140 bytes, exactly seven 20-byte notifications.
     */
    private static final int MAX_FRAME_SIZE = 130;
    /**
     * Number of notifications taken into the current multi-frame reply; 0 means the next 0xEA
     * frame starts a new reply.
     */
    private int frameIndex = 0;
    /**
     * Filled one entry per multi-frame reply during command 64, cleared by startTransfer(64) and
     * delivered when the device reports the list complete.
     */
    private ArrayList<String> fileList = new ArrayList<>();


    /**
     * Position of the transfer in whole blocks; reset reads dataLength, so it must run after
     * dataLength is set for the new file.
     */
    private class TransferProgress {
        short offset = 0;        // 当前偏移（序号）
        short totalBlocks = 0;
        int remainder = 0;

        void reset() {
            offset = 0;
            // For 1000 bytes this gives 3 full blocks and a remainder of 232, so the fourth block
            // is sent as a partial frame with zero fill.
            totalBlocks = (short) (dataLength / BLOCK_SIZE);
            remainder = dataLength % BLOCK_SIZE;
        }
    }

    /**
     * Cursor inside one 258-byte block frame while it is written as BLE packets; reset also clears
     * sending, so callers set sending after calling it.
     */
    private class WriteState {
        int offset = 0;
        short blockIndex = 0;  // 当前包序号 (0,1,2,...)
        short blockCount = 0;
        int remainder = 0;

        void reset() {
            sending = false;
            offset = 0;
            blockIndex = 0;
            // Twelve slices of 20 bytes cover frame bytes 0 to 239, and the last 18 bytes are
            // taken from the end of the 258-byte buffer, bytes 240 to 257, so 240 plus 18 covers
            // the whole frame.
            blockCount = 12;
            remainder = 18;
        }
    }

    /**
     * Synchronized so two threads asking at once still get one controller; the context argument is
     * ignored after the first call.
     */
    public static synchronized BleController getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new BleController(context);
        }
        return INSTANCE;
    }

    /**
     * A failed initialize is only printed; bluetoothAdapter then stays null, and connect(String)
     * returns false from then on.
     */
    private BleController(Context context) {
        this.context = context;
        if (!initialize()) {
            System.out.println("Unable to initialize Bluetooth");
        }
    }

    /**
     * An equal callback already in the list is not added again; callbacks are notified in the
     * order they were added.
     */
    public void addCallback(StatusCallback call) {
        if (!callbacks.contains(call)) {
            callbacks.add(call);
        }
    }

    /**
     * Removes by equals; removing a callback that was never added does nothing.
     */
    public void removeCallback(StatusCallback call) {
        if (callbacks.contains(call)) {
            callbacks.remove(call);
        }
    }

    /**
     * Listeners get onData for commands 27, 96 and 97; a listener already present is not added
     * twice.
     */
    public void addListener(DataCallback listen) {
        if (!listeners.contains(listen)) {
            listeners.add(listen);
        }
    }

    public void removeListener(DataCallback listen) {
        if (listeners.contains(listen)) {
            listeners.remove(listen);
        }
    }

    /**
     * From API 18 the adapter comes from BluetoothManager and below that from the default adapter;
     * it returns false when either the manager or the adapter is missing.
     */
    public boolean initialize() {
        if (SystemUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            BluetoothManager bluetoothManager = null;
            if (bluetoothManager == null) {
                bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
                if (bluetoothManager == null) {
                    Log.e(TAG, "Unable to initialize BluetoothManager.");
                    return false;
                }
            }
            this.bluetoothAdapter = bluetoothManager.getAdapter();
        } else {
            this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        if (this.bluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Cancels any pending timeout and stops any running scan first, so calling it again with true
     * restarts a full 6-second window; a call with false leaves targetAddress as it was.
     */
    public void setScan(boolean isScan, String targetAddr) {
        this.handler.removeCallbacks(this.scanTimeoutTask);
        if (this.scanning) {
            this.scanning = false;
            this.bluetoothAdapter.stopLeScan(this.leScanCallback);
        }
        if (isScan) {
            // 开启定时器监听是否搜索超时
            this.handler.postDelayed(this.scanTimeoutTask, SCAN_TIMEOUT);
            this.scanning = true;
            this.targetAddress = targetAddr;
            // Results arrive on leScanCallback, which posts them to handler before comparing
            // addresses.
            this.bluetoothAdapter.startLeScan(this.leScanCallback);
        } else {
            this.scanning = false;
            this.bluetoothAdapter.stopLeScan(this.leScanCallback);
        }
    }

    /**
     * Returns the last value stored in connectionState, one of the STATE_ codes above.
     */
    public synchronized int getState() {
        return this.connectionState;
    }

    /**
     * @Summary 是否准备好
     */
    public synchronized boolean isReady() {
        return ready;
    }

    /**
     * Reports the flag last given to setBusy, or false after a disconnect.
     */
    public synchronized boolean isBusy() {
        return busy;
    }

    public synchronized void setBusy(boolean busy) {
        this.busy = busy;
    }

    /**
     * @param device 蓝牙设备
     * @Summary 设备连接
     */
    public BluetoothGatt connect(BluetoothDevice device) {
        try {
            if (this.gatt != null) {
                this.gatt.close();
                this.gatt = null;
            }
            this.gatt = device.connectGatt(this.context, false, this.gattCallback);
            this.connectionState = STATE_CONNECTING;
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "mGattCallback is null");
        }
        if (gatt == null) {
            Log.wtf(TAG, "connectGatt failed.");
        }
        return gatt;
    }

    /**
     * Returns false only for a missing adapter, a null address or a null device lookup, and true
     * otherwise, whether or not a connection object was created. Callbacks hear STATE_CONNECTING
     * before connectGatt is called, and STATE_CONNECTED only later, once data notifications are
     * enabled.
     */
    public boolean connect(String address) {
        if (this.bluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        try {
            if (this.gatt != null) {
                this.gatt.close();
                this.gatt = null;
            }
            BluetoothDevice lastConnectedDevice = this.bluetoothAdapter.getRemoteDevice(address);
            if (lastConnectedDevice == null) {
                Log.w(TAG, "Device not found.  Unable to connect.");
                return false;
            }
            this.connectionState = STATE_CONNECTING;
            for (int i = 0; i < this.callbacks.size(); i++) {
                StatusCallback call = this.callbacks.get(i);
                call.onCodeReceived(this.connectionState);
            }
            this.gatt = lastConnectedDevice.connectGatt(this.context, false, this.gattCallback);
        } catch (IllegalArgumentException e) {
            System.out.println("mGattCallback is null");
        }
        return true;
    }

    /**
     * 连接断开
     */
    public void disconnect() {
        setScan(false, null);
        if (this.gatt == null) {
            Log.e(TAG, "gatt is null for BleController");
            if (this.connectionState == STATE_CONNECTED) {
                this.connectionState = STATE_DISCONNECTED;
                Log.i(TAG, "Gatt 非正常断开，无法更新UI，强行将连接状态设为false");
            }
        } else {
            Log.i(TAG, "shutdownConnection");
            this.gatt.disconnect();
            try {
                // Waits 60 ms between the disconnect request and close.
                Thread.sleep(60L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Checked again because the link-down callback can run disconnect during the pause and
            // clear gatt first.
            if (this.gatt != null) {
                this.gatt.close();
                this.gatt = null;
                // Closed before the stack reported the link down: that report will not come, so
                // it is made here.
                if (this.connectionState != STATE_DISCONNECTED) {
                    this.gattCallback.onConnectionStateChange(null, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
                }
            }
        }
    }

    /**
     * Registers locally for notifications and then writes the enable value to the CCC descriptor;
     * the descriptor write completes in onDescriptorWrite, which drives the next setup step. The
     * descriptor gets the enable value whatever enable says, and any exception, such as a missing
     * descriptor, is swallowed and ends the setup chain without a report.
     */
    private void setNotification(BluetoothGattCharacteristic ch, boolean enable) {
        if (this.bluetoothAdapter == null || this.gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        try {
            this.gatt.setCharacteristicNotification(ch, enable);
            BluetoothGattDescriptor descriptor = ch.getDescriptor(UUID.fromString(DESCRIPTOR_UUID_CCC));
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            this.gatt.writeDescriptor(descriptor);
        } catch (Exception e) {
        }
    }

    /**
     * The result arrives in onCharacteristicRead, which does nothing with it.
     */
    public void readCharacteristic(BluetoothGattCharacteristic ch) {
        if (this.bluetoothAdapter == null || this.gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        this.gatt.readCharacteristic(ch);
    }

    /**
     * Used for the password write; unlike sendPacket it starts no reply timer and does not check
     * connectionState. It waits 20 ms before writing, and with no connection object it calls
     * disconnect instead.
     */
    private void writeCharacteristic(BluetoothGattCharacteristic ch) {
        if (ch != null) {
            try {
                Thread.sleep(20L);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            if (this.gatt != null) {
                this.gatt.writeCharacteristic(ch);
            } else {
                Log.e(TAG, "GATT is null");
                disconnect();
            }
        }
    }

    /**
     * Returns true only when the platform accepts the write. When no write characteristic is
     * cached it looks one up on the current connection, so gatt must not be null at that point.
     * Every call also restarts the reply timer.
     */
    private synchronized boolean sendPacket(byte[] data) {
        boolean result = false;
        if (this.writeCharacteristic == null) {
            BluetoothGattService srv = this.gatt.getService(UUID.fromString(SERVICE_UUID_MAIN));
            if (srv != null) {
                this.writeCharacteristic = srv.getCharacteristic(UUID.fromString(CHAR_UUID_WRITE));
            }
        }
        if (this.writeCharacteristic != null) {
            this.writeCharacteristic.setValue(data);
            try {
                Thread.sleep(15L);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (this.gatt != null && this.connectionState == STATE_CONNECTED) {
                if (this.handler != null) {
                    this.handler.removeCallbacks(this.ackTimeoutTask);
                    // For command 16 with the secure tail the timer is 6000 ms, for command 97 no
                    // timer is posted, and every other command gets 2000 ms; a reply of 10 bytes
                    // or more cancels it in handleResponse.
                    if ((this.currentCommand == 16) && this.secureFlag) {
                        this.handler.postDelayed(this.ackTimeoutTask, SCAN_TIMEOUT);
                    } else if (this.currentCommand != 97) {
                        this.handler.postDelayed(this.ackTimeoutTask, ACK_TIMEOUT);
                    }
                }
                // Each packet is written without a response request; the next step is driven by
                // onCharacteristicWrite according to writeStep.
                this.writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                result = this.gatt.writeCharacteristic(this.writeCharacteristic);
            } else {
                // A write attempted while not connected closes the link and returns false;
                // sendBlock then clears sending, which stops the slice chain.
                disconnect();
            }
        }
        return result;
    }

    /**
     * Runs 6 s after setScan(true) unless a matching device cancelled it first; it stops the scan
     * and reports code 3 through onCodeReceived.
     */
    private Runnable scanTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (BleController.this.scanning) {
                BleController.this.scanning = false;
                BleController.this.bluetoothAdapter.stopLeScan(BleController.this.leScanCallback);
            }
            for (int i = 0; i < BleController.this.callbacks.size(); i++) {
                StatusCallback call = BleController.this.callbacks.get(i);
                call.onCodeReceived(3);
            }
        }
    };
    /**
     * 响应超时
     */
    private Runnable ackTimeoutTask = new Runnable() {
        @Override
        public void run() {
            for (int i = 0; i < BleController.this.callbacks.size(); i++) {
                StatusCallback call = BleController.this.callbacks.get(i);
                call.onStateChanged((byte) 3);
            }
        }
    };

    public static int reconnectCount = 0;
    /**
     * The platform delivers results on its own thread, so each is posted to handler, where the
     * address check, the scan stop, the timeout cancel and connect run together on the handler
     * thread. The address must match targetAddress exactly as a string.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            BleController.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    if ((BleController.this.targetAddress != null) && (BleController.this.targetAddress.equals(device.getAddress()))) {
                        if (BleController.this.scanning) {
                            BleController.this.bluetoothAdapter.stopLeScan(BleController.this.leScanCallback);
                            BleController.this.scanning = false;
                        }
                        BleController.this.handler.removeCallbacks(BleController.this.scanTimeoutTask);
                        BleController.this.connect(BleController.this.targetAddress);
                    }
                }
            });
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Only a successful connect starts service discovery; callbacks are not told of
            // STATE_CONNECTED here but later, when data notifications have been enabled.
            if ((status == BluetoothGatt.GATT_SUCCESS) && (newState == BluetoothProfile.STATE_CONNECTED)) {
                Log.i(TAG, "Connected to GATT.");
                BleController.this.connectionState = STATE_CONNECTED;
                try {
                    // Discovery is requested 100 ms after the connected report.
                    Thread.sleep(100L);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                BleController.this.gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // disconnect() closes and clears gatt, so a later reconnect must create a new
                // connection object. The state is set first, so disconnect() does not report the
                // link down a second time.
                BleController.this.connectionState = STATE_DISCONNECTED;
                BleController.this.disconnect();
                BleController.this.busy = false;
                BleController.this.sending = false;
                for (int i = 0; i < BleController.this.callbacks.size(); i++) {
                    StatusCallback call = BleController.this.callbacks.get(i);
                    call.onCodeReceived(BleController.this.connectionState);
                }
                Log.i(TAG, "GATT Disconnected");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "Discovered GATT services.");
                try {
                    Thread.sleep(60L);
                } catch (Exception ignored) {
                }
                BluetoothGattService pwdService = BleController.this.gatt.getService(UUID.fromString(SERVICE_UUID_PWD));
                if (pwdService != null) {
                    BluetoothGattCharacteristic pwdCharacteristic = pwdService.getCharacteristic(UUID.fromString(CHAR_UUID_PWD_NOTI));
                    if (pwdCharacteristic != null) {
                        // Its descriptor write completes in onDescriptorWrite, which then writes
                        // the password.
                        BleController.this.setNotification(pwdCharacteristic, true);
                    }
                } else {
                    Log.i(TAG, "pwd mNotiService error");
                }
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
                if (status == 129) {
                    BleController.this.connectionState = STATE_DISCOVER_ERROR;
                    for (int i = 0; i < BleController.this.callbacks.size(); i++) {
                        StatusCallback call = BleController.this.callbacks.get(i);
                        call.onCodeReceived(BleController.this.connectionState);
                    }
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                switch (BleController.this.writeStep) {
                    default:
                        return;
                    case 1:
                        // Without the secure marker nothing follows the command frame, and the
                        // exchange waits for the device's reply. With it, firmwareData must hold
                        // at least 3900 bytes for this copy.
                        if (BleController.this.secureFlag) {
                            System.arraycopy(BleController.this.firmwareData, 3860, BleController.this.tailBuffer, 0, 40);
                            byte[] firstHalf = new byte[20];
                            System.arraycopy(BleController.this.tailBuffer, 0, firstHalf, 0, 20);
                            BleController.this.writeStep = 2;
                            BleController.this.sendPacket(firstHalf);
                        }
                        break;
                    // Sends bytes 20 to 39 of the tail and sets step 0, so the write completion
                    // after it sends nothing more.
                    case 2: {
                        byte[] secondHalf = new byte[20];
                        System.arraycopy(BleController.this.tailBuffer, 20, secondHalf, 0, 20);
                        BleController.this.writeStep = 0;
                        BleController.this.sendPacket(secondHalf);
                        break;
                    }
                    // Each completed slice write sends the next slice, but only while sending is
                    // set and the command is 16, 13 or 97; otherwise the block waits for the
                    // device's acknowledgement.
                    case 3: {
                        if (((BleController.this.currentCommand == 16 || BleController.this.currentCommand == 0x0D || BleController.this.currentCommand == 97)) && (BleController.this.sending)) {
                            BleController.this.sendBlock(BleController.this.packetBuffer);
                            return;
                        }
                        break;
                    }
                }
            } else {
                Log.w(TAG, "onCharacteristicWrite received: " + status);
                if (status == 133) {
                    BleController.this.connectionState = STATE_WRITE_ERROR;
                    for (int i = 0; i < BleController.this.callbacks.size(); i++) {
                        StatusCallback call = BleController.this.callbacks.get(i);
                        call.onCodeReceived(BleController.this.connectionState);
                    }
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (UUID.fromString(CHAR_UUID_NOTI).equals(characteristic.getUuid())) {
                BleController.this.handleResponse(characteristic.getValue());
            } else if (UUID.fromString(CHAR_UUID_PWD_NOTI).equals(characteristic.getUuid())) {
                byte[] value = characteristic.getValue();
                if (value == null || value.length == 0) {
                    return;
                }
                // First bytes 0, 1 and 2 all wait 60 ms and enable notifications on the data
                // characteristic, differing only in the log line; any other value, or a missing
                // data service, leaves setup stalled.
                switch (value[0]) {
                    default:
                        break;
                    case 0: {
                        try {
                            Thread.sleep(60L);
                        } catch (Exception ignored) {
                        }
                        BluetoothGattService notiService = BleController.this.gatt.getService(UUID.fromString(SERVICE_UUID_NOTI));
                        if (notiService == null) {
                            Log.i(TAG, "mNotiService error");
                            break;
                        }
                        BluetoothGattCharacteristic notiCharacteristic = notiService.getCharacteristic(UUID.fromString(CHAR_UUID_NOTI));
                        if (notiCharacteristic != null) {
                            BleController.this.setNotification(notiCharacteristic, true);
                            break;
                        }
                        break;
                    }
                    case 1: {
                        Log.i(TAG, "old module");
                        try {
                            Thread.sleep(60L);
                        } catch (Exception ignored) {
                        }
                        BluetoothGattService notiService = BleController.this.gatt.getService(UUID.fromString(SERVICE_UUID_NOTI));
                        if (notiService == null) {
                            Log.i(TAG, "mNotiService error");
                            break;
                        }
                        BluetoothGattCharacteristic notiCharacteristic = notiService.getCharacteristic(UUID.fromString(CHAR_UUID_NOTI));
                        if (notiCharacteristic != null) {
                            BleController.this.setNotification(notiCharacteristic, true);
                            break;
                        }
                        break;
                    }
                    case 2: {
                        Log.i(TAG, "密码修改成功");
                        try {
                            Thread.sleep(60L);
                        } catch (Exception ignored) {
                        }
                        BluetoothGattService notiService = BleController.this.gatt.getService(UUID.fromString(SERVICE_UUID_NOTI));
                        if (notiService == null) {
                            Log.i(TAG, "mNotiService error");
                            break;
                        }
                        BluetoothGattCharacteristic notiCharacteristic = notiService.getCharacteristic(UUID.fromString(CHAR_UUID_NOTI));
                        if (notiCharacteristic != null) {
                            BleController.this.setNotification(notiCharacteristic, true);
                            break;
                        }
                        break;
                    }
                }
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (UUID.fromString(CHAR_UUID_NOTI).equals(descriptor.getCharacteristic().getUuid())) {
                    for (int i = 0; i < BleController.this.callbacks.size(); i++) {
                        StatusCallback call = BleController.this.callbacks.get(i);
                        call.onCodeReceived(BleController.this.connectionState);
                    }
                    BluetoothGattService mainService = BleController.this.gatt.getService(UUID.fromString(SERVICE_UUID_MAIN));
                    if (mainService != null) {
                        BleController.this.writeCharacteristic = mainService.getCharacteristic(UUID.fromString(CHAR_UUID_WRITE));
                    }

                } else if (UUID.fromString(CHAR_UUID_PWD_NOTI).equals(descriptor.getCharacteristic().getUuid())) {
                    BluetoothGattService pwdService = BleController.this.gatt.getService(UUID.fromString(SERVICE_UUID_PWD));
                    if (pwdService != null) {
                        BluetoothGattCharacteristic pwdCharacteristic = pwdService.getCharacteristic(UUID.fromString(CHAR_UUID_PWD));
                        if (pwdCharacteristic != null) {
                            // Set to 0 so the completion of the password write does not continue
                            // an earlier block or tail write.
                            BleController.this.writeStep = 0;
                            // A fixed twelve-character string, each char cast to one byte, written
                            // without a response request.
                            String psd = "111111111111";
                            byte[] pwdBytes = new byte[psd.length()];
                            for (int j = 0; j < pwdBytes.length; j++) {
                                pwdBytes[j] = (byte) psd.charAt(j);
                            }
                            pwdCharacteristic.setValue(pwdBytes);
                            pwdCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                            BleController.this.writeCharacteristic(pwdCharacteristic);
                        }
                    }
                }
            } else {
                Log.i(TAG, "onDescriptorWrite,status:" + status);
                if (status == 133) {
                    BleController.this.connectionState = STATE_WRITE_ERROR;
                    for (int i = 0; i < BleController.this.callbacks.size(); i++) {
                        StatusCallback call = BleController.this.callbacks.get(i);
                        call.onCodeReceived(BleController.this.connectionState);
                    }
                }
            }
        }
    };

    /**
     * ready is set only by reply code 20 and cleared only here; reply 21 is acted on only while it
     * is set.
     */
    public synchronized void resetReady() {
        this.ready = false;
    }

    /**
     * 开始写命令
     *
     * @param cmd   命令
     * @param data  文件数据
     * @param key   文件标识
     * @param data2 附加参数
     */
    public void startTransfer(byte cmd, byte[] data, short key, byte data2) {
        this.currentCommand = cmd;
        byte[] verificationData = ProtocolCodes.HANDSHAKE;
        if ((cmd == 16) || (cmd == 13) || (cmd == 97)) {
            if (data != null) {
                this.sending = false;
                this.writeStep = 0;
                this.firmwareData = data;
                // The short becomes the two key bytes that sendCommand places at bytes 3 and 4 of
                // the command frame.
                this.fileKey = SystemUtils.shortToBytes(key);
                this.commandParam = data2;
                this.dataLength = this.firmwareData.length;
                // This rounds up, so 1000 bytes give (999 / 256) + 1 = 4 and 1024 bytes give
                // exactly 4. This count goes into the 0x0D request, into sendCommand and into
                // the percent done.
                this.blockCount = ((this.dataLength - 1) / BLOCK_SIZE + 1);
                this.progress.reset();
            }
        } else if (cmd == 32) {
            this.commandParam2 = data2;
        } else if (cmd == 64) {
            fileList.clear();
        }
        // Set for every command, so case 27 and sendCommand always use the data2 of the latest
        // call.
        this.commandParam = data2;
        this.frameIndex = 0;
        this.retryCount = 0;
        this.secureFlag = false;
        this.writeStep = 0;
        // The handshake is always the first frame; a reply of code 15 with subcode 33 then selects
        // the request that matches currentCommand.
        sendPacket(verificationData);
    }

    /**
     * Replies shorter than 10 bytes are dropped. A 10-byte reply starting 0xEB is a status reply,
     * with the command code in byte 1 and the result in byte 2; anything else is a piece of a
     * multi-notification reply for the current command. Status replies often send the next frame,
     * so the whole exchange is carried by this method.
     */
    private void handleResponse(byte[] data) {
        if (data == null || data.length < 10) {
            return;
        }

        if (this.handler != null) {
            // Any reply counts as an answer, so the pending reply timer is cancelled before the
            // reply is read.
            this.handler.removeCallbacks(this.ackTimeoutTask);
        }
        Log.d(TAG, "Code:" + String.format("%02x", data[0]) + "," + String.format("%02x", data[1]) + "," + String.format("%02x", data[2]));
        boolean isStatusReply = data.length == 10 && data[0] == (byte) 0xEB;
        if (isStatusReply) {
            // Each status reply except codes 15 and 0 first gives its result byte to
            // onStateChanged, so a block acknowledgement of 0 also reports state 0 before the
            // progress report.
            if (data.length >= 2 && data[1] != 15 && data[1] != 0) {
                for (int i = 0; i < callbacks.size(); i++) {
                    StatusCallback call = callbacks.get(i);
                    call.onStateChanged(data[2]);
                }
            }
            switch (data[1]) {
                case 1:
                    if (data[2] == 0) {
                        Log.i(TAG, "reset finish");
                    }
                    break;
                // Block acknowledgement. A zero result advances offset and reports percent done
                // of all blocks, the partial one included; for example, 2 of 3 blocks gives
                // 2 * 100 / 3 = 66. It then sends the next full block or the trailing partial block.
                case 4:
                    // For 1000 bytes, blockCount 4 and 3 full blocks: acknowledgements 1 to 3
                    // report 25, 50 and 75 and send blocks 1, 2 and the zero-filled partial block;
                    // acknowledgement 4 reaches offset 4, beyond the 3 full blocks, so command 13
                    // reports 100 through onListReceived from the completion branch, the first
                    // report being skipped at 100.
                    if (data[2] == 0x00) {
                        this.progress.offset++;
                        int progress = this.progress.offset * 100 / this.blockCount;
                        if (this.currentCommand == 16) {
                            for (int i = 0; i < callbacks.size(); i++) {
                                StatusCallback call = callbacks.get(i);
                                call.onProgress(progress);
                            }
                        } else if (this.currentCommand == 13 && progress < 100) {
                            for (int i = 0; i < callbacks.size(); i++) {
                                StatusCallback call = callbacks.get(i);
                                call.onListReceived(null, progress);
                            }
                        }
                        if (this.progress.offset < this.progress.totalBlocks) {
                            //继续发送
                            this.packetBuffer[0] = (byte) 0xe9;
                            System.arraycopy(this.firmwareData, this.progress.offset * 256, this.packetBuffer, 1, 256);
                            this.packetBuffer[257] = Checksum.checksum(this.packetBuffer, 1, 256);
                            this.writeState.reset();
                            this.sending = true;
                            sendBlock(this.packetBuffer);
                        } else if (this.progress.remainder > 0) {
                            if (this.progress.offset == this.progress.totalBlocks) {
                                //    发送最后一帧
                                Log.w(TAG, "最后一帧");
                                // A new zeroed buffer is taken so the bytes past the remainder go
                                // out as zeros, and the checksum still covers all 256 data bytes.
                                this.packetBuffer = new byte[258];
                                this.packetBuffer[0] = (byte) 0xe9;
                                System.arraycopy(this.firmwareData, this.firmwareData.length - this.progress.remainder, this.packetBuffer, 1, this.progress.remainder);
                                this.packetBuffer[257] = Checksum.checksum(this.packetBuffer, 1, 256);
                                this.writeState.reset();
                                this.sending = true;
                                sendBlock(this.packetBuffer);
                            } else {
                                Log.i(TAG, "文件更新传输完成" + this.progress.offset);
                                if (this.currentCommand == 13) {
                                    for (int i = 0; i < callbacks.size(); i++) {
                                        StatusCallback call = callbacks.get(i);
                                        call.onListReceived(null, progress);
                                    }
                                }
                            }
                        } else {
                            Log.i(TAG, "send over:" + this.progress.offset);
                            if (this.currentCommand == 13) {
                                for (int i = 0; i < callbacks.size(); i++) {
                                    StatusCallback call = callbacks.get(i);
                                    call.onListReceived(null, progress);
                                }
                            }
                        }
                    }
                    break;
                // The device accepted the 0x0D request, so the first block is sent from the
                // current progress offset, which is 0 after startTransfer. Data shorter than a
                // block goes out zero-filled, as the last partial frame does.
                case 13:
                    if (data[2] == 0) {
                        //开始发送数据
                        this.packetBuffer = new byte[258];
                        this.packetBuffer[0] = (byte) 0xe9;
                        System.arraycopy(this.firmwareData, this.progress.offset * 256, this.packetBuffer, 1, Math.min(256, this.dataLength - this.progress.offset * 256));
                        this.packetBuffer[257] = Checksum.checksum(this.packetBuffer, 1, 256);

                        this.writeState.reset();
                        this.sending = true;
                        sendBlock(this.packetBuffer);
                    }
                    break;
                // Reply to the handshake. Subcode 4 resends the handshake twice before being
                // reported, so the third such reply reaches onStateChanged; subcode 32 and unknown
                // subcodes are reported at once; subcode 33 sends the request for currentCommand.
                case 15:
                    switch (data[2]) {
                        case 4:
                            if (this.retryCount < 2) {
                                this.retryCount++;
                                this.writeStep = 0;
                                sendPacket(ProtocolCodes.HANDSHAKE);
                                break;
                            }
                            for (int i = 0; i < callbacks.size(); i++) {
                                StatusCallback call = callbacks.get(i);
                                call.onStateChanged(data[2]);
                            }
                            break;
                        case 32:
                            for (int i = 0; i < callbacks.size(); i++) {
                                StatusCallback call = callbacks.get(i);
                                call.onStateChanged(data[2]);
                            }
                            break;
                        case 33:
                            Log.d(TAG, "is in formal area");
                            switch (this.currentCommand) {
                                case 1: {
                                    this.writeStep = 0;
                                    byte[] tempBuff = new byte[10];
                                    tempBuff[0] = (byte) 0xec;
                                    tempBuff[1] = 1;
                                    tempBuff[9] = 0x13;
                                    sendPacket(tempBuff);
                                    break;
                                }
                                case 13: {
                                    this.writeStep = 0;
                                    // blockCount is cast to a short, so counts above 32767 do not
                                    // fit in the two bytes.
                                    byte[] tempBuff = SystemUtils.shortToBytes((short) this.blockCount);
                                    byte[] tempBuff2 = new byte[10];
                                    tempBuff2[0] = (byte) 0xec;
                                    tempBuff2[1] = 13;
                                    tempBuff2[2] = 0x00;
                                    tempBuff2[3] = 0x00;
                                    tempBuff2[4] = 0x00;
                                    // Bytes 5 and 6 carry the block count as two bytes from
                                    // SystemUtils.shortToBytes, and byte 9 is the checksum over bytes 1
                                    // to 8.
                                    tempBuff2[5] = tempBuff[0];
                                    tempBuff2[6] = tempBuff[1];
                                    tempBuff2[7] = 0x00;
                                    tempBuff2[8] = 0x00;
                                    tempBuff2[9] = Checksum.checksum(tempBuff2, 1, 8);
                                    sendPacket(tempBuff2);
                                    break;
                                }
                                case 16:
                                    // The flag is compared as a signed byte, so -69 matches 0xBB.
                                    // Four values send the command frame at once with progress 0,
                                    // two values start a device search first, and any other value
                                    // sends nothing further.
                                    if (this.commandParam != -69 && this.commandParam != -85 && this.commandParam != -86 && this.commandParam != -5) {
                                        if (this.commandParam != 59 && this.commandParam != 43) {
                                            break;
                                        }
                                        this.searchRetryCount = 0;
                                        this.writeStep = 0;
                                        sendPacket(ProtocolCodes.START_SEARCH);
                                        break;
                                    }
                                    for (int i = 0; i < callbacks.size(); i++) {
                                        StatusCallback call = callbacks.get(i);
                                        call.onProgress(0);
                                    }
                                    sendCommand(this.commandParam, this.fileKey, this.blockCount, this.firmwareData);
                                    break;
                                case 27: {
                                    this.writeStep = 0;
                                    byte[] tempBuff1 = new byte[10];
                                    tempBuff1[0] = (byte) 0xec;
                                    tempBuff1[1] = 27;
                                    tempBuff1[2] = commandParam;
                                    tempBuff1[3] = 0;
                                    tempBuff1[4] = 0;
                                    tempBuff1[5] = 0;
                                    tempBuff1[6] = 0;
                                    tempBuff1[7] = 0;
                                    tempBuff1[8] = 0;
                                    tempBuff1[9] = Checksum.checksum(tempBuff1, 1, 8);
                                    sendPacket(tempBuff1);
                                    break;
                                }
                                case 32:
                                    this.writeStep = 0;
                                    sendPacket(ProtocolCodes.buildInfoRequest(this.commandParam2));
                                    break;
                                case 64:
                                    this.writeStep = 0;
                                    sendPacket(ProtocolCodes.NEXT_FILE_ENTRY);
                                    break;
                                case 81:
                                    this.writeStep = 0;
                                    sendPacket(ProtocolCodes.READ_DATA);
                                    break;
                                case 96: {
                                    this.writeStep = 0;
                                    byte[] tempBuff = new byte[10];
                                    tempBuff[0] = (byte) 0xec;
                                    tempBuff[1] = 96;
                                    // The last byte of this frame and of the command 97 frame is a
                                    // fixed constant rather than a computed checksum.
                                    tempBuff[9] = (byte) 0xb2;
                                    sendPacket(tempBuff);
                                    break;
                                }
                                case 97: {
                                    this.writeStep = 0;
                                    byte[] tempBuff = new byte[10];
                                    tempBuff[0] = (byte) 0xec;
                                    tempBuff[1] = 97;
                                    tempBuff[9] = (byte) 0xa1;
                                    sendPacket(tempBuff);
                                    break;
                                }
                                default:
                                    break;
                            }
                            break;
                        default:
                            for (int i = 0; i < callbacks.size(); i++) {
                                StatusCallback call = callbacks.get(i);
                                call.onStateChanged(data[2]);
                            }
                            break;
                    }
                    break;
                // Command 16 was accepted, so the first block is sent from the current offset, 0
                // after startTransfer; this path reuses packetBuffer and copies a full 256 bytes,
                // so at least one full block of data is needed.
                case 16:
                    if (data[2] == 0x00) {
                        Log.i(TAG, "命令生成子机 执行成功");
                        this.packetBuffer[0] = (byte) 0xe9;
                        System.arraycopy(this.firmwareData, this.progress.offset * 256, this.packetBuffer, 1, 256);
                        this.packetBuffer[257] = Checksum.checksum(this.packetBuffer, 1, 256);

                        this.writeState.reset();
                        this.sending = true;
                        sendBlock(this.packetBuffer);
                    }
                    break;
                // The search has started: the result is queried and ready is set, which lets code
                // 21 replies act.
                case 20:
                    this.writeStep = 0;
                    sendPacket(ProtocolCodes.QUERY_SEARCH_RESULT);
                    this.ready = true;
                    break;
                // A search result: byte 5 of 0 is reported as error 1, result 0x5B with byte 5 of
                // 1 as error 2, and both are queried again; result 0 with byte 5 of 1 is reported
                // as 3 and sends the command frame. Any other combination does nothing, and
                // without ready the reply is only logged.
                case 21:
                    if (this.ready) {
                        if (data[5] == 0) {
                            for (int i = 0; i < callbacks.size(); i++) {
                                StatusCallback call = callbacks.get(i);
                                call.onError(1);
                            }
                            this.searchRetryCount++;
                            // After ten unsuccessful queries in a row the search is restarted
                            // instead of queried again, and the count starts over.
                            if (this.searchRetryCount >= 10) {
                                this.searchRetryCount = 0;
                                this.writeStep = 0;
                                sendPacket(ProtocolCodes.START_SEARCH);
                            } else {
                                this.writeStep = 0;
                                sendPacket(ProtocolCodes.QUERY_SEARCH_RESULT);
                            }
                        } else if (data[2] == 0x5b && data[5] == 1) {
                            for (int i = 0; i < callbacks.size(); i++) {
                                StatusCallback call = callbacks.get(i);
                                call.onError(2);
                            }
                            this.searchRetryCount++;
                            if (this.searchRetryCount >= 10) {
                                this.searchRetryCount = 0;
                                this.writeStep = 0;
                                sendPacket(ProtocolCodes.START_SEARCH);
                            } else {
                                this.writeStep = 0;
                                sendPacket(ProtocolCodes.QUERY_SEARCH_RESULT);
                            }
                        } else if (data[2] == 0 && data[5] == 1) {
                            this.searchRetryCount = 0;
                            for (int i = 0; i < callbacks.size(); i++) {
                                StatusCallback call = callbacks.get(i);
                                call.onError(3);
                            }
                            for (int i = 0; i < callbacks.size(); i++) {
                                StatusCallback call = callbacks.get(i);
                                call.onProgress(0);
                            }
                            sendCommand(this.commandParam, this.fileKey, this.blockCount, this.firmwareData);
                        }
                        break;
                    }
                    Log.i(TAG, "停止搜索附近子机");
                    break;
                case 27:
                    for (int i = 0; i < listeners.size(); i++) {
                        DataCallback listen = listeners.get(i);
                        listen.onData(currentCommand, null, data[2]);
                    }
                    break;
                // A short info answer: bytes 5 to 8 are passed on together with the sub-type kept
                // in commandParam2.
                case 32: {
                    byte[] tempBuff_read = new byte[4];
                    System.arraycopy(data, 5, tempBuff_read, 0, 4);
                    for (int i = 0; i < callbacks.size(); i++) {
                        StatusCallback call = callbacks.get(i);
                        call.onBytesWithTypeReceived(tempBuff_read, this.commandParam2);
                    }
                    break;
                }
                // The device reports the list complete, so every entry gathered by the multi-frame
                // branch is delivered with progress 0.
                case 64:
                    if (data[2] == 0) {
                        Log.i(TAG, "All files are complete list");
                        this.frameIndex = 0;
                        for (int i = 0; i < callbacks.size(); i++) {
                            StatusCallback call = callbacks.get(i);
                            call.onListReceived(fileList, 0);
                        }
                    }
                    break;
                case 81:
                    for (int i = 0; i < callbacks.size(); i++) {
                        StatusCallback call = callbacks.get(i);
                        call.onBytesReceived(data);
                    }
                    break;
                case 96:
                    for (int i = 0; i < listeners.size(); i++) {
                        DataCallback listen = listeners.get(i);
                        listen.onData(currentCommand, null, data[2]);
                    }
                    break;
                // Listeners hear the result first; result 0 then sends the first block,
                // zero-filled when the file is shorter than 256 bytes, and any other result ends
                // the exchange here.
                case 97: {
                    for (int i = 0; i < listeners.size(); i++) {
                        DataCallback listen = listeners.get(i);
                        listen.onData(currentCommand, null, data[2]);
                    }
                    if (data[2] == 0x00) {
                        this.packetBuffer = new byte[258];
                        this.packetBuffer[0] = (byte) 0xe9;
                        System.arraycopy(this.firmwareData, this.progress.offset * 256, this.packetBuffer, 1, Math.min(256, this.dataLength - this.progress.offset * 256));
                        this.packetBuffer[257] = Checksum.checksum(this.packetBuffer, 1, 256);

                        this.writeState.reset();
                        this.sending = true;
                        sendBlock(this.packetBuffer);
                        break;
                    }
                    byte errorCode = data[2];
                    break;
                }
                default:
                    break;
            }
        } else {
            // Multi-frame replies are told apart by the command last sent, not by their content;
            // commands other than 32, 64, 96 and 97 ignore them.
            switch (this.currentCommand) {
                case 32:
                    if (data[0] == (byte) 0xEA && this.frameIndex == 0) {
                        rxBuffer = new byte[MAX_FRAME_SIZE + 10];
                        frameIndex = 1;
                        // The start frame is stored only when it is exactly 20 bytes; otherwise
                        // the reply still counts from frame 1, with its first 20 bytes left as
                        // zeros.
                        if (data.length == CHUNK_SIZE) {
                            System.arraycopy(data, 0, rxBuffer, (frameIndex - 1) * CHUNK_SIZE, data.length);
                        }
                    } else {
                        frameIndex++;
                        // Frames 2 to 7 are placed 20 bytes apart; once the count passes 7, later
                        // frames are ignored until frameIndex is set back to 0.
                        if (frameIndex <= 7) {
                            if (rxBuffer == null) return;
                            appendFrame(data);
                            // The length check always holds here, since replies shorter than 10
                            // bytes are dropped at the top of the method.
                            if (frameIndex == 7 && data.length >= 10) {
                                byte[] info = new byte[32];
                                // The text is bytes 16 to 47 of the reply, cut at its first zero
                                // byte; with a zero at index 5 five bytes remain. A zero at index
                                // 0 or no zero at all keeps all 32 bytes, since end must be above
                                // 0.
                                System.arraycopy(rxBuffer, 16, info, 0, 32);
                                int end = -1;
                                for (int i = 0; i < info.length; i++) {
                                    if (info[i] == 0) {
                                        end = i;
                                        break;
                                    }
                                }
                                byte[] endInfo;
                                if (end > 0) {
                                    endInfo = new byte[end];
                                    System.arraycopy(info, 0, endInfo, 0, end);
                                } else {
                                    endInfo = new byte[32];
                                    System.arraycopy(info, 0, endInfo, 0, 32);
                                }
                                frameIndex = 0;
                                for (int i = 0; i < callbacks.size(); i++) {
                                    StatusCallback call = callbacks.get(i);
                                    call.onBytesWithTypeReceived(endInfo, this.commandParam2);
                                }
                            }
                        }
                    }
                    break;
                case 64:
                    if (data[0] == (byte) 0xEA && this.frameIndex == 0) {
                        rxBuffer = new byte[MAX_FRAME_SIZE + 10];
                        frameIndex = 1;
                        if (data.length == CHUNK_SIZE) {
                            System.arraycopy(data, 0, rxBuffer, (frameIndex - 1) * CHUNK_SIZE, data.length);
                        }
                    } else {
                        frameIndex++;
                        if (frameIndex <= 7) {
                            if (rxBuffer == null) return;
                            appendFrame(data);
                            if (frameIndex == 7 && data.length >= 10) {
                                // 收完所有的数据 解析数据
                                byte[] entryBytes = new byte[128];
                                // Byte 0, the 0xEA start byte, is skipped; the 128 bytes are
                                // decoded with the platform default charset and the text before
                                // the first CR LF is kept. Without a CR LF the whole 128 bytes,
                                // trailing zeros included, become the entry.
                                System.arraycopy(rxBuffer, 1, entryBytes, 0, 128);
                                String entryText = new String(entryBytes);
                                String[] entries = entryText.split("\r\n");
                                fileList.add(entries[0]);
                                frameIndex = 0;
                                this.writeStep = 0;
                                // Asks for the next entry at once; the loop ends when the device
                                // answers with status reply 64 and result 0.
                                sendPacket(ProtocolCodes.NEXT_FILE_ENTRY);
                            }
                        }
                    }
                    break;
                case 96:
                    if (data[0] == (byte) 0xEA && this.frameIndex == 0) {
                        rxBuffer = new byte[MAX_FRAME_SIZE + 10];
                        frameIndex = 1;
                        if (data.length == CHUNK_SIZE) {
                            System.arraycopy(data, 0, rxBuffer, (frameIndex - 1) * CHUNK_SIZE, data.length);
                        }
                    } else {
                        frameIndex++;
                        if (frameIndex <= 7) {
                            if (rxBuffer == null) return;
                            appendFrame(data);
                            if (frameIndex == 7 && data.length >= 10) {
                                // 收完所有的数据 解析数据
                                byte[] fileData = new byte[128];
                                // The 128 bytes after the start byte go to every listener with
                                // 0xFF in place of a result code.
                                System.arraycopy(rxBuffer, 1, fileData, 0, 128);
                                frameIndex = 0;
                                for (int i = 0; i < listeners.size(); i++) {
                                    DataCallback listen = listeners.get(i);
                                    listen.onData(currentCommand, fileData, (byte) 0xff);
                                }
                            }
                        }
                    }
                    break;
                case 97:
                    if (data[0] == (byte) 0xEA && this.frameIndex == 0) {
                        rxBuffer = new byte[MAX_FRAME_SIZE + 10];
                        frameIndex = 1;
                        if (data.length == CHUNK_SIZE) {
                            System.arraycopy(data, 0, rxBuffer, (frameIndex - 1) * CHUNK_SIZE, data.length);
                        }
                    } else {
                        frameIndex++;
                        if (frameIndex <= 7) {
                            if (rxBuffer == null) return;
                            appendFrame(data);
                            if (frameIndex == 7 && data.length >= 10) {
                                // 收完所有的数据 解析数据
                                byte[] fileData = new byte[128];
                                // Same handling as command 96: 128 bytes from index 1 go to the
                                // listeners with 0xFF as the code.
                                System.arraycopy(rxBuffer, 1, fileData, 0, 128);
                                frameIndex = 0;
                                for (int i = 0; i < listeners.size(); i++) {
                                    DataCallback listen = listeners.get(i);
                                    listen.onData(currentCommand, fileData, (byte) 0xff);
                                }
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
     * Copies one notification to its 20-byte slot, clipped at the end of rxBuffer; frame 7 lands
     * at offset 120, and a 20-byte frame fills the 140 bytes exactly.
     */
    private void appendFrame(byte[] data) {
        int offset = (frameIndex - 1) * CHUNK_SIZE;
        int length = Math.min(data.length, rxBuffer.length - offset);
        if (length > 0) {
            System.arraycopy(data, 0, rxBuffer, offset, length);
        }
    }

    // 发送指令
    private void sendCommand(byte flag, byte[] key, int blocks, byte[] firmware) {
        byte[] chunk = new byte[10];
        chunk[0] = (byte) 0xec;
        chunk[1] = 16;
        chunk[2] = flag;
        System.arraycopy(key, 0, chunk, 3, 2);
        if (blocks == 16) {
            chunk[5] = 16;
            chunk[6] = 0;
        } else if (blocks == 4096) {
            chunk[5] = 0;
            chunk[6] = 16;
        }
        chunk[7] = 0;
        chunk[8] = 0;
        chunk[9] = Checksum.checksum(chunk, 1, 8);

        byte[] checkData = new byte[6];
        // firmware must hold at least 3891 bytes, or the copy throws. Both branches send the same
        // frame with writeStep 1; only secureFlag differs, and it decides whether
        // onCharacteristicWrite adds the 40-byte tail and which timer sendPacket uses.
        System.arraycopy(firmware, 3885, checkData, 0, 6);
        if (SystemUtils.arraysEqual(checkData, ProtocolCodes.SECURE_MODE_MARK)) {
            this.secureFlag = true;
            this.writeStep = 1;
            sendPacket(chunk);
        } else {
            this.secureFlag = false;
            this.writeStep = 1;
            sendPacket(chunk);
        }
    }

    /**
     * 分块写入一帧数据
     *
     * @param data 文件数据
     **/
    private void sendBlock(byte[] data) {
        if (this.writeState.blockIndex < this.writeState.blockCount) {
            System.arraycopy(data, this.writeState.offset, this.chunkBuffer, 0, CHUNK_SIZE);
            this.writeStep = 3;
            if (sendPacket(this.chunkBuffer)) {
                this.writeState.blockIndex++;
                this.writeState.offset += CHUNK_SIZE;
            } else {
                Log.i(TAG, "onBlockTimer error");
                this.sending = false;
            }
        } else if (this.writeState.remainder > 0) {
            byte[] remainderData = new byte[this.writeState.remainder];
            // The tail is taken from the end of data, not from writeState.offset; with a 258-byte
            // buffer both give bytes 240 to 257.
            System.arraycopy(data, data.length - this.writeState.remainder, remainderData, 0, this.writeState.remainder);
            this.writeStep = 3;
            if (sendPacket(remainderData)) {
                Log.i(TAG, "send end");
                this.sending = false;
            }
        } else {
            this.sending = false;
        }
    }
}

/*
 * Stand-in for the KD key-programming device (test code; the device is not rebuilt). Android's
 * Bluetooth runs on Robolectric's shadows: this class sits on one shadow BluetoothDevice, offers
 * the GATT table BleController looks up, and answers what the app writes by the protocol
 * BleController speaks, computed from the bytes written and the device's own state. Its replies
 * reach the app's BluetoothGattCallback on the main looper, as notifications on ffe4 (ffc2 for
 * the link password), after the app's own write callbacks, as a real link delivers them.
 *
 * A test installs it before the app connects, then idles the main looper:
 *
 *     KdDevice kd = KdDevice.install("20:16:05:00:00:01");
 *     BleController.getInstance(context).connect("20:16:05:00:00:01");
 *     shadowOf(Looper.getMainLooper()).idle();      // idleFor(...) for the timed replies
 */
package com.torrorix.kd.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class KdDevice {

    // GATT table (BleController: write ffe5/ffe9, notify ffe0/ffe4, password ffc0/ffc1/ffc2)
    static final UUID SERVICE_WRITE = uuid("ffe5");
    static final UUID CHAR_WRITE = uuid("ffe9");
    static final UUID SERVICE_NOTIFY = uuid("ffe0");
    static final UUID CHAR_NOTIFY = uuid("ffe4");
    static final UUID SERVICE_PASSWORD = uuid("ffc0");
    static final UUID CHAR_PASSWORD = uuid("ffc1");
    static final UUID CHAR_PASSWORD_NOTIFY = uuid("ffc2");
    static final UUID CCC = uuid("2902");

    /** The name the app's device list accepts (SettingForBleActivity's scan filter). */
    public static final String NAME = "KD600+";
    /** The link password the device expects on ffc1. */
    public static final String PASSWORD = "111111111111";

    /** Restart time after command 0x01: the device refuses links until it is up again. */
    public static final long REBOOT_MS = 3000;
    /** One search for a nearby wireless KD (0x15). */
    public static final long SEARCH_MS = 1000;
    /** One key press sent over the air (0x1B). */
    public static final long TRANSMIT_MS = 200;
    /** Time between two frequency readings (0x51). */
    public static final long FREQUENCY_MS = 500;
    /** Time from detection start, or from a remote coming in range, to the capture (0x60). */
    public static final long CAPTURE_MS = 500;

    // result bytes of the status frames [EB cmd result ...] (the app's EC_FILD_* codes)
    private static final int OK = 0x00;
    private static final int FORMAT = 0x04;
    private static final int CRC = 0x05;
    private static final int COMMAND = 0x0C;
    private static final int PARAMETERS = 0x0D;
    private static final int POINTS_LESS = 0x13;
    private static final int REMOTE_ERROR = 0x27;
    private static final int NO_WIRELESS = 0x59;
    private static final int PRESS_KEY = 0x5B;
    private static final int HANDSHAKE_OK = 0x21;
    private static final int INTERFERENCE = 0x62;
    private static final int WEAK_SIGNAL = 0x4A;
    private static final int MODE_EXIT = 0x80;
    private static final int BLOCK_FRAME = 258;

    /**
     * A remote the device hears: in range with a key held, until the test sets another or null.
     * Frequency mode reads its frequency and modulation; detection captures it as the 128-byte
     * decode frame.
     */
    public static class Remote {
        final float mhz;
        final boolean fsk;
        final int chip;
        final int pulseUs;
        final byte[] code;

        /**
         * @param mhz     carrier frequency in MHz
         * @param fsk     FSK (true) or ASK (false) modulation
         * @param chip    chip code as the decode frame gives it: 1..8 fixed-code chips (PT226x,
         *                EV1527, HT6P20x, PT224x, AX5326, LX918, HT12x, DOOYA), 0x80..0x83 HCS
         *                rolling-code chips, 0 or 0x10 unknown
         * @param pulseUs pulse width in microseconds
         * @param code    the bytes the remote sends. Fixed codes: one digit a nibble, high nibble
         *                first, the last digit is the key. HCS: 4 bytes encrypted part, 4 bytes
         *                serial with the button bits in the top nibble of the 8th byte, then the
         *                status byte.
         */
        public Remote(float mhz, boolean fsk, int chip, int pulseUs, byte[] code) {
            this.mhz = mhz;
            this.fsk = fsk;
            this.chip = chip;
            this.pulseUs = pulseUs;
            this.code = code.clone();
        }

        /** The 128-byte frame the device sends for a capture (read by DataDetect/DataComparative). */
        public byte[] decodeFrame() {
            byte[] f = new byte[128];
            putInt(f, 0, Float.floatToIntBits(mhz));
            f[4] = (byte) (fsk ? 1 : 0);
            f[6] = (byte) chip;
            f[8] = (byte) pulseUs;
            f[9] = (byte) (pulseUs >> 8);
            if (chip >= 0x80 && chip <= 0x83) {
                System.arraycopy(code, 4, f, 16, 4);
                f[20] = (byte) (code[7] & 0xF0);
                System.arraycopy(code, 0, f, 48, 4);
                f[64] = (byte) code.length;
                System.arraycopy(code, 0, f, 65, code.length);
            } else {
                f[16] = (byte) code.length;
                System.arraycopy(code, 0, f, 17, Math.min(code.length, 111));
                if (chip >= 1 && chip <= 8) {
                    int digits = code.length * 2;
                    f[82] = 1;
                    f[90] = (byte) (digits - 1);
                    f[98] = (byte) (code.length * 8);
                    f[99] = (byte) ((code.length * 8) >> 8);
                    f[100] = (byte) (code[code.length - 1] & 0x0F);
                    for (int i = 0; i < digits - 1; i++) {
                        f[101 + i] = (byte) ((code[i / 2] >> (i % 2 == 0 ? 4 : 0)) & 0x0F);
                    }
                }
            }
            return f;
        }
    }

    /** A file push (0x0D) or a remote write (0x10) in progress. */
    private static class Transfer {
        final int cmd;
        final int param;
        final int key;
        final int blocks;
        boolean accepted;
        int done;
        final ByteArrayOutputStream tail = new ByteArrayOutputStream();
        final ByteArrayOutputStream block = new ByteArrayOutputStream();
        final ByteArrayOutputStream data = new ByteArrayOutputStream();

        Transfer(int cmd, int param, int key, int blocks) {
            this.cmd = cmd;
            this.param = param;
            this.key = key;
            this.blocks = blocks;
        }
    }

    private final BluetoothDevice device;
    private final Handler air = new Handler(Looper.getMainLooper());
    private final List<BluetoothGattService> services = new ArrayList<BluetoothGattService>();
    private final BluetoothGattCharacteristic notifyChar;
    private final BluetoothGattCharacteristic passwordNotifyChar;

    // the link
    private BluetoothGatt link;
    private BluetoothGattCallback app;
    private final Set<UUID> notifying = new HashSet<UUID>();
    private int writes;
    private long rebootEnds;

    // settings
    private String firmware = "01.00.00.10";
    private String firmwareAfterUpdate;
    private int deviceId = 0x16050001;
    private int dealerCode = 0;
    private int pointsTotal = 100;
    private int pointsUsed = 0;
    private float voltage = 4.1f;
    private boolean refuseLink;
    private boolean interference;
    private boolean weakSignal;
    private boolean wirelessInRange;
    private boolean wirelessKeyPressed;
    private Remote remote;
    private final List<String> files = new ArrayList<String>();

    // state
    private Transfer transfer;
    private int fileCursor;
    private boolean wirelessFound;
    private boolean measuring;
    private int measureRun;
    private boolean detecting;
    private int detectRun;
    private byte[] analogRemote;

    // what the app wrote
    private final List<byte[]> commands = new ArrayList<byte[]>();
    private final Map<String, byte[]> pushedFiles = new LinkedHashMap<String, byte[]>();
    private byte[] lastBin;
    private byte[] secureTail;
    private int lastBinParam = -1;
    private int lastBinKey;
    private final List<Integer> keyPresses = new ArrayList<Integer>();

    private KdDevice(BluetoothDevice device) {
        this.device = device;
        BluetoothGattCharacteristic writeChar = new BluetoothGattCharacteristic(CHAR_WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        notifyChar = notifying(CHAR_NOTIFY);
        BluetoothGattCharacteristic passwordChar = new BluetoothGattCharacteristic(CHAR_PASSWORD,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        passwordNotifyChar = notifying(CHAR_PASSWORD_NOTIFY);
        services.add(service(SERVICE_WRITE, writeChar));
        services.add(service(SERVICE_NOTIFY, notifyChar));
        services.add(service(SERVICE_PASSWORD, passwordChar, passwordNotifyChar));
    }

    /**
     * Puts the device on the shadow BluetoothDevice at this address (the one
     * BluetoothAdapter.getRemoteDevice gives the app): it gets the device's name, and every
     * connectGatt on it reaches this device.
     */
    /**
     * Starts the app's link anew, as a fresh process does: the controller singleton outlives a test
     * under Robolectric, so each test that meets the device calls this (install does) first.
     */
    public static void resetController() {
        try {
            java.lang.reflect.Field instance = com.torrorix.kd.ble.BleController.class.getDeclaredField("INSTANCE");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static KdDevice install(String address) {
        resetController();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        final KdDevice kd = new KdDevice(device);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(NAME);
        shadow.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadow.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                kd.linkRequested(gatt);
            }
        });
        return kd;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getAddress() {
        return device.getAddress();
    }

    // ---- settings a test changes ----

    /** Firmware version "aa.bb.cc.dd", each part a byte in hex, as the app prints it back. */
    public void setFirmware(String version) {
        firmware = version;
    }

    /** The version the device runs once system files were pushed to it and it restarted. */
    public void setFirmwareAfterUpdate(String version) {
        firmwareAfterUpdate = version;
    }

    public String getFirmware() {
        return firmware;
    }

    public void setDeviceId(int id) {
        deviceId = id;
    }

    public void setDealerCode(int code) {
        dealerCode = code;
    }

    /** Licence points: each generated remote uses one; none left refuses the write (0x13). */
    public void setPoints(int total, int used) {
        pointsTotal = total;
        pointsUsed = used;
    }

    public int getPointsTotal() {
        return pointsTotal;
    }

    public int getPointsUsed() {
        return pointsUsed;
    }

    /** Supply voltage; 3 V or less is what the app calls USB power. */
    public void setVoltage(float volts) {
        voltage = volts;
    }

    /** A refusing device answers every link request with GATT error 133 and a disconnect. */
    public void setRefuseLink(boolean refuse) {
        refuseLink = refuse;
    }

    /** Drops the current link, as a device switched off or out of range. */
    public void dropLink() {
        if (alive(link)) {
            drop(link, 8);
        }
    }

    public boolean isConnected() {
        return alive(link);
    }

    /**
     * Strong interference ends a detection with status 98 instead of a capture, and marks each
     * frequency reading with that status.
     */
    public void setInterference(boolean on) {
        interference = on;
        captureSoon();
    }

    /** The remote is heard faintly: frequency readings carry status 0x4A (weak signal). */
    public void setWeakSignal(boolean weak) {
        weakSignal = weak;
    }

    /** The remote the device hears (null: nothing on the air). */
    public void setRemote(Remote heard) {
        remote = heard;
        captureSoon();
    }

    /** A wireless KD near the device (generation 0x3B/0x2B), and whether its key is pressed. */
    public void setWirelessKd(boolean inRange, boolean keyPressed) {
        wirelessInRange = inRange;
        wirelessKeyPressed = keyPressed;
    }

    /** The device's file list, one line "number,version,size,/NAME" a file. */
    public void setFiles(String... lines) {
        files.clear();
        files.addAll(Arrays.asList(lines));
    }

    // ---- what a test reads back ----

    public List<String> getFileList() {
        return new ArrayList<String>(files);
    }

    /** Files pushed with 0x0D by name, in push order: every block received, padding included. */
    public Map<String, byte[]> getPushedFiles() {
        return new LinkedHashMap<String, byte[]>(pushedFiles);
    }

    /** The data of the last remote written with 0x10 (every block received), or null. */
    public byte[] getLastBin() {
        return lastBin;
    }

    /** The 0x10 parameter of the last write (0xBB wired, 0x3B wireless, 0xAA analog phones...). */
    public int getLastBinParam() {
        return lastBinParam;
    }

    public int getLastBinKey() {
        return lastBinKey;
    }

    /** The 40 bytes written after the last 0x10 header in secure mode (empty otherwise). */
    public byte[] getSecureTail() {
        return secureTail;
    }

    /** Key codes sent over the air with 0x1B (1, 2, 4 or 8). */
    public List<Integer> getKeyPresses() {
        return new ArrayList<Integer>(keyPresses);
    }

    /** Every 10-byte command frame [EC cmd param ... crc] the app wrote, in order. */
    public List<byte[]> getCommands() {
        return new ArrayList<byte[]>(commands);
    }

    public boolean isDetecting() {
        return detecting;
    }

    public boolean isMeasuring() {
        return measuring;
    }

    /**
     * Sends one advertisement to every LE scan running now, as a device that is on and not
     * linked; a device that is restarting or linked does not advertise.
     */
    public void advertise() {
        if (SystemClock.uptimeMillis() < rebootEnds || alive(link)) {
            return;
        }
        byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[name.length + 2];
        record[0] = (byte) (name.length + 1);
        record[1] = 0x09;
        System.arraycopy(name, 0, record, 2, name.length);
        ShadowBluetoothAdapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<BluetoothAdapter.LeScanCallback>(adapter.getLeScanCallbacks())) {
            scan.onLeScan(device, -60, record);
        }
    }

    // ---- the link ----

    /** connectGatt reached the device: it takes the link unless it refuses or is restarting. */
    private void linkRequested(final BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        final BluetoothGattCallback callback = shadow.getGattCallback();
        shadow.setGattCallback(radio);
        for (BluetoothGattService service : services) {
            shadow.addDiscoverableService(service);
        }
        if (refuseLink || SystemClock.uptimeMillis() < rebootEnds) {
            air.post(new Runnable() {
                @Override
                public void run() {
                    callback.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
                }
            });
            return;
        }
        lost();
        link = gatt;
        app = callback;
        shadow.notifyConnection(device.getAddress());
        toApp(gatt, new Runnable() {
            @Override
            public void run() {
                callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            }
        });
    }

    /** The shadow BluetoothGatt hands the app's GATT operations to the device through this. */
    private final BluetoothGattCallback radio = new BluetoothGattCallback() {
        /** The app's gatt.disconnect(): the stack reports the link down while the app waits. */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && alive(gatt)) {
                BluetoothGattCallback callback = app;
                lost();
                callback.onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            final BluetoothGattCallback callback = app;
            toApp(gatt, new Runnable() {
                @Override
                public void run() {
                    callback.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, int status) {
            if (!alive(gatt)) {
                return;
            }
            writes++;
            if (CCC.equals(descriptor.getUuid())) {
                UUID ch = descriptor.getCharacteristic().getUuid();
                if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    notifying.add(ch);
                } else {
                    notifying.remove(ch);
                }
            }
            final BluetoothGattCallback callback = app;
            toApp(gatt, new Runnable() {
                @Override
                public void run() {
                    callback.onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic ch, int status) {
            if (!alive(gatt)) {
                return;
            }
            byte[] bytes = ch.getValue().clone();
            writes++;
            final BluetoothGattCallback callback = app;
            toApp(gatt, new Runnable() {
                @Override
                public void run() {
                    callback.onCharacteristicWrite(gatt, ch, BluetoothGatt.GATT_SUCCESS);
                }
            });
            if (CHAR_PASSWORD.equals(ch.getUuid())) {
                password(bytes);
            } else if (CHAR_WRITE.equals(ch.getUuid())) {
                receive(bytes);
            }
        }
    };

    /** The link is up while the app holds it open; a closed gatt ends it. */
    private boolean alive(BluetoothGatt gatt) {
        if (gatt != null && gatt == link && ((ShadowBluetoothGatt) Shadow.extract(gatt)).isClosed()) {
            lost();
        }
        return gatt != null && gatt == link;
    }

    private void lost() {
        link = null;
        app = null;
        notifying.clear();
        transfer = null;
        fileCursor = 0;
        wirelessFound = false;
        measuring = false;
        detecting = false;
    }

    /** The device ends the link: the app hears of it on its callback. */
    private void drop(final BluetoothGatt gatt, final int status) {
        final BluetoothGattCallback callback = app;
        lost();
        ((ShadowBluetoothGatt) Shadow.extract(gatt)).notifyDisconnection(device.getAddress());
        air.post(new Runnable() {
            @Override
            public void run() {
                if (!((ShadowBluetoothGatt) Shadow.extract(gatt)).isClosed()) {
                    callback.onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED);
                }
            }
        });
    }

    private void toApp(final BluetoothGatt gatt, final Runnable call) {
        air.post(new Runnable() {
            @Override
            public void run() {
                if (alive(gatt)) {
                    call.run();
                }
            }
        });
    }

    /** Runs once the app has stopped writing: the device answers a request when it is complete. */
    private void whenQuiet(final Runnable r) {
        final int seen = writes;
        air.post(new Runnable() {
            @Override
            public void run() {
                if (writes != seen) {
                    whenQuiet(r);
                } else {
                    r.run();
                }
            }
        });
    }

    private void later(long ms, final Runnable r) {
        air.postDelayed(new Runnable() {
            @Override
            public void run() {
                whenQuiet(r);
            }
        }, ms);
    }

    private void send(BluetoothGatt gatt, BluetoothGattCharacteristic ch, byte[] value) {
        if (!alive(gatt) || !notifying.contains(ch.getUuid())) {
            return;
        }
        ch.setValue(value);
        app.onCharacteristicChanged(gatt, ch, value);
    }

    /** Sends these frames on ffe4, in order, once the app has stopped writing. */
    private void answer(final byte[]... frames) {
        final BluetoothGatt gatt = link;
        whenQuiet(new Runnable() {
            @Override
            public void run() {
                for (byte[] frame : frames) {
                    send(gatt, notifyChar, frame);
                }
            }
        });
    }

    private void password(byte[] bytes) {
        final BluetoothGatt gatt = link;
        if (!PASSWORD.equals(new String(bytes, StandardCharsets.US_ASCII))) {
            drop(gatt, 0x13);
            return;
        }
        whenQuiet(new Runnable() {
            @Override
            public void run() {
                send(gatt, passwordNotifyChar, new byte[] { 0 });
            }
        });
    }

    // ---- the protocol ----

    private void receive(byte[] b) {
        if (b.length == 10 && b[0] == (byte) 0xEC) {
            command(b);
        } else if (transfer != null) {
            data(b);
        }
    }

    private void command(byte[] b) {
        commands.add(b);
        int cmd = b[1] & 0xFF;
        if (crc8(b, 1, 8) != b[9]) {
            answer(frame(cmd, CRC, 0, 0));
            return;
        }
        switch (cmd) {
            case 0x0F:
                // the handshake before every command: it ends the frequency mode and drops a
                // file list or transfer in progress
                transfer = null;
                fileCursor = 0;
                if (measuring) {
                    measuring = false;
                    answer(frequencyFrame(MODE_EXIT), frame(0x0F, HANDSHAKE_OK, 0, 0));
                } else {
                    answer(frame(0x0F, HANDSHAKE_OK, 0, 0));
                }
                break;
            case 0x01:
                reset();
                break;
            case 0x0D: {
                int blocks = (b[5] & 0xFF) | (b[6] & 0xFF) << 8;
                if (blocks == 0) {
                    answer(frame(0x0D, PARAMETERS, 0, 0));
                } else {
                    accept(new Transfer(0x0D, 0, 0, blocks));
                }
                break;
            }
            case 0x10:
                generate(b);
                break;
            case 0x14:
                wirelessFound = false;
                answer(frame(0x14, OK, 0, 0));
                break;
            case 0x15:
                search();
                break;
            case 0x1B:
                keyPress(b[2] & 0xFF);
                break;
            case 0x20:
                query(b[2] & 0xFF);
                break;
            case 0x40:
                if (fileCursor < files.size()) {
                    answer(multiFrame((files.get(fileCursor++) + "\r\n").getBytes(StandardCharsets.ISO_8859_1)));
                } else {
                    fileCursor = 0;
                    answer(frame(0x40, OK, 0, 0));
                }
                break;
            case 0x51:
                measure();
                break;
            case 0x60:
                toggleDetection();
                break;
            default:
                answer(frame(cmd, COMMAND, 0, 0));
                break;
        }
    }

    /** Acknowledges 0x01, drops the link and restarts; links are refused for REBOOT_MS. */
    private void reset() {
        final BluetoothGatt gatt = link;
        whenQuiet(new Runnable() {
            @Override
            public void run() {
                send(gatt, notifyChar, frame(0x01, OK, 0, 0));
                rebootEnds = SystemClock.uptimeMillis() + REBOOT_MS;
                if (firmwareAfterUpdate != null && !pushedFiles.isEmpty()) {
                    firmware = firmwareAfterUpdate;
                }
                if (alive(gatt)) {
                    drop(gatt, 0x13);
                }
            }
        });
    }

    /** The 0x10 header [EC 10 param keyLo keyHi blocksLo blocksHi 0 0 crc]: checks, then accepts. */
    private void generate(byte[] b) {
        int param = b[2] & 0xFF;
        int key = (b[3] & 0xFF) | (b[4] & 0xFF) << 8;
        int blocks = (b[5] & 0xFF) | (b[6] & 0xFF) << 8;
        int result = OK;
        if (blocks == 0 || (param != 0xBB && param != 0xAB && param != 0xAA && param != 0xFB && param != 0x3B && param != 0x2B)) {
            result = PARAMETERS;
        } else if ((param == 0x3B || param == 0x2B) && !wirelessFound) {
            result = NO_WIRELESS;
        } else if (pointsUsed >= pointsTotal) {
            result = POINTS_LESS;
        }
        if (result != OK) {
            answer(frame(0x10, result, 0, 0));
        } else {
            accept(new Transfer(0x10, param, key, blocks));
        }
    }

    /**
     * Acknowledges a 0x0D or 0x10 request once the app has finished writing it: what came after
     * the 0x10 header before that is the secure-mode tail, what comes after it are block frames.
     */
    private void accept(final Transfer t) {
        transfer = t;
        final BluetoothGatt gatt = link;
        whenQuiet(new Runnable() {
            @Override
            public void run() {
                if (transfer == t) {
                    t.accepted = true;
                    send(gatt, notifyChar, frame(t.cmd, OK, 0, 0));
                }
            }
        });
    }

    /** Block frames [E9, 256 data, crc] arrive in 20-byte writes; each whole frame is acknowledged. */
    private void data(byte[] b) {
        Transfer t = transfer;
        if (!t.accepted) {
            if (t.cmd == 0x10) {
                t.tail.write(b, 0, b.length);
            }
            return;
        }
        t.block.write(b, 0, b.length);
        if (t.block.size() < BLOCK_FRAME) {
            return;
        }
        byte[] f = t.block.toByteArray();
        t.block.reset();
        if (f.length != BLOCK_FRAME || f[0] != (byte) 0xE9 || crc8(f, 1, 256) != f[257]) {
            answer(frame(0x04, CRC, 0, 0));
            return;
        }
        t.data.write(f, 1, 256);
        t.done++;
        int result = OK;
        if (t.done == t.blocks) {
            transfer = null;
            result = t.cmd == 0x0D ? storeFile(t.data.toByteArray()) : generated(t);
        }
        answer(frame(0x04, result, 0, 0));
    }

    /**
     * A system file starts with its name and version, "NAME,version" and CRLF. It replaces the
     * list entry of that name (keeping its number) or is added under the next number, as
     * "number,version,size,/NAME" with the size it takes on the device.
     */
    private int storeFile(byte[] data) {
        String head = new String(data, 0, Math.min(data.length, 128), StandardCharsets.ISO_8859_1);
        int end = head.indexOf("\r\n");
        String[] f = end < 0 ? new String[0] : head.substring(0, end).split(",");
        if (f.length != 2 || f[0].isEmpty()) {
            return FORMAT;
        }
        int slot = -1;
        int number = 0;
        for (int i = 0; i < files.size(); i++) {
            String[] g = files.get(i).split(",");
            if (g.length >= 4 && g[3].substring(1).equalsIgnoreCase(f[0])) {
                slot = i;
                number = Integer.parseInt(g[0]);
            } else if (slot < 0) {
                number = Math.max(number, Integer.parseInt(g[0]));
            }
        }
        if (slot < 0) {
            files.add((number + 1) + "," + f[1] + "," + data.length + ",/" + f[0]);
        } else {
            files.set(slot, number + "," + f[1] + "," + data.length + ",/" + f[0]);
        }
        pushedFiles.put(f[0], data);
        return OK;
    }

    /** A remote is generated: it costs one point; 0xAA loads it for the analog phones keys. */
    private int generated(Transfer t) {
        lastBin = t.data.toByteArray();
        lastBinParam = t.param;
        lastBinKey = t.key;
        secureTail = t.tail.toByteArray();
        pointsUsed++;
        wirelessFound = false;
        if (t.param == 0xAA) {
            analogRemote = lastBin;
        }
        return OK;
    }

    /** 0x15: [EB 15 result 0 0 found ...]: nothing (0/0), found with key up (5B/1), ready (0/1). */
    private void search() {
        final BluetoothGatt gatt = link;
        later(SEARCH_MS, new Runnable() {
            @Override
            public void run() {
                int result = OK;
                if (wirelessInRange && wirelessKeyPressed) {
                    wirelessFound = true;
                } else if (wirelessInRange) {
                    result = PRESS_KEY;
                }
                send(gatt, notifyChar, frame(0x15, result, 0, wirelessInRange ? 1 : 0));
            }
        });
    }

    /** 0x1B: sends key 1, 2, 4 or 8 of the remote loaded with 0xAA. */
    private void keyPress(final int key) {
        final BluetoothGatt gatt = link;
        later(TRANSMIT_MS, new Runnable() {
            @Override
            public void run() {
                int result = OK;
                if (analogRemote == null) {
                    result = REMOTE_ERROR;
                } else if (key != 1 && key != 2 && key != 4 && key != 8) {
                    result = PARAMETERS;
                } else {
                    keyPresses.add(key);
                }
                send(gatt, notifyChar, frame(0x1B, result, 0, 0));
            }
        });
    }

    /** 0x20 with a tag: the 4 bytes at [5..8], little-endian. */
    private void query(int tag) {
        int value;
        switch (tag) {
            case 79:
                value = Float.floatToIntBits(voltage);
                break;
            case 80:
                value = deviceId;
                break;
            case 81: {
                String[] p = firmware.split("\\.");
                value = Integer.parseInt(p[3], 16) | Integer.parseInt(p[2], 16) << 8
                        | Integer.parseInt(p[1], 16) << 16 | Integer.parseInt(p[0], 16) << 24;
                break;
            }
            case 82:
                value = pointsTotal;
                break;
            case 83:
                value = pointsUsed;
                break;
            case 85:
                value = dealerCode;
                break;
            default:
                answer(frame(0x20, PARAMETERS, 0, 0));
                return;
        }
        answer(frame(0x20, OK, 0, value));
    }

    /** 0x51: frequency mode, one reading now and then every FREQUENCY_MS, until a handshake. */
    private void measure() {
        measuring = true;
        final int run = ++measureRun;
        final BluetoothGatt gatt = link;
        whenQuiet(new Runnable() {
            @Override
            public void run() {
                if (!measuring || run != measureRun || !alive(gatt)) {
                    return;
                }
                send(gatt, notifyChar, frequencyFrame(interference ? INTERFERENCE : weakSignal ? WEAK_SIGNAL : OK));
                later(FREQUENCY_MS, this);
            }
        });
    }

    /** [EB 51 status modulation 0 f0 f1 f2 f3 crc]: modulation 0 FSK, 1 ASK; MHz as a float. */
    private byte[] frequencyFrame(int status) {
        Remote r = remote;
        return frame(0x51, status, r == null || r.fsk ? 0 : 1, Float.floatToIntBits(r == null ? 0f : r.mhz));
    }

    /** 0x60 toggles: start [EB 60 00], then a capture, interference (98) or a stop [EB 60 80]. */
    private void toggleDetection() {
        if (detecting) {
            detecting = false;
            detectRun++;
            answer(frame(0x60, MODE_EXIT, 0, 0));
        } else {
            detecting = true;
            detectRun++;
            answer(frame(0x60, OK, 0, 0));
            captureSoon();
        }
    }

    private void captureSoon() {
        if (!detecting || (remote == null && !interference)) {
            return;
        }
        final int run = detectRun;
        final BluetoothGatt gatt = link;
        later(CAPTURE_MS, new Runnable() {
            @Override
            public void run() {
                if (!detecting || run != detectRun || !alive(gatt)) {
                    return;
                }
                if (interference) {
                    detecting = false;
                    send(gatt, notifyChar, frame(0x60, INTERFERENCE, 0, 0));
                } else if (remote != null) {
                    detecting = false;
                    for (byte[] chunk : multiFrame(remote.decodeFrame())) {
                        send(gatt, notifyChar, chunk);
                    }
                }
            }
        });
    }

    // ---- frames ----

    /** A status frame [EB cmd result third 0 v0 v1 v2 v3 crc(1..8)], v little-endian. */
    private static byte[] frame(int cmd, int result, int third, int value) {
        byte[] f = new byte[10];
        f[0] = (byte) 0xEB;
        f[1] = (byte) cmd;
        f[2] = (byte) result;
        f[3] = (byte) third;
        putInt(f, 5, value);
        f[9] = crc8(f, 1, 8);
        return f;
    }

    /** A data reply [EA, 128 bytes, crc(1..128)] in the 20-byte notifications it travels in. */
    private static byte[][] multiFrame(byte[] payload) {
        byte[] f = new byte[130];
        f[0] = (byte) 0xEA;
        System.arraycopy(payload, 0, f, 1, Math.min(payload.length, 128));
        f[129] = crc8(f, 1, 128);
        byte[][] chunks = new byte[7][];
        for (int i = 0; i < 7; i++) {
            chunks[i] = Arrays.copyOfRange(f, i * 20, Math.min(i * 20 + 20, f.length));
        }
        return chunks;
    }

    /** CRC-8, polynomial 0x07, initial value 0, as the device checks every frame. */
    static byte crc8(byte[] b, int off, int len) {
        int crc = 0;
        for (int i = off; i < off + len; i++) {
            crc ^= b[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
            }
        }
        return (byte) crc;
    }

    private static void putInt(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16);
        b[off + 3] = (byte) (v >> 24);
    }

    private static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    private static BluetoothGattCharacteristic notifying(UUID id) {
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(id,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        ch.addDescriptor(new BluetoothGattDescriptor(CCC,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return ch;
    }

    private static BluetoothGattService service(UUID id, BluetoothGattCharacteristic... chars) {
        BluetoothGattService service = new BluetoothGattService(id, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic ch : chars) {
            service.addCharacteristic(ch);
        }
        return service;
    }
}

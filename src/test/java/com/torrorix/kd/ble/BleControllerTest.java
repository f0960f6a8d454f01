package com.torrorix.kd.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCallback;
import android.os.Looper;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

import com.torrorix.kd.callback.StatusCallback;
import com.torrorix.kd.device.KdDevice;

/** The link to the KD device: connect, set up, then a query answered through the app's callbacks. */
@RunWith(RobolectricTestRunner.class)
public class BleControllerTest {
  /**
   * Every test installs its device at this address and connects to it.
   */
  private static final String ADDRESS = "20:16:05:00:00:01";

  private final List<Integer> codes = new ArrayList<>();
  private final List<Integer> percents = new ArrayList<>();
  private byte[] bytes;
  private byte tag;

  private final StatusCallback recorder = new StatusCallback() {
    @Override public void onStateChanged(byte status) {}
    @Override public void onCodeReceived(int code) { codes.add(code); }
    // binlen is recorded as the transfer percentage; the short-file test expects a single 100.
    @Override public void onListReceived(ArrayList<String> lists, int binlen) { percents.add(binlen); }
    @Override public void onBytesReceived(byte[] data) {}
    @Override public void onBytesWithTypeReceived(byte[] data, byte type) { bytes = data; tag = type; }
    @Override public void onProgress(int progress) {}
    @Override public void onError(int reason) {}
  };

  @Test
  public void connectsThenReadsTheFirmwareVersion() {
    KdDevice kd = KdDevice.install(ADDRESS);
    kd.setFirmware("01.02.00.10");
    BleController ble = BleController.getInstance(RuntimeEnvironment.getApplication());
    ble.addCallback(recorder);

    assertTrue(ble.connect(ADDRESS));
    shadowOf(Looper.getMainLooper()).idle();
    // Connecting reports codes 0 then 1; a disconnect adds 2.
    assertEquals(Arrays.asList(0, 1), codes);
    assertEquals(BleController.STATE_CONNECTED, ble.getState());

    // Command 0x20 with no payload and tag 81. The answer comes back through
    // onBytesWithTypeReceived carrying the same tag.
    ble.startTransfer((byte) 0x20, null, (short) 0, (byte) 81);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(81, tag);
    assertArrayEquals(new byte[] {0x10, 0x00, 0x02, 0x01}, bytes);
    // Removing the recorder keeps it from being called after this test.
    ble.removeCallback(recorder);
  }

  @Test
  public void aFileShorterThanOneBlockGoesOutZeroFilled() {
    KdDevice kd = KdDevice.install(ADDRESS);
    BleController ble = BleController.getInstance(RuntimeEnvironment.getApplication());
    ble.addCallback(recorder);
    ble.connect(ADDRESS);
    shadowOf(Looper.getMainLooper()).idle();

    // A 12-byte file, well under one 256-byte block.
    byte[] file = "NOTE.TXT,1\r\n".getBytes(StandardCharsets.US_ASCII);
    ble.startTransfer((byte) 13, file, (short) 0, (byte) 0);
    shadowOf(Looper.getMainLooper()).idle();
    // One block means one progress report, at 100.
    assertEquals(Arrays.asList(100), percents);
    // The device keeps the file under its name, zero-filled to the full 256-byte block;
    // Arrays.copyOf pads with zeros.
    assertArrayEquals(Arrays.copyOf(file, 256), kd.getPushedFiles().get("NOTE.TXT"));
    ble.removeCallback(recorder);
  }

  @Test
  public void disconnectTellsTheCallbacksWhenTheStackReportsTooLate() {
    KdDevice.install(ADDRESS);
    BleController ble = BleController.getInstance(RuntimeEnvironment.getApplication());
    ble.addCallback(recorder);
    ble.connect(ADDRESS);
    shadowOf(Looper.getMainLooper()).idle();

    // The stack's report of the link going down comes after the app has closed the link, so it
    // never reaches the app.
    ((ShadowBluetoothGatt) Shadow.extract(ble.gatt)).setGattCallback(new BluetoothGattCallback() {});
    // The stack's report is dropped, so the disconnected state and code 2 must come from
    // disconnect() itself.
    ble.disconnect();
    assertEquals(BleController.STATE_DISCONNECTED, ble.getState());
    assertEquals(Arrays.asList(0, 1, 2), codes);
    ble.removeCallback(recorder);
  }
}

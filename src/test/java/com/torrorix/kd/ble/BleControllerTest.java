package com.torrorix.kd.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.torrorix.kd.callback.StatusCallback;
import com.torrorix.kd.device.KdDevice;

/** The link to the KD device: connect, set up, then a query answered through the app's callbacks. */
@RunWith(RobolectricTestRunner.class)
public class BleControllerTest {
  private static final String ADDRESS = "20:16:05:00:00:01";

  private final List<Integer> codes = new ArrayList<>();
  private byte[] bytes;
  private byte tag;

  private final StatusCallback recorder = new StatusCallback() {
    @Override public void onStateChanged(byte status) {}
    @Override public void onCodeReceived(int code) { codes.add(code); }
    @Override public void onListReceived(ArrayList<String> lists, int binlen) {}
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
    assertEquals(Arrays.asList(0, 1), codes);
    assertEquals(BleController.STATE_CONNECTED, ble.getState());

    ble.startTransfer((byte) 0x20, null, (short) 0, (byte) 81);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(81, tag);
    assertArrayEquals(new byte[] {0x10, 0x00, 0x02, 0x01}, bytes);
    ble.removeCallback(recorder);
  }
}

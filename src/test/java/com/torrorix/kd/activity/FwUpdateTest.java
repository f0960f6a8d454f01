package com.torrorix.kd.activity;

import static com.torrorix.kd.activity.BluetoothSettingsTest.idle;
import static com.torrorix.kd.activity.BluetoothSettingsTest.string;
import static com.torrorix.kd.activity.BluetoothSettingsTest.text;
import static com.torrorix.kd.activity.BrandsAndRemotesTest.prefs;
import static com.torrorix.kd.activity.BrandsAndRemotesTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;
import java.time.Duration;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.torrorix.kd.R;
import com.torrorix.kd.ble.BleController;
import com.torrorix.kd.device.KdDevice;
import com.torrorix.kd.server.KdServer;

/** The system-file update of the KD device: list, download, push, reset and the check after it. */
@RunWith(RobolectricTestRunner.class)
public class FwUpdateTest {
  private KdServer server;
  private KdDevice kd;

  @Before
  public void setUp() {
    server = KdServer.start();
    // Storage is mounted and Bluetooth is on before the device is installed and linked.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    BluetoothAdapter.getDefaultAdapter().enable();
    kd = KdDevice.install("20:16:05:00:00:01");
    // The device holds the fix file the server has and an older help file; the chip list is new.
    kd.setFiles("1,3,1024,/KD_A_2_4.FIX", "2,1,512,/HELP01.TIP");
    // Saved as the device to link, so the link after the device's restart goes to this address.
    prefs().setWantConnectMacAddr(kd.getAddress());
    BleController.getInstance(RuntimeEnvironment.getApplication()).connect(kd.getAddress());
    idle();
  }

  @After
  public void tearDown() {
    server.stop();
  }

  /** The update screen with the Intent its callers give (device and server firmware versions). */
  private FwUpdateActivity update() {
    // The device runs an older firmware than the server's 02.00.00.12.
    return update("01.00.00.10");
  }

  private FwUpdateActivity update(String current) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), FwUpdateActivity.class)
        .putExtra("_currentfir", current).putExtra("_netfir", "02.00.00.12");
    FwUpdateActivity update = Robolectric.buildActivity(FwUpdateActivity.class, intent).setup().get();
    idle();
    return update;
  }

  @Test
  public void newSystemFilesAreListed() throws Exception {
    FwUpdateActivity update = update();
    assertEquals("01.00.00.10", text(update, R.id.current_firversion));
    assertEquals("02.00.00.12", text(update, R.id.new_firversion));
    waitFor(() -> update.findViewById(R.id.startUpdateBtn).isShown());
    // Count 2: the older help file and the missing chip list. The fix file already matches the
    // server.
    assertEquals(string(R.string.find_newsysfile_count) + 2, text(update, R.id.tw_info));
  }

  @Test
  public void filesAreDownloadedPushedThenTheDeviceIsResetAndChecked() throws Exception {
    kd.setFirmwareAfterUpdate("02.00.00.12");
    FwUpdateActivity update = update();
    waitFor(() -> update.findViewById(R.id.startUpdateBtn).isShown());
    update.findViewById(R.id.startUpdateBtn).performClick();
    waitFor(() -> string(R.string.fw_success).equals(text(update, R.id.tw_info)));
    // Only the two new files are pushed, the help file before the chip list.
    assertEquals(List.of("HELP01.TIP", "CHIPLIST.TXT"), List.copyOf(kd.getPushedFiles().keySet()));
    assertEquals(512, kd.getPushedFiles().get("HELP01.TIP").length);
    assertEquals("2,2,512,/HELP01.TIP", kd.getFileList().get(1));
    // The device restarts; once it is up again the screen links it and reads its version.
    assertFalse(kd.isConnected());
    // The screen waits out the restart time before it looks for the device again.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(KdDevice.REBOOT_MS));
    kd.advertise();
    idle();
    assertTrue(kd.isConnected());
    assertEquals("02.00.00.12", text(update, R.id.current_firversion));
    assertEquals(string(R.string.fw_successed), ShadowToast.getTextOfLatestToast());
    assertTrue(update.isFinishing());
  }

  @Test
  public void lowBatteryStopsTheUpdate() {
    // A 3.5 V battery is refused: the warning dialog comes up before any file is queried.
    kd.setVoltage(3.5f);
    FwUpdateActivity update = update("01.00.00.0a");
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertEquals(string(R.string.lower_voltage_info), ((TextView) dialog.findViewById(R.id.txt_msg)).getText().toString());
    dialog.findViewById(R.id.btn_pos).performClick();
    assertTrue(update.isFinishing());
    // The device was not asked for its files.
    assertTrue(kd.getCommands().stream().noneMatch(c -> c[1] == 0x40));
  }

  @Test
  public void unlinkedDeviceAndServerFailuresAreReported() throws Exception {
    // If the file list query fails, the screen reports query_failue and offers no start.
    server.failing("getsysfile");
    FwUpdateActivity update = update();
    waitFor(() -> string(R.string.query_failue).equals(text(update, R.id.tw_info)));

    // When both downloads fail, both count as failures and start stays shown so the user can try
    // again.
    server.failing("sysfile2");
    FwUpdateActivity second = update();
    waitFor(() -> second.findViewById(R.id.startUpdateBtn).isShown());
    second.findViewById(R.id.startUpdateBtn).performClick();
    waitFor(() -> (string(R.string.faile_count) + 2).equals(text(second, R.id.tw_info)));
    assertTrue(second.findViewById(R.id.startUpdateBtn).isShown());

    // With the link down, start only shows a toast and nothing reaches the device.
    kd.dropLink();
    idle();
    second.findViewById(R.id.startUpdateBtn).performClick();
    assertEquals(string(R.string.not_connected), ShadowToast.getTextOfLatestToast());
    assertTrue(kd.getPushedFiles().isEmpty());
  }

  @Test
  public void aFileTheServerDoesNotHaveIsCountedAsFailed() throws Exception {
    // One file the server lacks counts as one failure, and then no file is pushed at all.
    server.answer("sysfile2/3.", null);
    FwUpdateActivity update = update();
    waitFor(() -> update.findViewById(R.id.startUpdateBtn).isShown());
    update.findViewById(R.id.startUpdateBtn).performClick();
    waitFor(() -> (string(R.string.faile_count) + 1).equals(text(update, R.id.tw_info)));
    assertTrue(kd.getPushedFiles().isEmpty());
  }

  @Test
  public void anEmptyFileIsPushedAndRefusedByTheDevice() throws Exception {
    // An empty body is still downloaded and pushed after the help file. The device refuses it, the
    // error tip shows, and start comes back.
    server.answer("sysfile2/3.", new byte[0]);
    FwUpdateActivity update = update();
    waitFor(() -> update.findViewById(R.id.startUpdateBtn).isShown());
    update.findViewById(R.id.startUpdateBtn).performClick();
    waitFor(() -> update.findViewById(R.id.error_tipTV).isShown());
    assertEquals(List.of("HELP01.TIP"), List.copyOf(kd.getPushedFiles().keySet()));
    assertTrue(update.findViewById(R.id.startUpdateBtn).isShown());
  }
}

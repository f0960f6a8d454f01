package com.torrorix.kd.activity;

import static com.torrorix.kd.activity.BrandsAndRemotesTest.prefs;
import static com.torrorix.kd.activity.BrandsAndRemotesTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.torrorix.kd.R;
import com.torrorix.kd.device.KdDevice;
import com.torrorix.kd.server.KdServer;
import com.torrorix.kd.storage.DeviceDbHelper;

/** The Bluetooth settings: scan, pair with the password, the saved devices, connect, reconnect. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothSettingsTest {
  private static final String MAC = "20:16:05:00:00:01";
  /** The pairing password SettingForBleActivity checks. */
  static final String PASSWORD = "KEYDIY";
  private KdServer server;
  private KdDevice kd;

  @Before
  public void setUp() {
    server = KdServer.start();
    kd = KdDevice.install(MAC);
    // Bluetooth is on and the LE feature is present, so the screen scans straight away instead of
    // asking to turn Bluetooth on.
    BluetoothAdapter.getDefaultAdapter().enable();
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
  }

  @After
  public void tearDown() {
    server.stop();
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  static String string(int id) {
    return RuntimeEnvironment.getApplication().getString(id);
  }

  static String rowText(ListView list, int position, int id) {
    View row = list.getAdapter().getView(position, null, list);
    return ((TextView) row.findViewById(id)).getText().toString();
  }

  /** The settings screen as the home tab opens it; the home screen is paused behind it. */
  static SettingForBleActivity settings() {
    ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
    home.get().findViewById(R.id.Settingforble_rl).performClick();
    Intent intent = shadowOf(home.get()).getNextStartedActivity();
    // Pausing home as a real start would, so its resume logic does not run under the settings
    // screen.
    home.pause();
    return Robolectric.buildActivity(SettingForBleActivity.class, intent).setup().get();
  }

  /** Starts a search and lets the device advertise once: the list of devices found. */
  static ListView search(SettingForBleActivity settings, KdDevice kd) {
    settings.findViewById(R.id.search).performClick();
    // Discovery reports only what advertises while the scan runs. One advertisement followed by an
    // idle puts the device in the list.
    kd.advertise();
    idle();
    return (ListView) settings.findViewById(R.id.newlistView);
  }

  /** Answers the password dialog that a tap on a device found opens. */
  static void answer(String password) {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) dialog.findViewById(R.id.data_input)).setText(password);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
  }

  static void pair(SettingForBleActivity settings, KdDevice kd, String password) {
    // Position 0 is the only device found, since only one device is installed.
    search(settings, kd).performItemClick(null, 0, 0);
    answer(password);
  }

  @Test
  public void scanFindsTheDeviceAndThePasswordPairsIt() {
    SettingForBleActivity settings = settings();
    ListView found = search(settings, kd);
    assertEquals(string(R.string.stop_discover), text(settings, R.id.prompt_state));
    assertEquals(KdDevice.NAME, rowText(found, 0, R.id.device_name));
    assertEquals(MAC, rowText(found, 0, R.id.device_address));
    assertEquals(string(R.string.pair), rowText(found, 0, R.id.pair_tv));
    found.performItemClick(null, 0, 0);
    // Tapping a device stops the scan before the password is asked.
    assertEquals(string(R.string.start_discover), text(settings, R.id.prompt_state));
    // The check ignores surrounding spaces and letter case.
    answer(" keydiy ");

    assertTrue(kd.isConnected());
    assertEquals(string(R.string.connected), ShadowToast.getTextOfLatestToast());
    assertEquals(MAC, prefs().getWantConnectMacAddr());
    assertEquals(KdDevice.NAME, new DeviceDbHelper(settings).queryAllDevices().get(0).getName());
    ListView paired = (ListView) settings.findViewById(R.id.pairedlistView);
    assertEquals(1, paired.getAdapter().getCount());
    assertEquals(MAC, rowText(paired, 0, R.id.paired_device_address));
    assertEquals(string(R.string.disable), rowText(paired, 0, R.id.connect_disconnect_tv));
  }

  @Test
  public void wrongPasswordAndRefusedLinkAreReported() {
    SettingForBleActivity settings = settings();
    pair(settings, kd, "123456");
    assertEquals(string(R.string.input_error), ShadowToast.getTextOfLatestToast());
    assertFalse(kd.isConnected());
    kd.setRefuseLink(true);
    pair(settings, kd, PASSWORD);
    assertEquals(string(R.string.unable_connect_device), ShadowToast.getTextOfLatestToast());
    // A refused link leaves nothing saved: no device row and no wanted address.
    assertEquals(0, new DeviceDbHelper(settings).queryAllDevices().size());
    assertNull(prefs().getWantConnectMacAddr());
  }

  @Test
  public void savedDeviceIsLinkedAgainWhenTheScreenOpens() {
    pair(settings(), kd, PASSWORD);
    kd.dropLink();
    idle();
    assertFalse(kd.isConnected());
    SettingForBleActivity settings = settings();
    idle();
    assertTrue(kd.isConnected());
    ListView paired = (ListView) settings.findViewById(R.id.pairedlistView);
    assertEquals(string(R.string.disable), rowText(paired, 0, R.id.connect_disconnect_tv));
  }

  @Test
  public void connectButtonDropsThenLinksTheSavedDevice() {
    SettingForBleActivity settings = settings();
    pair(settings, kd, PASSWORD);
    ListView paired = (ListView) settings.findViewById(R.id.pairedlistView);
    paired.getAdapter().getView(0, null, paired).findViewById(R.id.connect_disconnect_tv).performClick();
    idle();
    assertFalse(kd.isConnected());
    assertNull(prefs().getWantConnectMacAddr());
    assertEquals(string(R.string.enable), rowText(paired, 0, R.id.connect_disconnect_tv));

    paired.getAdapter().getView(0, null, paired).findViewById(R.id.connect_disconnect_tv).performClick();
    // Connecting only starts here. The link comes up once the device advertises again.
    assertEquals(string(R.string.isconnecting), ShadowToast.getTextOfLatestToast());
    kd.advertise();
    idle();
    assertTrue(kd.isConnected());
    assertEquals(MAC, prefs().getWantConnectMacAddr());
  }

  static void tapRow(SettingForBleActivity settings, int id) {
    ListView paired = (ListView) settings.findViewById(R.id.pairedlistView);
    paired.getAdapter().getView(0, null, paired).findViewById(id).performClick();
    idle();
  }

  @Test
  public void settingsOpenForTheLinkedSavedDeviceOnly() {
    SettingForBleActivity settings = settings();
    pair(settings, kd, PASSWORD);
    tapRow(settings, R.id.settingforpaired_tv);
    Intent manage = shadowOf(settings).getNextStartedActivity();
    assertEquals(SettingForManageKDActivity.class.getName(), manage.getComponent().getClassName());
    assertEquals(KdDevice.NAME, manage.getStringExtra("paired_devicename"));
    assertEquals(MAC, manage.getStringExtra("paired_devicemacaddr"));
    kd.dropLink();
    idle();
    tapRow(settings, R.id.settingforpaired_tv);
    assertEquals(string(R.string.not_connected), ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(settings).getNextStartedActivity());
  }

  @Test
  public void deleteAsksThenForgetsAndDropsTheDevice() {
    SettingForBleActivity settings = settings();
    pair(settings, kd, PASSWORD);
    tapRow(settings, R.id.deleteofpaired_tv);
    Dialog confirm = ShadowDialog.getLatestDialog();
    assertEquals(string(R.string.delete_paired_warnning), ((TextView) confirm.findViewById(R.id.txt_msg)).getText().toString());
    confirm.findViewById(R.id.btn_pos).performClick();
    idle();
    assertFalse(kd.isConnected());
    assertNull(prefs().getWantConnectMacAddr());
    assertEquals(0, new DeviceDbHelper(settings).queryAllDevices().size());
    assertEquals(0, ((ListView) settings.findViewById(R.id.pairedlistView)).getAdapter().getCount());
  }

  @Test
  public void unseenDeviceIsSearchedFiveTimesMoreThenGivenUp() {
    SettingForBleActivity settings = settings();
    pair(settings, kd, PASSWORD);
    // The first tap drops the link and the second asks to link again. The device never advertises
    // after that.
    tapRow(settings, R.id.connect_disconnect_tv);
    tapRow(settings, R.id.connect_disconnect_tv);
    for (int i = 0; i < 5; i++) {
      // Each 6 s try without seeing the device shows the keep-on prompt, five times in all.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
      assertEquals(string(R.string.keep_kd_on), ShadowToast.getTextOfLatestToast());
    }
    // The sixth miss gives up. The further 30 s bring no new toast, so no retries follow.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    assertEquals(string(R.string.unable_connect_timeout), ShadowToast.getTextOfLatestToast());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    assertEquals(string(R.string.unable_connect_timeout), ShadowToast.getTextOfLatestToast());
    assertFalse(kd.isConnected());
  }

  /** The device's own screen, opened from the settings of the device just paired. */
  private ActivityController<SettingForManageKDActivity> manage() {
    SettingForBleActivity settings = settings();
    pair(settings, kd, PASSWORD);
    tapRow(settings, R.id.settingforpaired_tv);
    ActivityController<SettingForManageKDActivity> manage = Robolectric.buildActivity(
        SettingForManageKDActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
    // Lets the device's reply with its details reach the screen before the test reads it.
    idle();
    return manage;
  }

  static String text(Activity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  @Test
  public void deviceInfoIsReadAndNewerFirmwareOffered() throws Exception {
    kd.setDealerCode(1234);
    kd.setPoints(100, 37);
    server.answer("fireverpage", "02.1a#|".getBytes());
    SettingForManageKDActivity manage = manage().get();
    assertEquals("01.00.00.10", text(manage, R.id.firmware_version));
    assertEquals("16050001", text(manage, R.id.device_idTv));
    assertEquals("1234", text(manage, R.id.dealer_codeTv));
    // The 100 and 37 set above leave 100 - 37 = 63 points.
    assertEquals("63", text(manage, R.id.leave_pointsTv));
    assertEquals("4.1V", text(manage, R.id.powervalueTv));
    waitFor(() -> manage.findViewById(R.id.update_oad_tv).isShown());
    manage.findViewById(R.id.update_oad_tv).performClick();
    Intent update = shadowOf(manage).getNextStartedActivity();
    assertEquals(FwUpdateActivity.class.getName(), update.getComponent().getClassName());
    assertEquals("01.00.00.10", update.getStringExtra("_currentfir"));
    assertEquals("02.00.00.1a", update.getStringExtra("_netfir"));
  }

  @Test
  public void renameIsSavedAndListed() {
    SettingForManageKDActivity manage = manage().get();
    assertEquals(KdDevice.NAME, text(manage, R.id.keydiy_name));
    ((EditText) manage.findViewById(R.id.keydiy_name)).setText("  ");
    manage.findViewById(R.id.commit_btn).performClick();
    assertEquals(string(R.string.keydiy_name_isnull), ShadowToast.getTextOfLatestToast());
    assertFalse(manage.isFinishing());
    ((EditText) manage.findViewById(R.id.keydiy_name)).setText(" Shop KD ");
    manage.findViewById(R.id.commit_btn).performClick();
    assertEquals(string(R.string.keydiy_name_update_success), ShadowToast.getTextOfLatestToast());
    assertTrue(manage.isFinishing());
    ListView paired = (ListView) settings().findViewById(R.id.pairedlistView);
    assertEquals("Shop KD", rowText(paired, 0, R.id.paired_device_name));
  }

  @Test
  public void oldFirmwareUsbPowerAndADroppedLinkAreShown() throws Exception {
    kd.setFirmware("01.00.00.05");
    ActivityController<SettingForManageKDActivity> controller = manage();
    SettingForManageKDActivity manage = controller.get();
    assertEquals(string(R.string.usb_error), text(manage, R.id.powervalueTv));
    waitFor(() -> manage.findViewById(R.id.update_oad_tv).isShown());
    manage.findViewById(R.id.update_oad_tv).performClick();
    idle();
    assertEquals(string(R.string.newfw_tips_belowsix),
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_msg)).getText().toString());
    // Below that firmware the update is refused with a dialog, and no update screen starts.
    assertNull(shadowOf(manage).getNextStartedActivity());

    kd.setFirmware("01.00.00.0a");
    kd.setVoltage(2.9f);
    // Pause and resume make the screen read the device again.
    controller.pause().resume();
    idle();
    assertEquals(string(R.string.usb), text(manage, R.id.powervalueTv));

    kd.dropLink();
    idle();
    assertEquals(string(R.string.unable_connect_device), ShadowToast.getTextOfLatestToast());
    controller.pause().resume();
    // Once the link has dropped, resuming shows "disconnected" in place of the version.
    assertEquals(string(R.string.disconnected), text(manage, R.id.firmware_version));
  }
}

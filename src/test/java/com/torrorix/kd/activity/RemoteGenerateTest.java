package com.torrorix.kd.activity;

import static com.torrorix.kd.activity.BrandsAndRemotesTest.fromHome;
import static com.torrorix.kd.activity.BrandsAndRemotesTest.logIn;
import static com.torrorix.kd.activity.BrandsAndRemotesTest.next;
import static com.torrorix.kd.activity.BrandsAndRemotesTest.prefs;
import static com.torrorix.kd.activity.BrandsAndRemotesTest.tap;
import static com.torrorix.kd.activity.BrandsAndRemotesTest.waitFor;
import static com.torrorix.kd.activity.RemoteCopyTest.dialogText;
import static com.torrorix.kd.activity.RemoteCopyTest.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.torrorix.kd.R;
import com.torrorix.kd.bean.MemberInfo;
import com.torrorix.kd.ble.BleController;
import com.torrorix.kd.device.KdDevice;
import com.torrorix.kd.server.KdServer;
import com.torrorix.kd.util.AppConstants;
import com.torrorix.kd.util.HttpUtil;
import com.torrorix.kd.util.StringUtil;

/** Writing a remote of the list into the KD device from its detail screen, and reporting the use. */
@RunWith(RobolectricTestRunner.class)
public class RemoteGenerateTest {
  private KdServer server;
  private KdDevice kd;

  @Before
  public void setUp() {
    server = KdServer.start();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // The code-data folder is fixed once per JVM: other tests may have left files in it.
    File[] left = new File(AppConstants.CODE_DATA_DIR).listFiles();
    for (int i = 0; left != null && i < left.length; i++) {
      left[i].delete();
    }
    // The adapter is enabled before the device is installed and connected. The saved address is
    // what generate uses to relink, as generateLinksTheSavedDeviceFirst shows.
    BluetoothAdapter.getDefaultAdapter().enable();
    kd = KdDevice.install("20:16:05:00:00:01");
    prefs().setWantConnectMacAddr(kd.getAddress());
    BleController.getInstance(RuntimeEnvironment.getApplication()).connect(kd.getAddress());
    // This lets the connection complete before logIn and before any screen opens.
    idle();
    logIn();
  }

  @After
  public void tearDown() {
    server.stop();
  }

  /** The detail screen of a remote, opened from its brand's list. */
  private static RemoteControlDetailActivity detail(String brand, String partNo) throws Exception {
    ListBrandsActivity brands = fromHome(R.id.Remotes_rl, ListBrandsActivity.class);
    tap((ListView) brands.findViewById(R.id.listview), brand);
    ListRemoteControlsActivity remotes = next(brands, ListRemoteControlsActivity.class);
    tap((ListView) remotes.findViewById(R.id.listview), partNo);
    Intent intent = shadowOf(remotes).getNextStartedActivityForResult().intent;
    // The same start is also taken from the plain started queue. Later getNextStartedActivity
    // checks then see only what the detail screen starts, such as the null after advanced
    // settings.
    shadowOf(remotes).getNextStartedActivity();
    RemoteControlDetailActivity detail = Robolectric.buildActivity(RemoteControlDetailActivity.class, intent).setup().get();
    waitFor(() -> detail.findViewById(R.id.loading).getVisibility() == View.GONE);
    return detail;
  }

  /** Generate: the remote's .bin is downloaded first, then the sheet of generation modes shows. */
  private static void generate(RemoteControlDetailActivity detail) throws Exception {
    detail.findViewById(R.id.generate_btn).performClick();
    idle();
    // Generating first offers to download the .bin, and the mode sheet appears only after the
    // download.
    assertEquals(detail.getString(R.string.EC_DOWN_BIN), dialogText(R.id.txt_msg));
    ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
    waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.wriedgeneration_rl) != null);
  }

  private static void row(int id) {
    // Idling lets the click's posted work run before the next check.
    ShadowDialog.getLatestDialog().findViewById(id).performClick();
    idle();
  }

  private static byte[] bin(int keyId) throws Exception {
    // Code files are named by key id: TY-315-3B is 101 and TY-433-4B is 102.
    return Files.readAllBytes(new File(AppConstants.CODE_DATA_DIR, keyId + ".bin").toPath());
  }

  private static void succeeds(RemoteControlDetailActivity detail) throws Exception {
    waitFor(() -> detail.getString(R.string.EC_PRODUCT_SUCCESS).equals(dialogText(R.id.txt_msg)));
  }

  @Test
  public void wiredGenerationWritesTheSecureRemoteAndReportsTheUse() throws Exception {
    RemoteControlDetailActivity detail = detail("丰田", "TY-433-4B");
    generate(detail);
    row(R.id.wriedgeneration_rl);
    succeeds(detail);
    byte[] bin = bin(102);
    assertEquals(4096, bin.length);
    assertArrayEquals(bin, kd.getLastBin());
    // Each mode writes with its own param: wired 0xBB, wireless 0x3B, direct copy 0xAA.
    assertEquals(0xBB, kd.getLastBinParam());
    // A secure-mode remote also sends its 40 bytes from 3860 after the request.
    assertArrayEquals(Arrays.copyOfRange(bin, 3860, 3900), kd.getSecureTail());
    // One generation uses one point.
    assertEquals(1, kd.getPointsUsed());
    // The use is reported to the server with a check code, under the user's server id.
    waitFor(() -> HttpUtil.get(server.url() + "/mobileKD/MobileUseKey.aspx?UseType=0&UserID=22").startsWith("102,"));
    // and, once the server has answered, nothing is left to report.
    waitFor(() -> "".equals(prefs().getMatRemote()));
  }

  @Test
  public void wirelessGenerationSearchesForTheWirelessKd() throws Exception {
    RemoteControlDetailActivity detail = detail("丰田", "TY-315-3B");
    generate(detail);
    row(R.id.wriedlessgeneration_rl);
    // 1.1 s of looper time after each change of the wireless KD's state lets the search see it. It
    // is not found, then found and waiting for a key press, then both flags are set.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    assertTrue(dialogText(R.id.txt_msg).startsWith(detail.getString(R.string.cannot_find_kd_nfc)));
    kd.setWirelessKd(true, false);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    assertEquals(detail.getString(R.string.find_kd_nfc), dialogText(R.id.txt_title));
    assertEquals(detail.getString(R.string.press_key_nfckd), dialogText(R.id.txt_msg));
    kd.setWirelessKd(true, true);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    succeeds(detail);
    assertEquals(0x3B, kd.getLastBinParam());
    assertArrayEquals(bin(101), kd.getLastBin());
  }

  @Test
  public void directCopyLoadsTheRemoteThenOpensTheAnalogPhones() throws Exception {
    kd.setFirmware("01.00.00.0a");
    RemoteControlDetailActivity detail = detail("丰田", "TY-315-3B");
    generate(detail);
    row(R.id.analogphones_rl);
    waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
    assertEquals(AnalogPhonesActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    assertEquals(0xAA, kd.getLastBinParam());
    assertArrayEquals(bin(101), kd.getLastBin());
  }

  @Test
  public void advancedSettingsWriteTheChosenFrequency() throws Exception {
    RemoteControlDetailActivity detail = detail("丰田", "TY-315-3B");
    generate(detail);
    row(R.id.advancedsettings_rl);
    ShadowActivity.IntentForResult started = shadowOf(detail).getNextStartedActivityForResult();
    assertEquals(FrequencyUpdateActivity.class.getName(), started.intent.getComponent().getClassName());
    // 315.00 MHz reaches the screen as 315000000 Hz. The delta of 1 absorbs float rounding.
    assertEquals(315000000f, started.intent.getFloatExtra("_frequency", 0), 1);
    FrequencyUpdateActivity frequency = Robolectric.buildActivity(FrequencyUpdateActivity.class, started.intent).setup().get();
    ((EditText) frequency.findViewById(R.id.frequency_edT)).setText("314.9");
    frequency.findViewById(R.id.commit_btn).performClick();
    shadowOf(detail).receiveResult(started.intent, shadowOf(frequency).getResultCode(), shadowOf(frequency).getResultIntent());
    idle();
    row(R.id.wriedgeneration_rl);
    succeeds(detail);
    // 314.9 MHz is written as the float 314900000 at byte 3906 of the bin sent to the device.
    assertEquals(314900000f, StringUtil.bytesToFloat(kd.getLastBin(), 3906), 1);
  }

  @Test
  public void remotesWithoutFrequencyMarkOrAppDataAreHandledApart() throws Exception {
    RemoteControlDetailActivity detail = detail("本田", "HD-313-3B");
    generate(detail);
    // HD-313-3B has no frequency mark, so advanced settings are greyed out and start nothing.
    assertEquals(detail.getColor(R.color.gray),
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.advancedsettingsTv)).getCurrentTextColor());
    row(R.id.advancedsettings_rl);
    assertNull(shadowOf(detail).getNextStartedActivity());

    detail = detail("丰田", "TY-315-2R");
    detail.findViewById(R.id.generate_btn).performClick();
    idle();
    // TY-315-2R has no app data, so generation is left to the PC and nothing reaches the device.
    assertEquals(detail.getString(R.string.MakeKDByPC), dialogText(R.id.txt_msg));
    assertNull(kd.getLastBin());
  }

  @Test
  public void remoteWithoutAVersionIsLeftToThePc() throws Exception {
    Intent intent = detail("丰田", "TY-315-3B").getIntent();
    ((MemberInfo) intent.getSerializableExtra("rcontrolbeantag")).setKdVersion("");
    RemoteControlDetailActivity detail = Robolectric.buildActivity(RemoteControlDetailActivity.class, intent).setup().get();
    waitFor(() -> detail.findViewById(R.id.loading).getVisibility() == View.GONE);
    // An empty version shows as an error and also sends generation to the PC.
    assertEquals(detail.getString(R.string.kdVer_error), ((TextView) detail.findViewById(R.id.kdVerStyle_tv)).getText().toString());
    detail.findViewById(R.id.generate_btn).performClick();
    idle();
    assertEquals(detail.getString(R.string.MakeKDByPC), dialogText(R.id.txt_msg));
    assertNull(kd.getLastBin());
  }

  @Test
  public void codeFileArrivingAfterTheScreenIsLeftOpensNothing() throws Exception {
    RemoteControlDetailActivity detail = detail("丰田", "TY-315-3B");
    detail.findViewById(R.id.generate_btn).performClick();
    idle();
    ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
    // The screen is left while the download runs.
    detail.findViewById(R.id.backid).performClick();
    waitFor(() -> new File(AppConstants.CODE_DATA_DIR, "101.bin").length() == 4096);
    // Once the file is complete, the pause gives the download's result time to be posted, and idle
    // runs it. The mode sheet must not show.
    Thread.sleep(300);
    idle();
    assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.wriedgeneration_rl));
  }

  @Test
  public void damagedCodeFileIsDownloadedAgain() throws Exception {
    new File(AppConstants.CODE_DATA_DIR).mkdirs();
    // A 100-byte file is shorter than the 4096 a complete one has. It is refused with a toast and
    // downloaded again.
    Files.write(new File(AppConstants.CODE_DATA_DIR, "101.bin").toPath(), new byte[100]);
    RemoteControlDetailActivity detail = detail("丰田", "TY-315-3B");
    detail.findViewById(R.id.generate_btn).performClick();
    assertEquals(detail.getString(R.string.EC_ERROR_KDBIN), ShadowToast.getTextOfLatestToast());
    idle();
    assertEquals(detail.getString(R.string.EC_DOWN_BIN), dialogText(R.id.txt_msg));
    ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
    waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.wriedgeneration_rl) != null);
    assertEquals(4096, bin(101).length);
  }

  @Test
  public void codeFileTheServerDoesNotHaveIsReportedNotDownloaded() throws Exception {
    // With no file on the server the download fails, and no partial file is left behind.
    server.answer("/codedata/101.bin", null);
    RemoteControlDetailActivity detail = detail("丰田", "TY-315-3B");
    detail.findViewById(R.id.generate_btn).performClick();
    idle();
    ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
    waitFor(() -> detail.getString(R.string.EC_ERROR_DOWN_KDBIN).equals(ShadowToast.getTextOfLatestToast()));
    assertFalse(new File(AppConstants.CODE_DATA_DIR, "101.bin").exists());
  }

  @Test
  public void generateLinksTheSavedDeviceFirst() throws Exception {
    RemoteControlDetailActivity detail = detail("丰田", "TY-315-3B");
    kd.dropLink();
    idle();
    // With the link down and no saved address, generate sends the user to the Bluetooth settings.
    prefs().setWantConnectMacAddr(null);
    detail.findViewById(R.id.generate_btn).performClick();
    assertEquals(detail.getString(R.string.current_isdisconnect), ShadowToast.getTextOfLatestToast());
    assertEquals(SettingForBleActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

    // With the address saved, generate reconnects first. The download offer follows once the
    // device advertises and links.
    prefs().setWantConnectMacAddr(kd.getAddress());
    detail.findViewById(R.id.generate_btn).performClick();
    assertEquals(detail.getString(R.string.isconnecting), ShadowToast.getTextOfLatestToast());
    kd.advertise();
    idle();
    assertTrue(kd.isConnected());
    assertEquals(detail.getString(R.string.EC_DOWN_BIN), dialogText(R.id.txt_msg));
  }

  @Test
  public void deviceRefusalIsShown() throws Exception {
    // With these point values the device refuses the write. An error dialog shows and nothing is
    // written.
    kd.setPoints(5, 5);
    RemoteControlDetailActivity detail = detail("丰田", "TY-315-3B");
    generate(detail);
    row(R.id.wriedgeneration_rl);
    waitFor(() -> detail.getString(R.string.EC_FILD_LIC_POINT_LESS).equals(dialogText(R.id.txt_msg)));
    assertEquals(detail.getString(R.string.error), dialogText(R.id.txt_title));
    assertNull(kd.getLastBin());
  }

  @Test
  public void directCopyOnOlderFirmwareOffersTheUpdate() throws Exception {
    kd.setFirmware("01.00.00.08");
    server.answer("fireverpage", "02.1a#|".getBytes());
    RemoteControlDetailActivity detail = detail("丰田", "TY-315-3B");
    generate(detail);
    row(R.id.analogphones_rl);
    assertEquals(detail.getString(R.string.fwforcopymake), dialogText(R.id.txt_msg));
    ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
    waitFor(() -> detail.getString(R.string.newfw_tips).equals(dialogText(R.id.txt_msg)));
    ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
    Intent update = shadowOf(detail).getNextStartedActivity();
    assertEquals(FwUpdateActivity.class.getName(), update.getComponent().getClassName());
    assertEquals("01.00.00.08", update.getStringExtra("_currentfir"));
    assertEquals("02.00.00.1a", update.getStringExtra("_netfir"));
    // Offering the update writes nothing to the device.
    assertNull(kd.getLastBin());
  }
}

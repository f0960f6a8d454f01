package com.torrorix.kd.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.torrorix.kd.R;
import com.torrorix.kd.activity.*;
import com.torrorix.kd.ble.BleController;
import com.torrorix.kd.device.KdDevice;
import com.torrorix.kd.server.KdServer;
import com.torrorix.kd.storage.SettingsPrefs;

/** The main screen's tabs and their jobs, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabsTest {
  private KdServer server;
  private MainActivity main;

  @Before
  public void setUp() {
    server = KdServer.start();
    // Each test starts with the device controller reset and the Bluetooth adapter on, since the
    // firmware check connects.
    KdDevice.resetController();
    BluetoothAdapter.getDefaultAdapter().enable();
  }

  @After
  public void tearDown() {
    server.stop();
  }

  /**
   * Polls up to 500 times, 10 ms apart (about 5 s), running main-looper tasks in between so
   * results posted by background work are delivered. It fails with "timed out" if the condition
   * never holds.
   */
  static void waitFor(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue("timed out", done.getAsBoolean());
  }

  private void tab(int id) {
    main.findViewById(id).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * getNextStartedActivity takes the intent off the queue, so consecutive calls each see only the
   * screen their own click opened.
   */
  private void assertOpens(int id, Class<? extends Activity> screen) {
    main.findViewById(id).performClick();
    Intent next = shadowOf(main).getNextStartedActivity();
    assertEquals(screen.getName(), next.getComponent().getClassName());
  }

  private SettingsPrefs prefs() {
    return new SettingsPrefs(RuntimeEnvironment.getApplication(), "torrorix_kdcn_saveUser");
  }

  @Test
  public void homeEntriesOpenTheirScreens() {
    main = Robolectric.setupActivity(MainActivity.class);
    assertOpens(R.id.Remotes_rl, ListBrandsActivity.class);
    assertOpens(R.id.remotesearch_rl, SearchRemotesBeforeActivity.class);
    assertOpens(R.id.Copymakenew_rl, DisclaimerCopyorMakeNewActivity.class);
    assertOpens(R.id.Products_rl, KdNewProductGroupActivity.class);
    assertOpens(R.id.Videocenter_rl, KdVideoCenterActivity.class);
    assertOpens(R.id.Contantsus_rl, ContactUsActivity.class);
    assertOpens(R.id.MsgCenter_rl, PushMsgShowActivity.class);
    assertOpens(R.id.Burnrecord_rl, GenerateHistoryActivity.class);
    assertOpens(R.id.woshare_rl, ShareAppActivity.class);
    assertOpens(R.id.link_friend_rl, LinksForfriendsActivity.class);
    assertOpens(R.id.Settingforble_rl, SettingForBleActivity.class);
    // No device saved yet: frequency detection asks for one first.
    assertOpens(R.id.Fredete_rl, SettingForBleActivity.class);
  }

  @Test
  public void firmwareCheckOffersTheNewerFirmware() throws Exception {
    KdDevice kd = KdDevice.install("20:16:05:00:00:01");
    kd.setFirmware("01.02.00.10");
    server.answer("fireverpage", "02.1a#|".getBytes());
    // The device is connected before the main screen opens, so the check runs against this
    // device's firmware.
    BleController.getInstance(RuntimeEnvironment.getApplication()).connect(kd.getAddress());
    shadowOf(Looper.getMainLooper()).idle();
    main = Robolectric.setupActivity(MainActivity.class);
    // The offer arrives after the server query in the background, so the test waits for the
    // dialog.
    waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertEquals(main.getString(R.string.findnewfw), ((TextView) dialog.findViewById(R.id.txt_title)).getText().toString());
    dialog.findViewById(R.id.btn_pos).performClick();
    Intent next = shadowOf(main).getNextStartedActivity();
    assertEquals(FwUpdateActivity.class.getName(), next.getComponent().getClassName());
    assertEquals("01.02.00.10", next.getStringExtra("_currentfir"));
    assertEquals("02.02.00.1a", next.getStringExtra("_netfir"));
  }

  @Test
  public void homeBannerFollowsTheServersAppData() throws Exception {
    main = Robolectric.setupActivity(MainActivity.class);
    // The saved record (id 10) differs from the server's (5): the new record is kept.
    waitFor(() -> prefs().getIndexBigPic().startsWith("5,"));
    // The cache entry is the String hashCode of the server's picture URL, in decimal.
    assertEquals(String.valueOf("http://203.0.113.8:8088/mobileKD/kdImg/AppData/5.png".hashCode()),
        prefs().getIndexPicCache());
  }

  @Test
  public void mainTitleIsChangedOnItsOwnScreen() {
    main = Robolectric.setupActivity(MainActivity.class);
    assertOpens(R.id.maintitle_tv, ChangeMainTitleActivity.class);
    // The title screen is built on its own. Its result is then handed to the main screen as the
    // answer to the request the title click made.
    ChangeMainTitleActivity change = Robolectric.setupActivity(ChangeMainTitleActivity.class);
    ((EditText) change.findViewById(R.id.maintitle_edit)).setText("My shop");
    change.findViewById(R.id.determine_btn).performClick();
    // Code 1 is what the title screen returns on confirm, and the code the main screen acts on.
    assertEquals(1, shadowOf(change).getResultCode());
    shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, 1, new Intent());
    assertEquals("My shop", ((TextView) main.findViewById(R.id.maintitle_tv)).getText().toString());
  }

  @Test
  public void advertsCycleAndOpenInTheBrowser() throws Exception {
    main = Robolectric.setupActivity(MainActivity.class);
    tab(R.id.config_rb);
    ViewPager pager = (ViewPager) main.findViewById(R.id.adv_pager);
    // The adverts load in the background; the pager has no pages until they arrive.
    waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 0);
    View page = pager.getChildAt(0);
    page.performClick();
    Intent next = shadowOf(main).getNextStartedActivity();
    assertEquals(KdBrowsersActivity.class.getName(), next.getComponent().getClassName());
    assertTrue(next.getStringExtra("url").endsWith(".html"));
  }

  @Test
  public void dataEntriesOpenTheirScreens() {
    main = Robolectric.setupActivity(MainActivity.class);
    tab(R.id.config_rb);
    assertOpens(R.id.offlinedown_ll, DownloadAllRCDataActivity.class);
    assertOpens(R.id.lasthistory_ll, HistoryDataUpdateActivity.class);
  }

  @Test
  public void discoveryEntriesOpenTheirScreens() {
    main = Robolectric.setupActivity(MainActivity.class);
    tab(R.id.discovery_rb);
    assertOpens(R.id.newproduct_ll, KdNewProductGroupActivity.class);
    assertOpens(R.id.videocenter_ll, KdVideoCenterActivity.class);
    assertOpens(R.id.supportcenter_ll, SupportCentersActivity.class);
    assertOpens(R.id.bluetoothset_rl, SettingForBleActivity.class);
  }

  @Test
  public void moreEntriesOpenTheirScreens() {
    main = Robolectric.setupActivity(MainActivity.class);
    tab(R.id.more_rb);
    assertOpens(R.id.login_tv, LoginActivity.class);
    assertOpens(R.id.setting_ll, GeneralSettingsActivity.class);
    assertOpens(R.id.burnrecord_ll, GenerateHistoryActivity.class);
    assertOpens(R.id.pushmsgshow_ll, PushMsgShowActivity.class);
    assertOpens(R.id.shareapp_ll, ShareAppActivity.class);
    assertOpens(R.id.about_ll, AboutActivity.class);
  }

  @Test
  public void loggedInUserIsShownAndLogsOut() {
    SettingsPrefs prefs = prefs();
    prefs.setLoginName("demo");
    prefs.setLoginUserId("demo");
    prefs.setLoginPwd("123456");
    // After logout the user id reads null and this tag reads -1.
    prefs.setLoginUserIdServerTag(22);
    main = Robolectric.setupActivity(MainActivity.class);
    tab(R.id.more_rb);
    TextView name = (TextView) main.findViewById(R.id.user_name_tv);
    assertTrue(name.isShown());
    assertEquals("demo", name.getText().toString());
    main.findViewById(R.id.exit_ll).performClick();
    // The logout dialog appears only after the posted work runs.
    shadowOf(Looper.getMainLooper()).idle();
    Dialog dialog = ShadowDialog.getLatestDialog();
    dialog.findViewById(R.id.btn_pos).performClick();
    assertEquals(null, prefs.getLoginUserId());
    assertEquals(-1, prefs.getLoginUserIdServerTag());
    assertTrue(main.findViewById(R.id.login_tv).isShown());
  }

  @Test
  public void updateCheckSaysThereIsNoNewVersion() {
    main = Robolectric.setupActivity(MainActivity.class);
    tab(R.id.more_rb);
    main.findViewById(R.id.update_app_rl).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Context context = RuntimeEnvironment.getApplication();
    // With the server's default answer, the check reports that there is no newer version.
    assertEquals(context.getString(R.string.no_newapk), ShadowToast.getTextOfLatestToast());
  }
}

package com.torrorix.kd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.torrorix.kd.R;
import com.torrorix.kd.server.KdServer;
import com.torrorix.kd.storage.SettingsPrefs;
import com.torrorix.kd.util.HttpUtil;
import com.umeng.comm.core.beans.CommConfig;
import com.umeng.comm.core.utils.CommonUtils;
import com.umeng.comm.ui.imagepicker.activities.SettingActivity;

/** The account screens reached from the Me tab: login, register, generation history, settings. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
  private KdServer server;
  private ActivityController<MainActivity> mainScreen;
  private MainActivity main;

  @Before
  public void setUp() {
    server = KdServer.start();
  }

  @After
  public void tearDown() {
    // Signs out of the community, so a test that signs in, such as the register test, leaves no
    // signed-in user behind for the next one.
    CommonUtils.logout();
    server.stop();
  }

  /**
   * Polls for up to about 5 s (500 turns of 10 ms). Each turn runs the main looper, so results
   * posted from network threads are applied. The final assert fails the test if the condition
   * never held.
   */
  private static void waitFor(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue("timed out", done.getAsBoolean());
  }

  /**
   * The file the app keeps the logged-in user in. Its fields are the ones the login tests check.
   */
  private static SettingsPrefs prefs() {
    return new SettingsPrefs(RuntimeEnvironment.getApplication(), "torrorix_kdcn_saveUser");
  }

  private static String toast() {
    return ShadowToast.getTextOfLatestToast();
  }

  private static String text(Activity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  private static void type(Activity a, int id, String text) {
    ((EditText) a.findViewById(id)).setText(text);
  }

  /** Clicks a view and starts the screen it opens, with the intent it was given. */
  private static <T extends Activity> T open(Activity from, int id, Class<T> screen) {
    from.findViewById(id).performClick();
    Intent next = shadowOf(from).getNextStartedActivity();
    // Checks which screen was started before building it, so a click that opens some other screen
    // fails here.
    assertEquals(screen.getName(), next.getComponent().getClassName());
    return Robolectric.buildActivity(screen, next).setup().get();
  }

  /** The Me tab of the main screen. */
  private MainActivity meTab() {
    mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
    main = mainScreen.get();
    main.findViewById(R.id.more_rb).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    return main;
  }

  /**
   * Writes what a successful login leaves behind, without going through the login screen. The
   * server tag 22 is the user id that generated() records remotes for.
   */
  private static void logInAsDemo() {
    SettingsPrefs prefs = prefs();
    prefs.setLoginName("demo");
    prefs.setLoginUserId("demo");
    prefs.setLoginPwd("123456");
    prefs.setLoginUserType(0);
    prefs.setLoginUserIdServerTag(22);
  }

  /** Records on the server that the user with this server id generated the remote, as the app reports it. */
  private void generated(String userId, String keyId) {
    // The server answers the check code as "code#|"; the separator is stripped before the code is
    // sent back. "0#|" is the success reply.
    String base = server.url() + "/mobileKD/";
    String code = HttpUtil.get(base + "getchkcode.aspx?UserID=" + userId + "&KeyID=" + keyId).replace("#|", "");
    assertEquals("0#|", HttpUtil.post(base + "editUseKeyLst.aspx", Arrays.asList(
        new BasicNameValuePair("UserID", userId), new BasicNameValuePair("chkCode", code),
        new BasicNameValuePair("iOS", "0"), new BasicNameValuePair("UserNick", ""),
        new BasicNameValuePair("icoLink", ""), new BasicNameValuePair("KeyIDLst", keyId))));
  }

  @Test
  public void accountLoginSavesTheUser() throws Exception {
    LoginActivity login = open(meTab(), R.id.login_tv, LoginActivity.class);
    type(login, R.id.login_nickname_et, "demo");
    type(login, R.id.login_pwd_et, "123456");
    login.findViewById(R.id.login_btn).performClick();
    // The login screen closes itself only once the server's answer has been handled, so finishing
    // marks the end of the round trip.
    waitFor(login::isFinishing);
    assertEquals(login.getString(R.string.login_success), toast());
    SettingsPrefs prefs = prefs();
    assertEquals("demo", prefs.getLoginName());
    assertEquals("demo", prefs.getLoginUserId());
    assertEquals("123456", prefs.getLoginPwd());
    assertEquals(0, prefs.getLoginUserType());
    assertEquals(22, prefs.getLoginUserIdServerTag());
    // Back on the Me tab the user's name replaces the login entry.
    mainScreen.pause().resume();
    assertEquals("demo", text(main, R.id.user_name_tv));
  }

  @Test
  public void loginRefusesEmptyFieldsUnknownAccountAndWrongPassword() throws Exception {
    LoginActivity login = open(meTab(), R.id.login_tv, LoginActivity.class);
    type(login, R.id.login_nickname_et, "demo");
    login.findViewById(R.id.login_btn).performClick();
    // With the password empty, the check happens before any request, so the toast is there at
    // once.
    assertEquals(login.getString(R.string.input_not_null), toast());
    // A wrong password that starts with the right one, then a separator.
    type(login, R.id.login_pwd_et, "123456&x");
    login.findViewById(R.id.login_btn).performClick();
    waitFor(() -> login.getString(R.string.login_namepwd_error).equals(toast()));
    type(login, R.id.login_nickname_et, "nobody");
    login.findViewById(R.id.login_btn).performClick();
    waitFor(() -> login.getString(R.string.login_name_noexit).equals(toast()));
    // After a failed login the screen stays open and no user is saved.
    assertTrue(!login.isFinishing());
    assertNull(prefs().getLoginUserId());
  }

  @Test
  public void qqAndWechatSignInReportNoAccount() {
    LoginActivity login = open(meTab(), R.id.login_tv, LoginActivity.class);
    for (int id : new int[] { R.id.login_qq, R.id.login_wechat }) {
      ShadowToast.reset();
      login.findViewById(id).performClick();
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(login.getString(R.string.auth_error), toast());
    }
    assertNull(prefs().getLoginUserId());
  }

  @Test
  public void registerCreatesTheAccountAndLogsIn() throws Exception {
    LoginActivity login = open(meTab(), R.id.login_tv, LoginActivity.class);
    RegisterActivity register = open(login, R.id.goto_register, RegisterActivity.class);
    // Opening the register screen closes the login screen. That is why Back from registering
    // starts login again instead of returning to it.
    assertTrue(login.isFinishing());
    type(register, R.id.nickname_ET, "alice");
    type(register, R.id.pwd_1_et, "my secret&1");
    type(register, R.id.pwd_2_et, "my secret&1");
    register.findViewById(R.id.register_btn).performClick();
    waitFor(register::isFinishing);
    assertEquals(register.getString(R.string.login_success), toast());
    SettingsPrefs prefs = prefs();
    assertEquals("alice", prefs.getLoginName());
    assertEquals("my secret&1", prefs.getLoginPwd());
    // The server's new id, which the login that follows the registration returned.
    assertEquals(23, prefs.getLoginUserIdServerTag());
    // and signed into the community, as the login screen does.
    assertTrue(CommonUtils.isLogin(register));
  }

  @Test
  public void registerRefusesEmptyFieldsMismatchAndAnExistingAccount() throws Exception {
    LoginActivity login = open(meTab(), R.id.login_tv, LoginActivity.class);
    RegisterActivity register = open(login, R.id.goto_register, RegisterActivity.class);
    type(register, R.id.nickname_ET, "demo");
    type(register, R.id.pwd_1_et, "123456");
    register.findViewById(R.id.register_btn).performClick();
    assertEquals(register.getString(R.string.input_not_null), toast());
    type(register, R.id.pwd_2_et, "1234567");
    register.findViewById(R.id.register_btn).performClick();
    assertEquals(register.getString(R.string.twopwd_notmatch), toast());
    type(register, R.id.pwd_2_et, "123456");
    register.findViewById(R.id.register_btn).performClick();
    waitFor(() -> register.getString(R.string.register_name_exist).equals(toast()));
    assertNull(prefs().getLoginUserId());
    // Back returns to the login screen.
    register.findViewById(R.id.backid).performClick();
    assertEquals(LoginActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void historyCountsAndListsTheUsersGeneratedRemotes() throws Exception {
    // Both remotes are recorded today, so they count towards today, this week and this month: 2 in
    // each.
    generated("22", "101");
    generated("22", "201");
    logInAsDemo();
    GenerateHistoryActivity history = open(meTab(), R.id.burnrecord_ll, GenerateHistoryActivity.class);
    waitFor(() -> text(history, R.id.count_monthTv).equals("2"));
    assertEquals("2", text(history, R.id.count_todayTv));
    assertEquals("2", text(history, R.id.count_weekTv));
    assertEquals("2", text(history, R.id.today_conclusionTv));
    assertEquals("demo", text(history, R.id.userTv));
    // Two today: the first of the four levels.
    assertEquals(R.drawable.leve1, shadowOf(((ImageView) history.findViewById(R.id.leve_iv)).getDrawable()).getCreatedFromResId());

    // A remote generated since: the week's list shows it, and back brings its size to the count.
    generated("22", "301");
    history.findViewById(R.id.thisweek_rl).performClick();
    // The week list is started for a result. Robolectric does not pass that result between
    // separately built screens, so receiveResult hands it back below.
    IntentForResult started = shadowOf(history).getNextStartedActivityForResult();
    DisplayRCGenerateHistory list = Robolectric.buildActivity(DisplayRCGenerateHistory.class, started.intent).setup().get();
    assertEquals(list.getString(R.string.thisweek), text(list, R.id.title_tv));
    ListView rows = (ListView) list.findViewById(R.id.mylistview);
    // Header and footer views are not counted, so exactly the three recorded remotes must be in
    // the adapter.
    waitFor(() -> rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount() == 3);
    View newest = rows.getAdapter().getView(rows.getHeaderViewsCount(), null, rows);
    assertEquals("BM-868-4F", ((TextView) newest.findViewById(R.id.partNo_title)).getText().toString());
    assertEquals("Android", ((TextView) newest.findViewById(R.id.os_title)).getText().toString());
    list.onBackPressed();
    // Only the week count is refreshed from the list's result. Today's count keeps the value read
    // when the screen opened, so it stays 2 although three remotes now exist.
    shadowOf(history).receiveResult(started.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    assertEquals("3", text(history, R.id.count_weekTv));
    assertEquals("2", text(history, R.id.count_todayTv));
  }

  @Test
  public void historyAsksToLogInFirst() {
    GenerateHistoryActivity history = open(meTab(), R.id.burnrecord_ll, GenerateHistoryActivity.class);
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertEquals(history.getString(R.string.no_login_mat), ((TextView) dialog.findViewById(R.id.txt_msg)).getText().toString());
    // While the login dialog is up, the rows open nothing.
    history.findViewById(R.id.today_rl).performClick();
    assertNull(shadowOf(history).getNextStartedActivity());
    dialog.findViewById(R.id.btn_pos).performClick();
    assertTrue(history.isFinishing());
  }

  @Test
  public void rankingListsUsersByGeneratedRemotes() throws Exception {
    generated("22", "101");
    logInAsDemo();
    GenerateHistoryActivity history = open(meTab(), R.id.burnrecord_ll, GenerateHistoryActivity.class);
    MatLeaderBoardActivity ranking = open(history, R.id.MATCN_rl, MatLeaderBoardActivity.class);
    ListView rows = (ListView) ranking.findViewById(R.id.mylistview);
    // Waits until at least one data row is there beyond the header.
    waitFor(() -> rows.getAdapter().getCount() > rows.getHeaderViewsCount());
    View row = rows.getAdapter().getView(rows.getHeaderViewsCount(), null, rows);
    assertEquals("1", ((TextView) row.findViewById(R.id.No_tv)).getText().toString());
    assertEquals("demo", ((TextView) row.findViewById(R.id.Name_title)).getText().toString());
    assertEquals("1", ((TextView) row.findViewById(R.id.matCountTv)).getText().toString());
  }

  @Test
  public void helpCentreOpensFromSettingsAndHistory() {
    GeneralSettingsActivity settings = open(meTab(), R.id.setting_ll, GeneralSettingsActivity.class);
    HelpCenterActivity help = open(settings, R.id.helpcenter_rl, HelpCenterActivity.class);
    assertTrue(help.findViewById(R.id.backid).isShown());
    // Logging in afterwards lets the history screen open fully. It is opened from the same main
    // screen, without building it again.
    logInAsDemo();
    GenerateHistoryActivity history = open(main, R.id.burnrecord_ll, GenerateHistoryActivity.class);
    open(history, R.id.warnning_iv, HelpCenterActivity.class);
  }

  @Test
  public void settingsShowAndClearTheImageCache() throws Exception {
    // Once the home banner is in the image cache, the cache holds one 2 KB image.
    meTab();
    ImageLoader images = ImageLoader.getInstance();
    // Waiting until the banner has been cached means its download cannot land after the clear and
    // change the size. The clear then leaves only the 2048-byte file written next.
    waitFor(() -> images.getDiskCache().get("http://203.0.113.8:8088/mobileKD/kdImg/AppData/5.png") != null);
    images.clearDiskCache();
    try (FileOutputStream out = new FileOutputStream(new File(images.getDiskCache().getDirectory(), "cached.png"))) {
      out.write(new byte[2048]);
    }
    GeneralSettingsActivity settings = open(main, R.id.setting_ll, GeneralSettingsActivity.class);
    // 2048 bytes / 1024 = 2.00 KB.
    assertEquals("2.00KB", text(settings, R.id.cache_size));
    settings.findViewById(R.id.clear_rl).performClick();
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertEquals(settings.getString(R.string.clearpic), ((TextView) dialog.findViewById(R.id.txt_msg)).getText().toString());
    dialog.findViewById(R.id.btn_pos).performClick();
    assertEquals("0B", text(settings, R.id.cache_size));
  }

  @Test
  public void settingsBluetoothEntryAsksToTurnBluetoothOnFirst() {
    GeneralSettingsActivity settings = open(meTab(), R.id.setting_ll, GeneralSettingsActivity.class);
    // With Bluetooth off, the entry asks for it to be turned on with request code 4 and opens
    // nothing else.
    BluetoothAdapter.getDefaultAdapter().disable();
    settings.findViewById(R.id.bluetoothset_rl).performClick();
    IntentForResult enable = shadowOf(settings).getNextStartedActivityForResult();
    assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
    assertEquals(4, enable.requestCode);
    BluetoothAdapter.getDefaultAdapter().enable();
    settings.findViewById(R.id.bluetoothset_rl).performClick();
    assertEquals(SettingForBleActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void settingsCommunityEntryNeedsACommunityUser() {
    GeneralSettingsActivity settings = open(meTab(), R.id.setting_ll, GeneralSettingsActivity.class);
    settings.findViewById(R.id.Settingforcommuntity_rl).performClick();
    assertEquals(settings.getString(R.string.comuntity_isoutlogin), toast());
    assertNull(shadowOf(settings).getNextStartedActivity());
    // Any id on the community's logged-in user is enough to open the community settings.
    CommConfig.getConfig().loginedUser.id = "u1";
    settings.findViewById(R.id.Settingforcommuntity_rl).performClick();
    Intent next = shadowOf(settings).getNextStartedActivity();
    assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
    assertEquals(GeneralSettingsActivity.class.getName(), next.getStringExtra("type_class"));
  }
}

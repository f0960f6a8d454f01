package com.torrorix.kd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import com.torrorix.kd.R;
import com.torrorix.kd.application.MApplication;
import com.torrorix.kd.bean.MemberInfo;
import com.torrorix.kd.server.KdServer;
import com.torrorix.kd.storage.BrandPrefs;
import com.torrorix.kd.storage.SettingsPrefs;
import com.torrorix.kd.util.AppConstants;
import com.torrorix.kd.util.HttpUtil;

/** Offline data from the Data tab: download all, the remotes just updated, the update history. */
@RunWith(RobolectricTestRunner.class)
public class OfflineDataTest {
  /** An earlier sync: 101 at data version 1 (the server has 2), 102 as on the server. */
  private static final String OLD = "101,TY-315-3B,1,1,1,2015/03/02 09:30:00#102,TY-433-4B,1,1,1,2015/04/11 14:05:00#|";

  private KdServer server;
  private final MApplication app = (MApplication) RuntimeEnvironment.getApplication();

  @Before
  public void setUp() {
    server = KdServer.start();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // AppConstants fixes the code-data folder once per JVM, while Robolectric gives each test new
    // external storage: keep that folder, empty, as on a phone whose storage stays.
    File dir = new File(AppConstants.CODE_DATA_DIR);
    // The folder is created first, because listFiles gives null for a folder that does not exist.
    dir.mkdirs();
    for (File f : dir.listFiles()) {
      f.delete();
    }
  }

  @After
  public void tearDown() {
    server.stop();
  }

  static void waitFor(BooleanSupplier done) throws InterruptedException {
    // Polls up to 1000 times, 10 ms apart (about 10 s), and runs the main looper each round so
    // results posted from background work land.
    for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    // Checks once more, so a timeout fails with a message instead of passing silently.
    assertTrue("timed out", done.getAsBoolean());
  }

  private static String text(Activity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  private static boolean shown(Activity a, int id) {
    return a.findViewById(id).getVisibility() == View.VISIBLE;
  }

  private static void click(Activity a, int id) {
    a.findViewById(id).performClick();
    // Runs what the click posted to the main thread before the test reads the screen.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private String str(int id) {
    return app.getString(id);
  }

  private SettingsPrefs prefs() {
    // Opened under the name the app uses, so the test seeds and reads the app's own settings.
    return new SettingsPrefs(app, "torrorix_kdcn_saveUser");
  }

  private static File bin(String keyId) {
    // One code file per key id, for example 101.bin.
    return new File(AppConstants.CODE_DATA_DIR, keyId + ".bin");
  }

  /** The Data tab's offlinedown_ll: the screen opens and checks the server's data version. */
  private DownloadAllRCDataActivity open() throws InterruptedException {
    DownloadAllRCDataActivity a = Robolectric.buildActivity(DownloadAllRCDataActivity.class, new Intent()).setup().get();
    // Either text ends the wait: the flag is set when the version check answers, and only the
    // status is set when it fails.
    waitFor(() -> !text(a, R.id.find_update_flag).isEmpty() || !text(a, R.id.status_display_tv).isEmpty());
    return a;
  }

  private DownloadAllRCDataActivity sync(String local) throws InterruptedException {
    // Seeds the local version list. "" means no data yet, which makes this a first download.
    prefs().setAllBinAndVerData(local);
    DownloadAllRCDataActivity a = open();
    click(a, R.id.start_download_btn);
    // The screen finishes itself once the whole sync has succeeded.
    waitFor(a::isFinishing);
    return a;
  }

  /** The Data tab's lasthistory_ll, once its list has loaded. */
  private HistoryDataUpdateActivity history() throws InterruptedException {
    HistoryDataUpdateActivity h = Robolectric.buildActivity(HistoryDataUpdateActivity.class, new Intent()).setup().get();
    // With no history, the loading view stays shown and carries no_data_history, so the wait
    // accepts that as well.
    waitFor(() -> !shown(h, R.id.loading) || text(h, R.id.tv_loading).equals(h.getString(R.string.no_data_history)));
    return h;
  }

  private static String row(ListView list, int position, int id) {
    // Builds a new row view from the adapter, so no list layout pass is needed.
    return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
  }

  private static boolean newBadgeShown(MainActivity main) {
    click(main, R.id.config_rb);
    // The badge is the view after offlinedown_ll in its parent. config_rb is clicked first to
    // bring up the Data tab.
    return ((ViewGroup) main.findViewById(R.id.offlinedown_ll).getParent()).getChildAt(1).isShown();
  }

  @Test
  public void dataTabShowsNewUntilEverythingIsDownloaded() throws Exception {
    MainActivity main = Robolectric.setupActivity(MainActivity.class);
    // The app checks the server's data version on start. This waits until it reports new data.
    waitFor(app::hasNewOfflineData);
    assertTrue(newBadgeShown(main));
    sync("");
    // The app starts again with the server's data saved.
    List<Runnable> queued = new ArrayList<Runnable>();
    // The restarted app's background tasks are queued, and step runs them only after the activity
    // exists.
    ShadowPausedAsyncTask.overrideExecutor(queued::add);
    main = Robolectric.setupActivity(MainActivity.class);
    step(queued);
    assertFalse(newBadgeShown(main));
  }

  @Test
  public void firstDownloadFetchesBrandsKeyPagesAndCodeFiles() throws Exception {
    app.setUpdateAvailable(true);
    DownloadAllRCDataActivity a = open();
    assertEquals(str(R.string.local_nodata), text(a, R.id.find_update_flag));
    assertEquals(str(R.string.is_first_update), text(a, R.id.status_display_tv));
    // With no local data the brand count is unknown. The server has 12 remotes at data version 3.
    assertEquals(str(R.string.count_unknown), text(a, R.id.count_carTv));
    assertEquals("12", text(a, R.id.count_remoteTv));
    assertEquals("3", text(a, R.id.count_netversionTv));
    // Each count has its caption beside it.
    assertEquals(str(R.string.count_netversion),
        ((TextView) ((ViewGroup) a.findViewById(R.id.count_netversionTv).getParent()).getChildAt(0)).getText().toString());
    click(a, R.id.start_download_btn);
    waitFor(a::isFinishing);
    assertEquals(str(R.string.success_synchronous), ShadowToast.getTextOfLatestToast());
    // Brands are stored as "id,name#" records.
    assertTrue(prefs().getAllCarBrandsData().startsWith("1,丰田#2,本田#"));
    // Each brand's key page is kept under its brand id. For brand 3 the records start with key
    // 301.
    assertTrue(new BrandPrefs(app, "3").getBrands().startsWith("301,BM-868-4F,"));
    assertTrue(new BrandPrefs(app, "5").getBrands().contains("#503,VW-315-2R,"));
    assertTrue(bin("101").length() > 0);
    assertTrue(bin("502").length() > 0);
    // Flag 2: no code file on the server.
    assertFalse(bin("103").exists());
    // The third field now holds the server's data version: 101 goes from 1 to 2.
    assertTrue(prefs().getAllBinAndVerData().startsWith("101,TY-315-3B,2,1,1,2015/03/02 09:30:00#102,"));
    assertFalse(app.hasNewOfflineData());
  }

  @Test
  public void updateFoundListsTheRemotesJustUpdated() throws Exception {
    prefs().setAllBinAndVerData(OLD);
    DownloadAllRCDataActivity a = open();
    assertEquals(str(R.string.find_update), text(a, R.id.find_update_flag));
    // 11 of the 12 remotes changed. 102 already matches the server.
    assertEquals(str(R.string.find_newrc_count) + 11, text(a, R.id.status_display_tv));
    click(a, R.id.down_viewll);
    Intent next = shadowOf(a).getNextStartedActivity();
    assertEquals(ShowRCJustUpdateActivity.class.getName(), next.getComponent().getClassName());
    ShowRCJustUpdateActivity show = Robolectric.buildActivity(ShowRCJustUpdateActivity.class, next).setup().get();
    ListView list = (ListView) show.findViewById(R.id.listview);
    assertEquals(11, list.getAdapter().getCount());
    assertEquals("TY-315-3B", row(list, 0, R.id.KNo_title));
    assertEquals("2", row(list, 0, R.id.ver_title));
    assertEquals("2015/03/02 09:30:00", row(list, 0, R.id.ver_date));
    // 103 (grade 0) in red.
    TextView kNo = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.KNo_title);
    assertEquals("TY-315-2R", kNo.getText().toString());
    // A grade 0 remote is drawn in red.
    assertEquals(show.getResources().getColor(R.color.red), kNo.getCurrentTextColor());
  }

  @Test
  public void updateFetchesOnlyTheNewRemotesNewestFirstInTheHistory() throws Exception {
    sync(OLD);
    assertTrue(bin("101").length() > 0);
    // 102 is unchanged, so its code file is not fetched again.
    assertFalse(bin("102").exists());
    // History records are joined by '#' and end with "#|". The split keeps the part before that
    // end.
    String[] history = prefs().getLastHistoryUpdate().split("#\\|")[0].split("#");
    assertEquals(11, history.length);
    // Newest first: 06/20 comes before 06/18.
    assertEquals("502,VW-434-4B,1,1,1,2015/06/20 12:00:00", history[0]);
    assertEquals("402,FD-433-3B,1,1,1,2015/06/18 15:30:00", history[1]);
    assertTrue(prefs().getAllBinAndVerData().startsWith("101,TY-315-3B,2,"));
  }

  @Test
  public void updateWithAVersionRecordOfThreeFieldsCompletes() throws Exception {
    String versions = HttpUtil.get(server.url() + "/mobileKD/keyverpage.aspx");
    // Appends a record of only three fields before the end mark. The sync must still complete and
    // keep it.
    server.answer("keyverpage", versions.replace("#|", "#601,XX-315-1B,1#|").getBytes(StandardCharsets.UTF_8));
    sync(OLD);
    assertTrue(prefs().getAllBinAndVerData().endsWith("#601,XX-315-1B,1#|"));
    // That record fetches no code file.
    assertFalse(bin("601").exists());
  }

  @Test
  public void versionCheckUpToDateOrFailed() throws Exception {
    sync("");
    DownloadAllRCDataActivity a = open();
    assertEquals(str(R.string.haveupdata), text(a, R.id.find_update_flag));
    // After a sync the brand count is known: 5.
    assertEquals("5", text(a, R.id.count_carTv));
    // Start is hidden when the data is up to date, and the list link only shows a toast.
    assertFalse(shown(a, R.id.start_download_btn));
    click(a, R.id.down_viewll);
    assertEquals(str(R.string.haveupdata), ShadowToast.getTextOfLatestToast());

    // A failed version query reports query_failue and offers no start.
    server.failing("keyverpage");
    a = open();
    assertEquals(str(R.string.query_failue), text(a, R.id.status_display_tv));
    assertFalse(shown(a, R.id.start_download_btn));
  }

  @Test
  public void failedCodeFileIsDownloadedAgain() throws Exception {
    // The server has no such file: its error page is no code file.
    server.answer("/codedata/101.bin", null);
    DownloadAllRCDataActivity a = open();
    click(a, R.id.start_download_btn);
    waitFor(() -> shown(a, R.id.retry_download_btn));
    assertEquals(str(R.string.faile_count) + 1, text(a, R.id.status_display_tv));
    // 8 of the 9 code files.
    assertEquals(88, ((ProgressBar) a.findViewById(R.id.updateprogress)).getProgress());
    assertFalse(bin("101").exists());
    // The version list stays empty while a code file is missing, so the next open still offers the
    // download.
    assertEquals("", prefs().getAllBinAndVerData());
    // Clears the override, so the retry gets the real file.
    server.answer(null, null);
    click(a, R.id.retry_download_btn);
    waitFor(a::isFinishing);
    assertTrue(bin("101").length() > 0);
    assertTrue(prefs().getAllBinAndVerData().startsWith("101,"));
  }

  @Test
  public void failedKeyPageIsSynchronisedAgain() throws Exception {
    // Only brand 3's key page fails. The other brands' pages are still saved, and the retry only
    // redoes the key pages.
    server.failing("brandid=3");
    DownloadAllRCDataActivity a = open();
    click(a, R.id.start_download_btn);
    waitFor(() -> shown(a, R.id.retry_downloadBrand_btn));
    assertEquals(str(R.string.faile_synchronous_count) + 1, text(a, R.id.status_display_tv));
    assertEquals("", new BrandPrefs(app, "3").getBrands());
    assertTrue(new BrandPrefs(app, "4").getBrands().startsWith("401,"));
    server.failing(null);
    click(a, R.id.retry_downloadBrand_btn);
    waitFor(a::isFinishing);
    assertTrue(new BrandPrefs(app, "3").getBrands().startsWith("301,"));
    assertTrue(prefs().getAllBinAndVerData().startsWith("101,"));
  }

  @Test
  public void cancelStopsTheSyncAndBackWaitsWhileBusy() {
    List<Runnable> queued = new ArrayList<Runnable>();
    // Background work is queued, so the test decides when each stage runs.
    ShadowPausedAsyncTask.overrideExecutor(queued::add);
    DownloadAllRCDataActivity a = Robolectric.buildActivity(DownloadAllRCDataActivity.class, new Intent()).setup().get();
    // Runs the version check that the screen starts on opening.
    step(queued);
    click(a, R.id.start_download_btn);
    // Brands fetched; the key pages wait.
    step(queued);
    // While a sync runs, back only shows please_wait.
    a.onBackPressed();
    assertFalse(a.isFinishing());
    assertEquals(str(R.string.please_wait), ShadowToast.getTextOfLatestToast());
    click(a, R.id.cancle_download_btn);
    // The queued stage ends in the cancelled state without saving brand 1's key page.
    step(queued);
    assertEquals(str(R.string.hasbeen_cancle), text(a, R.id.status_display_tv));
    assertTrue(shown(a, R.id.start_download_btn));
    assertFalse(shown(a, R.id.cancle_download_btn));
    assertEquals("", new BrandPrefs(app, "1").getBrands());
    a.onBackPressed();
    assertTrue(a.isFinishing());
  }

  /** Runs the background work queued so far, then what it posts to the main thread. */
  private static void step(List<Runnable> queued) {
    // Copied, then cleared, so work queued while these run waits for the next step.
    List<Runnable> now = new ArrayList<Runnable>(queued);
    queued.clear();
    for (Runnable r : now) {
      r.run();
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void historyListsTheUpdatedRemotesNewestFirst() throws Exception {
    sync(OLD);
    ListView list = (ListView) history().findViewById(R.id.listview);
    assertEquals(11, list.getAdapter().getCount());
    assertEquals("VW-434-4B", row(list, 0, R.id.KNo_title));
    assertEquals("2015/06/20 12:00:00", row(list, 0, R.id.ver_date));
    assertEquals("FD-433-3B", row(list, 1, R.id.KNo_title));
  }

  @Test
  public void historyOpensTheRemoteItLists() throws Exception {
    sync(OLD);
    // Brand 4's remote list is gone from the phone.
    new BrandPrefs(app, "4").clearBrands();
    HistoryDataUpdateActivity h = history();
    ListView list = (ListView) h.findViewById(R.id.listview);
    // Row 0 (502) opens its detail screen with the MemberInfo under "rcontrolbeantag".
    list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
    Intent next = shadowOf(h).getNextStartedActivity();
    assertEquals(RemoteControlDetailActivity.class.getName(), next.getComponent().getClassName());
    MemberInfo remote = (MemberInfo) next.getSerializableExtra("rcontrolbeantag");
    assertEquals(502, remote.getId());
    list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
    assertEquals(null, shadowOf(h).getNextStartedActivity());
    assertEquals(str(R.string.canot_find_the_remote), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void historyWithoutAnUpdateSaysSo() throws Exception {
    // A first download is no update: it leaves no history.
    sync("");
    HistoryDataUpdateActivity h = history();
    assertTrue(shown(h, R.id.loading));
    assertEquals(str(R.string.no_data_history), text(h, R.id.tv_loading));
    assertEquals(0, ((ListView) h.findViewById(R.id.listview)).getAdapter().getCount());
  }
}

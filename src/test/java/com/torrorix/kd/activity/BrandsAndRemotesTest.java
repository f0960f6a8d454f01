package com.torrorix.kd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.time.Duration;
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
import org.robolectric.shadows.ShadowToast;

import com.torrorix.kd.R;
import com.torrorix.kd.bean.MemberInfo;
import com.torrorix.kd.device.KdDevice;
import com.torrorix.kd.server.KdServer;
import com.torrorix.kd.storage.BrandPrefs;
import com.torrorix.kd.storage.SettingsPrefs;
import com.torrorix.kd.view.SideBar;

/** The home tab's remotes: brands A-Z, a brand's remotes, the login prompt, the search. */
@RunWith(RobolectricTestRunner.class)
public class BrandsAndRemotesTest {
  private KdServer server;

  @Before
  public void setUp() {
    server = KdServer.start();
    KdDevice.resetController();
  }

  @After
  public void tearDown() {
    server.stop();
  }

  /**
   * Gives background threads up to 500 rounds of 10 ms (about 5 s). Each round sleeps so those
   * threads can run, then idles the main looper so work they posted runs too.
   */
  static void waitFor(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue("timed out", done.getAsBoolean());
  }

  /** The screen a click on the main screen's view opens, started with the main screen's intent. */
  static <T extends Activity> T fromHome(int id, Class<T> screen) {
    MainActivity main = Robolectric.setupActivity(MainActivity.class);
    main.findViewById(id).performClick();
    return next(main, screen);
  }

  /** The screen the activity just started, built from the intent it was given. */
  static <T extends Activity> T next(Activity from, Class<T> screen) {
    Intent intent = shadowOf(from).getNextStartedActivity();
    // Fails here if the click opened some other screen, rather than later on a wrong cast.
    assertEquals(screen.getName(), intent.getComponent().getClassName());
    // Built from the started intent so its extras reach the screen exactly as the app passed them.
    return Robolectric.buildActivity(screen, intent).setup().get();
  }

  static SettingsPrefs prefs() {
    return new SettingsPrefs(RuntimeEnvironment.getApplication(), "torrorix_kdcn_saveUser");
  }

  /** What LoginActivity stores for the account demo (server id 22). */
  static void logIn() {
    SettingsPrefs prefs = prefs();
    prefs.setLoginName("demo");
    prefs.setLoginUserId("demo");
    prefs.setLoginPwd("123456");
    prefs.setLoginUserIdServerTag(22);
  }

  /** Row titles of a list, the header rows left out. */
  static List<String> titles(ListView list) throws InterruptedException {
    // Waits until at least one row beyond the headers, so a list still loading is not read as
    // empty.
    waitFor(() -> list.getAdapter().getCount() > list.getHeaderViewsCount());
    List<String> titles = new ArrayList<String>();
    for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
      View row = list.getAdapter().getView(i, null, list);
      titles.add(((TextView) row.findViewById(R.id.title)).getText().toString());
    }
    return titles;
  }

  /** Taps the list row whose title is the given one. */
  static void tap(ListView list, String title) throws InterruptedException {
    // The title must be listed. Otherwise indexOf gives -1 and the tap lands on the row just above
    // the first title.
    int row = titles(list).indexOf(title) + list.getHeaderViewsCount();
    // getChildAt counts visible children, so this only matches the adapter position while the list
    // is scrolled to the top.
    list.performItemClick(list.getChildAt(row), row, row);
  }

  @Test
  public void brandsAreSortedByPinyinJumpedToByLetterAndCached() throws Exception {
    ListBrandsActivity brands = fromHome(R.id.Remotes_rl, ListBrandsActivity.class);
    ListView list = (ListView) brands.findViewById(R.id.listview);
    // The order is by pinyin initials: ben before BMW, da, then feng before Ford. Latin and
    // Chinese names mix within a letter.
    assertEquals(List.of("本田", "BMW", "大众", "丰田", "Ford"), titles(list));
    // The cache keeps the server's order and id per record, not the sorted display order.
    assertTrue(prefs().getAllCarBrandsData().startsWith("1,丰田#2,本田#"));

    SideBar bar = (SideBar) brands.findViewById(R.id.sidrbar);
    // Aims at the middle of the "D" band: the bar's height is split evenly over LETTERS, and the
    // touch goes at index + 0.5 bands down.
    float y = (List.of(SideBar.LETTERS).indexOf("D") + 0.5f) * bar.getHeight() / SideBar.LETTERS.length;
    long now = SystemClock.uptimeMillis();
    bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
    TextView letter = (TextView) brands.findViewById(R.id.dialog);
    assertEquals("D", letter.getText().toString());
    assertTrue(letter.isShown());
    // The jump to the letter's first row is posted, so the looper must run before the selection is
    // read.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(titles(list).indexOf("大众") + list.getHeaderViewsCount(), list.getSelectedItemPosition());

    // The next visit lists the brands without asking the server, which is gone.
    String url = server.url();
    server.stop();
    // Points the app at the stopped server's address, so a request would fail and the five brands
    // can only come from the cache.
    System.setProperty("kd.server", url);
    brands = fromHome(R.id.Remotes_rl, ListBrandsActivity.class);
    assertEquals(5, titles((ListView) brands.findViewById(R.id.listview)).size());
  }

  @Test
  public void aLoneBrandIsListedAndBrandsOutsideAToZKeepTheirOrder() throws Exception {
    // A cached list is "id,name" records each ended by "#", with "|" closing the whole.
    prefs().setAllCarBrandsData("1,丰田#|");
    assertEquals(List.of("丰田"), titles((ListView) fromHome(R.id.Remotes_rl, ListBrandsActivity.class).findViewById(R.id.listview)));
    // Names starting with a digit have no A-Z letter. They follow the lettered ones, in stored
    // order.
    prefs().setAllCarBrandsData("1,丰田#2,1号#3,2号#|");
    assertEquals(List.of("丰田", "1号", "2号"),
        titles((ListView) fromHome(R.id.Remotes_rl, ListBrandsActivity.class).findViewById(R.id.listview)));
  }

  @Test
  public void withoutLoginABrandShowsTheLoginPromptThenItsRemotes() throws Exception {
    ListBrandsActivity brands = fromHome(R.id.Remotes_rl, ListBrandsActivity.class);
    tap((ListView) brands.findViewById(R.id.listview), "本田");
    LoginPromptActivity prompt = next(brands, LoginPromptActivity.class);
    Intent promptIntent = prompt.getIntent();
    // Two seconds in, the countdown is still running and shows its seconds on the button.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertTrue(((TextView) prompt.findViewById(R.id.igotit_btn)).getText().toString().endsWith("s)"));
    // Six seconds in all: the countdown has ended and the prompt closed itself, opening the
    // brand's remotes.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    assertTrue(prompt.isFinishing());

    ListRemoteControlsActivity remotes = next(prompt, ListRemoteControlsActivity.class);
    assertEquals("本田", ((TextView) remotes.findViewById(R.id.kind_tv)).getText().toString());
    assertEquals(List.of("HD-313-3B", "HD-433-4F"), titles((ListView) remotes.findViewById(R.id.listview)));
    // Remotes are stored per brand id. 本田 is id 2 in the cache.
    assertTrue(new BrandPrefs(remotes, "2").getBrands().startsWith("201,HD-313-3B,1,313.80,"));

    // "Log in" opens the login screen instead.
    prompt = Robolectric.buildActivity(LoginPromptActivity.class, promptIntent).setup().get();
    prompt.findViewById(R.id.igotit_btn).performClick();
    assertEquals(LoginActivity.class.getName(), shadowOf(prompt).getNextStartedActivity().getComponent().getClassName());
    assertTrue(prompt.isFinishing());

    // A prompt closed before its countdown ends (e.g. turned) opens nothing afterwards.
    prompt = Robolectric.buildActivity(LoginPromptActivity.class, promptIntent).setup().pause().stop().destroy().get();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    assertNull(shadowOf(prompt).getNextStartedActivity());
  }

  @Test
  public void loggedInABrandListsItsRemotesWithTheirData() throws Exception {
    logIn();
    ListBrandsActivity brands = fromHome(R.id.Remotes_rl, ListBrandsActivity.class);
    tap((ListView) brands.findViewById(R.id.listview), "丰田");
    ListRemoteControlsActivity remotes = next(brands, ListRemoteControlsActivity.class);
    ListView list = (ListView) remotes.findViewById(R.id.listview);
    assertEquals(List.of("TY-315-3B", "TY-433-4B", "TY-315-2R"), titles(list));
    // Adapter positions count the header rows, unlike the indexes of titles().
    View row = list.getAdapter().getView(3, null, list);
    assertEquals("315.00", ((TextView) row.findViewById(R.id.frequency_tv)).getText().toString());
    assertEquals("Rolling code", ((TextView) row.findViewById(R.id.kdrc_type_tv)).getText().toString());
    assertEquals("2014-12-20 08:00:00", ((TextView) row.findViewById(R.id.change_date_tv)).getText().toString());
    // Grade 0 is shown in red.
    assertEquals(remotes.getColor(R.color.red), ((TextView) row.findViewById(R.id.title)).getCurrentTextColor());

    tap(list, "TY-433-4B");
    // The detail screen is started for a result, so it is read from the for-result queue.
    Intent detail = shadowOf(remotes).getNextStartedActivityForResult().intent;
    assertEquals(RemoteControlDetailActivity.class.getName(), detail.getComponent().getClassName());
    // 102 is the id the server gives TY-433-4B.
    assertEquals(102, ((MemberInfo) detail.getSerializableExtra("rcontrolbeantag")).getId());
  }

  @Test
  public void searchFindsStoredRemotesByKeyword() throws Exception {
    // The search reads what the brand lists stored.
    logIn();
    ListBrandsActivity brands = fromHome(R.id.Remotes_rl, ListBrandsActivity.class);
    ListView brandList = (ListView) brands.findViewById(R.id.listview);
    // Opening every brand stores its remotes. titles() waits for each list to load before the next
    // tap.
    for (String brand : titles(brandList)) {
      tap(brandList, brand);
      titles((ListView) next(brands, ListRemoteControlsActivity.class).findViewById(R.id.listview));
    }

    SearchRemotesBeforeActivity before = fromHome(R.id.remotesearch_rl, SearchRemotesBeforeActivity.class);
    before.findViewById(R.id.searchcommit_btn).performClick();
    // An empty keyword is refused with a toast and the screen stays.
    assertEquals(before.getString(R.string.limit_no_empty), ShadowToast.getTextOfLatestToast());
    ((EditText) before.findViewById(R.id.search_edT)).setText("按住锁键");
    before.findViewById(R.id.searchcommit_btn).performClick();
    assertTrue(before.isFinishing());

    SearchListRControlsActivity search = next(before, SearchListRControlsActivity.class);
    ListView list = (ListView) search.findViewById(R.id.listview);
    // The code help is the record's eighth field.
    assertEquals(List.of("TY-315-3B"), titles(list));

    ((EditText) search.findViewById(R.id.searchfilter_edit)).setText("ev1527, hyq12bdm");
    search.findViewById(R.id.startseachBtn).performClick();
    waitFor(() -> list.getAdapter().getCount() == 4);
    assertEquals(List.of("TY-433-4B", "HD-433-4F", "BM-868-4F", "VW-433-3B"), titles(list));

    // The terms match as typed: a "+" between them is no pattern syntax.
    ((EditText) search.findViewById(R.id.searchfilter_edit)).setText("ev1527 + pt2262");
    search.findViewById(R.id.startseachBtn).performClick();
    waitFor(() -> list.getAdapter().getCount() == 6);
    assertEquals(List.of("TY-315-3B", "HD-433-4F", "BM-868-4F", "FD-315-4B", "FD-433-3B", "VW-433-3B"), titles(list));
  }

  @Test
  public void loggedInWithoutAServerIdABrandListsItsRemotes() throws Exception {
    logIn();
    // Server tag 0 means logged in with no server id.
    prefs().setLoginUserIdServerTag(0);
    ListBrandsActivity brands = fromHome(R.id.Remotes_rl, ListBrandsActivity.class);
    tap((ListView) brands.findViewById(R.id.listview), "本田");
    ListRemoteControlsActivity remotes = next(brands, ListRemoteControlsActivity.class);
    assertEquals(List.of("HD-313-3B", "HD-433-4F"), titles((ListView) remotes.findViewById(R.id.listview)));
  }
}

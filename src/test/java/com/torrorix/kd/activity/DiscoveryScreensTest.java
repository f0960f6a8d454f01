package com.torrorix.kd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import com.torrorix.kd.R;
import com.torrorix.kd.bean.UserInfo;
import com.torrorix.kd.server.KdServer;
import com.torrorix.kd.storage.SettingsPrefs;
import com.torrorix.kd.util.StringUtil;

/** The information screens the Home, Discover and Me tabs open, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryScreensTest {
  private KdServer server;

  @Before
  public void setUp() {
    server = KdServer.start();
  }

  @After
  public void tearDown() {
    server.stop();
  }

  static void waitFor(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue("timed out", done.getAsBoolean());
  }

  /** The screen as a tab starts it: an Intent naming the class, no extras. */
  static <T extends Activity> T open(Class<T> screen) {
    return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get();
  }

  /** The text of row view id in the list's row at position (position 0 is the refresh header). */
  static String rowText(ListView list, int position, int id) {
    ListAdapter adapter = list.getAdapter();
    return ((TextView) adapter.getView(position, null, list).findViewById(id)).getText().toString();
  }

  private static String childText(ExpandableListView list, int group, int child, int id) {
    View row = list.getExpandableListAdapter().getChildView(group, child, false, null, list);
    return ((TextView) row.findViewById(id)).getText().toString();
  }

  private static SettingsPrefs prefs() {
    return new SettingsPrefs(RuntimeEnvironment.getApplication(), "torrorix_kdcn_saveUser");
  }

  private static Intent next(Activity screen, Class<? extends Activity> expected) {
    Intent next = shadowOf(screen).getNextStartedActivity();
    assertEquals(expected.getName(), next.getComponent().getClassName());
    return next;
  }

  @Test
  public void productsAreGroupedByTypeAndSeries() throws Exception {
    KdNewProductGroupActivity groups = open(KdNewProductGroupActivity.class);
    ExpandableListView list = (ExpandableListView) groups.findViewById(R.id.MyExpandListview);
    ExpandableListAdapter adapter = list.getExpandableListAdapter();
    // Group 0's children arriving means the server's reply was read.
    waitFor(() -> adapter.getChildrenCount(0) > 0);
    String[] names = groups.getResources().getStringArray(R.array.kdproducttype);
    // Four groups, named by R.array.kdproducttype in index order.
    assertEquals(4, adapter.getGroupCount());
    assertEquals(names[1], adapter.getGroup(1));
    assertEquals(2, adapter.getChildrenCount(0));
    assertEquals(2, adapter.getChildrenCount(1));
    assertEquals(1, adapter.getChildrenCount(2));
    assertEquals(1, adapter.getChildrenCount(3));
    assertEquals("A02 四键遥控", childText(list, 1, 1, R.id.kd_proNameTv));
    assertEquals("A系列", childText(list, 1, 1, R.id.kd_proSeriesTv));
    assertEquals("带尾箱键", childText(list, 1, 1, R.id.kd_proNoteTv));
    assertEquals("B11 折叠遥控", childText(list, 2, 0, R.id.kd_proNameTv));
    // The reply is kept for the next start.
    assertTrue(prefs().getHistoryKdNewProduct().contains("A02 四键遥控"));
  }

  @Test
  public void savedProductsShowWhenTheServerCannotBeReached() throws Exception {
    prefs().setHistoryKdNewProduct("99,KD-old,2,,#|");
    // Port 1 on the loopback address refuses connections, so the request fails fast.
    System.setProperty("kd.server", "http://127.0.0.1:1");
    KdNewProductGroupActivity groups = open(KdNewProductGroupActivity.class);
    ExpandableListAdapter adapter = ((ExpandableListView) groups.findViewById(R.id.MyExpandListview))
        .getExpandableListAdapter();
    waitFor(() -> adapter.getChildrenCount(3) > 0);
    // The saved record "99,KD-old,2,,#|" is listed in group 3.
    assertEquals("KD-old", ((UserInfo) adapter.getChild(3, 0)).getName());
  }

  @Test
  public void savedProductsStayShownUntilTheServersListIsHandedOver() throws Exception {
    prefs().setHistoryKdNewProduct("99,KD-old,2,,#|");
    ExpandableListAdapter adapter;
    // The server stand-in answers nothing while the test holds it, so the saved list shows first.
    synchronized (server) {
      KdNewProductGroupActivity groups = open(KdNewProductGroupActivity.class);
      adapter = ((ExpandableListView) groups.findViewById(R.id.MyExpandListview)).getExpandableListAdapter();
      // Checked while the server is held: the saved list is on screen before any reply.
      assertEquals("KD-old", ((UserInfo) adapter.getChild(3, 0)).getName());
    }
    // Polls the stored copy without running the main looper, so the new list is saved but not yet
    // handed to the screen.
    for (int i = 0; i < 500 && !prefs().getHistoryKdNewProduct().contains("USB"); i++) {
      Thread.sleep(10);
    }
    // The server's list is read and saved, but the screen draws the saved one until it is handed over.
    assertEquals("KD-old", ((UserInfo) adapter.getChild(3, 0)).getName());
    // waitFor runs the main looper, which hands the server's list over.
    waitFor(() -> "USB数据线".equals(((UserInfo) adapter.getChild(3, 0)).getName()));
  }

  @Test
  public void productTapShowsItsDetails() throws Exception {
    KdNewProductGroupActivity groups = open(KdNewProductGroupActivity.class);
    ExpandableListView list = (ExpandableListView) groups.findViewById(R.id.MyExpandListview);
    waitFor(() -> list.getExpandableListAdapter().getChildrenCount(1) > 0);
    list.expandGroup(1);
    // Flat positions: group 0, group 1, then group 1's children.
    list.performItemClick(null, 3, 0);
    Intent next = next(groups, KdNewProductDetailActivity.class);
    KdNewProductDetailActivity detail = Robolectric.buildActivity(KdNewProductDetailActivity.class, next).setup().get();
    String[] names = groups.getResources().getStringArray(R.array.kdproducttype);
    assertEquals(names[1], ((TextView) detail.findViewById(R.id.groups_tv)).getText().toString());
    assertEquals("A02 四键遥控", ((TextView) detail.findViewById(R.id.headproduct_name)).getText().toString());
    assertEquals("带尾箱键", ((TextView) detail.findViewById(R.id.proNote_text)).getText().toString());
  }

  @Test
  public void videoTapPlaysItInTheBrowser() throws Exception {
    KdVideoCenterActivity videos = open(KdVideoCenterActivity.class);
    ListView list = (ListView) videos.findViewById(R.id.listView_videos);
    // Three rows including the refresh header at position 0.
    waitFor(() -> list.getAdapter().getCount() == 3);
    assertEquals("Generating a remote", rowText(list, 2, R.id.videoname_tv));
    list.performItemClick(null, 2, 2);
    Intent next = next(videos, KdBrowsersActivity.class);
    // The extra holds the link as the server sent it. The browser rewrites it when loading.
    assertEquals("http://203.0.113.8:8088/mobileKD/news/v32.html", next.getStringExtra(KdBrowsersActivity.URL_KEY));
  }

  @Test
  public void browserShowsThePageAndHandsOtherLinksOn() throws Exception {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), KdBrowsersActivity.class)
        .putExtra(KdBrowsersActivity.URL_KEY, "http://203.0.113.8:8088/mobileKD/news/v32.html");
    KdBrowsersActivity browser = Robolectric.buildActivity(KdBrowsersActivity.class, intent).setup().get();
    WebView web = (WebView) browser.findViewById(R.id.comm_webview);
    ShadowWebView shadow = shadowOf(web);
    // The browser loads the configured server's address with the link's path.
    assertEquals(server.url() + "/mobileKD/news/v32.html", shadow.getLastLoadedUrl());
    View bar = browser.findViewById(R.id.comm_load_url_bar);
    shadow.getWebChromeClient().onProgressChanged(web, 40);
    // The bar shows while the page loads and hides at 100.
    assertEquals(View.VISIBLE, bar.getVisibility());
    shadow.getWebChromeClient().onProgressChanged(web, 100);
    assertEquals(View.GONE, bar.getVisibility());
    // A link of another scheme goes to the app that handles it.
    assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "tel:+15550100"));
    Intent dial = shadowOf(browser).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, dial.getAction());
    assertEquals("tel:+15550100", dial.getDataString());
  }

  @Test
  public void browserAddsTheSchemeAndClosesWithoutAnAddress() {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), KdBrowsersActivity.class)
        .putExtra(KdBrowsersActivity.URL_KEY, "www.sharesite.example/news/site.html");
    KdBrowsersActivity browser = Robolectric.buildActivity(KdBrowsersActivity.class, intent).setup().get();
    // A link without a scheme gets one added, then loads like any other: configured server, same
    // path.
    assertEquals(server.url() + "/news/site.html",
        shadowOf((WebView) browser.findViewById(R.id.comm_webview)).getLastLoadedUrl());
    // Without the URL extra the browser has nothing to load and finishes.
    assertTrue(open(KdBrowsersActivity.class).isFinishing());
  }

  @Test
  public void friendLinkTapOpensItInTheBrowser() throws Exception {
    LinksForfriendsActivity links = open(LinksForfriendsActivity.class);
    ListView list = (ListView) links.findViewById(R.id.listView_lf);
    waitFor(() -> list.getAdapter().getCount() == 3);
    // Position 1 is the first link after the refresh header.
    assertEquals("KD官网", rowText(list, 1, R.id.videoname_tv));
    list.performItemClick(null, 2, 2);
    Intent next = next(links, KdBrowsersActivity.class);
    assertEquals("http://203.0.113.8:8088/mobileKD/news/forum.html", next.getStringExtra(KdBrowsersActivity.URL_KEY));
  }

  @Test
  public void messageCentreListsTheMessages() throws Exception {
    PushMsgShowActivity messages = open(PushMsgShowActivity.class);
    ListView list = (ListView) messages.findViewById(R.id.listView_pushmsg);
    // Four rows: the refresh header and three messages.
    waitFor(() -> list.getAdapter().getCount() == 4);
    assertEquals("KD firmware 2.12 is out", rowText(list, 2, R.id.FContentTv));
    assertEquals("2015-06-15 10:30:00", rowText(list, 2, R.id.fcpushtime_tv));
  }

  @Test
  public void aboutShowsTheVersionAndOpensTheFunctions() {
    AboutActivity about = open(AboutActivity.class);
    // The version is shown with a leading "v".
    assertEquals("v" + StringUtil.getVersionName(about), ((TextView) about.findViewById(R.id.VerTv)).getText().toString());
    about.findViewById(R.id.fundes_rl).performClick();
    next(about, FunDescriptionActivity.class);
  }

  @Test
  public void functionsPageDescribesTheApp() {
    AboutActivity about = open(AboutActivity.class);
    about.findViewById(R.id.fundes_rl).performClick();
    Intent next = shadowOf(about).getNextStartedActivity();
    FunDescriptionActivity functions = Robolectric.buildActivity(FunDescriptionActivity.class, next).setup().get();
    assertEquals(functions.getString(R.string.fundescription_msg),
        ((TextView) functions.findViewById(R.id.fundes_Tv)).getText().toString());
    functions.findViewById(R.id.backid).performClick();
    assertTrue(functions.isFinishing());
  }

  @Test
  public void contactUsShowsThePhonesAndMail() {
    ContactUsActivity contact = open(ContactUsActivity.class);
    String text = allText(contact.findViewById(android.R.id.content));
    assertTrue(text.contains(contact.getString(R.string.phone)));
    assertTrue(text.contains(contact.getString(R.string.company_emile)));
  }

  private static String allText(View view) {
    // Each TextView adds its text and a newline. Groups add their children's text, and other views
    // add nothing.
    if (view instanceof TextView) {
      return ((TextView) view).getText() + "\n";
    }
    StringBuilder sb = new StringBuilder();
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        sb.append(allText(((ViewGroup) view).getChildAt(i)));
      }
    }
    return sb.toString();
  }
}

package com.torrorix.kd.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.torrorix.kd.R;
import com.torrorix.kd.activity.MainActivity;
import com.torrorix.kd.server.KdServer;
import com.umeng.comm.core.beans.CommConfig;
import com.umeng.comm.core.beans.CommUser;
import com.umeng.comm.core.beans.FeedItem;
import com.umeng.comm.core.impl.CommunityFactory;
import com.umeng.comm.core.impl.CommunitySDK;
import com.umeng.comm.core.utils.CommonUtils;
import com.umeng.comm.ui.activities.PostFeedActivity;
import com.umeng.comm.ui.activities.SearchActivity;

/** The community tab of the main screen: the real-time feed on the in-memory community stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CommunityFeedTest {
  private KdServer server;
  private ActivityController<MainActivity> controller;
  private MainActivity main;
  private CommunitySDK community;

  @Before
  public void setUp() throws Exception {
    server = KdServer.start();
    // Passing null gets the in-memory community the comment below clears.
    community = CommunityFactory.getCommSDK(null);
    // The in-memory community lives as long as the test JVM: each test starts with no posts and no one signed in.
    Field feeds = CommunitySDK.class.getDeclaredField("feeds");
    feeds.setAccessible(true);
    ((List<?>) feeds.get(community)).clear();
    CommonUtils.logout();
  }

  @After
  public void tearDown() {
    server.stop();
  }

  private void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void openCommunityTab() {
    // The main screen is built fresh each time, so posts made before opening are loaded on first
    // show.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    main = controller.get();
    main.findViewById(R.id.community_rb).performClick();
    idle();
  }

  private ListView list() {
    return (ListView) main.findViewById(R.id.listView);
  }

  /** The feed texts the list shows, top to bottom (after the search header). */
  private List<String> shown() {
    List<String> texts = new ArrayList<>();
    // Starting past the header views leaves the search header out of the texts.
    for (int i = list().getHeaderViewsCount(); i < list().getAdapter().getCount(); i++) {
      texts.add(((FeedItem) list().getAdapter().getItem(i)).text);
    }
    return texts;
  }

  private static FeedItem feed(String id, String userId, String text, String time) {
    FeedItem feed = new FeedItem();
    feed.id = id;
    feed.text = text;
    feed.publishTime = time;
    feed.creator = new CommUser();
    feed.creator.id = userId;
    feed.creator.name = userId;
    return feed;
  }

  @Test
  public void tabListsWhatWasPostedPinnedFirstThenNewest() {
    FeedItem pinned = feed("1", "kd", "Welcome to the KD community", "2024-01-01 08:00:00");
    // isTop = 1 pins the feed, so it is listed first even though its time is the oldest.
    pinned.isTop = 1;
    community.postFeed(pinned);
    community.postFeed(feed("2", "anna", "Copied my garage remote", "2024-03-01 10:00:00"));
    community.postFeed(feed("3", "ben", "Which chip for a 433 MHz key?", "2024-03-02 09:30:00"));
    openCommunityTab();
    assertTrue(list().isShown());
    assertEquals(main.getString(R.string.umeng_comm_recommend_friends),
        ((TextView) main.findViewById(R.id.umeng_comm_title_tv)).getText().toString());
    assertFalse(main.findViewById(R.id.umeng_comm_title_setting_btn).isShown());
    // After the pinned feed, newer publish times come first: 03-02 before 03-01.
    assertEquals(List.of("Welcome to the KD community", "Which chip for a 433 MHz key?", "Copied my garage remote"),
        shown());
    // This view shows only while the feed is empty; the next test sees it with no posts.
    assertFalse(main.findViewById(R.id.umeng_comm_baseview).isShown());
  }

  @Test
  public void signedInUserPostsAndTheFeedShowsThePost() {
    openCommunityTab();
    assertTrue(main.findViewById(R.id.umeng_comm_baseview).isShown());
    // No one signed in: the post button does nothing.
    main.findViewById(R.id.umeng_comm_new_post_btn).performClick();
    assertNull(shadowOf(main).getNextStartedActivity());

    // What the app's login does on success (LoginActivity.loginCommunity).
    CommUser user = new CommUser();
    user.id = "demo";
    user.name = "demo";
    // Setting loginedUser is the sign-in the post button checks before opening the form.
    CommConfig.getConfig().loginedUser = user;
    main.findViewById(R.id.umeng_comm_new_post_btn).performClick();
    Intent next = shadowOf(main).getNextStartedActivity();
    assertEquals(PostFeedActivity.class.getName(), next.getComponent().getClassName());
    PostFeedActivity post = Robolectric.buildActivity(PostFeedActivity.class, next).setup().get();
    // The form is the content view's first child: child 0 is the text box, child 1 the send
    // button.
    ViewGroup form = (ViewGroup) ((ViewGroup) post.findViewById(android.R.id.content)).getChildAt(0);
    ((EditText) form.getChildAt(0)).setText("My first KD600+ key");
    form.getChildAt(1).performClick();
    assertTrue(post.isFinishing());

    // Pausing and resuming the main screen makes the feed reload and pick up the new post.
    controller.pause().resume();
    idle();
    assertEquals(List.of("My first KD600+ key"), shown());
    assertFalse(main.findViewById(R.id.umeng_comm_baseview).isShown());
  }

  @Test
  public void searchHeaderOpensTheSearch() {
    community.postFeed(feed("1", "anna", "Copied my garage remote", "2024-03-01 10:00:00"));
    openCommunityTab();
    // Child 0 is the search header, not a feed.
    list().getChildAt(0).performClick();
    Intent next = shadowOf(main).getNextStartedActivity();
    assertEquals(SearchActivity.class.getName(), next.getComponent().getClassName());
  }

  @Test
  public void backButtonReturnsToTheHomeTab() {
    openCommunityTab();
    main.findViewById(R.id.umeng_comm_title_back_btn).performClick();
    idle();
    assertTrue(((RadioButton) main.findViewById(R.id.home_rb)).isChecked());
    assertTrue(main.findViewById(R.id.Remotes_rl).isShown());
    assertFalse(list().isShown());
  }

  @Test
  public void scrollingToTheEndLoadsEachNextPage() {
    for (int i = 1; i <= 45; i++) {
      // Times 10:01 to 10:45, one minute apart, so post 45 is the newest.
      community.postFeed(feed(String.valueOf(i), "anna", "post " + i, String.format("2024-03-01 10:%02d:00", i)));
    }
    openCommunityTab();
    // Pages hold 20 feeds: 20 + 20 + 5 = 45 after two more loads.
    assertEquals(20, shown().size());
    for (int page = 2; page <= 3; page++) {
      // Selecting the last row and then reporting an idle scroll asks for the next page. Idling
      // after each step lets the selection settle and the loaded page be added.
      list().setSelection(list().getCount() - 1);
      idle();
      shadowOf(list()).getOnScrollListener().onScrollStateChanged(list(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
      idle();
    }
    assertEquals(45, shown().size());
    // Newest first across all pages: post 45 at the top, post 1 at the bottom.
    assertEquals("post 45", shown().get(0));
    assertEquals("post 1", shown().get(44));
  }
}

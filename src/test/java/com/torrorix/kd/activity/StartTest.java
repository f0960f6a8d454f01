package com.torrorix.kd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.torrorix.kd.R;
import com.torrorix.kd.server.KdServer;

/** The start: splash, then the disclaimer, whose "got it" opens the main screen and its tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void splashDisclaimerThenMainTabs() {
    KdServer server = KdServer.start();
    WelcomeActivity splash = Robolectric.setupActivity(WelcomeActivity.class);
    // Running one second of virtual time on the main looper lets the splash's pending hand-off to
    // the disclaimer run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    Intent next = shadowOf(splash).getNextStartedActivity();
    assertEquals(DisclaimerActivity.class.getName(), next.getComponent().getClassName());
    // The disclaimer below is built from this same intent, so the from-start flag reaches it.
    assertTrue(next.getBooleanExtra(DisclaimerActivity.EXTRA_FROM_START, false));
    assertTrue(splash.isFinishing());

    DisclaimerActivity disclaimer = Robolectric.buildActivity(DisclaimerActivity.class, next).setup().get();
    disclaimer.findViewById(R.id.gotit_btn).performClick();
    next = shadowOf(disclaimer).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

    MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
    assertTrue(main.findViewById(R.id.Remotes_rl).isShown());
    main.findViewById(R.id.more_rb).performClick();
    // Idle so whatever the tab click posts to the main looper runs before visibility is checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(main.findViewById(R.id.exit_ll).isShown());
    assertTrue(!main.findViewById(R.id.Remotes_rl).isShown());
    server.stop();
  }
}

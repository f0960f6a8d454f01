package com.torrorix.kd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.torrorix.kd.server.KdServer;

/**
 * The app's start (not part of the suite: the name is outside surefire's includes): launches the
 * manifest's launcher activity under Robolectric and follows the app's own navigation (splash,
 * disclaimer, main screen and each of its tabs), printing each screen's text and writing
 * target/screens/NAME.png. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
  /**
   * Native graphics mode is what makes View.draw put real pixels into the bitmap, so the PNGs show
   * the screens.
   */
  @Test
  public void start() throws Exception {
    // The server stand-in on a free loopback port; the setting points every request at it.
    KdServer server = KdServer.start();
    Context context = RuntimeEnvironment.getApplication();
    // The launcher activity is read from the manifest, so the run starts wherever the app itself
    // starts.
    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    Activity splash = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
        .asSubclass(Activity.class), launch).setup().get();
    show("welcome", splash);
    // The splash starts the next screen only after a delay; advancing the clock a second lets that
    // start happen.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    Activity disclaimer = follow(shadowOf(splash).getNextStartedActivity());
    show("disclaimer", disclaimer);
    disclaimer.findViewById(R.id.gotit_btn).performClick();
    Activity main = follow(shadowOf(disclaimer).getNextStartedActivity());
    show("main_home", main);
    int[] tabs = {R.id.config_rb, R.id.community_rb, R.id.discovery_rb, R.id.more_rb};
    String[] names = {"main_data", "main_community", "main_discovery", "main_more"};
    for (int i = 0; i < tabs.length; i++) {
      main.findViewById(tabs[i]).performClick();
      shadowOf(Looper.getMainLooper()).idle();
      show(names[i], main);
    }
    server.stop();
  }

  /**
   * Builds the started screen with the very intent it was given, so its extras reach it.
   */
  private static Activity follow(Intent next) throws Exception {
    System.out.println("-> " + next.getComponent().getClassName());
    return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
        .asSubclass(Activity.class), next).setup().get();
  }

  private static void show(String name, Activity activity) throws Exception {
    // Runs pending main-thread work first, so layout and posted updates are in place before the
    // size is read and the screen drawn.
    shadowOf(Looper.getMainLooper()).idle();
    View root = activity.getWindow().getDecorView();
    System.out.println("== " + activity.getClass().getSimpleName() + " (" + root.getWidth() + "x" + root.getHeight() + ")");
    dump(root, "  ");
    // createBitmap throws on a zero width or height, so the window must have been laid out by now.
    Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bmp));
    File out = new File("target/screens/" + name + ".png");
    out.getParentFile().mkdirs();
    try (FileOutputStream fos = new FileOutputStream(out)) {
      bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
    }
    System.out.println("screenshot " + out.getAbsolutePath());
  }

  /**
   * Hidden views and everything under them are skipped. The indent never grows, so the texts print
   * as one flat list in tree order.
   */
  private static void dump(View v, String indent) {
    if (v.getVisibility() != View.VISIBLE) {
      return;
    }
    if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
      System.out.println(indent + v.getClass().getSimpleName() + " \"" + ((TextView) v).getText() + "\"");
    }
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent);
    }
  }
}

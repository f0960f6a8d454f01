package com.torrorix.kd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.torrorix.kd.R;

/** Sharing the app: a screenshot of the screen, handed to the ShareSDK stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShareAppActivityTest {

  @Test
  public void shareWritesAFreshScreenshotAndRestoresTheButtons() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    File shot = new File(Environment.getExternalStorageDirectory(), "AppEntry/kdcontrol_shareapp.jpg");
    shot.getParentFile().mkdirs();
    // Seeding the file with "old" lets the content check below prove the share wrote a new
    // screenshot instead of keeping an earlier one.
    Files.write(shot.toPath(), "old".getBytes(StandardCharsets.UTF_8));
    ShareAppActivity share = DiscoveryScreensTest.open(ShareAppActivity.class);
    share.findViewById(R.id.share_iv).performClick();
    assertTrue(shot.length() > 0);
    assertTrue(!"old".equals(new String(Files.readAllBytes(shot.toPath()), StandardCharsets.UTF_8)));
    // Both buttons must be visible again after the share, so whatever hides them for the
    // screenshot has to restore them.
    assertEquals(View.VISIBLE, share.findViewById(R.id.share_iv).getVisibility());
    assertEquals(View.VISIBLE, share.findViewById(R.id.woshare2Tv).getVisibility());
  }

  @Test
  public void withoutStorageTheScreenCloses() {
    // With storage removed, opening the screen is enough: it shows the sd_error toast and finishes
    // before any share.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    ShareAppActivity share = DiscoveryScreensTest.open(ShareAppActivity.class);
    assertEquals(RuntimeEnvironment.getApplication().getString(R.string.sd_error), ShadowToast.getTextOfLatestToast());
    assertTrue(share.isFinishing());
  }
}

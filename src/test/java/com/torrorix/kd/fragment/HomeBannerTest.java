package com.torrorix.kd.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.ImageView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.torrorix.kd.R;
import com.torrorix.kd.activity.CutPictureAty;
import com.torrorix.kd.activity.MainActivity;
import com.torrorix.kd.server.KdServer;
import com.torrorix.kd.storage.SettingsPrefs;
import com.torrorix.kd.util.StringUtil;

/** The home banner: a picture the user picks, cropped to the banner's shape, replaces the server's. */
@RunWith(RobolectricTestRunner.class)
public class HomeBannerTest {
  private KdServer server;

  @Before
  public void setUp() {
    server = KdServer.start();
  }

  @After
  public void tearDown() {
    // Deleting the crop keeps a later test's isFile check from seeing an earlier test's file.
    new File(CutPictureAty.CUT_IMAGE_PATH).delete();
    server.stop();
  }

  @Test
  public void pickedPictureIsCroppedIntoTheBanner() throws Exception {
    MainActivity main = Robolectric.setupActivity(MainActivity.class);
    ImageView banner = (ImageView) main.findViewById(R.id.ShowView);
    SettingsPrefs prefs = new SettingsPrefs(RuntimeEnvironment.getApplication(), "torrorix_kdcn_saveUser");
    // The server's banner first (saved record 10, the server's 5).
    HomeTabsTest.waitFor(() -> prefs.getIndexBigPic().startsWith("5,") && ImageLoader.getInstance().getLoadingUriForView(banner) == null);

    // The wait above also requires no pending load for the banner, so the server's picture cannot
    // land after the crop and replace it.
    banner.performClick();
    IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
    assertEquals("image/*", pick.intent.getType());
    File picture = new File(main.getFilesDir(), "photo.png");
    try (FileOutputStream out = new FileOutputStream(picture)) {
      // The picture is square, so the crop has to cut it to the banner's wider shape.
      Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    // A file Uri carries a path, so the cut screen can be opened with it.
    shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

    IntentForResult cut = shadowOf(main).getNextStartedActivityForResult();
    assertEquals(CutPictureAty.class.getName(), cut.intent.getComponent().getClassName());
    // The cut screen gets the picture as a plain file path in the "path" extra.
    assertEquals(picture.getPath(), cut.intent.getStringExtra("path"));
    CutPictureAty cutScreen = Robolectric.buildActivity(CutPictureAty.class, cut.intent).setup().get();
    cutScreen.findViewById(R.id.determine_btn).performClick();
    assertEquals(Activity.RESULT_OK, shadowOf(cutScreen).getResultCode());
    // The cut screen's result goes back to the main screen as the answer to the cut request.
    shadowOf(main).receiveResult(cut.intent, Activity.RESULT_OK, shadowOf(cutScreen).getResultIntent());

    // The banner shows the full-width centre of the picture (decoded at about screen width) in the banner's shape.
    Bitmap shown = ((BitmapDrawable) banner.getDrawable()).getBitmap();
    // The ratio is screen width over the 160 dp banner height. For example, 480 px with 160 dp =
    // 240 px gives 2.0, so a 480 px wide bitmap must be 240 high.
    float ratio = (float) StringUtil.getScreenWidth(main) / StringUtil.dipToPx(main, 160);
    assertTrue(shown.getWidth() >= StringUtil.getScreenWidth(main));
    assertEquals((int) (shown.getWidth() / ratio), shown.getHeight());
    assertTrue(new File(CutPictureAty.CUT_IMAGE_PATH).isFile());
  }

  @Test
  public void pictureWithoutAFilePathIsReportedNotFound() {
    MainActivity main = Robolectric.setupActivity(MainActivity.class);
    main.findViewById(R.id.ShowView).performClick();
    IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
    // A gallery that names its pictures but gives no file path.
    ShadowContentResolver.registerProviderInternal("gallery", new ContentProvider() {
      public boolean onCreate() { return true; }
      public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
        cursor.addRow(new Object[] { "photo.png" });
        return cursor;
      }
      public String getType(Uri uri) { return "image/png"; }
      public Uri insert(Uri uri, ContentValues values) { return null; }
      public int delete(Uri uri, String where, String[] args) { return 0; }
      public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    });
    // The authority "gallery" matches the provider registered above, whose cursor has a display
    // name but no path column.
    shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/1")));
    // This toast text is a literal, not a string resource.
    assertEquals("图片没找到", ShadowToast.getTextOfLatestToast());
    // Without a path, no cut screen is started.
    assertNull(shadowOf(main).getNextStartedActivityForResult());
  }
}

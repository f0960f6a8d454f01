package com.torrorix.kd.activity;

import static com.torrorix.kd.activity.BrandsAndRemotesTest.fromHome;
import static com.torrorix.kd.activity.BrandsAndRemotesTest.logIn;
import static com.torrorix.kd.activity.BrandsAndRemotesTest.next;
import static com.torrorix.kd.activity.BrandsAndRemotesTest.prefs;
import static com.torrorix.kd.activity.BrandsAndRemotesTest.tap;
import static com.torrorix.kd.activity.BrandsAndRemotesTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import cn.sharesdk.onekeyshare.OnekeyShare;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import java.io.File;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.torrorix.kd.R;
import com.torrorix.kd.device.KdDevice;
import com.torrorix.kd.server.KdServer;
import com.torrorix.kd.util.AppConstants;

/** A remote's detail screen: its data and .bin file, the user's private values, feedback, share. */
@RunWith(RobolectricTestRunner.class)
public class RemoteDetailTest {
  private KdServer server;
  private ListRemoteControlsActivity remotes;

  @Before
  public void setUp() {
    server = KdServer.start();
    KdDevice.resetController();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // The code-data folder is fixed once per JVM: other tests may have left files in it.
    File[] left = new File(AppConstants.CODE_DATA_DIR).listFiles();
    // listFiles gives null while the folder does not exist yet, so the guard covers a first run.
    // Only plain files directly inside are removed.
    for (int i = 0; left != null && i < left.length; i++) {
      left[i].delete();
    }
  }

  @After
  public void tearDown() {
    server.stop();
  }

  /** The brand's remote list as the brand list opens it (through the login prompt without login). */
  private ListRemoteControlsActivity remotes(String brand) throws Exception {
    ListBrandsActivity brands = fromHome(R.id.Remotes_rl, ListBrandsActivity.class);
    tap((ListView) brands.findViewById(R.id.listview), brand);
    if (prefs().getLoginUserId() == null) {
      LoginPromptActivity prompt = next(brands, LoginPromptActivity.class);
      // Without a login the prompt is not tapped. Six seconds of main-looper time let it move on
      // to the remote list by itself.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
      return next(prompt, ListRemoteControlsActivity.class);
    }
    return next(brands, ListRemoteControlsActivity.class);
  }

  /** The detail screen of a remote, opened from its brand's list. */
  private RemoteControlDetailActivity detail(String brand, String partNo) throws Exception {
    remotes = remotes(brand);
    tap((ListView) remotes.findViewById(R.id.listview), partNo);
    // Robolectric records the start without running it, so the detail screen is built from the
    // recorded intent.
    Intent intent = shadowOf(remotes).getNextStartedActivityForResult().intent;
    RemoteControlDetailActivity detail = Robolectric.buildActivity(RemoteControlDetailActivity.class, intent).setup().get();
    // With a login, the loading view must be gone before the user's own values are read. Without
    // one, the screen is read at once.
    if (prefs().getLoginUserId() != null) {
      waitFor(() -> detail.findViewById(R.id.loading).getVisibility() == View.GONE);
    }
    return detail;
  }

  /** The screen the activity started for result, built from its intent. */
  private static <T extends Activity> T nextForResult(Activity from, int request, Class<T> screen) {
    ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
    // The started screen and its request code are both checked before the screen is built from the
    // intent.
    assertEquals(screen.getName(), started.intent.getComponent().getClassName());
    assertEquals(request, started.requestCode);
    return Robolectric.buildActivity(screen, started.intent).setup().get();
  }

  /** Hands the finished screen's result back to the one that started it. */
  private static void returnResult(Activity from, Activity to) {
    // A result is handed back only once the screen has finished.
    assertTrue(from.isFinishing());
    // The request is matched through the intent the finished screen was built from, so this must
    // be the intent recorded at its start.
    shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
  }

  private static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  @Test
  public void detailShowsTheRemoteAndTheUsersPrivateValues() throws Exception {
    logIn();
    RemoteControlDetailActivity detail = detail("丰田", "TY-315-3B");
    assertEquals("TY-315-3B", text(detail, R.id.customizePartNoTv));
    assertEquals(View.GONE, detail.findViewById(R.id.kind_tv).getVisibility());
    assertEquals(detail.getString(R.string.kdVer_official), text(detail, R.id.kdVerStyle_tv));
    // This server fixture time also shows up as the feedback row's time in
    // feedbackIsPostedWithACheckCodeThenListed.
    assertEquals("2015-03-02 09:30:00", text(detail, R.id.kdVerupdatetime_tv));
    assertEquals("固定码", text(detail, R.id.kdrc_type2_tv));
    // The frequency is shown with two decimals. The advanced settings screen receives the same
    // value as 315000000 Hz.
    assertEquals("315.00MHz", text(detail, R.id.frequency_tv));
    assertEquals("HYQ12BBY", text(detail, R.id.fccId_tv));
    assertEquals("按住锁键5秒", text(detail, R.id.expandable_text));
    assertEquals(detail.getString(R.string.bin_notonsdcard), text(detail, R.id.bin_isexit_tv));
    // With no private note saved, the note line is the user's nickname followed by two default
    // strings.
    assertEquals("demo" + detail.getString(R.string.kd_personal_note_defalut_foruser_first)
        + detail.getString(R.string.kd_personal_note_defalut_foruser_second), text(detail, R.id.kd_personal_note_tv));
    // The remote's picture from the server, rounded, replaces the placeholder.
    ImageView icon = (ImageView) detail.findViewById(R.id.rc_icon);
    // The picture loads in the background, so the test waits instead of asserting.
    waitFor(() -> icon.getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable);
  }

  @Test
  public void codeDataIsDownloadedAgain() throws Exception {
    // No login here: the code data of TY-433-4B is downloaded without one. It is stored under key
    // id 102.
    RemoteControlDetailActivity detail = detail("丰田", "TY-433-4B");
    detail.findViewById(R.id.downagain_ll).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertEquals(detail.getString(R.string.EC_DOWN_BIN), ((TextView) dialog.findViewById(R.id.txt_msg)).getText().toString());
    dialog.findViewById(R.id.btn_pos).performClick();
    waitFor(() -> detail.getString(R.string.haveupdata).equals(ShadowToast.getTextOfLatestToast()));
    // The file is named after the key id, and a complete one is 4096 bytes.
    assertEquals(4096, new File(AppConstants.CODE_DATA_DIR, "102.bin").length());
    assertEquals(detail.getString(R.string.bin_onsdcard), text(detail, R.id.bin_isexit_tv));
  }

  @Test
  public void privateNoteAndPriceAreSavedAndShown() throws Exception {
    logIn();
    RemoteControlDetailActivity detail = detail("丰田", "TY-315-3B");
    detail.findViewById(R.id.personalnote_rl).performClick();
    // Request code 1 opens the private-value editor. Feedback uses 2.
    PersonalNoteEditActivity edit = nextForResult(detail, 1, PersonalNoteEditActivity.class);
    assertEquals(detail.getString(R.string.kd_personal_note), text(edit, R.id.personaledit_titleTv));
    ((EditText) edit.findViewById(R.id.personal_edT)).setText("Spare key, blue #2");
    // The counter counts the typed text against 1000: "Spare key, blue #2" is 18 characters.
    assertEquals("18/1000", text(edit, R.id.lenNoticeTv));
    edit.findViewById(R.id.commit_btn).performClick();
    waitFor(edit::isFinishing);
    assertEquals(edit.getString(R.string.personalnote_commit_success), ShadowToast.getTextOfLatestToast());
    assertEquals(2, shadowOf(edit).getResultIntent().getIntExtra(PersonalNoteEditActivity.BACK_FLAG_KEY, 0));
    returnResult(edit, detail);
    // The note comes back shown without its '#'.
    waitFor(() -> text(detail, R.id.kd_personal_note_tv).equals("Spare key, blue 2"));

    detail.findViewById(R.id.retailprice_rl).performClick();
    edit = nextForResult(detail, 1, PersonalNoteEditActivity.class);
    assertEquals("Retail price", text(edit, R.id.personaledit_titleTv));
    ((EditText) edit.findViewById(R.id.personal_edT)).setText("120");
    edit.findViewById(R.id.commit_btn).performClick();
    waitFor(edit::isFinishing);
    returnResult(edit, detail);
    // The price is shown with a ¥ in front, in both the large and the small field.
    waitFor(() -> text(detail, R.id.kdretailpriceBig_tv).equals("¥120"));
    assertEquals("¥120", text(detail, R.id.kd_retailprice_tv));
  }

  @Test
  public void ownPartNoIsShownInTheDetailAndTheList() throws Exception {
    logIn();
    RemoteControlDetailActivity detail = detail("丰田", "TY-315-3B");
    detail.findViewById(R.id.content_rl).performClick();
    PersonalNoteEditActivity edit = nextForResult(detail, 1, PersonalNoteEditActivity.class);
    assertEquals(detail.getString(R.string.partNo), text(edit, R.id.personaledit_titleTv));
    ((EditText) edit.findViewById(R.id.personal_edT)).setText("MY-KEY");
    edit.findViewById(R.id.commit_btn).performClick();
    waitFor(edit::isFinishing);

    returnResult(edit, detail);
    waitFor(() -> text(detail, R.id.customizePartNoTv).equals("MY-KEY"));
    // Once the user's own part number is set, the remote's part number moves into the kind line in
    // brackets. That line was hidden before.
    assertEquals("[TY-315-3B]", text(detail, R.id.kind_tv));
    assertTrue(detail.findViewById(R.id.kind_tv).isShown());

    // Back on the list, the changed remote is listed under the user's part number.
    detail.findViewById(R.id.backid).performClick();
    // Back finishes the detail screen, and its result makes the list show the changed remote.
    returnResult(detail, remotes);
    ListView list = (ListView) remotes.findViewById(R.id.listview);
    // The remote's row is at position 1 of this brand's list.
    waitFor(() -> ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.title)).getText()
        .toString().trim().equals("MY-KEY"));
  }

  @Test
  public void feedbackIsPostedWithACheckCodeThenListed() throws Exception {
    logIn();
    RemoteControlDetailActivity detail = detail("丰田", "TY-315-3B");
    detail.findViewById(R.id.remoteFeedback_rl).performClick();
    FeedbackNoteEditActivity edit = nextForResult(detail, 2, FeedbackNoteEditActivity.class);
    // An empty feedback is refused with a toast and nothing is posted.
    edit.findViewById(R.id.commit_btn).performClick();
    assertEquals(edit.getString(R.string.personalnote_empty), ShadowToast.getTextOfLatestToast());
    ((EditText) edit.findViewById(R.id.personal_edT)).setText("Paired fine, needed 2 tries");
    edit.findViewById(R.id.commit_btn).performClick();
    // A loading dialog shows first. The wait is for the message dialog, which has txt_msg.
    waitFor(() -> ShadowDialog.getLatestDialog() != null
        && ShadowDialog.getLatestDialog().findViewById(R.id.txt_msg) != null);
    Dialog done = ShadowDialog.getLatestDialog();
    assertEquals(edit.getString(R.string.feedback_success), ((TextView) done.findViewById(R.id.txt_msg)).getText().toString());
    done.findViewById(R.id.btn_pos).performClick();
    assertEquals(1, shadowOf(edit).getResultCode());
    assertTrue(edit.isFinishing());

    // With a feedback note the remote's feedback opens the list of feedback.
    detail = detail("丰田", "TY-315-3B");
    assertEquals("Paired fine, needed 2 tries", text(detail, R.id.kd_remotefeedback_note_tv));
    detail.findViewById(R.id.remoteFeedback_rl).performClick();
    DisplayRemoteFeedbackActivity feedback = nextForResult(detail, 2, DisplayRemoteFeedbackActivity.class);
    assertEquals("TY-315-3B", text(feedback, R.id.PartNo_tv));
    ListView list = (ListView) feedback.findViewById(R.id.custonlistview);
    // After the post the list holds two entries, and the posted one is at position 1.
    waitFor(() -> list.getAdapter().getCount() == 2);
    View row = list.getAdapter().getView(1, null, list);
    assertEquals("demo", ((TextView) row.findViewById(R.id.UserNick_tv)).getText().toString());
    assertEquals("Paired fine, needed 2 tries", ((TextView) row.findViewById(R.id.FeedContentTv)).getText().toString());
    assertEquals("2015-03-02 09:30:00", ((TextView) row.findViewById(R.id.keyUpTime_phoneTv)).getText().toString());
    feedback.findViewById(R.id.feedback_btn).performClick();
    // From the feedback list the editor opens with request code 1 and the key id of TY-315-3B,
    // 101.
    assertEquals(101, nextForResult(feedback, 1, FeedbackNoteEditActivity.class).getIntent().getIntExtra("KeyID", 0));
  }

  @Test
  public void feedbackOfAnAccountTheServerDoesNotKnowIsRefused() throws Exception {
    logIn();
    // Server id 22, used by logIn's account, is known to the server. 99 is not.
    prefs().setLoginUserIdServerTag(99);
    RemoteControlDetailActivity detail = detail("丰田", "TY-315-3B");
    detail.findViewById(R.id.remoteFeedback_rl).performClick();
    FeedbackNoteEditActivity edit = nextForResult(detail, 2, FeedbackNoteEditActivity.class);
    ((EditText) edit.findViewById(R.id.personal_edT)).setText("Works");
    edit.findViewById(R.id.commit_btn).performClick();
    waitFor(() -> edit.getString(R.string.userId_notexit).equals(ShadowToast.getTextOfLatestToast()));
    // After the refusal the editor stays open.
    assertTrue(!edit.isFinishing());
    // The refusal leaves the screen usable: the loading dialog is gone.
    assertTrue(!ShadowDialog.getLatestDialog().isShowing());
  }

  @Test
  public void withoutLoginTheRemoteIsSharedAndPrivateValuesAskForLogin() throws Exception {
    // Without a login, TY-315-2R shows the "other" version, a code file that needs the network,
    // and a part number in red.
    RemoteControlDetailActivity detail = detail("丰田", "TY-315-2R");
    assertEquals(detail.getString(R.string.kdVer_other), text(detail, R.id.kdVerStyle_tv));
    assertEquals(detail.getString(R.string.bin_neednetwork), text(detail, R.id.bin_isexit_tv));
    assertEquals(detail.getColor(R.color.red), ((TextView) detail.findViewById(R.id.customizePartNoTv)).getCurrentTextColor());
    detail.findViewById(R.id.personalnote_rl).performClick();
    // Private values without a login give only a toast. No editor is started.
    assertEquals(detail.getString(R.string.kd_personal_note_defalut), ShadowToast.getTextOfLatestToast());

    detail.findViewById(R.id.share_iv).performClick();
    assertEquals(detail.getString(R.string.share_msg), OnekeyShare.getLastShare().get("text"));
    File image = new File((String) OnekeyShare.getLastShare().get("imagePath"));
    // The share carries an image file that has been written and is not empty.
    assertTrue(image.length() > 0);
    assertTrue(detail.findViewById(R.id.share_iv).isShown());
  }
}

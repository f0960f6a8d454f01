package com.torrorix.kd.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.torrorix.kd.R;
import com.torrorix.kd.ble.BleController;
import com.torrorix.kd.device.KdDevice;
import com.torrorix.kd.remotecopy.activity.EditFixedRemotePropActivity;
import com.torrorix.kd.remotecopy.activity.EditKeyByChipActivity;

/** Copy, make new and copy by chip, from the screens the remote-copy menu opens, to the device. */
@RunWith(RobolectricTestRunner.class)
public class RemoteCopyTest {
  /**
   * Two keys that differ only in their last data byte. Frequency 433.92 and pulse width 400 show
   * in the editor, and the false flag shows as ASK.
   */
  private static final KdDevice.Remote UNLOCK = new KdDevice.Remote(433.92f, false, 1, 400, new byte[] {0x12, 0x34, 0x51});
  private static final KdDevice.Remote LOCK = new KdDevice.Remote(433.92f, false, 1, 400, new byte[] {0x12, 0x34, 0x52});
  private KdDevice kd;

  @Before
  public void setUp() {
    BluetoothAdapter.getDefaultAdapter().enable();
    kd = KdDevice.install("20:16:05:00:00:01");
    BleController.getInstance(RuntimeEnvironment.getApplication()).connect(kd.getAddress());
    // Runs the link setup that connect posted.
    idle();
  }

  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  public static void waitFor(BooleanSupplier done) throws InterruptedException {
    // Up to 500 rounds of 10 ms, about 5 s.
    for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
      Thread.sleep(10);
      idle();
    }
    assertTrue("timed out", done.getAsBoolean());
  }

  /** Opens the screen the activity started last, with the Intent it gave. */
  @SuppressWarnings("unchecked")
  public static <T extends Activity> T next(Activity from, Class<T> screen) {
    Intent intent = shadowOf(from).getNextStartedActivity();
    assertEquals(screen.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(screen, intent).setup().get();
  }

  public static String text(Activity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  /** A text of the dialog shown last ("" when it has no such view). */
  public static String dialogText(int id) {
    TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
    // Null when the latest dialog lacks the view, so waits can poll through other dialogs.
    return view == null ? "" : view.getText().toString();
  }

  /** Waits for the editor's template, then generates by wire and waits for the device's success. */
  public static byte[] generateWired(EditFixedRemotePropActivity editor, KdDevice kd) throws InterruptedException {
    waitFor(() -> editor.findViewById(R.id.generate_ll).isShown());
    editor.findViewById(R.id.generate_btn).performClick();
    idle();
    // Chooses generation by wire in the dialog that generate opened.
    ShadowDialog.getLatestDialog().findViewById(R.id.wriedgeneration_rl).performClick();
    waitFor(() -> editor.getString(R.string.EC_PRODUCT_SUCCESS).equals(dialogText(R.id.txt_msg)));
    assertEquals(0xBB, kd.getLastBinParam());
    return kd.getLastBin();
  }

  private RemoteCopyNewActivity copyScreen() {
    DisclaimerRemoteCopyActivity disclaimer = Robolectric.buildActivity(DisclaimerRemoteCopyActivity.class,
        new Intent(RuntimeEnvironment.getApplication(), DisclaimerRemoteCopyActivity.class)).setup().get();
    disclaimer.findViewById(R.id.gotitbtn).performClick();
    return next(disclaimer, RemoteCopyNewActivity.class);
  }

  private void hear(KdDevice.Remote remote) {
    kd.setRemote(remote);
    // Lets 600 ms pass on the main looper, so the screen picks up what the device heard.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
  }

  @Test
  public void copiedKeysAreShownAndGeneratedIntoTheDevice() throws Exception {
    RemoteCopyNewActivity copy = copyScreen();
    copy.findViewById(R.id.start_detectremoteIV).performClick();
    idle();
    assertEquals(copy.getString(R.string.detection_unlock), text(copy, R.id.detectInfoTv));
    hear(UNLOCK);
    assertEquals(copy.getString(R.string.detection_lock), text(copy, R.id.detectInfoTv));
    hear(LOCK);
    copy.findViewById(R.id.generatenow_btn).performClick();
    idle();
    // Pressing generate stops the device's detection.
    assertFalse(kd.isDetecting());

    EditFixedRemotePropActivity editor = next(copy, EditFixedRemotePropActivity.class);
    waitFor(() -> editor.findViewById(R.id.generate_ll).isShown());
    assertEquals("433.92", text(editor, R.id.frequencyTv));
    assertEquals("ASK", text(editor, R.id.modulationTv));
    assertEquals("400", text(editor, R.id.pulse_widthTv));
    // Key data shows as the hex of its three bytes: {0x12, 0x34, 0x51} gives "123451".
    assertEquals("123451", text(editor, R.id.unlock_keydataTv));
    assertEquals("123452", text(editor, R.id.lockcar_keydataTv));
    assertEquals(editor.getString(R.string.no_useed), text(editor, R.id.trunk_keydataTv));

    byte[] bin = generateWired(editor, kd);
    // A 4096-byte image: unlock frame at 0xE00 to 0xE7F and lock frame at 0xE80 to 0xEFF, 128
    // bytes each. The last 256 bytes stay zero because there is no trunk key.
    assertEquals(4096, bin.length);
    assertArrayEquals(UNLOCK.decodeFrame(), Arrays.copyOfRange(bin, 0xE00, 0xE80));
    assertArrayEquals(LOCK.decodeFrame(), Arrays.copyOfRange(bin, 0xE80, 0xF00));
    assertArrayEquals(new byte[256], Arrays.copyOfRange(bin, 0xF00, 0x1000));
  }

  @Test
  public void detectionRules() {
    RemoteCopyNewActivity copy = copyScreen();
    // Nothing read yet: the editor does not open.
    copy.findViewById(R.id.generatenow_btn).performClick();
    assertEquals(copy.getString(R.string.pls_detection_unlock_first), ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(copy).getNextStartedActivity());

    copy.findViewById(R.id.start_detectremoteIV).performClick();
    idle();
    hear(UNLOCK);
    // The same key again is refused and read anew.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    assertEquals(copy.getString(R.string.pls_detection_doublekey), ShadowToast.getTextOfLatestToast());
    assertEquals(copy.getString(R.string.detection_lock), text(copy, R.id.detectInfoTv));
    kd.setInterference(true);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    assertEquals(copy.getString(R.string.strong_interference), ShadowToast.getTextOfLatestToast());

    // With the link down, detection refuses to start.
    kd.dropLink();
    idle();
    copy.findViewById(R.id.start_detectremoteIV).performClick();
    assertEquals(copy.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void newRemoteStartsFromTheDefaultRecord() throws Exception {
    RemoteCopyMakeNewActivity make = Robolectric.buildActivity(RemoteCopyMakeNewActivity.class,
        new Intent(RuntimeEnvironment.getApplication(), RemoteCopyMakeNewActivity.class)).setup().get();
    make.findViewById(R.id.makeitbtn).performClick();
    EditFixedRemotePropActivity editor = next(make, EditFixedRemotePropActivity.class);
    byte[] bin = generateWired(editor, kd);
    // A new remote starts from the default record built with 0, and its unlock data shows as
    // "000000".
    assertArrayEquals(RemoteCopyMakeNewActivity.newRecord((byte) 0), Arrays.copyOfRange(bin, 0xE00, 0xE80));
    assertEquals("000000", text(editor, R.id.unlock_keydataTv));
  }

  @Test
  public void chipRemoteOpensInTheEditor() throws Exception {
    RemoteByChipEditorActivity chips = Robolectric.buildActivity(RemoteByChipEditorActivity.class,
        new Intent(RuntimeEnvironment.getApplication(), RemoteByChipEditorActivity.class)).setup().get();
    // This chip opens nothing and only shows a fixed toast.
    chips.findViewById(R.id.ev1527Tv).performClick();
    assertNull(shadowOf(chips).getNextStartedActivity());
    assertEquals("\u6682\u672a\u5f00\u653e", ShadowToast.getTextOfLatestToast());
    chips.findViewById(R.id.pt226xTv).performClick();
    EditKeyByChipActivity chip = next(chips, EditKeyByChipActivity.class);
    chip.findViewById(R.id.editMoreTv).performClick();
    EditFixedRemotePropActivity editor = next(chip, EditFixedRemotePropActivity.class);
    waitFor(() -> editor.findViewById(R.id.generate_ll).isShown());
    assertEquals("433.92", text(editor, R.id.frequencyTv));
    assertEquals("400", text(editor, R.id.pulse_widthTv));
    // The chip editor passes its unlock record to the editor as "_KLQUnLock".
    assertEquals(1, editor.getIntent().getByteArrayExtra("_KLQUnLock")[6]);
  }
}

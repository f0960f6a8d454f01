package com.torrorix.kd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.widget.TextView;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.torrorix.kd.R;
import com.torrorix.kd.ble.BleController;
import com.torrorix.kd.device.KdDevice;
import com.torrorix.kd.server.KdServer;
import com.torrorix.kd.storage.SettingsPrefs;
import com.torrorix.kd.view.VisualizerView;

/** The device tools: the advanced menu, detection, comparison, frequency, the phone as remote. */
@RunWith(RobolectricTestRunner.class)
public class DeviceToolsTest {
  private static final String MAC = "20:16:05:00:00:01";
  /** An EV1527 remote at 433.92 MHz, ASK, 400 us: 20-bit serial A5C3F, key 2. */
  private static final KdDevice.Remote EV1527 =
      new KdDevice.Remote(433.92f, false, 2, 400, new byte[] {(byte) 0xA5, (byte) 0xC3, (byte) 0xF2});

  private KdServer server;
  private KdDevice kd;

  @Before
  public void setUp() {
    server = KdServer.start();
    kd = KdDevice.install(MAC);
    // Bluetooth is on by default, so screens link straight away. With it off they ask to turn it
    // on first.
    BluetoothAdapter.getDefaultAdapter().enable();
    // The saved MAC is the KD the screens try to link to.
    new SettingsPrefs(RuntimeEnvironment.getApplication(), "torrorix_kdcn_saveUser").setWantConnectMacAddr(MAC);
  }

  @After
  public void tearDown() {
    server.stop();
  }

  static void idle(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  /** Idles the main looper in steps of 50 ms, giving background tasks a moment between steps. */
  static void until(BooleanSupplier done) {
    // Up to 300 steps of 50 ms, about 15 s of looper time. The 2 ms real sleep lets device and
    // network threads answer.
    for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
      idle(50);
      try {
        Thread.sleep(2);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    assertTrue("timed out", done.getAsBoolean());
  }

  static String text(Activity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  static String dialogMessage() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    // Null when no dialog was shown or the latest one is dismissed, so callers can poll for a new
    // one.
    return dialog == null || !dialog.isShowing() ? null : ((TextView) dialog.findViewById(R.id.txt_msg)).getText().toString();
  }

  private static String string(int id) {
    return RuntimeEnvironment.getApplication().getString(id);
  }

  private static Intent next(Activity from, Class<?> expected) {
    Intent next = shadowOf(from).getNextStartedActivity();
    assertEquals(expected.getName(), next.getComponent().getClassName());
    return next;
  }

  /** Home tab, frequency detection: the saved KD is not linked yet, so the tab connects first. */
  private ActivityController<FrequencyDetectionActivity> frequencyFromHome() {
    ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity main = home.get();
    main.findViewById(R.id.Fredete_rl).performClick();
    // The KD advertises only after the tap, so the tab must be scanning when it appears.
    kd.advertise();
    until(() -> shadowOf(main).peekNextStartedActivity() != null);
    Intent intent = next(main, FrequencyDetectionActivity.class);
    // The home screen is paused before the next screen starts, as leaving it does.
    home.pause();
    return Robolectric.buildActivity(FrequencyDetectionActivity.class, intent).setup();
  }

  /** Home tab, copy or make new: the disclaimer's "got it" opens the advanced menu. */
  private ActivityController<RemoteCopyMenuActivity> menu() {
    DisclaimerCopyorMakeNewActivity disclaimer = Robolectric.setupActivity(DisclaimerCopyorMakeNewActivity.class);
    disclaimer.findViewById(R.id.gotit_btn).performClick();
    return Robolectric.buildActivity(RemoteCopyMenuActivity.class, next(disclaimer, RemoteCopyMenuActivity.class)).setup();
  }

  /** A menu row with the saved KD not linked yet: the menu links it, reads its firmware, opens the tool. */
  private Intent openTool(int row) {
    ActivityController<RemoteCopyMenuActivity> controller = menu();
    RemoteCopyMenuActivity menu = controller.get();
    menu.findViewById(row).performClick();
    kd.advertise();
    until(() -> shadowOf(menu).peekNextStartedActivity() != null);
    // The menu is paused before the tool screen is built, as on a real screen change.
    controller.pause();
    return shadowOf(menu).getNextStartedActivity();
  }

  /** Started and given the window focus, on which the detection screens start listening. */
  private static <T extends Activity> T shown(Class<T> screen, Intent intent) {
    return Robolectric.buildActivity(screen, intent).setup().windowFocusChanged(true).get();
  }

  @Test
  public void advancedMenuOpensItsToolsOnlyFromFirmwareBuildTen() {
    // Build 09 is below ten, so every tool is refused.
    kd.setFirmware("01.00.00.09");
    RemoteCopyMenuActivity menu = menu().get();
    menu.findViewById(R.id.Data_detection_rl).performClick();
    // The saved KD is not linked yet, so the tap first connects.
    assertEquals(string(R.string.isconnecting), ShadowToast.getTextOfLatestToast());
    kd.advertise();
    until(() -> dialogMessage() != null);
    assertEquals(string(R.string.fwforcopymake), dialogMessage());
    // A refused tool opens no screen.
    assertEquals(null, shadowOf(menu).getNextStartedActivity());
    // OK looks for newer firmware on the server and offers the update.
    ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
    until(() -> string(R.string.newfw_tips).equals(dialogMessage()));
    ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
    Intent update = next(menu, FwUpdateActivity.class);
    // The update screen gets both versions: the KD's current one and the server's newer one.
    assertEquals("01.00.00.09", update.getStringExtra("_currentfir"));
    assertEquals("02.00.00.12", update.getStringExtra("_netfir"));

    // Build ten is enough. The already linked KD opens the tool without a dialog.
    kd.setFirmware("01.00.00.10");
    menu.findViewById(R.id.Data_Comparative_rl).performClick();
    until(() -> shadowOf(menu).peekNextStartedActivity() != null);
    next(menu, DataComparativeActivity.class);
  }

  @Test
  public void firmwareBuildsAreReadAsTheHexTheDevicePrints() {
    server.answer("fireverpage", "02.1a#|".getBytes());
    kd.setFirmware("01.00.00.09");
    RemoteCopyMenuActivity menu = menu().get();
    menu.findViewById(R.id.Data_detection_rl).performClick();
    kd.advertise();
    until(() -> dialogMessage() != null);
    ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
    until(() -> string(R.string.newfw_tips).equals(dialogMessage()));
    ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
    assertEquals("02.00.00.1a", next(menu, FwUpdateActivity.class).getStringExtra("_netfir"));

    // Read as hex, "0a" is 10 and passes the build-ten rule. Read as decimal it would be refused.
    kd.setFirmware("01.00.00.0a");
    menu.findViewById(R.id.Data_Comparative_rl).performClick();
    until(() -> shadowOf(menu).peekNextStartedActivity() != null);
    next(menu, DataComparativeActivity.class);
  }

  @Test
  public void signalDetectionShowsTheKeyThenStopsTheDeviceOnLeaving() {
    kd.setRemote(EV1527);
    Intent intent = openTool(R.id.Data_detection_rl);
    assertEquals(DataDetectActivity.class.getName(), intent.getComponent().getClassName());
    DataDetectActivity detect = shown(DataDetectActivity.class, intent);
    until(() -> detect.findViewById(R.id.AttributesView_SV).isShown());
    // With no remote near, the restarted detection finds nothing, so the shown key stays for the
    // checks below.
    kd.setRemote(null);
    assertFalse(detect.findViewById(R.id.DetectionView_rl).isShown());
    assertEquals(string(R.string.fixed_code), text(detect, R.id.RemoteTypeTv));
    assertEquals("EV1527", text(detect, R.id.chiptypeTv));
    assertEquals("433.92 MHz  ASK", text(detect, R.id.frequencyTv));
    assertEquals("400 us", text(detect, R.id.pulse_widthTv));
    assertEquals("24 bits", text(detect, R.id.data_bitsTv));
    assertEquals("2   A5C3F", text(detect, R.id.data_detailsEt));
    assertEquals("101001011100001101001111", ((VisualizerView) detect.findViewById(R.id.kdkey_viewID)).getBinnaryString());

    // Detection starts again for the next key; back first turns it off on the device.
    until(kd::isDetecting);
    detect.findViewById(R.id.backid).performClick();
    // Back does not close at once. The screen first waits for the KD to leave detection.
    assertFalse(detect.isFinishing());
    until(() -> !kd.isDetecting() && detect.isFinishing());
  }

  @Test
  public void detectionInterferenceAsksToTryAgain() {
    kd.setInterference(true);
    DataDetectActivity detect = shown(DataDetectActivity.class, openTool(R.id.Data_detection_rl));
    until(() -> dialogMessage() != null);
    assertEquals(string(R.string.strong_interference), dialogMessage());
    // Interference is cleared and a remote placed before OK, so the retry succeeds.
    kd.setInterference(false);
    kd.setRemote(EV1527);
    ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
    until(() -> text(detect, R.id.chiptypeTv).equals("EV1527"));
  }

  @Test
  public void comparisonTellsTheSameKeyFromAnother() {
    kd.setRemote(EV1527);
    DataComparativeActivity compare = shown(DataComparativeActivity.class, openTool(R.id.Data_Comparative_rl));
    until(() -> text(compare, R.id.detectInfoTv).equals(string(R.string.data_issame)));
    assertEquals("EV1527", text(compare, R.id.chiptype_oneTv));
    assertEquals("433.92 MHz  ASK", text(compare, R.id.frequency_twoTv));
    assertEquals("2   A5C3F", text(compare, R.id.data_details_twoEt));
    Canvas canvas = new Canvas(Bitmap.createBitmap(480, 110, Bitmap.Config.ARGB_8888));
    compare.findViewById(R.id.kdkey_comperviewID).draw(canvas);
    // Two 24-bit keys each drawn with 24 + 23 lines: 2 × 47 = 94.
    assertEquals(2 * (24 + 23), shadowOf(canvas).getLinePaintHistoryCount());

    // The next pair: the same remote first, then one with another serial and a longer pulse.
    until(() -> text(compare, R.id.detectInfoTv).equals(string(R.string.input_the_second_key)));
    // Same chip and key, but 420 us instead of 400 and another serial, so pulse width and data
    // differ.
    kd.setRemote(new KdDevice.Remote(433.92f, false, 2, 420, new byte[] {(byte) 0xA5, (byte) 0xC3, (byte) 0xE2}));
    until(() -> text(compare, R.id.detectInfoTv).equals(string(R.string.data_isnosame)));
    int red = compare.getResources().getColor(R.color.red);
    // Differing fields turn red. Matching ones, such as the chip type, stay black.
    assertEquals(red, ((TextView) compare.findViewById(R.id.pulse_width_twoTv)).getCurrentTextColor());
    assertEquals(red, ((TextView) compare.findViewById(R.id.data_details_twoEt)).getCurrentTextColor());
    assertEquals(compare.getResources().getColor(R.color.black),
        ((TextView) compare.findViewById(R.id.chiptype_twoTv)).getCurrentTextColor());
  }

  @Test
  public void comparisonRelinksTheSavedDeviceAfterTheLinkIsLost() {
    kd.setInterference(true);
    DataComparativeActivity compare = shown(DataComparativeActivity.class, openTool(R.id.Data_Comparative_rl));
    until(() -> dialogMessage() != null);
    // The link is lost while the interference dialog is up. The screen reports that it cannot
    // reach the KD.
    kd.dropLink();
    until(() -> string(R.string.unable_connect_device).equals(ShadowToast.getTextOfLatestToast()));
    kd.setInterference(false);
    kd.setRemote(EV1527);
    ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
    // OK relinks the saved KD before detecting again.
    assertEquals(string(R.string.isconnecting), ShadowToast.getTextOfLatestToast());
    kd.advertise();
    until(() -> text(compare, R.id.chiptype_oneTv).equals("EV1527"));
  }

  /** As RemoteControlDetailActivity does before it opens the screen: the remote is written with 0xAA. */
  private ActivityController<AnalogPhonesActivity> analogPhones(boolean loadRemote) {
    BleController ble = BleController.getInstance(RuntimeEnvironment.getApplication());
    ble.connect(MAC);
    idle(100);
    if (loadRemote) {
      // Loads a remote into the KD with parameter 0xAA, then waits until the KD has taken it.
      ble.startTransfer((byte) 16, new byte[4096], (short) 0, (byte) 0xAA);
      until(() -> kd.getLastBinParam() == 0xAA);
    }
    return Robolectric.buildActivity(AnalogPhonesActivity.class, new Intent()).setup();
  }

  private static void touch(Activity a, int id, int action) {
    // Time and position do not matter to the key views, only the action. The event is recycled
    // after dispatch.
    MotionEvent event = MotionEvent.obtain(0, 0, action, 0, 0, 0);
    a.findViewById(id).dispatchTouchEvent(event);
    event.recycle();
  }

  @Test
  public void heldKeyIsSentAgainUntilReleased() {
    AnalogPhonesActivity phone = analogPhones(true).get();
    touch(phone, R.id.unlock_rl, MotionEvent.ACTION_DOWN);
    until(() -> kd.getKeyPresses().size() >= 3);
    Vibrator vibrator = (Vibrator) phone.getSystemService(Context.VIBRATOR_SERVICE);
    // Each press vibrates for 100 ms.
    assertEquals(100, shadowOf(vibrator).getMilliseconds());
    touch(phone, R.id.unlock_rl, MotionEvent.ACTION_UP);
    // One second after release lets sends already under way finish. No new ones may come in the
    // next second.
    idle(1000);
    int sent = kd.getKeyPresses().size();
    idle(1000);
    assertEquals(sent, kd.getKeyPresses().size());
    for (int key : kd.getKeyPresses()) {
      // Unlock is key 2.
      assertEquals(2, key);
    }
  }

  @Test
  public void heldLockPanicAndTrunkTakeTurns() {
    AnalogPhonesActivity phone = analogPhones(true).get();
    touch(phone, R.id.lock_rl, MotionEvent.ACTION_DOWN);
    touch(phone, R.id.panic_rl, MotionEvent.ACTION_DOWN);
    touch(phone, R.id.trunk_rl, MotionEvent.ACTION_DOWN);
    until(() -> kd.getKeyPresses().size() >= 7);
    // Held together, lock (1), panic (8) and trunk (4) are sent in press order, round after round.
    assertEquals(Arrays.asList(1, 8, 4, 1, 8, 4, 1), kd.getKeyPresses().subList(0, 7));
  }

  @Test
  public void phoneRemoteShowsDeviceErrorsAndClosesWhenTheLinkIsLost() {
    // A KD that no longer holds the loaded remote (restarted) refuses the key.
    AnalogPhonesActivity phone = analogPhones(false).get();
    touch(phone, R.id.panic_rl, MotionEvent.ACTION_DOWN);
    until(() -> dialogMessage() != null);
    assertEquals(string(R.string.EC_FILD_KD_REMOTE_ERROR), dialogMessage());
    kd.dropLink();
    until(phone::isFinishing);
    assertEquals(string(R.string.unable_connect_device), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void frequencyDetectionShowsTheRemotesFrequencyUntilLeft() {
    kd.setRemote(EV1527);
    ActivityController<FrequencyDetectionActivity> screen = frequencyFromHome();
    FrequencyDetectionActivity freq = screen.get();
    until(() -> text(freq, R.id.freqvalue_tv).equals("433.92MHz ASK"));
    assertTrue(freq.findViewById(R.id.isrunning_tv).isShown());
    assertTrue(freq.findViewById(R.id.img_askfsk).isShown());
    assertTrue(kd.isMeasuring());

    freq.findViewById(R.id.backid).performClick();
    // Back alone is not enough. The measurement stops as the screen pauses.
    screen.pause();
    until(() -> !kd.isMeasuring());
    // Lets the exit toast, posted after the KD stops measuring, appear.
    idle(100);
    assertEquals(string(R.string.EC_SUCCESS_EXITFREMODE), ShadowToast.getTextOfLatestToast());
    assertTrue(freq.isFinishing());
  }

  @Test
  public void frequencyDetectionLinksOnceBluetoothIsTurnedOn() {
    kd.setRemote(EV1527);
    BluetoothAdapter.getDefaultAdapter().disable();
    FrequencyDetectionActivity freq = Robolectric.buildActivity(FrequencyDetectionActivity.class, new Intent()).setup().get();
    Intent request = shadowOf(freq).getNextStartedActivityForResult().intent;
    assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
    BluetoothAdapter.getDefaultAdapter().enable();
    // Only an OK result from the enable request makes the screen link.
    shadowOf(freq).receiveResult(request, Activity.RESULT_OK, null);
    kd.advertise();
    until(() -> text(freq, R.id.freqvalue_tv).equals("433.92MHz ASK"));
  }

  @Test
  public void frequencyStatesNoSignalWeakSignalAndInterference() {
    FrequencyDetectionActivity freq = frequencyFromHome().get();
    // With no remote, the reading is "0.0MHz" and no ASK/FSK icon shows.
    until(() -> text(freq, R.id.freqvalue_tv).equals("0.0MHz"));
    assertFalse(freq.findViewById(R.id.img_askfsk).isShown());

    kd.setRemote(new KdDevice.Remote(315f, true, 2, 400, new byte[] {1, 2, 3}));
    kd.setWeakSignal(true);
    // The frequency shows two decimals and FSK for the FSK remote.
    until(() -> text(freq, R.id.freqvalue_tv).equals("315.00MHz FSK"));
    // A weak signal only toasts. Only interference raises a dialog.
    assertEquals(string(R.string.EC_WEAK_KDSIGNAL), ShadowToast.getTextOfLatestToast());
    assertEquals(null, dialogMessage());

    kd.setInterference(true);
    until(() -> dialogMessage() != null);
    assertEquals(string(R.string.strong_interference), dialogMessage());
  }
}

package com.torrorix.kd.remotecopy.activity;

import static com.torrorix.kd.activity.RemoteCopyTest.dialogText;
import static com.torrorix.kd.activity.RemoteCopyTest.generateWired;
import static com.torrorix.kd.activity.RemoteCopyTest.idle;
import static com.torrorix.kd.activity.RemoteCopyTest.text;
import static com.torrorix.kd.activity.RemoteCopyTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.Consumer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.torrorix.kd.R;
import com.torrorix.kd.activity.AnalogPhonesActivity;
import com.torrorix.kd.activity.FwUpdateActivity;
import com.torrorix.kd.activity.RemoteCopyMakeNewActivity;
import com.torrorix.kd.activity.SettingForBleActivity;
import com.torrorix.kd.ble.BleController;
import com.torrorix.kd.device.KdDevice;
import com.torrorix.kd.server.KdServer;
import com.torrorix.kd.storage.SettingsPrefs;
import com.torrorix.kd.util.StringUtil;

/** The fixed-code remote editor: its value screens, the four key slots and generating. */
@RunWith(RobolectricTestRunner.class)
public class EditFixedRemotePropTest {
  private KdServer server;
  private KdDevice kd;
  private EditFixedRemotePropActivity editor;

  @Before
  public void setUp() {
    server = KdServer.start();
    BluetoothAdapter.getDefaultAdapter().enable();
    kd = KdDevice.install("20:16:05:00:00:01");
    BleController.getInstance(RuntimeEnvironment.getApplication()).connect(kd.getAddress());
    idle();
  }

  @After
  public void tearDown() {
    server.stop();
  }

  /** The editor as its launchers open it: one unlock record (RemoteCopyMakeNew) or a copied one. */
  private void open(byte[] unlock, boolean hcs) throws InterruptedException {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditFixedRemotePropActivity.class)
        .putExtra("_ishcsmcu", hcs).putExtra("_KLQUnLock", unlock);
    editor = Robolectric.buildActivity(EditFixedRemotePropActivity.class, intent).setup().get();
    waitFor(() -> editor.findViewById(R.id.generate_ll).isShown());
  }

  /** Taps a row, runs the value screen it opens with the editor's Intent, and hands the result back. */
  private Activity child(int row, Consumer<Activity> use) throws Exception {
    editor.findViewById(row).performClick();
    ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
    @SuppressWarnings("unchecked")
    Class<Activity> screen = (Class<Activity>) Class.forName(started.intent.getComponent().getClassName());
    Activity child = Robolectric.buildActivity(screen, started.intent).setup().get();
    use.accept(child);
    shadowOf(editor).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    return child;
  }

  private static void type(Activity screen, int edit, String value) {
    ((EditText) screen.findViewById(edit)).setText(value);
    screen.findViewById(R.id.commit_btn).performClick();
  }

  private void enter(int row, int edit, String value) throws Exception {
    child(row, c -> type(c, edit, value));
  }

  private void choose(int row, int index) throws Exception {
    child(row, c -> {
      ((ListView) c.findViewById(R.id.listview)).performItemClick(null, index, index);
      c.findViewById(R.id.okTV).performClick();
    });
  }

  /**
   * The generated file holds four 128-byte key slots from 0xE00: slot 1 is 0xE80 to 0xEFF.
   */
  private static byte[] slot(byte[] bin, int i) {
    return Arrays.copyOfRange(bin, 0xE00 + 128 * i, 0xE00 + 128 * (i + 1));
  }

  private void generate(int row) {
    editor.findViewById(R.id.generate_btn).performClick();
    idle();
    ShadowDialog.getLatestDialog().findViewById(row).performClick();
    idle();
  }

  @Test
  public void listChoicesReachEverySlot() throws Exception {
    open(RemoteCopyMakeNewActivity.newRecord((byte) 0), false);
    choose(R.id.modulation_ll, 1);
    choose(R.id.Preamble_ll, 2);
    choose(R.id.Header_ll, 1);
    assertEquals("FSK 5KHz", text(editor, R.id.modulationTv));
    assertEquals(editor.getString(R.string.Pulse_wave), text(editor, R.id.PreambleTv));
    assertEquals(editor.getString(R.string.Continued_low), text(editor, R.id.HeaderTv));
    // The three list choices land in bytes 4, 5, 10 and 11 of every slot alike.
    byte[] bin = generateWired(editor, kd);
    for (int i = 0; i < 4; i++) {
      byte[] s = slot(bin, i);
      assertArrayEquals(new byte[] {1, 5, 0x49, 1}, new byte[] {s[4], s[5], s[10], s[11]});
    }
  }

  @Test
  public void numbersReachEverySlotAndANewKeyStartsFromTheEditedRecord() throws Exception {
    open(RemoteCopyMakeNewActivity.newRecord((byte) 0), false);
    enter(R.id.freqency_ll, R.id.frequency_edT, "315");
    enter(R.id.Preamblebite_ll, R.id.edittId, "24");
    enter(R.id.Header_bite_ll, R.id.edittId, "10");
    enter(R.id.pulse_width_ll, R.id.edittId, "350");
    // No lock record was copied: the lock slot starts as the unlock record with these edits.
    enter(R.id.lockcarkeydata_ll, R.id.edittId, "AB CD");
    assertEquals("315.00", text(editor, R.id.frequencyTv));
    assertEquals("350", text(editor, R.id.pulse_widthTv));
    assertEquals("ABCD", text(editor, R.id.lockcar_keydataTv));
    // Each slot starts with a 16-byte head that all four share. The frequency is the float at 0.
    // The pulse width is at 8 as 16 bits, low byte first: 350 is 0x015E, so 94 then 1. The
    // preamble bits (24) are at 12 and the header bits (10) at 14.
    byte[] bin = generateWired(editor, kd);
    byte[] head = Arrays.copyOf(slot(bin, 0), 16);
    assertEquals(315f, StringUtil.bytesToFloat(head, 0), 0f);
    assertArrayEquals(new byte[] {94, 1, 0, 0, 24, 0, 10, 0}, Arrays.copyOfRange(head, 8, 16));
    for (int i = 1; i < 4; i++) {
      assertArrayEquals(head, Arrays.copyOf(slot(bin, i), 16));
    }
    assertArrayEquals(new byte[] {2, (byte) 0xAB, (byte) 0xCD}, Arrays.copyOfRange(slot(bin, 1), 16, 19));
    assertArrayEquals(new byte[] {3, 0, 0, 0}, Arrays.copyOfRange(slot(bin, 0), 16, 20));
  }

  @Test
  public void renameShowsTheNewName() throws Exception {
    open(RemoteCopyMakeNewActivity.newRecord((byte) 0), false);
    Activity name = child(R.id.DiyName_ll, c -> {
      assertEquals(editor.getString(R.string.my_rcnamedefualt), text(c, R.id.name_edT));
      // The surrounding spaces are dropped from the name shown.
      type(c, R.id.name_edT, " Garage ");
    });
    assertEquals(Activity.RESULT_OK, shadowOf(name).getResultCode());
    assertEquals("Garage", text(editor, R.id.MyRcNameTv));
  }

  @Test
  public void panicKeyIsEditedUnderItsOwnTitle() throws Exception {
    open(RemoteCopyMakeNewActivity.newRecord((byte) 0), false);
    child(R.id.panickeydata_ll, c -> {
      assertEquals(editor.getString(R.string.panic_keydata), text(c, R.id.top_titleTV));
      assertEquals("00 00 00", text(c, R.id.edittId));
      type(c, R.id.edittId, "0102");
    });
    assertEquals("0102", text(editor, R.id.panic_keydataTv));
  }

  @Test
  public void hcsRemoteValueScreensGetNoBytesOfAnotherScreen() throws Exception {
    byte[] code = {1, 2, 3, 4, 0x11, 0x22, 0x33, 0x44, 0};
    open(new KdDevice.Remote(433.92f, false, 0x80, 400, code).decodeFrame(), true);
    child(R.id.unlockkeydata_ll, Activity::onBackPressed);
    child(R.id.freqency_ll, c -> assertEquals("", text(c, R.id.frequency_edT)));
    child(R.id.pulse_width_ll, c -> assertEquals("", text(c, R.id.edittId)));
  }

  @Test
  public void valueScreensRefuseWrongEntries() throws Exception {
    open(RemoteCopyMakeNewActivity.newRecord((byte) 0), false);
    child(R.id.freqency_ll, c -> {
      assertEquals("433.92", text(c, R.id.frequency_edT));
      refuses(c, R.id.frequency_edT, "", R.string.frequency_mic_allempty);
      refuses(c, R.id.frequency_edT, "700", R.string.frequency_error);
      refuses(c, R.id.frequency_edT, "4x3", R.string.frequency_error);
    });
    child(R.id.pulse_width_ll, c -> {
      assertEquals("400", text(c, R.id.edittId));
      refuses(c, R.id.edittId, "", R.string.frequency_mic_allempty);
      refuses(c, R.id.edittId, "40000", R.string.format_error);
    });
    child(R.id.unlockkeydata_ll, c -> {
      refuses(c, R.id.edittId, "GG", R.string.format_error);
      // 112 bytes is one more than fits after the length byte of a 128-byte slot, since bytes 17
      // to 127 hold 111.
      refuses(c, R.id.edittId, "00".repeat(112), R.string.format_error);
    });
    child(R.id.DiyName_ll, c -> refuses(c, R.id.name_edT, "  ", R.string.frequency_mic_allempty));
    assertEquals("433.92", text(editor, R.id.frequencyTv));
    assertEquals("000000", text(editor, R.id.unlock_keydataTv));
  }

  private static void refuses(Activity screen, int edit, String value, int message) {
    type(screen, edit, value);
    assertEquals(screen.getString(message), ShadowToast.getTextOfLatestToast());
    assertFalse(screen.isFinishing());
  }

  @Test
  public void preambleAndDealerCodeScreensReturnTheirBytes() {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), DiyPreambleActivity.class)
        .putExtra("_modulationtag", 3).putExtra("_frebyte", (byte) 0x0A);
    Activity preamble = Robolectric.buildActivity(DiyPreambleActivity.class, intent).setup().get();
    assertEquals(preamble.getString(R.string.end_position0), text(preamble, R.id.top_titleTV));
    assertEquals("0A", text(preamble, R.id.edittId));
    refuses(preamble, R.id.edittId, "5", R.string.format_error);
    type(preamble, R.id.edittId, "5A");
    assertEquals(0x5A, shadowOf(preamble).getResultIntent().getByteExtra("_frebyte", (byte) 0));

    intent = new Intent(RuntimeEnvironment.getApplication(), DiyDealerCodeActivity.class)
        .putExtra("_frebyte", "KDs:1234".getBytes());
    Activity dealer = Robolectric.buildActivity(DiyDealerCodeActivity.class, intent).setup().get();
    assertEquals("KDs:1234", text(dealer, R.id.my_edT));
    refuses(dealer, R.id.my_edT, "KDs123456", R.string.format_error);
    refuses(dealer, R.id.my_edT, "0102030405060708090A", R.string.format_error);
    // "KDs1234" comes back as the bytes of "KDs:234", still seven bytes long.
    type(dealer, R.id.my_edT, "KDs1234");
    assertArrayEquals("KDs:234".getBytes(), shadowOf(dealer).getResultIntent().getByteArrayExtra("_frebyte"));

    // A value that is not such text is shown as hex, and spaces in the entry are ignored: "0A 0B"
    // gives 10, 11.
    intent.putExtra("_frebyte", new byte[] {1, 2, 3});
    dealer = Robolectric.buildActivity(DiyDealerCodeActivity.class, intent).setup().get();
    assertEquals("010203", text(dealer, R.id.my_edT));
    type(dealer, R.id.my_edT, "0A 0B");
    assertArrayEquals(new byte[] {10, 11}, shadowOf(dealer).getResultIntent().getByteArrayExtra("_frebyte"));
  }

  @Test
  public void wirelessGenerationWaitsForTheKeyPress() throws Exception {
    open(RemoteCopyMakeNewActivity.newRecord((byte) 0), false);
    kd.setWirelessKd(true, false);
    generate(R.id.wriedlessgeneration_rl);
    // 1100 ms covers one 1000 ms search in KdDevice. The device is in range with no key pressed,
    // so the dialog asks for the key press.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    assertEquals(editor.getString(R.string.find_kd_nfc), dialogText(R.id.txt_title));
    assertEquals(editor.getString(R.string.press_key_nfckd), dialogText(R.id.txt_msg));
    kd.setWirelessKd(true, true);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    waitFor(() -> editor.getString(R.string.EC_PRODUCT_SUCCESS).equals(dialogText(R.id.txt_msg)));
    // 0x3B is the wireless generation parameter.
    assertEquals(0x3B, kd.getLastBinParam());
  }

  @Test
  public void analogPhonesOpenOnceTheRemoteIsLoaded() throws Exception {
    // 0a is newer than the 08 that the next test treats as too old.
    kd.setFirmware("01.00.00.0a");
    open(RemoteCopyMakeNewActivity.newRecord((byte) 0), false);
    generate(R.id.analogphones_rl);
    waitFor(() -> shadowOf(editor).peekNextStartedActivity() != null);
    assertEquals(AnalogPhonesActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
    assertEquals(0xAA, kd.getLastBinParam());
  }

  @Test
  public void analogPhonesOnOlderFirmwareOfferTheUpdate() throws Exception {
    kd.setFirmware("01.00.00.08");
    server.answer("fireverpage", "02.1a#|".getBytes());
    open(RemoteCopyMakeNewActivity.newRecord((byte) 0), false);
    generate(R.id.analogphones_rl);
    assertEquals(editor.getString(R.string.fwforcopymake), dialogText(R.id.txt_msg));
    ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
    waitFor(() -> editor.getString(R.string.newfw_tips).equals(dialogText(R.id.txt_msg)));
    ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
    Intent update = shadowOf(editor).getNextStartedActivity();
    assertEquals(FwUpdateActivity.class.getName(), update.getComponent().getClassName());
    assertEquals("01.00.00.08", update.getStringExtra("_currentfir"));
    assertEquals("02.00.00.1a", update.getStringExtra("_netfir"));
    // Nothing was written to the device.
    assertNull(kd.getLastBin());
  }

  @Test
  public void generateLinksToTheSavedDeviceFirst() throws Exception {
    open(RemoteCopyMakeNewActivity.newRecord((byte) 0), false);
    // With the link down, generate first asks for a device. Once an address is saved it connects
    // to that device, which only shows up when it advertises.
    kd.dropLink();
    idle();
    editor.findViewById(R.id.generate_btn).performClick();
    assertEquals(editor.getString(R.string.current_isdisconnect), ShadowToast.getTextOfLatestToast());
    assertEquals(SettingForBleActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());

    new SettingsPrefs(editor, "torrorix_kdcn_saveUser").setWantConnectMacAddr(kd.getAddress());
    editor.findViewById(R.id.generate_btn).performClick();
    assertEquals(editor.getString(R.string.isconnecting), ShadowToast.getTextOfLatestToast());
    kd.advertise();
    idle();
    assertTrue(kd.isConnected());
    ShadowDialog.getLatestDialog().findViewById(R.id.wriedgeneration_rl).performClick();
    waitFor(() -> editor.getString(R.string.EC_PRODUCT_SUCCESS).equals(dialogText(R.id.txt_msg)));
  }

  @Test
  public void deviceRefusalIsShown() throws Exception {
    // Used equals total, so the device refuses the write and nothing is stored.
    kd.setPoints(5, 5);
    open(RemoteCopyMakeNewActivity.newRecord((byte) 0), false);
    generate(R.id.wriedgeneration_rl);
    waitFor(() -> editor.getString(R.string.EC_FILD_LIC_POINT_LESS).equals(dialogText(R.id.txt_msg)));
    assertEquals(editor.getString(R.string.error), dialogText(R.id.txt_title));
    assertNull(kd.getLastBin());
  }

  @Test
  public void backAsksBeforeLeaving() throws Exception {
    // Back only asks, and the editor finishes only on the positive button.
    open(RemoteCopyMakeNewActivity.newRecord((byte) 0), false);
    editor.onBackPressed();
    idle();
    assertEquals(editor.getString(R.string.is_exit), dialogText(R.id.txt_msg));
    assertFalse(editor.isFinishing());
    ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
    assertTrue(editor.isFinishing());
  }
}

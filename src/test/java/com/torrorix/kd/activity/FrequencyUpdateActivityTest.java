package com.torrorix.kd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.SeekBar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.torrorix.kd.R;

/** Advanced settings of a remote: its frequency, given and returned in Hz under "_frequency". */
@RunWith(RobolectricTestRunner.class)
public class FrequencyUpdateActivityTest {

  /** As RemoteControlDetailActivity starts it, with the remote's frequency in Hz. */
  private static FrequencyUpdateActivity open(float hz) {
    // The extra carries the frequency in Hz as a float, and the screen shows MHz, so 433920000
    // reads as "433.92".
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), FrequencyUpdateActivity.class)
        .putExtra(FrequencyUpdateActivity.FREQUENCY_EXTRA, hz);
    return Robolectric.buildActivity(FrequencyUpdateActivity.class, intent).setup().get();
  }

  private static EditText box(Activity a, int id) {
    return (EditText) a.findViewById(id);
  }

  private static void assertToast(int id) {
    assertEquals(RuntimeEnvironment.getApplication().getString(id), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void frequencyIsPickedAdjustedAndReturnedInHertz() {
    FrequencyUpdateActivity screen = open(433920000f);
    assertEquals("433.92", box(screen, R.id.frequency_edT).getText().toString());
    ((SeekBar) screen.findViewById(R.id.seekbarId)).setProgress(1);
    assertEquals("303.8", box(screen, R.id.frequency_edT).getText().toString());
    // The step box holds the MHz each plus or minus click adds or takes off: 303.8 + 0.2 = 304.0,
    // then two minus clicks give 303.6.
    box(screen, R.id.micfrequency_edT).setText("0.2");
    screen.findViewById(R.id.add_iv).performClick();
    assertEquals("304.0", box(screen, R.id.frequency_edT).getText().toString());
    screen.findViewById(R.id.des_iv).performClick();
    screen.findViewById(R.id.des_iv).performClick();
    assertEquals("303.6", box(screen, R.id.frequency_edT).getText().toString());

    screen.findViewById(R.id.commit_btn).performClick();
    assertTrue(screen.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    // The result comes back in Hz: 303.6 MHz is 303600000. The 100 Hz delta absorbs float
    // rounding.
    assertEquals(303600000f, shadowOf(screen).getResultIntent().getFloatExtra("_frequency", 0), 100);
  }

  @Test
  public void frequencyOutsideTheBandOrEmptyIsRefused() {
    FrequencyUpdateActivity screen = open(433920000f);
    EditText frequency = box(screen, R.id.frequency_edT);
    // With the step box empty, plus is refused before any arithmetic.
    screen.findViewById(R.id.add_iv).performClick();
    assertToast(R.string.frequency_mic_allempty);
    // A step of 100 would give 533.92, which is out of band, so the click is refused and the
    // frequency is kept.
    box(screen, R.id.micfrequency_edT).setText("100");
    screen.findViewById(R.id.add_iv).performClick();
    assertToast(R.string.frequency_error);
    assertEquals("433.92", frequency.getText().toString());

    // The box drops a second dot as it is typed, so only one decimal point survives.
    frequency.setText("433.9.");
    assertEquals("433.9", frequency.getText().toString());
    frequency.setText("600");
    screen.findViewById(R.id.commit_btn).performClick();
    assertToast(R.string.frequency_error);
    frequency.setText("");
    screen.findViewById(R.id.commit_btn).performClick();
    assertToast(R.string.frequency_empty);
    // A lone dot is no number: commit, minus and plus refuse it too.
    frequency.setText(".");
    screen.findViewById(R.id.commit_btn).performClick();
    assertToast(R.string.frequency_error);
    screen.findViewById(R.id.des_iv).performClick();
    screen.findViewById(R.id.add_iv).performClick();
    assertToast(R.string.frequency_error);
    assertFalse(screen.isFinishing());

    // Back without a commit returns RESULT_CANCELED.
    screen.findViewById(R.id.backid).performClick();
    assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
  }
}

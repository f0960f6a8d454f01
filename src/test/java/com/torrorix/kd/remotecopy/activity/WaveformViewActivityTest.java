package com.torrorix.kd.remotecopy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.torrorix.kd.R;
import com.torrorix.kd.activity.RemoteCopyMakeNewActivity;
import com.torrorix.kd.view.VisualizerView;

/** The fixed-code editor's "view waveform": one trace per key record it holds. */
@RunWith(RobolectricTestRunner.class)
public class WaveformViewActivityTest {

  /**
   * A key record with its length at byte 16 and its bytes from 17.
   */
  private static byte[] record(int... code) {
    byte[] record = RemoteCopyMakeNewActivity.newRecord((byte) 2);
    record[16] = (byte) code.length;
    for (int i = 0; i < code.length; i++) {
      record[17 + i] = (byte) code[i];
    }
    return record;
  }

  private static String bits(WaveformViewActivity screen, int id) {
    return ((VisualizerView) screen.findViewById(id)).getBinnaryString();
  }

  @Test
  public void eachKeyRecordIsDrawnAsItsBits() {
    // As EditFixedRemotePropActivity passes them: all four keys, a key it does not hold as null.
    Bundle records = new Bundle();
    records.putByteArray("_KLQUnLock", record(0x01, 0xF0));
    records.putByteArray("_KLQLock", record(0x02));
    records.putByteArray("_KLQTrunk", null);
    records.putByteArray("_KLQKLQPanic", record(0x80));
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), WaveformViewActivity.class).putExtras(records);
    WaveformViewActivity screen = Robolectric.buildActivity(WaveformViewActivity.class, intent).setup().get();
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals("1000000000001111", bits(screen, R.id.unlock_viewID));
    assertEquals("01000000", bits(screen, R.id.lock_viewID));
    assertEquals("", bits(screen, R.id.trunk_viewID));
    assertEquals("00000001", bits(screen, R.id.panic_viewID));
    screen.findViewById(R.id.backid).performClick();
    assertTrue(screen.isFinishing());
  }
}

/*
 * Tests the media path of a call set up over WiFi by the Call harness. The harness feeds a tone of
 * the given frequency into the microphone and records what its shadowed speaker writes. hear()
 * turns the 33-byte frames the call sends into samples at a fifth of 44100 Hz, dropping the first
 * five frames. played() joins 800-sample speaker writes. Call.peak and Call.amplitude then check
 * the frequency and strength of what came out.
 */
package com.melvario.btcom.phone.rxtx.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvario.btcom.audio.codec.SampleDecoder;
import com.melvario.btcom.phone.action.BluetoothLink;
import com.melvario.btcom.phone.action.Call;
import com.melvario.btcom.state.InterfaceType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** The media of a TCP call: the link the call opens records, encodes, sends, receives and plays. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Call.Speaker.class)
public class CallAudioTest {

  /** What the other phone hears: the frames after the first few, decoded. */
  private static short[] hear(byte[] frames) {
    SampleDecoder decoder = new SampleDecoder();
    // Each 33-byte frame decodes to 160 samples, and a trailing partial frame is dropped by the
    // integer division. For example, 20 frames are 660 bytes and give 3200 samples.
    short[] heard = new short[frames.length / 33 * 160];
    for (int f = 0; f < frames.length / 33; f++) {
      int[] pcm = decoder.decode(Arrays.copyOfRange(frames, 33 * f, 33 * f + 33));
      for (int i = 0; i < 160; i++) {
        heard[160 * f + i] = (short) pcm[i];
      }
    }
    // Skips 5 frames, which is 800 samples, so 20 frames leave 2400 samples for the analysis.
    return Arrays.copyOfRange(heard, 5 * 160, heard.length);
  }

  /** What the speaker played, from the play'th write on. */
  private static short[] played(int from, int count) {
    // One speaker write per received frame, each 800 samples long, which is 160 samples times
    // five. So the list must hold at least from + count writes.
    short[] all = new short[800 * count];
    for (int i = 0; i < count; i++) {
      System.arraycopy(Call.Speaker.played.get(from + i), 0, all, 800 * i, 800);
    }
    return all;
  }

  @Test
  public void callSendsTheMicrophoneAsGsmFramesAtAFifthOfTheRate() throws Exception {
    try (Call call = new Call(1000)) {
      call.dial(InterfaceType.WIFI).answer();
      assertTrue(call.phone.getState() instanceof BluetoothLink);
      short[] heard = hear(call.frames(20));
      // The peak is measured at 44100 / 5 = 8820 Hz and must land within 20 Hz of the 1 kHz tone.
      assertEquals(1000, Call.peak(heard, 44100 / 5), 20);
      // The tone must arrive with at least three quarters of its level and at most five quarters.
      assertEquals(Call.TONE, Call.amplitude(heard, 44100 / 5, 1000), Call.TONE / 4);
    }
  }

  @Test
  public void callPlaysTheToneItSentWhenThePeerSendsItBack() throws Exception {
    try (Call call = new Call(1000)) {
      call.dial(InterfaceType.WIFI).answer();
      // The call's own 30 frames are written back into it as if the peer sent them.
      call.out.write(call.frames(30));
      Call.await("played", () -> Call.Speaker.played.size() >= 30);
      // Writes 5 to 29 give 25 × 800 = 20000 samples at the full 44100 Hz rate.
      short[] played = played(5, 25);
      assertEquals(1000, Call.peak(played, 44100), 20);
    }
  }

  @Test
  public void microphoneIsLowPassedBeforeEveryFifthSampleIsKept() throws Exception {
    // 10 kHz kept one sample in five would fold down to 10000 - 8820 = 1180 Hz.
    try (Call call = new Call(10000)) {
      call.dial(InterfaceType.WIFI).answer();
      short[] heard = hear(call.frames(20));
      double folded = Call.amplitude(heard, 44100 / 5, 1180);
      // An aliased tone would keep about its full level, so anything under a quarter shows the
      // filter ran.
      assertTrue("folded tone " + folded, folded < Call.TONE / 4);
    }
  }

  @Test
  public void badFramePlaysAsSilenceAndPlayingGoesOn() throws Exception {
    try (Call call = new Call(1000)) {
      call.dial(InterfaceType.WIFI).answer();
      byte[] good = call.frames(20);
      // A frame of 33 zero bytes goes first, ahead of 20 good ones, so 21 writes are expected.
      call.out.write(new byte[33]);
      call.out.write(good);
      Call.await("played", () -> Call.Speaker.played.size() >= 21);
      // The bad frame's write is all zeros, which is silence.
      assertTrue(Arrays.equals(new short[800], Call.Speaker.played.get(0)));
      // Write 0 is the bad frame and 1 to 5 are the warm-up frames, so writes 6 to 20 carry the
      // tone.
      assertEquals(1000, Call.peak(played(6, 15), 44100), 20);
      // The link survives the bad frame.
      assertTrue(call.phone.getState() instanceof BluetoothLink);
    }
  }
}

/*
 * Checks the media path of a WiFi Direct call: Call brings a phone through dial and answer into
 * WifiLink, and a UDP socket at Call.PEER:9999 plays the peer. The first three datagrams out must
 * be 41 bytes carrying the counters 0, 1 and 2. Nine encoded frames are then sent out of order
 * with a gap in their numbers, and the Speaker shadow must record all nine with rising amplitude.
 * This shows playback follows sequence numbers, not arrival order.
 */
package com.melvario.btcom.phone.rxtx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvario.btcom.audio.codec.SampleEncoder;
import com.melvario.btcom.phone.action.Call;
import com.melvario.btcom.phone.action.WifiLink;
import com.melvario.btcom.state.InterfaceType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;

/** The media of a Wi-Fi Direct call: numbered datagrams out, and played in their order in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Call.Speaker.class)
public class PacketReceiveThreadTest {

  @Test
  public void wifiDirectCallSendsNumberedFramesAndPlaysThemInSequence() throws Exception {
    try (Call call = new Call(1000); DatagramSocket peer = new DatagramSocket(9999, Call.PEER)) {
      call.dial(InterfaceType.WIFI_DIRECT).answer();
      assertTrue(call.phone.getState() instanceof WifiLink);
      byte[] got = new byte[64];
      DatagramPacket in = new DatagramPacket(got, got.length);
      peer.setSoTimeout(10000);
      for (long number = 0; number < 3; number++) {
        peer.receive(in);
        assertEquals(41, in.getLength());
        assertEquals(number, ByteBuffer.wrap(got).getLong());
      }

      // Nine frames, each louder than the one before, numbered with a lost run from 5 to 18;
      // some arrive late.
      long[] numbers = {0, 1, 2, 3, 4, 19, 20, 21, 22};
      // Indexes 2/3 and 6/7 are swapped, so numbers 3 and 21 arrive before 2 and 20.
      int[] sendOrder = {0, 1, 3, 2, 4, 5, 7, 6, 8};
      SampleEncoder encoder = new SampleEncoder();
      byte[][] packets = new byte[9][41];
      short[] pcm = new short[160];
      for (int f = 0, n = 0; f < 9; f++) {
        for (int i = 0; i < 160; i++, n++) {
          // The amplitude is 100·2^f, doubling each frame: frame 0 peaks at 100, frame 8 at 25600.
          // n runs across frames, so the sine continues from one frame to the next.
          pcm[i] = (short) (100 * Math.pow(2, f) * Math.sin(2 * Math.PI * 1000 * n / 8820));
        }
        byte[] frame = new byte[33];
        encoder.encode(pcm, frame);
        // 8-byte number then 33-byte frame fill the 41-byte packet.
        ByteBuffer.wrap(packets[f]).putLong(numbers[f]).put(frame);
      }
      for (int f : sendOrder) {
        peer.send(new DatagramPacket(packets[f], 41, Call.ME, 9999));
      }

      Call.await("nine frames played", () -> Call.Speaker.played.size() == 9);
      double before = 0;
      for (short[] frame : Call.Speaker.played) {
        double level = Call.amplitude(frame, 44100, 1000);
        assertTrue(level + " after " + before, level > before);
        before = level;
      }
    }
  }
}

/*
 * Checks the ringing on both sides of a call, using Call's loopback peer as the other phone. For
 * an outgoing WiFi call, the test records every MediaPlayer created. It names each player's data
 * source by the first 16 bytes at the descriptor's offset, so the source can be compared with the
 * head of the ring.mp3 asset. The player must loop, and it must end once the peer accepts. For an
 * incoming call, the test waits for the shadow vibrator, rejects with hangUp, rings again and
 * accepts, and after each of these checks that vibration has stopped.
 */
package com.melvario.btcom.phone.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;

import com.melvario.btcom.Host;
import com.melvario.btcom.phone.action.BluetoothLink;
import com.melvario.btcom.phone.action.Call;
import com.melvario.btcom.state.InterfaceType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The caller hears ring.mp3 until the answer; the called phone vibrates until the user answers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Call.Speaker.class)
public class RingingTest {

  @Test
  public void callerHearsRingMp3UntilTheAnswer() throws Exception {
    // A copy-on-write list lets the await conditions read the players while the create listener
    // adds to them.
    List<MediaPlayer> players = new CopyOnWriteArrayList<>();
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    // A descriptor's data source is named by the first bytes found at its offset.
    DataSource.setFileDescriptorTransform((fd, offset) -> {
      // Sixteen bytes here match the sixteen read from the asset below, so the same file head
      // yields the same data source string.
      ByteBuffer head = ByteBuffer.allocate(16);
      try {
        new FileInputStream(fd).getChannel().read(head, offset);
      } catch (IOException e) {
        // A failed read turns into a source name that cannot equal the expected one, so the
        // assertion fails instead of the shadow throwing.
        return e.toString();
      }
      return Arrays.toString(head.array());
    });
    byte[] mp3 = new byte[16];
    try (InputStream asset = Host.app().getAssets().open("ring.mp3")) {
      // A single read may return fewer bytes, so the test asserts the full head arrived before
      // using it as the expected name.
      assertEquals(16, asset.read(mp3));
    }

    try (Call call = new Call(1000)) {
      call.dial(InterfaceType.WIFI);
      // The first player created is taken as the ring tone; the test waits until it has reached
      // STARTED.
      Call.await("ring", () -> !players.isEmpty() && shadowOf(players.get(0)).getState() == ShadowMediaPlayer.State.STARTED);
      ShadowMediaPlayer ring = shadowOf(players.get(0));
      assertEquals(DataSource.toDataSource(Arrays.toString(mp3)), ring.getDataSource());
      assertTrue(players.get(0).isLooping());

      call.answer();
      Call.await("ring ends", () -> ring.getState() == ShadowMediaPlayer.State.END);
      // Exactly one player was created across dialling and answering, so no second sound replaced
      // the ring.
      assertEquals(1, players.size());
    }
  }

  @Test
  public void calledPhoneVibratesUntilTheUserRejectsOrAccepts() throws Exception {
    ShadowVibrator vibrator = shadowOf((Vibrator) Host.app().getSystemService(Context.VIBRATOR_SERVICE));
    try (Call call = new Call(1000)) {
      call.ringIn();
      Call.await("vibration", vibrator::isVibrating);
      // Call.hangUp also waits until every call thread matched by its pattern has ended.
      call.hangUp(); // the reject button
      assertStill(vibrator);

      call.ringIn();
      Call.await("vibration", vibrator::isVibrating);
      call.phone.acceptCall(); // the accept button
      // Accepting makes the phone send ACCEPT to the peer, and the peer's ACCEPT back completes
      // the exchange before the test waits for the link state.
      assertEquals(Call.ACCEPT, call.in.readInt());
      call.out.writeInt(Call.ACCEPT);
      Call.await("link", () -> call.phone.getState() instanceof BluetoothLink);
      assertStill(vibrator);
    }
  }

  /** No vibration is going on once the last one-second pulse has run out. */
  private static void assertStill(ShadowVibrator vibrator) {
    Call.await("vibrating stops", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof VibrateLoop));
    // Once the loop thread is gone, advancing the main looper by one second lets the last pulse
    // run out before isVibrating is checked.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertFalse(vibrator.isVibrating());
  }
}

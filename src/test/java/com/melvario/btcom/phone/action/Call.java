package com.melvario.btcom.phone.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import com.melvario.btcom.Host;
import com.melvario.btcom.contactstuff.ContactItem;
import com.melvario.btcom.phone.PhoneController;
import com.melvario.btcom.phone.connect.ConnectRing;
import com.melvario.btcom.phone.connect.IncomingConnectAction;
import com.melvario.btcom.phone.rxtx.CommunicationChannel;
import com.melvario.btcom.phone.rxtx.tcp.TcpConnectThread;
import com.melvario.btcom.service.BlueFiPhoneService;
import com.melvario.btcom.settings.PrefKeys;
import com.melvario.btcom.settings.PrefStore;
import com.melvario.btcom.state.InterfaceType;

import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test plumbing for calls: the service's phone with a tone at its microphone and a recorder at
 * its speaker, and the other phone as a plain loopback socket that speaks the call protocol.
 */
public final class Call implements Closeable {
  /**
   * The first ints of the call protocol. The phone sends RING when it dials, and each side sends
   * ACCEPT when it answers.
   */
  public static final int RING = 184549376, ACCEPT = 184549377;
  /**
   * Peak of the microphone tone in sample units. It stays below 32767, so the cast to short never
   * wraps.
   */
  public static final int TONE = 8000;
  /**
   * Two different loopback addresses let the phone and the peer have distinct addresses on one
   * host.
   */
  public static final InetAddress ME = loopback(1), PEER = loopback(2);

  /** The speaker: what each AudioTrack.write(short[]) hands to Android, one entry a write. */
  @Implements(AudioTrack.class)
  public static class Speaker extends ShadowAudioTrack {
    /**
     * Audio threads add to this list while the test reads it, hence the synchronized list.
     */
    public static final List<short[]> played = Collections.synchronizedList(new ArrayList<short[]>());

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
      // Copies the samples, since the caller may reuse its buffer after the write returns.
      played.add(Arrays.copyOfRange(data, offset, offset + size));
      return size;
    }
  }

  /** A free TCP port for the call, set before the service reads it. */
  private final int port = freeTcpPort();
  /**
   * Fields initialise in order, so the port preference is already written when the service starts
   * here.
   */
  public final ServiceController<BlueFiPhoneService> service = Host.runService();
  public final PhoneController phone = service.get().getPhoneManager();
  public final ContactItem alice = new ContactItem("Alice", "00:11:22:33:44:55", "6f1c2a0e-93b4-4c1d");
  public DataInputStream in;
  public DataOutputStream out;
  private Socket peer;

  private static int freeTcpPort() {
    try (ServerSocket s = new ServerSocket(0)) {
      // The probe socket closes on leaving the try block, which frees the port for dial's server
      // to bind.
      PrefStore.writeValue(Host.app(), PrefKeys.wifiTcpPort, s.getLocalPort());
      return s.getLocalPort();
    } catch (IOException e) {
      throw new AssertionError(e);
    }
  }

  /** A microphone that hears a steady tone of hz, delivered at the pace of real audio. */
  public Call(final double hz) {
    // The list is static, so sound from an earlier test is cleared first.
    Speaker.played.clear();
    // Gives every media source a duration of 1000 ms, so the ring player can be prepared and
    // started.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      long n;

      @Override
      public int readInShortArray(short[] a, int offset, int size, boolean blocking) {
        try {
          // At 44100 Hz that is about 44 samples a millisecond: a read of 4410 samples sleeps 100
          // ms.
          Thread.sleep(size / 44);
        } catch (InterruptedException e) {
          // Keeps the interrupt flag set and reports no samples read.
          Thread.currentThread().interrupt();
          return 0;
        }
        for (int i = 0; i < size; i++) {
          // n counts samples across reads, so the sine continues between buffers without a phase
          // jump. At 1000 Hz a cycle is about 44.1 samples.
          a[offset + i] = (short) (TONE * Math.sin(2 * Math.PI * hz * n++ / 44100));
        }
        return size;
      }
    });
  }

  /** The phone calls the peer over TCP as InterfaceCallOutState does; the peer hears the ring. */
  public Call dial(InterfaceType type) throws IOException {
    // Backlog of 1 on the preference port. If the phone never dials, the 10 s timeout fails the
    // test instead of hanging it.
    try (ServerSocket server = new ServerSocket(port, 1, PEER)) {
      server.setSoTimeout(10000);
      new TcpConnectThread(phone, ME, PEER, new ConnectRing(type, alice), null).start();
      // Only the listening socket closes with the try block; the accepted socket stays open as the
      // peer.
      open(server.accept());
    }
    assertEquals(RING, in.readInt());
    return this;
  }

  /** The peer answers; the phone confirms and the call's link takes over the socket. */
  public Call answer() throws IOException {
    out.writeInt(ACCEPT);
    assertEquals(ACCEPT, in.readInt());
    await("link", () -> phone.getState() instanceof BluetoothLink || phone.getState() instanceof WifiLink);
    return this;
  }

  /** The peer calls the phone: the accepted socket becomes an incoming call as TcpAcceptThread makes it. */
  public Call ringIn() throws IOException {
    try (ServerSocket server = new ServerSocket(0, 1, ME)) {
      // Binding the client to PEER makes the accepted socket's remote address PEER, as if the
      // other phone had called.
      Socket s = new Socket(ME, server.getLocalPort(), PEER, 0);
      Socket accepted = server.accept();
      phone.setState(new CallThread(phone, new CommunicationChannel(accepted.getOutputStream(),
          accepted.getInputStream(), accepted.getLocalAddress(), accepted.getInetAddress()),
          new IncomingConnectAction(InterfaceType.WIFI, alice)));
      open(s);
    }
    out.writeInt(RING);
    return this;
  }

  /** Reads frames of 33 bytes that the phone sends, as the other phone receives them. */
  public byte[] frames(int count) throws IOException {
    // Blocks until all 33 * count bytes arrive or the 10 s read timeout throws. frames(50) reads
    // 1650 bytes.
    byte[] b = new byte[33 * count];
    in.readFully(b);
    return b;
  }

  private void open(Socket s) throws IOException {
    // A second dial or ringIn replaces the earlier peer socket, so that socket is closed first.
    if (peer != null) {
      peer.close();
    }
    peer = s;
    peer.setSoTimeout(10000);
    in = new DataInputStream(s.getInputStream());
    out = new DataOutputStream(s.getOutputStream());
  }

  /** Hangs up as a person would and waits until nothing of the call runs any more. */
  public void hangUp() {
    phone.hangUp();
    // Two checks, each after 20 ms, so a thread that starts just after the first check still fails
    // the second.
    await("the call's threads end", () -> quiet() && quiet());
  }

  private static boolean quiet() {
    try {
      Thread.sleep(20);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
    // A thread counts as part of the call while any frame on its stack is the run method of one of
    // these classes.
    return Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.toString(stack).matches(
        "(?s).*\\.(Audio(Record|Play)Thread|InCallTimerThread|BitrateThread|Packet(Send|Receive)Thread"
        + "|HandShakeRunnable|ActionRunner|HangUpTask|VibrateLoop|RingtonePlayer)\\.run.*"));
  }

  @Override
  public void close() throws IOException {
    // Hangs up before the socket closes and the service is destroyed, so the call's threads end
    // first.
    hangUp();
    if (peer != null) {
      peer.close();
    }
    service.destroy();
  }

  public static void await(String what, BooleanSupplier done) {
    long end = System.nanoTime() + 10_000_000_000L;
    while (!done.getAsBoolean()) {
      // Fails with the message once the 10 s deadline passes.
      assertTrue("waited for " + what, System.nanoTime() < end);
      Host.idle();
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    Host.idle();
  }

  /** Amplitude of the hz component of x, sampled at rate. */
  public static double amplitude(short[] x, double rate, double hz) {
    double re = 0, im = 0;
    for (int n = 0; n < x.length; n++) {
      re += x[n] * Math.cos(2 * Math.PI * hz * n / rate);
      im += x[n] * Math.sin(2 * Math.PI * hz * n / rate);
    }
    // One DFT bin. The 2 / length scaling makes a pure sine of peak A read about A, e.g. about
    // 8000 for the tone over whole cycles. An empty x gives NaN.
    return 2 * Math.hypot(re, im) / x.length;
  }

  /** The strongest frequency of x, in 10 Hz steps. */
  public static double peak(short[] x, double rate) {
    double best = 0, most = 0;
    // Scans from 50 Hz up to below half the rate. The strict > keeps the lower frequency on a tie,
    // and an empty x returns 0.
    for (double hz = 50; hz < rate / 2; hz += 10) {
      double a = amplitude(x, rate, hz);
      if (a > most) {
        best = hz;
        most = a;
      }
    }
    return best;
  }

  private static InetAddress loopback(int last) {
    try {
      return InetAddress.getByAddress(new byte[] {127, 0, 0, (byte) last});
    } catch (IOException e) {
      throw new AssertionError(e);
    }
  }
}

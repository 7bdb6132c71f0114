package com.melvario.btcom.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import com.melvario.btcom.Host;
import com.melvario.btcom.callactivity.CallActivity;
import com.melvario.btcom.contactstuff.ContactItem;
import com.melvario.btcom.phone.action.BluetoothLink;
import com.melvario.btcom.phone.action.NetworkLink;
import com.melvario.btcom.phone.action.NoOpLifecycle;
import com.melvario.btcom.phone.call.CancelableRunnable;
import com.melvario.btcom.phone.call.TimeoutListener;
import com.melvario.btcom.phone.call.state.AcceptCallState;
import com.melvario.btcom.phone.call.state.ReceiveResponseState;
import com.melvario.btcom.phone.call.state.RingState;
import com.melvario.btcom.phone.connect.ConnectRing;
import com.melvario.btcom.phone.net.WifiConnectivityManager;
import com.melvario.btcom.phone.rxtx.bluetooth.BluetoothAcceptThread;
import com.melvario.btcom.service.BlueFiPhoneService;
import com.melvario.btcom.service.WFIdentityObject;
import com.melvario.btcom.settings.LegacyPreferences;
import com.melvario.btcom.settings.PrefKeys;
import com.melvario.btcom.settings.PrefStore;
import com.melvario.btcom.state.InterfaceType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Calls through the service's PhoneController, the remote phone played by the test over loopback
 * TCP (this phone 127.0.0.1, the peer 127.0.0.2) or Robolectric's Bluetooth sockets.
 */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
  /**
   * Handshake codes, each sent as one int; ACCEPT through END_CALL follow RING one by one, and
   * NOT_IN_CONTACTS is RING + 6.
   */
  static final int RING = 0x0B000000, ACCEPT = RING + 1, REJECT = RING + 2, BUSY = RING + 3,
      END_CALL = RING + 4, NOT_IN_CONTACTS = RING + 6;
  /**
   * BT is the peer's Bluetooth address, used both for the contact and for the remote device;
   * WIFI_ID matches the stored discovered identity; PEER_IP is the peer's loopback address, apart
   * from this phone's 127.0.0.1.
   */
  static final String BT = "00:11:22:33:44:55", WIFI_ID = "0123abcd-4567-89a", PEER_IP = "127.0.0.2";

  /** Holds the port the WiFi discovery is given, so no discovery socket ever opens. */
  private static DatagramSocket held;

  /**
   * Every message the service sends to its handler, in arrival order; it is cleared before each
   * phase so saw and listening see only that phase.
   */
  private final List<Object[]> events = new ArrayList<>();
  private final List<Closeable> open = new ArrayList<>();
  /**
   * BluetoothLink states collected by awaitState, whose threads awaitReset joins and then forgets.
   */
  private final List<Object> links = new ArrayList<>();
  private ServiceController<BlueFiPhoneService> service;
  private PhoneController phone;
  private ContactItem contact;
  private int port;
  private ServerSocket peerServer;

  /** The remote phone: the ends of its connection to this one. */
  private static final class Peer implements Closeable {
    final DataInputStream in;
    final DataOutputStream out;
    final Closeable end;

    /**
     * Data streams make each code a four-byte big-endian int; end is what close() closes, which
     * for Bluetooth is the feeder stream.
     */
    Peer(InputStream in, OutputStream out, Closeable end) {
      this.in = new DataInputStream(in);
      this.out = new DataOutputStream(out);
      this.end = end;
    }

    int read() throws IOException {
      // Blocks until four bytes arrive and throws EOFException if the stream ends first; over TCP
      // the socket's 8 s timeout bounds the wait.
      return in.readInt();
    }

    void write(int code) throws IOException {
      out.writeInt(code);
      out.flush();
    }

    @Override
    public void close() throws IOException {
      end.close();
    }
  }

  /** Starts the service as Android does, with Bluetooth on, WiFi on loopback if asked, and the peer in the contacts. */
  private void start(boolean wifi) throws Exception {
    Context app = Host.app();
    Host.bluetoothOn();
    ShadowMediaPlayer.setMediaInfoProvider(ringtone -> new ShadowMediaPlayer.MediaInfo());
    // Binding to port 0 picks a free port, and closing the socket leaves that number for the
    // service's listener.
    try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
      port = free.getLocalPort();
    }
    // Written before runService, so the service reads this port when it starts.
    PrefStore.writeValue(app, PrefKeys.wifiTcpPort, port);
    if (wifi) {
      // Discovery is not under test here: its multicast port is held, so its socket never opens.
      if (held == null) {
        // Static and never closed, so a single socket keeps the multicast port occupied for every
        // later test in this JVM.
        held = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
      }
      LegacyPreferences.setMulticastPort(app, held.getLocalPort());
      WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
      wifiManager.setWifiEnabled(true);
      WifiInfo info = ShadowWifiInfo.newInstance();
      shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
      shadowOf(wifiManager).setConnectionInfo(info);
      shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).addNetwork(ShadowNetwork.newInstance(7),
          ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }
    service = Host.runService();
    BlueFiPhoneService s = service.get();
    phone = s.getPhoneManager();
    // The contact is stored, then read back, so it carries the database id that the tests compare
    // with the active call's contact.
    contact = (ContactItem) s.getMessageStore().getContactById(s.getMessageStore().insertContact(new ContactItem("Peer", BT, WIFI_ID)));
    // Installed after runService, so messages the service sends before this point are not
    // recorded.
    s.setHandler(new Handler(Looper.getMainLooper(), m -> events.add(new Object[] {m.what, m.obj})));
    if (wifi) {
      // The peer's announcement, as discovery's receive path stores it.
      Method store = WifiConnectivityManager.class.getDeclaredMethod("storeDiscoveredDevice", WFIdentityObject.class);
      store.setAccessible(true);
      store.invoke(phone.getConnection(), new WFIdentityObject("Peer", PEER_IP, WIFI_ID, false));
    }
  }

  @After
  public void tearDown() throws Exception {
    try {
      // The peer hangs up and the calls end before the service goes, as their threads outlive it.
      for (Closeable c : open) {
        c.close();
      }
      // Waits only if the phone is not already listening; events are cleared so the reset it waits
      // for is a new one.
      if (phone != null && phone.getStateClass() != NetworkLink.class) {
        events.clear();
        awaitReset();
      }
      Host.idle();
    } finally {
      // WiFi off: a controller that still resets after its service is gone finds no WiFi to start.
      Context app = Host.app();
      ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
      shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
      if (service != null) {
        service.destroy();
      }
    }
  }

  private void await(String what, Callable<Boolean> done) throws Exception {
    // Polls every 10 ms for up to 10 s and idles the main looper each round so posted messages
    // reach events; on timeout the failure message holds the state name and every event.
    long end = System.currentTimeMillis() + 10000;
    while (!done.call()) {
      assertTrue("waited in vain for " + what + " " + phone.getStateName() + " " + Arrays.deepToString(events.toArray()), System.currentTimeMillis() < end);
      Thread.sleep(10);
      Host.idle();
    }
  }

  private boolean saw(int what, Object obj) {
    for (Object[] e : events) {
      // Matches the code and the object by equals, so a null object matches only a null obj.
      if (e[0].equals(what) && Objects.equals(e[1], obj)) {
        return true;
      }
    }
    return false;
  }

  private void awaitState(Class<?> state) throws Exception {
    await(state.getSimpleName(), () -> phone.getStateClass() == state);
    if (state == BluetoothLink.class) {
      // Keeps the linked state object so its threads can be joined after the reset.
      links.add(phone.getState());
    }
  }

  /** Whether the listening state was set up (event 51) after the last reset (event 60), with no task still running. */
  private boolean listening() {
    boolean up = false;
    for (Object[] e : events) {
      // A fold over the events: 60 then 51 with NetworkLink yields true, 51 then 60 yields false,
      // and a later 51 with another class keeps true once it is set.
      up = !e[0].equals(60) && (up || e[0].equals(51) && e[1] == NetworkLink.class);
    }
    // Also requires the NetworkLink state now and no task still active on the controller's
    // executor.
    return up && phone.getStateClass() == NetworkLink.class && ((ThreadPoolExecutor) phone.getExecutor()).getActiveCount() == 0;
  }

  /** Waits for the reset (event 60) back to listening, and for the ended link's threads. */
  private void awaitReset() throws Exception {
    await("reset", () -> saw(60, null) && listening());
    for (Object link : links) {
      // Reads each link's private thread fields by name and waits at most 5 s for each to end.
      for (String thread : new String[] {"sender", "receiver", "monitor", "callTimer"}) {
        ((Thread) field(link, thread)).join(5000);
      }
    }
    links.clear();
  }

  private void awaitHandShake(Class<?> session) throws Exception {
    await(session.getSimpleName(), () -> phone.getHandShakeClass() == session);
  }

  private static <T> T field(Object o, String name) throws Exception {
    // getDeclaredField looks only at the exact runtime class, not its superclasses; the cast to T
    // is unchecked.
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return (T) f.get(o);
  }

  private Peer tcp(Socket s) throws IOException {
    // The 8 s timeout keeps a read from hanging a test, and the socket is registered so tearDown
    // closes it.
    s.setSoTimeout(8000);
    open.add(s);
    return new Peer(s.getInputStream(), s.getOutputStream(), s);
  }

  /** The peer listening for this phone's call. */
  private ServerSocket peerListens() throws IOException {
    if (peerServer == null) {
      // Same port number as this phone but on PEER_IP, so this phone's outgoing call to the
      // discovered address reaches it; backlog 1.
      peerServer = new ServerSocket(port, 1, InetAddress.getByName(PEER_IP));
      peerServer.setSoTimeout(8000);
      open.add(peerServer);
    }
    return peerServer;
  }

  /** The peer calling this phone over WiFi. */
  private Peer peerDials(String from) throws IOException {
    Socket s = new Socket();
    // The bound address is the source the phone sees: PEER_IP matches the contact, while another
    // address does not.
    s.bind(new InetSocketAddress(from, 0));
    s.connect(new InetSocketAddress("127.0.0.1", port), 2000);
    return tcp(s);
  }

  private Peer bt(BluetoothSocket s) {
    ShadowBluetoothSocket sh = shadowOf(s);
    // The streams cross: the peer reads what this phone writes from the output sink and writes
    // into the input feeder, which close() also closes.
    Peer peer = new Peer(sh.getOutputStreamSink(), sh.getInputStreamFeeder(), sh.getInputStreamFeeder());
    open.add(peer);
    return peer;
  }

  /** The socket this phone's Bluetooth calls to the peer go out on (one for all, in the shadows). */
  private static BluetoothSocket btOut() throws IOException {
    return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BT).createRfcommSocketToServiceRecord(BluetoothAcceptThread.SPP_UUID);
  }

  /** The peer calling this phone over Bluetooth: its end of the socket that listener accepts. */
  private BluetoothSocket peerDialsBluetooth(BluetoothAcceptThread listener) throws Exception {
    BluetoothServerSocket server = field(listener, "serverSocket");
    return shadowOf(server).deviceConnected(peerDevice());
  }

  private BluetoothAcceptThread btListener() {
    // Takes a snapshot of the pending calls and returns the first Bluetooth listener, failing the
    // test if it is not running.
    for (Object t : phone.getPendingCalls().toArray()) {
      if (t instanceof BluetoothAcceptThread) {
        return (BluetoothAcceptThread) t;
      }
    }
    throw new AssertionError("no Bluetooth listener");
  }

  private String notificationText(int id) {
    Notification n = shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    // Null when no notification with that id has been posted.
    return n == null ? null : String.valueOf(shadowOf(n).getContentText());
  }

  /** Places a WiFi call as the call screen does, and the peer answers it. */
  private Peer linkWifiCall() throws Exception {
    ServerSocket server = peerListens();
    // The phone connects to the peer's server and sends RING; the peer's ACCEPT is echoed, and the
    // state becomes BluetoothLink, the linked state used here for Wi-Fi as well.
    phone.submitRequest(new ConnectRing(InterfaceType.WIFI, contact));
    Peer peer = tcp(server.accept());
    assertEquals(RING, peer.read());
    awaitHandShake(RingState.class);
    assertEquals(contact.getId(), phone.getActiveCall().getContact().getId());
    peer.write(ACCEPT);
    assertEquals(ACCEPT, peer.read());
    awaitState(BluetoothLink.class);
    return peer;
  }

  /** The peer calls over WiFi and this phone rings. */
  private Peer ringIn() throws Exception {
    Peer peer = peerDials(PEER_IP);
    peer.write(RING);
    // AcceptCallState means the phone rings and waits for the user's answer.
    awaitHandShake(AcceptCallState.class);
    return peer;
  }

  private static BluetoothDevice peerDevice() {
    return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BT);
  }

  /** Whether the peer's connection ends, after what this phone still sent on it. */
  private static boolean ended(Peer peer) throws IOException {
    // Drains whatever the phone still sends until end of stream; if the phone never closes, the
    // socket timeout throws and fails the test.
    while (peer.in.read(new byte[512]) != -1) {
    }
    return true;
  }

  @Test
  public void wifiCallRingsThePeerAndItsAcceptLinksTheCall() throws Exception {
    start(true);
    assertTrue(phone.canMakeCall(InterfaceType.WIFI, contact.getId()));
    linkWifiCall();
    await("link event and call notification", () -> saw(51, BluetoothLink.class) && notificationText(0).startsWith("Peer ["));
  }

  @Test
  public void bluetoothCallRingsThePeerAndItsAcceptLinksTheCall() throws Exception {
    start(false);
    // Bonded, so a Bluetooth call is allowed; the pair-attempt test leaves the device unbonded
    // instead.
    shadowOf(peerDevice()).setBondState(BluetoothDevice.BOND_BONDED);
    assertTrue(phone.canMakeCall(InterfaceType.BLUETOOTH, contact.getId()));
    // The peer attaches to the outgoing socket before the request, so it can read the RING.
    Peer peer = bt(btOut());
    phone.submitRequest(new ConnectRing(InterfaceType.BLUETOOTH, contact));
    assertEquals(RING, peer.read());
    await("calling notification", () -> "Calling out...".equals(notificationText(0)));
    peer.write(ACCEPT);
    assertEquals(ACCEPT, peer.read());
    awaitState(BluetoothLink.class);
    await("link event", () -> saw(51, BluetoothLink.class));
  }

  @Test
  public void incomingCallOpensTheCallScreenVibratesAndAcceptLinksIt() throws Exception {
    start(true);
    Peer peer = ringIn();
    // peekNextStartedActivity only looks; the next line consumes the intent.
    await("call screen", () -> shadowOf((Application) Host.app()).peekNextStartedActivity() != null);
    Intent screen = shadowOf((Application) Host.app()).getNextStartedActivity();
    assertEquals(CallActivity.class.getName(), screen.getComponent().getClassName());
    assertEquals("CALL_IN", screen.getStringExtra("EXTRA_STATE"));
    Vibrator vibrator = (Vibrator) Host.app().getSystemService(Context.VIBRATOR_SERVICE);
    await("vibration", () -> shadowOf(vibrator).isVibrating());

    phone.acceptCall();
    assertEquals(ACCEPT, peer.read());
    peer.write(ACCEPT);
    awaitState(BluetoothLink.class);
    // Accepting the call stops the vibration.
    assertTrue(shadowOf(vibrator).isCancelled());
  }

  @Test
  public void incomingCallIsRejectedByHangUpByItsTimerOrForAStranger() throws Exception {
    start(true);
    Peer peer = ringIn();
    phone.hangUp();
    // REJECT, unless the hang-up's 100 ms pause closes the channel before the 100 ms answer poll sees it.
    int answer;
    try {
      answer = peer.read();
    } catch (EOFException closedFirst) {
      answer = -1;
    }
    assertTrue(answer == REJECT || answer == -1);
    awaitReset();

    events.clear();
    peer = ringIn();
    // The 30 s answer timer fires: its listener is called as TimeoutTask.run calls it.
    Object acceptState = ((AtomicReference<?>) field(field(phone.getState(), "session"), "state")).get();
    CancelableRunnable timer = field(acceptState, "responseTimer");
    ((TimeoutListener) field(timer, "listener")).onTimeout(timer);
    assertEquals(REJECT, peer.read());
    awaitReset();
    assertTrue(ended(peer));

    Peer stranger = peerDials("127.0.0.3");
    stranger.write(RING);
    assertEquals(NOT_IN_CONTACTS, stranger.read());
    assertTrue(ended(stranger));
  }

  @Test
  public void activeCallRefusesASecondCallerAndACellularRingHangsItUp() throws Exception {
    start(true);
    Peer peer = linkWifiCall();
    Socket second = new Socket();
    open.add(second);
    second.bind(new InetSocketAddress("127.0.0.3", 0));
    // While a call is linked, a connection from a second address is refused, and the link stays
    // up.
    assertThrows(ConnectException.class, () -> second.connect(new InetSocketAddress("127.0.0.1", port), 2000));
    assertEquals(BluetoothLink.class, phone.getStateClass());
    TelephonyManager telephony = (TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE);
    // A ringing cellular call, broadcast as the system would, makes the phone hang up the Wi-Fi
    // call.
    shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
    Host.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
    awaitReset();
    assertTrue(ended(peer));
  }

  @Test
  public void hangUpOnEitherSideEndsTheLink() throws Exception {
    start(true);
    Peer peer = linkWifiCall();
    phone.hangUp();
    awaitReset();
    assertTrue(ended(peer));

    events.clear();
    // The same link, this time ended by the peer closing its end.
    linkWifiCall().close();
    awaitReset();
  }

  @Test
  public void pingReachesThePeerAndAPingedPhoneNotifies() throws Exception {
    start(false);
    Peer peer = bt(btOut());
    phone.submitPing(contact);
    // The ping's only code on the wire is END_CALL; success shows as event 12 with BT, a toast,
    // and the address being recorded.
    assertEquals(END_CALL, peer.read());
    await("ping success", () -> saw(12, BT));
    assertEquals("Ping success.", ShadowToast.getTextOfLatestToast());
    assertTrue(phone.getAddresses().contains(BT));
    awaitReset();

    events.clear();
    // The peer pings this phone by sending END_CALL on an incoming connection: event 80,
    // notification 100 and no link event.
    bt(peerDialsBluetooth(btListener())).write(END_CALL);
    await("ping alert", () -> saw(80, BT));
    awaitReset();
    assertFalse(saw(51, BluetoothLink.class));
    assertEquals("Peer has pinged you!", notificationText(100));
  }

  @Test
  public void bluetoothCallAcceptedAsThePhoneLeavesListeningIsClosed() throws Exception {
    start(false);
    BluetoothAcceptThread listener = btListener();
    BluetoothSocket accepted;
    // The peer's call is accepted while another step holds the state lock to change the state.
    synchronized (phone.getStateLock()) {
      accepted = peerDialsBluetooth(listener);
      // BLOCKED shows the listener waiting on the lock held here, so it gets the lock only after
      // the phone has left listening.
      await("accept", () -> listener.getState() == Thread.State.BLOCKED);
      phone.setState(new NoOpLifecycle());
    }
    listener.join(5000);
    phone.resetState();
    // The listener ends, and the reset after it leaves the accepted socket disconnected.
    assertFalse(accepted.isConnected());
  }

  @Test
  public void pairAttemptCallsAnUnpairedPeerAndReportsItsAddress() throws Exception {
    start(false);
    Peer peer = bt(btOut());
    // Unbonded, so canMakeCall is false and a pair attempt starts instead; the peer reads BUSY,
    // and event 10 and a toast follow.
    assertFalse(phone.canMakeCall(InterfaceType.BLUETOOTH, contact.getId()));
    assertEquals(BUSY, peer.read());
    await("pair event", () -> saw(10, BT));
    assertEquals("Device not paired, attempting a pair connection...", ShadowToast.getTextOfLatestToast());
    awaitReset();
  }

  @Test
  public void callerEndsOnRejectOnBusyAndWithNoPeerListening() throws Exception {
    start(true);
    ServerSocket server = peerListens();
    for (int answer : new int[] {REJECT, BUSY}) {
      events.clear();
      phone.submitRequest(new ConnectRing(InterfaceType.WIFI, contact));
      Peer peer = tcp(server.accept());
      assertEquals(RING, peer.read());
      peer.write(answer);
      // A REJECT is echoed back before the phone closes; after BUSY the phone sends nothing more.
      if (answer == REJECT) {
        assertEquals(REJECT, peer.read());
      }
      awaitReset();
      assertTrue(ended(peer));
    }
    server.close();
    events.clear();
    // With the peer's server closed the connect is refused, and the toast carries the exception's
    // message.
    phone.submitRequest(new ConnectRing(InterfaceType.WIFI, contact));
    awaitReset();
    assertEquals("Connection failed: Connection refused", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void pingAndPairAttemptFailWhenThePeerCannotBeReached() throws Exception {
    start(false);
    // The peer has closed its end: the ping cannot be written.
    bt(btOut()).in.close();
    phone.submitPing(contact);
    await("ping to a closed end failed", () -> saw(13, BT));
    awaitReset();
    events.clear();
    BluetoothSocket out = btOut();
    // The shadow's connect throws the given exception, so the toast shows its message; event 13
    // reports the failed ping and event 11 the failed pair attempt.
    shadowOf(out).setConnectException(new IOException("refused"));
    out.close();
    phone.submitPing(contact);
    await("ping failed", () -> saw(13, BT));
    assertEquals("Connection failed: refused", ShadowToast.getTextOfLatestToast());
    awaitReset();
    events.clear();
    phone.submitPairRequest(contact);
    await("pair failed", () -> saw(11, BT));
    awaitReset();
  }

  @Test
  public void handShakeEndsOnAnUnknownOrBusyFirstIntAClosedStreamOrSilence() throws Exception {
    start(true);
    // An unknown first int and a BUSY first int both end the handshake with the connection closed
    // and no link.
    for (int first : new int[] {0x12345678, BUSY}) {
      events.clear();
      Peer peer = peerDials(PEER_IP);
      peer.write(first);
      awaitReset();
      assertTrue(ended(peer));
      assertFalse(saw(51, BluetoothLink.class));
    }
    events.clear();
    // The peer rings and then closes before anyone answers.
    ringIn().close();
    awaitReset();

    events.clear();
    ServerSocket server = peerListens();
    phone.submitRequest(new ConnectRing(InterfaceType.WIFI, contact));
    Peer callee = tcp(server.accept());
    assertEquals(RING, callee.read());
    // The callee closes right after reading RING.
    callee.close();
    awaitReset();

    events.clear();
    // The peer connects and never writes, and the phone waits in ReceiveResponseState; the test
    // passes only if the phone resets within await's 10 s.
    Peer silent = peerDials(PEER_IP);
    awaitHandShake(ReceiveResponseState.class);
    awaitReset();
    assertTrue(ended(silent));
  }

  @Test
  public void wifiDirectIsNotOfferedWhileItDoesNotRunAndACallThroughItFails() throws Exception {
    start(false);
    // A WiFi Direct address is stored, yet that interface is not offered while it is not running;
    // the bonded device makes Bluetooth the available one, and a call forced through WiFi Direct
    // ends in a reset and a toast.
    contact.setWifiDirectAddress("02:00:00:00:00:01");
    service.get().getMessageStore().updateContact(contact);
    shadowOf(peerDevice()).setBondState(BluetoothDevice.BOND_BONDED);
    assertFalse(phone.canMakeCall(InterfaceType.WIFI_DIRECT, contact.getId()));
    assertEquals(InterfaceType.BLUETOOTH, phone.findAvailableInterface(contact.getId()));
    phone.submitRequest(new ConnectRing(InterfaceType.WIFI_DIRECT, contact));
    awaitReset();
    assertEquals("Connection failed: WiFi Direct is not running", ShadowToast.getTextOfLatestToast());
  }
}

package com.melvario.btcom.phone.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.melvario.btcom.BFActivity;
import com.melvario.btcom.Host;
import com.melvario.btcom.R;
import com.melvario.btcom.contactstuff.ContactItem;
import com.melvario.btcom.dialog.ExistingChooserDialog;
import com.melvario.btcom.phone.PhoneController;
import com.melvario.btcom.phone.action.CallThread;
import com.melvario.btcom.phone.action.NetworkLink;
import com.melvario.btcom.phone.action.WifiDirectConnectAction;
import com.melvario.btcom.phone.action.WifiDirectDiscoverAction;
import com.melvario.btcom.phone.action.WifiLink;
import com.melvario.btcom.phone.call.TimeoutTask;
import com.melvario.btcom.phone.call.state.AcceptCallState;
import com.melvario.btcom.phone.connect.ConnectRing;
import com.melvario.btcom.phone.rxtx.PacketSendThread;
import com.melvario.btcom.service.BlueFiPhoneService;
import com.melvario.btcom.state.InterfaceType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * WiFi Direct calls from the service's PhoneController: the radio is Robolectric's P2P shadow
 * (plus the discovery and DNS-SD calls it lacks) and the P2P broadcasts; the peer is this test, on
 * loopback. In the timeouts test TimeoutTask is instrumented, so its clock is Robolectric's and
 * timeouts are driven.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiDirectTest.Radio.class)
public class WifiDirectTest {
  static final String PEER = "02:00:00:00:00:02";
  /**
   * Both directions use PORT: an outgoing call connects to it on PEER_IP, and the group's accept
   * thread listens on it at LOCAL. In the handshake the ringing side sends RING, then both sides
   * exchange ACCEPT (RING + 1).
   */
  static final int PORT = 30494, RING = 0x0B000000, ACCEPT = RING + 1;
  /**
   * Assigned in start() before each test; group() picks between them by this phone's role.
   */
  static InetAddress LOCAL, PEER_IP;

  /** The P2P radio: answers each request on the channel's looper and records it. */
  @Implements(WifiP2pManager.class)
  public static class Radio extends ShadowWifiP2pManager {
    /**
     * Written on the channel's looper thread and polled by await() on the test thread, hence the
     * synchronized list; it is static, so start() clears it to keep one test's requests out of the
     * next.
     */
    static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Posts to the looper of the most recent initialize(), so after a restart answers go to the
     * newest channel's thread; tests post DNS-SD callbacks through it too.
     */
    static volatile Handler looper;
    /**
     * Only the latest registration is kept; the discovery test compares it with the expected
     * service.
     */
    static volatile WifiP2pServiceInfo localService;
    static volatile WifiP2pManager.DnsSdServiceResponseListener services;
    static volatile WifiP2pManager.DnsSdTxtRecordListener records;

    @Implementation
    protected WifiP2pManager.Channel initialize(Context c, Looper l, WifiP2pManager.ChannelListener cl) {
      // Captures the looper before delegating, so answer() can reply on the thread the channel
      // delivers callbacks on.
      looper = new Handler(l);
      return super.initialize(c, l, cl);
    }

    private static void answer(final String call, final WifiP2pManager.ActionListener l) {
      // onSuccess runs before the name is logged, so once await() sees a name, that request's
      // success callback has already run.
      looper.post(() -> { l.onSuccess(); calls.add(call); });
    }

    /**
     * These ignore the channel and request and always post success; no request fails.
     */
    @Implementation protected void discoverPeers(WifiP2pManager.Channel c, WifiP2pManager.ActionListener l) { answer("discoverPeers", l); }
    @Implementation protected void stopPeerDiscovery(WifiP2pManager.Channel c, WifiP2pManager.ActionListener l) { answer("stopPeerDiscovery", l); }
    @Implementation protected void clearLocalServices(WifiP2pManager.Channel c, WifiP2pManager.ActionListener l) { answer("clearLocalServices", l); }
    @Implementation protected void addServiceRequest(WifiP2pManager.Channel c, WifiP2pServiceRequest r, WifiP2pManager.ActionListener l) { answer("addServiceRequest", l); }
    @Implementation protected void discoverServices(WifiP2pManager.Channel c, WifiP2pManager.ActionListener l) { answer("discoverServices", l); }
    @Implementation protected void clearServiceRequests(WifiP2pManager.Channel c, WifiP2pManager.ActionListener l) { answer("clearServiceRequests", l); }

    @Implementation
    protected void addLocalService(WifiP2pManager.Channel c, WifiP2pServiceInfo info, WifiP2pManager.ActionListener l) {
      localService = info;
      answer("addLocalService", l);
    }

    @Implementation
    protected void setDnsSdResponseListeners(WifiP2pManager.Channel c, WifiP2pManager.DnsSdServiceResponseListener s,
        WifiP2pManager.DnsSdTxtRecordListener t) {
      // There is no ActionListener, so nothing is posted and nothing is logged in calls.
      services = s;
      records = t;
    }
  }

  ServiceController<BlueFiPhoneService> service;
  PhoneController phone;
  /**
   * Kept from startup so stop() can check that this thread ended, even after the phone has dropped
   * or replaced its manager.
   */
  Thread p2p;
  ContactItem contact;

  @Before
  public void start() throws Exception {
    LOCAL = InetAddress.getByName("127.0.0.1");
    PEER_IP = InetAddress.getByName("127.0.0.2");
    Radio.calls.clear();
    // WiFi Direct (beta) on; no WiFi links, whose discovery would multicast off this machine.
    PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("pref_wifi_direct_beta", true)
        .putBoolean("pref_service_running_wifi", false).putBoolean("pref_service_running_wifi_ap", false).commit();
    // Sticky, so the service's P2P receiver, registered later by runService(), still sees P2P as
    // enabled.
    Host.app().sendStickyBroadcast(p2pState(WifiP2pManager.WIFI_P2P_STATE_ENABLED));
    service = Host.runService();
    phone = service.get().getPhoneManager();
    // The manager issues discoverServices once it is running, so after this getP2pManager()
    // returns the started thread.
    await(() -> Radio.calls.contains("discoverServices"));
    p2p = phone.getP2pManager();
    contact = new ContactItem("Peer");
    contact.setWifiDirectAddress(PEER);
    // insertContact returns the new id; reading the contact back gives the copy that carries it.
    contact = (ContactItem) service.get().getMessageStore().getContactById(service.get().getMessageStore().insertContact(contact));
  }

  @After
  public void stop() throws Exception {
    try {
      // Waits for an idle NetworkLink with no in-call timer or TimeoutTask left, so no call is
      // still winding down. The finally destroys the service even when this wait times out.
      await(() -> phone.getState() instanceof NetworkLink && !running("InCallTimerThread") && !running(TimeoutTask.class.getName()));
    } finally {
      service.destroy();
    }
    // DisconnectAction stopped the manager.
    p2p.join(5000);
    // join gives up after 5 s; a thread still alive here outlived the service.
    assertFalse(p2p.isAlive());
  }

  /** Polls, running the main looper, until done; then runs what was posted meanwhile. */
  static void await(Callable<Boolean> done) throws Exception {
    // Checks first, then idles the main looper and sleeps 20 ms between tries, failing after 10 s.
    // The last idle below flushes whatever the final round queued.
    for (long end = System.currentTimeMillis() + 10000; !done.call(); Thread.sleep(20)) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Host.idle();
    }
    Host.idle();
  }

  /** A thread of that name, or one in that class; sleeping only, if asked (a TimeoutTask that read its start). */
  static boolean running(String name, boolean sleeping) {
    for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
      // A name match ignores the sleeping flag.
      if (t.getKey().getName().equals(name)) return true;
      // A frame match finds whichever thread is running that class's code, even under another
      // thread name.
      for (StackTraceElement f : t.getValue()) {
        if (f.getClassName().equals(name) && (!sleeping || t.getKey().getState() == Thread.State.TIMED_WAITING)) return true;
      }
    }
    return false;
  }

  static boolean running(String name) {
    return running(name, false);
  }

  /** Hangs up and waits until the call's media threads, which reset the phone as they end, are gone. */
  void hangUp() throws Exception {
    phone.hangUp();
    // PacketSendThread is awaited with the media threads, since any of them still alive could
    // reset the phone after this returns.
    await(() -> phone.getState() instanceof NetworkLink && !running("AudioRecordThread") && !running("AudioPlayThread")
        && !running("InCallTimerThread") && !running(PacketSendThread.class.getName()));
  }

  static boolean timerRunning() {
    // Tests advance the clock only once this holds, so the jump lands after the task has begun its
    // timed wait.
    return running(TimeoutTask.class.getName(), true);
  }

  static Intent p2pState(int state) {
    return new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_WIFI_STATE, state);
  }

  static WifiP2pDevice peer() {
    WifiP2pDevice d = new WifiP2pDevice();
    d.deviceAddress = PEER;
    d.deviceName = "Peer phone";
    return d;
  }

  static Intent peers() {
    WifiP2pDeviceList list = new WifiP2pDeviceList();
    list.update(peer());
    return new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST, list);
  }

  /** A formed group on loopback: this phone owns it with the peer as client, or joined the peer's. */
  static Intent group(boolean owner) {
    WifiP2pInfo info = new WifiP2pInfo();
    info.groupFormed = true;
    info.isGroupOwner = owner;
    // The group owner address is this phone when it owns the group, otherwise the peer, which an
    // outgoing call then dials on PORT.
    info.groupOwnerAddress = owner ? LOCAL : PEER_IP;
    WifiP2pGroup g = new WifiP2pGroup();
    g.setIsGroupOwner(owner);
    // The group interface is loopback, so the phone's sockets stay on this machine.
    g.setInterface("lo");
    if (owner) g.addClient(peer()); else g.setOwner(peer());
    // The network info says CONNECTED; the last incoming-call test overrides this extra with
    // DISCONNECTED on the same intent.
    return new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
        .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.CONNECTED))
        .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info).putExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP, g);
  }

  static void receiveMedia(DatagramSocket media) throws Exception {
    media.setSoTimeout(10000);
    DatagramPacket packet = new DatagramPacket(new byte[100], 100);
    media.receive(packet);
    // 41 bytes is an 8-byte sequence number plus a 33-byte encoded frame, as
    // PacketReceiveThreadTest builds them.
    assertEquals(41, packet.getLength());
    // The sender must be LOCAL port 9999, so the phone sends media from its own port 9999.
    assertEquals(new InetSocketAddress(LOCAL, 9999), packet.getSocketAddress());
  }

  @Test
  public void callsContactThroughDiscoveryGroupTcpHandshakeAndUdpLink() throws Exception {
    // The callee listens where group(false) names the owner, PEER_IP:PORT, with a backlog of 1;
    // media arrives at PEER_IP:9999.
    try (ServerSocket callee = new ServerSocket(PORT, 1, PEER_IP); DatagramSocket media = new DatagramSocket(9999, PEER_IP)) {
      assertTrue(phone.canMakeCall(InterfaceType.WIFI_DIRECT, contact.getId()));
      phone.submitRequest(new ConnectRing(InterfaceType.WIFI_DIRECT, contact));
      await(() -> Radio.calls.contains("discoverPeers"));
      // The peer list holds the contact's address, which moves the call from discovery into
      // connecting.
      Host.app().sendBroadcast(peers());
      await(() -> phone.getState() instanceof WifiDirectConnectAction);
      // A joined group with the peer as owner makes the phone dial PEER_IP:PORT.
      Host.app().sendBroadcast(group(false));
      Host.idle();

      callee.setSoTimeout(10000);
      try (Socket s = callee.accept()) {
        DataInputStream in = new DataInputStream(s.getInputStream());
        DataOutputStream out = new DataOutputStream(s.getOutputStream());
        // The phone rings first, waits for ACCEPT, then confirms with its own ACCEPT before the
        // UDP link comes up.
        assertEquals(RING, in.readInt());
        out.writeInt(ACCEPT);
        assertEquals(ACCEPT, in.readInt());
        await(() -> phone.getState() instanceof WifiLink);
        receiveMedia(media);
        hangUp();
      }
    }
  }

  @Test
  public void receivesCallOnTheGroupsAcceptThread() throws Exception {
    // Owning the group starts the accept thread on LOCAL:PORT.
    Host.app().sendBroadcast(group(true));
    Host.idle();
    try (DatagramSocket media = new DatagramSocket(9999, PEER_IP); Socket caller = new Socket()) {
      // Bound to PEER_IP so the call comes from the peer's address; the contact check below
      // depends on that.
      caller.bind(new InetSocketAddress(PEER_IP, 0));
      caller.connect(new InetSocketAddress(LOCAL, PORT), 5000);
      DataInputStream in = new DataInputStream(caller.getInputStream());
      new DataOutputStream(caller.getOutputStream()).writeInt(RING);
      // The RING has been read once the handshake class is AcceptCallState; acceptCall() before
      // then would have nothing to accept.
      await(() -> phone.getHandShakeClass() == AcceptCallState.class);
      phone.acceptCall();
      assertEquals(ACCEPT, in.readInt());
      new DataOutputStream(caller.getOutputStream()).writeInt(ACCEPT);
      await(() -> phone.getState() instanceof WifiLink);
      assertEquals(contact.getId(), phone.getActiveCall().getContact().getId());
      receiveMedia(media);
      hangUp();
    }
    // The group's accept thread takes the next call again.
    try (Socket again = new Socket()) {
      // This socket sends nothing; the connection alone must bring the phone into CallThread,
      // showing the accept thread survived the first call.
      again.connect(new InetSocketAddress(LOCAL, PORT), 5000);
      await(() -> phone.getState() instanceof CallThread);
    }
    // Once the group is gone, so is its accept thread.
    await(() -> phone.getState() instanceof NetworkLink);
    // putExtra replaces the CONNECTED network info, so this is the same group reported as
    // disconnected.
    Host.app().sendBroadcast(group(true).putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.DISCONNECTED)));
    // The accept thread's name carries the interface type and the owner address.
    await(() -> phone.getP2pManager().getConnections().isEmpty() && !running("TCPAcceptThread : WIFI_DIRECT : " + LOCAL));
    try (Socket gone = new Socket()) {
      // With no listener, connecting to the port is refused and raises ConnectException.
      gone.connect(new InetSocketAddress(LOCAL, PORT), 5000);
      fail("still accepting");
    } catch (ConnectException expected) {
    }
  }

  @Test
  public void serviceDiscoveryRegistersThisPhoneAndListsThePeer() throws Exception {
    Host.eulaAccepted();
    // setup() creates, starts and resumes the activity, which registers this phone's DNS-SD
    // service with the radio.
    BFActivity activity = Robolectric.buildActivity(BFActivity.class).setup().get();
    Host.idle();
    // Expects name blue_fi_phone, type _presence._tcp and an empty TXT map.
    assertEquals(WifiP2pDnsSdServiceInfo.newInstance("blue_fi_phone", "_presence._tcp", Collections.<String, String>emptyMap()),
        Radio.localService);
    // The record and then the service callback run on the radio's looper, as real responses would.
    Radio.looper.post(() -> {
      Radio.records.onDnsSdTxtRecordAvailable("blue_fi_phone._presence._tcp.local.", Collections.<String, String>emptyMap(), peer());
      Radio.services.onDnsSdServiceAvailable("blue_fi_phone", "_presence._tcp.local.", peer());
    });
    await(() -> phone.getP2pManager().getAvailablePeers().containsKey(PEER));

    activity.showDialog(ExistingChooserDialog.newInstance(InterfaceType.WIFI_DIRECT, contact.getId()));
    Host.idle();
    ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.existingChooser_deviceList);
    // Each chooser row shows the device name, a newline, then its address.
    assertEquals("Peer phone\n" + PEER, list.getAdapter().getItem(0).toString());
  }

  @Test
  public void runsWhileBetaSettingAndP2pStateSayAndStopsOnRestart() throws Exception {
    assertTrue(phone.canMakeCall(InterfaceType.WIFI_DIRECT, contact.getId()));
    PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("pref_wifi_direct_beta", false).commit();
    // With the beta setting off, reinitializing stops the manager thread and leaves none, so WiFi
    // Direct calls are refused.
    phone.initialize();
    p2p.join(5000);
    assertFalse(p2p.isAlive());
    assertNull(phone.getP2pManager());
    assertFalse(phone.canMakeCall(InterfaceType.WIFI_DIRECT, contact.getId()));

    PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("pref_wifi_direct_beta", true).commit();
    Host.app().sendStickyBroadcast(p2pState(WifiP2pManager.WIFI_P2P_STATE_DISABLED));
    // The beta is back on but the sticky state says P2P is disabled, so no manager starts.
    phone.initialize();
    assertNull(phone.getP2pManager());

    Radio.calls.clear();
    Host.app().sendStickyBroadcast(p2pState(WifiP2pManager.WIFI_P2P_STATE_ENABLED));
    phone.initialize();
    p2p = phone.getP2pManager();
    // Enabled again: initialize() starts a new thread, which stop() then checks instead of the
    // first.
    assertTrue(p2p.isAlive());
    // Its start and the sticky P2P state each register the local service; P2P back on does again.
    await(() -> Collections.frequency(Radio.calls, "discoverServices") == 2);
    Radio.calls.clear();
    // Not sticky, so this reaches only the running receiver, as a live P2P on event would.
    Host.app().sendBroadcast(p2pState(WifiP2pManager.WIFI_P2P_STATE_ENABLED));
    await(() -> Radio.calls.contains("discoverServices"));
  }

  @Test
  @Config(instrumentedPackages = "com.melvario.btcom.phone.call.TimeoutTask")
  public void discoveryAndConnectionTimeOutIntoConnectionFailedAndReset() throws Exception {
    // No peer list is sent, so discovery can only time out.
    phone.submitRequest(new ConnectRing(InterfaceType.WIFI_DIRECT, contact));
    await(() -> phone.getState() instanceof WifiDirectDiscoverAction && timerRunning());
    // 30 s on the shadow clock is enough to expire the discovery timer.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
    await(() -> phone.getState() instanceof NetworkLink);
    assertEquals("Connection failed: WiFi Direct Peer discovery timed out  [" + PEER + "]", ShadowToast.getTextOfLatestToast());

    // A peer known from its DNS-SD record is connected to without discovery.
    Radio.looper.post(() -> Radio.records.onDnsSdTxtRecordAvailable("blue_fi_phone._presence._tcp.local.",
        Collections.<String, String>emptyMap(), peer()));
    // The record alone makes the peer available, so the next ring skips to
    // WifiDirectConnectAction.
    await(() -> phone.getP2pManager().getAvailablePeers().containsKey(PEER));
    phone.submitRequest(new ConnectRing(InterfaceType.WIFI_DIRECT, contact));
    await(() -> phone.getState() instanceof WifiDirectConnectAction && timerRunning());
    // No group is formed, so 45 s later the connection timer fires and the phone resets.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(45));
    await(() -> phone.getState() instanceof NetworkLink);
    assertEquals("Connection failed: WiFi direct connection timed out. [" + PEER + "]", ShadowToast.getTextOfLatestToast());
  }
}

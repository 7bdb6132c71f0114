/*
 * Tests WiFi peer discovery over loopback sockets, with Robolectric shadows standing in for the
 * device. Hotspot reports the access point as on, and ArpTable serves a fixed /proc/net/arp
 * listing 127.0.0.2. Before each test, settings fix the ports, the interface, the phone's id and
 * name, and the network. Each test then starts the service through start or launch and plays peers
 * with DatagramSockets on 127.0.0.n, building packets with identity and reading them with recv.
 * After each test, the service is destroyed, the peer sockets are closed, the manager thread must
 * have ended, and the discovery port must be bindable again.
 */
package com.melvario.btcom.phone.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.melvario.btcom.BFActivity;
import com.melvario.btcom.Host;
import com.melvario.btcom.R;
import com.melvario.btcom.WFSettingsActivity;
import com.melvario.btcom.contactstuff.ContactItem;
import com.melvario.btcom.db.WifiDevicesCache;
import com.melvario.btcom.phone.PhoneController;
import com.melvario.btcom.phone.action.NetworkLink;
import com.melvario.btcom.phone.connect.ConnectRing;
import com.melvario.btcom.service.BlueFiPhoneService;
import com.melvario.btcom.service.WFIdentityObject;
import com.melvario.btcom.settings.LegacyPreferences;
import com.melvario.btcom.settings.PrefKeys;
import com.melvario.btcom.settings.PrefStore;
import com.melvario.btcom.state.InterfaceType;
import com.melvario.btcom.state.NetworkState;
import com.melvario.btcom.storage.ContactDatabase;

import org.apache.commons.io.FileUtils;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * WiFi discovery as the service starts it (PhoneController, NetworkLink, WifiConnectivityManager).
 * All traffic stays on loopback: the phone runs in hotspot mode on the "lo" interface (127.0.0.1),
 * announcing by unicast to the ARP table the test gives (127.0.0.2); the peers are sockets on
 * 127.0.0.x with packets the test makes. (Client WiFi mode announces to the multicast group by the
 * default route, which would leave this machine, so it is not run here.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WifiDiscoveryTest.Hotspot.class, WifiDiscoveryTest.ArpTable.class})
public class WifiDiscoveryTest {
  // PORT is the discovery UDP port written as the multicast port setting; TCP is written as the
  // WiFi call port.
  static final int PORT = 24731, TCP = 24732;
  static final String ME = "aaaaaaaa-bbbb-ccc";
  // Every identity packet starts with these four bytes, followed by a four-byte big-endian length
  // and the serialized object.
  static final byte[] HEADER = {0xC, 0xA, 0x9, 0xF};

  /** The WiFi hotspot is on. */
  @Implements(WifiManager.class)
  public static class Hotspot extends ShadowWifiManager {
    @Implementation
    protected boolean isWifiApEnabled() {
      return true;
    }
  }

  /** /proc/net/arp as the test gives it: one neighbour, 127.0.0.2. */
  @Implements(FileUtils.class)
  public static class ArpTable {
    @Implementation
    public static List<String> readLines(File file) throws IOException {
      // Any other path throws, so only the ARP table read gets this listing.
      if (!"/proc/net/arp".equals(file.getPath())) throw new FileNotFoundException(file.getPath());
      return Arrays.asList("IP address       HW type     Flags       HW address            Mask     Device",
          "127.0.0.2        0x1         0x2         00:00:00:00:00:02     *        lo");
    }
  }

  // Keyed by the address's last octet, so peer(n) reuses one socket per address and stop can close
  // them all.
  final Map<Integer, DatagramSocket> peers = new HashMap<>();
  ServiceController<BlueFiPhoneService> service;
  PhoneController phone;
  WifiConnectivityManager manager;

  @Before
  public void settings() {
    Context c = Host.app();
    LegacyPreferences.setMulticastAddress(c, "239.255.47.11");
    LegacyPreferences.setMulticastPort(c, PORT);
    PrefStore.writeValue(c, PrefKeys.wifiTcpPort, TCP);
    PrefStore.writeValue(c, PrefKeys.wifiApInterfaceName, "lo");
    PrefStore.writeValue(c, PrefKeys.btServiceRunning, false);
    PrefStore.writeValue(c, PrefKeys.wifiUuid, ME);
    PrefStore.writeValue(c, PrefKeys.wifiMyName, "Me");
    network("TestNet");
    // With no WiFi client active, the phone uses hotspot mode and unicasts to the ARP peer.
    assertFalse("no WiFi client: hotspot mode, no group traffic", NetworkState.isWifiActive(c));
  }

  @After
  public void stop() throws Exception {
    try {
      if (service != null) service.destroy();
    } finally {
      for (DatagramSocket s : peers.values()) s.close();
      if (manager != null) {
        // The first join shows whether discovery ended on its own; the manager is cancelled and
        // joined again so a lingering thread cannot hold the port, and the assertion comes only
        // after that cleanup.
        manager.join(5000);
        boolean ended = !manager.isAlive();
        manager.cancel(); // whatever happened, not to spoil the next tests
        manager.join(5000);
        assertTrue("discovery ended with the service", ended);
      }
    }
    for (int i = 0; ; i++) { // the manager lets its port go (once its receiver wakes from the close)
      try {
        new DatagramSocket(PORT).close();
        break;
      } catch (BindException e) {
        // Up to 41 bind attempts, 50 ms apart (about two seconds), are made before the
        // BindException is rethrown.
        if (i == 40) throw e;
        Thread.sleep(50);
      }
    }
  }

  /** The WiFi connection info: an SSID and the loopback address (the WiFi client is not connected). */
  static void network(String ssid) {
    WifiInfo info = ShadowWifiInfo.newInstance();
    shadowOf(info).setSSID(ssid);
    shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
    shadowOf(wifi()).setConnectionInfo(info);
  }

  static WifiManager wifi() {
    return (WifiManager) Host.app().getSystemService(Context.WIFI_SERVICE);
  }

  static String ssid() {
    return wifi().getConnectionInfo().getSSID();
  }

  static String uuid(int n) {
    // For example, uuid(3) is "peer-000000000003", the number padded with zeros to 12 digits.
    return String.format("peer-%012d", n);
  }

  /** Android starts the service; returns the manager's first announcement, to the ARP peer. */
  WFIdentityObject start() throws Exception {
    // The ARP peer's socket is bound before the service starts, so the first announcement has a
    // listener and is not lost.
    peer(2);
    service = Host.runService();
    phone = service.get().getPhoneManager();
    manager = phone.getConnection();
    return recv(2, 5000);
  }

  /** The app from its launcher with the service running, showing the WiFi devices screen. */
  BFActivity launch() throws Exception {
    peer(2);
    Host.eulaAccepted();
    service = Host.runService();
    // A start command is delivered to the running service before the launcher activity is built.
    service.startCommand(0, 1);
    BFActivity activity = Robolectric.buildActivity(BFActivity.class).setup().get();
    Host.idle();
    activity.showWifiDevices();
    Host.idle();
    phone = activity.getPhone();
    manager = phone.getConnection();
    assertNotNull("announced at start", recv(2, 5000));
    return activity;
  }

  /** Peer 127.0.0.n, listening on the discovery port. */
  DatagramSocket peer(int n) throws IOException {
    DatagramSocket s = peers.get(n);
    if (s == null) {
      // The socket is created unbound so that address reuse is set before bind, where it takes
      // effect.
      s = new DatagramSocket(null);
      s.setReuseAddress(true);
      s.bind(new InetSocketAddress("127.0.0." + n, PORT));
      peers.put(n, s);
    }
    return s;
  }

  /** An identity packet: the header, the length, the serialized WFIdentityObject. */
  static byte[] identity(String name, int host, String uuid, boolean response) throws IOException {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(body);
    out.writeObject(new WFIdentityObject(name, "127.0.0." + host, uuid, response));
    out.close();
    // For example, a 100-byte body gives a 108-byte packet: the 4 header bytes, the int 100, then
    // the body.
    return ByteBuffer.allocate(8 + body.size()).put(HEADER).putInt(body.size()).put(body.toByteArray()).array();
  }

  void send(int from, byte[] data) throws IOException {
    peer(from).send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), PORT));
  }

  void announce(int n, String name, String uuid, boolean response) throws IOException {
    send(n, identity(name, n, uuid, response));
  }

  /** The next identity packet peer n gets, or null after the wait. */
  WFIdentityObject recv(int n, int waitMs) throws Exception {
    DatagramSocket s = peer(n);
    s.setSoTimeout(waitMs);
    // The assertion on the length field below fails for any datagram longer than this 512-byte
    // buffer, because its tail would be cut off.
    DatagramPacket p = new DatagramPacket(new byte[512], 512);
    try {
      s.receive(p);
    } catch (SocketTimeoutException e) {
      return null;
    }
    ByteBuffer b = ByteBuffer.wrap(p.getData(), 0, p.getLength());
    byte[] header = new byte[4];
    b.get(header);
    assertArrayEquals(HEADER, header);
    assertEquals(p.getLength() - 8, b.getInt());
    return (WFIdentityObject) new ObjectInputStream(
        new ByteArrayInputStream(p.getData(), 8, p.getLength() - 8)).readObject();
  }

  void drain(int n) throws Exception {
    // Discards packets until 300 ms pass without one.
    while (recv(n, 300) != null) {}
  }

  static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
    // Polls up to 100 times, 50 ms apart (about five seconds), idling the main looper each round
    // so list updates reach the screen; the last check gives the failure.
    for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
      Thread.sleep(50);
      Host.idle();
    }
    assertTrue(what, done.getAsBoolean());
  }

  /** The names in the WiFi devices screen's list. */
  static List<String> rows(BFActivity activity) {
    ListAdapter adapter = ((ListView) activity.findViewById(R.id.wifi_devices)).getAdapter();
    List<String> names = new ArrayList<>();
    for (int i = 0; i < adapter.getCount(); i++) names.add(((WFIdentityObject) adapter.getItem(i)).mName);
    return names;
  }

  List<String> known() {
    List<String> names = new ArrayList<>();
    for (Object o : phone.getConnectionList()) names.add(((WFIdentityObject) o).mName);
    return names;
  }

  @Test
  public void announcesToTheArpTablePeersAtStartAndAgainAfterADelay() throws Exception {
    WFIdentityObject me = start();
    assertNotNull("announced at start", me);
    assertEquals("Me", me.mName);
    assertEquals("127.0.0.1", me.mIpAddress);
    assertEquals(ME, me.mWifiMacAddress);
    assertFalse(me.mIsMulticastResponse);
    // The first announcement plus every further one arriving within a second of the previous one
    // makes up the burst, and the test expects ten of them before a later repeat.
    int copies = 1;
    while (recv(2, 1000) != null) copies++;
    assertEquals(10, copies);
    assertNotNull("announced again", recv(2, 10000));
  }

  @Test
  public void anAnnouncingPeerIsListedCachedAndAnswered() throws Exception {
    BFActivity activity = launch();
    announce(3, "Peer3", uuid(3), false);

    WFIdentityObject answer = recv(3, 5000);
    assertEquals(ME, answer.mWifiMacAddress);
    assertEquals("127.0.0.1", answer.mIpAddress);
    assertTrue(answer.mIsMulticastResponse);
    // The test expects hashCode to match an identity with the same name, address and id that is
    // not a response, so the response flag does not count.
    assertEquals(answer.hashCode(), new WFIdentityObject(answer.mName, "127.0.0.1", ME, false).hashCode());
    waitFor("listed on the screen", () -> rows(activity).equals(Arrays.asList("Peer3")));
    List<WifiDevicesCache> cached = WifiDevicesCache.findAll(ssid());
    assertEquals(1, cached.size());
    assertEquals(uuid(3), cached.get(0).getWifiUuid());
    assertEquals("127.0.0.3", cached.get(0).getIpAddress());
  }

  @Test
  public void refreshAsksKnownAndCachedPeersAndClearEmptiesTheList() throws Exception {
    // Peer 4 is cached on the current network and peer 5 on another, so a refresh should ask only
    // peer 4.
    cache(4, ssid());
    cache(5, "\"Elsewhere\"");
    BFActivity activity = launch();
    peer(4);
    peer(5);
    announce(3, "Peer3", uuid(3), true);
    waitFor("listed", () -> rows(activity).equals(Arrays.asList("Peer3")));
    // The start-up announcements to peer 2 are cleared, so the refresh's own packet to peer 2 is
    // the one received.
    drain(2);

    shadowOf(activity).clickMenuItem(R.id.menu_wifi_refresh);
    // A refresh asks the known peer 3, then the cached peer 4, then the ARP peer 2, and never peer
    // 5.
    assertFalse("known peer asked", recv(3, 5000).mIsMulticastResponse);
    assertEquals("cached peer asked", ME, recv(4, 5000).mWifiMacAddress);
    assertNotNull("and the ARP peer, after them", recv(2, 5000));
    assertNull("a peer cached on another network is not", recv(5, 100));

    shadowOf(activity).clickMenuItem(R.id.menu_wifi_clear_refresh);
    // Clearing forgets all known peers and announces again, so only a peer that answers afterwards
    // is listed.
    waitFor("peers forgotten", () -> known().isEmpty());
    assertNotNull("and announced", recv(2, 5000));
    announce(2, "Peer2", uuid(2), true);
    waitFor("only the answering peer listed", () -> rows(activity).equals(Arrays.asList("Peer2")));
  }

  static void cache(int n, String ssid) {
    WifiDevicesCache device = new WifiDevicesCache();
    device.setWifiUuid(uuid(n));
    device.setSsid(ssid);
    device.setIpAddress("127.0.0." + n);
    WifiDevicesCache.save(device);
  }

  @Test
  public void addByIpAsksThatAddressAndListsItsAnswer() throws Exception {
    BFActivity activity = launch();
    activity.findViewById(R.id.button_add_new_wifi_device).performClick();
    Host.idle();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    int[] fields = {R.id.fragment_wifi_add_ip_address_0, R.id.fragment_wifi_add_ip_address_1,
        R.id.fragment_wifi_add_ip_address_2, R.id.fragment_wifi_add_ip_address_3};
    String[] octets = {"127", "0", "0", "6"};
    for (int i = 0; i < 4; i++) ((EditText) dialog.findViewById(fields[i])).setText(octets[i]);
    peer(6);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Host.idle();

    WFIdentityObject asked = recv(6, 5000);
    assertEquals(ME, asked.mWifiMacAddress);
    assertFalse(asked.mIsMulticastResponse);
    announce(6, "Peer6", uuid(6), true);
    waitFor("listed", () -> rows(activity).equals(Arrays.asList("Peer6")));
  }

  @Test
  public void badSettingsFallBackAndFailuresRaiseNotificationsThatOpenWifiSettings() throws Exception {
    // An invalid group address and port fall back to defaults; holding the default UDP port and
    // the TCP port on loopback makes both sockets fail, which raises notifications 1 and 2.
    LegacyPreferences.setMulticastAddress(Host.app(), "10.1.2.3");
    LegacyPreferences.setMulticastPort(Host.app(), 99);
    InetAddress loopback = InetAddress.getByName("127.0.0.1");
    try (DatagramSocket defaultPort = new DatagramSocket(new InetSocketAddress(loopback, 20938));
         ServerSocket tcpPort = new ServerSocket(TCP, 1, loopback)) {
      service = Host.runService();
      phone = service.get().getPhoneManager();
      manager = phone.getConnection();
      manager.join(5000);
      Host.idle();
    }
    assertTrue(ShadowToast.showedToast("Invalid multicast IP address: 10.1.2.3, using default one!"));
    assertTrue(ShadowToast.showedToast("Invalid multicast port: 99, using default one!"));
    // The address is read from the manager instance, while the port is read from a static field.
    assertEquals("228.123.234.197", manager.multicastAddress);
    assertEquals(20938, WifiConnectivityManager.multicastPort);
    assertOpensWifiSettings(1); // multicast socket
    assertOpensWifiSettings(2); // TCP port

    // A hotspot interface name that does not exist makes initialize raise notification 4 with the
    // name in its text.
    PrefStore.writeValue(Host.app(), PrefKeys.wifiApInterfaceName, "nosuch0");
    phone.initialize();
    Host.idle();
    assertEquals("WiFi Hotspot Interface Name not found [nosuch0]",
        assertOpensWifiSettings(4).extras.getString(Notification.EXTRA_TEXT));
  }

  // Fails unless notification id exists and its content intent opens WFSettingsActivity; it is
  // returned so its text can be checked.
  static Notification assertOpensWifiSettings(int id) {
    NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
    Notification n = shadowOf(nm).getNotification(id);
    assertNotNull("notification " + id, n);
    assertEquals(WFSettingsActivity.class.getName(),
        shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    return n;
  }

  @Test
  public void aWifiCallGoesToTheAddressStoredForTheContactsWifiIdAndFailsWithoutOne() throws Exception {
    start();
    announce(3, "Peer3", uuid(3), true);
    waitFor("known", () -> known().equals(Arrays.asList("Peer3")));
    ContactDatabase store = service.get().getMessageStore();
    // One contact carries the announced peer's id and the other an id never announced, so only the
    // first can be called over WiFi.
    long bob = store.insertContact(new ContactItem("Bob", null, uuid(3)));
    long eve = store.insertContact(new ContactItem("Eve", null, uuid(9)));
    assertTrue(phone.canMakeCall(InterfaceType.WIFI, bob));
    assertFalse(phone.canMakeCall(InterfaceType.WIFI, eve));

    // The callee listens on the known peer's address at the TCP port, so accepting there proves
    // the call went to the stored address, coming from 127.0.0.1.
    try (ServerSocket callee = new ServerSocket(TCP, 1, InetAddress.getByName("127.0.0.3"))) {
      callee.setSoTimeout(5000);
      phone.submitRequest(new ConnectRing(InterfaceType.WIFI,
          (ContactItem) store.getContactById(bob)));
      try (Socket call = callee.accept()) {
        assertEquals("127.0.0.1", call.getInetAddress().getHostAddress());
      }
    }
    // Once the callee's socket is closed, the phone returns to NetworkLink.
    waitFor("the call ended", () -> phone.getStateClass() == NetworkLink.class);

    ContactItem eveItem = (ContactItem) store.getContactById(eve);
    phone.submitRequest(new ConnectRing(InterfaceType.WIFI, eveItem));
    // Without a stored address, the phone reports the failure in a toast and stays in NetworkLink
    // instead of calling.
    waitFor("no address known: reported, not called", () -> phone.getStateClass() == NetworkLink.class
        && ShadowToast.showedToast("Connection failed: No IP address known for " + uuid(9)));
    store.deleteContact(eveItem);
    assertNull("a deleted contact", phone.findAvailableInterface(eve));
  }

  @Test
  public void packetsWithoutHeaderWithABadLengthFromItselfOrClaimingAnotherAddressAreDropped() throws Exception {
    start();
    byte[] noHeader = identity("NoHeader", 3, uuid(4), false);
    // Zeroing the first byte breaks the header.
    noHeader[0] = 0;
    send(3, noHeader);
    for (int length : new int[] {-1, 256}) { // negative, or more than the datagram holds
      byte[] badLength = identity("BadLength", 3, uuid(5), false);
      // The length field sits at offset 4, right after the header; 256 is more than the datagram
      // holds.
      ByteBuffer.wrap(badLength).putInt(4, length);
      send(3, badLength);
    }
    try (DatagramSocket self = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0))) {
      byte[] own = identity("Own", 1, uuid(1), true);
      self.send(new DatagramPacket(own, own.length, InetAddress.getByName("127.0.0.1"), PORT));
    }
    peer(9);
    send(3, identity("Liar", 9, uuid(9), false));
    announce(3, "Good", uuid(3), true);

    waitFor("only the good one kept", () -> known().equals(Arrays.asList("Good")));
    // Good was sent as a response, so nothing is answered to peer 3, and the dropped packets got
    // no answer either.
    assertNull("nothing answered to peer 3", recv(3, 100));
    assertNull("nor to the claimed address", recv(9, 100));
  }

  @Test
  public void atMostFiftyPeersAreKeptButKnownOnesStillUpdate() throws Exception {
    start();
    // 51 peers (10 to 60) announce, so only the first fifty are kept, yet re-announcing peer 10
    // still renames it.
    for (int n = 10; n <= 60; n++) announce(n, "P" + n, uuid(n), true);
    announce(10, "Renamed", uuid(10), true);

    waitFor("known peer updated", () -> known().contains("Renamed"));
    // Also checks that 60 was the peer left out and that the cache holds fifty rows for this
    // network.
    assertEquals(50, manager.getDevices().size());
    assertFalse(manager.getDevices().containsKey(uuid(60)));
    assertEquals(50, WifiDevicesCache.findAll(ssid()).size());
  }

  @Test
  public void theCacheKeepsOneRowPerPeerAndNetwork() throws Exception {
    start();
    String first = ssid();
    announce(3, "Peer", uuid(3), true);
    // The same id from a new address moves the peer, and the cache updates its single row instead
    // of adding one.
    announce(7, "Peer", uuid(3), true);
    waitFor("moved", () -> "127.0.0.7".equals(manager.getIpForMac(uuid(3))));
    List<WifiDevicesCache> rows = WifiDevicesCache.findAll(first);
    assertEquals(1, rows.size());
    assertEquals("127.0.0.7", rows.get(0).getIpAddress());

    // On a new SSID the same peer gets its own row, giving two rows in total, one per network.
    network("OtherNet");
    announce(7, "Peer renamed", uuid(3), true);
    waitFor("saved for the other network", () -> WifiDevicesCache.findAll(ssid()).size() == 1);
    assertEquals(1, WifiDevicesCache.findAll(first).size());
    assertEquals(2, WifiDevicesCache.count(WifiDevicesCache.class));
  }
}

/*
 * Tests BlueFiPhoneService through Robolectric. The service is started and destroyed with a
 * ServiceController, driven by broadcasts and numbered handler messages, and checked through the
 * notifications, toasts, broadcasts, locks and sockets it leaves behind. Three shadows add what
 * the stock ones lack: a settable hotspot flag, lists of every wake and WiFi lock made, and an
 * RFCOMM accept that keeps the thread's interrupt. Their static state is reset before each test.
 * After each test the service is destroyed before the sockets the test holds are closed. Ports
 * stay on loopback, and multicast discovery is made to fail on purpose.
 */
package com.melvario.btcom.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;

import com.melvario.btcom.BFActivity;
import com.melvario.btcom.Host;
import com.melvario.btcom.WFSettingsActivity;
import com.melvario.btcom.callactivity.CallActivity;
import com.melvario.btcom.contactstuff.ContactItem;
import com.melvario.btcom.phone.PhoneController;
import com.melvario.btcom.phone.action.Action;
import com.melvario.btcom.phone.action.BluetoothLink;
import com.melvario.btcom.phone.connect.ConnectRing;
import com.melvario.btcom.phone.rxtx.CommunicationChannel;
import com.melvario.btcom.settings.LegacyPreferences;
import com.melvario.btcom.settings.PrefKey;
import com.melvario.btcom.settings.PrefKeys;
import com.melvario.btcom.settings.PrefStore;
import com.melvario.btcom.state.InterfaceType;
import com.melvario.btcom.storage.ChatMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.Closeable;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BlueFiPhoneServiceTest.Wifi.class, BlueFiPhoneServiceTest.Rfcomm.class,
    BlueFiPhoneServiceTest.Power.class})
public class BlueFiPhoneServiceTest {
  /** The hidden isWifiApEnabled() the app reaches by reflection; keeps the locks made. */
  @Implements(WifiManager.class)
  public static class Wifi extends ShadowWifiManager {
    /**
     * Volatile, so a value the test thread writes is seen by whichever thread the app queries it
     * from.
     */
    static volatile boolean hotspot;
    /**
     * Copy-on-write lists let service threads add locks while heldLocks iterates.
     */
    static final List<WifiManager.WifiLock> locks = new CopyOnWriteArrayList<>();
    @Implementation protected boolean isWifiApEnabled() { return hotspot; }
    @Implementation @Override protected WifiManager.WifiLock createWifiLock(int type, String tag) {
      WifiManager.WifiLock lock = super.createWifiLock(type, tag);
      locks.add(lock);
      return lock;
    }
  }

  /**
   * Android's RFCOMM accept ignores an interrupt and ends on close() with the interrupt still
   * set; the stock shadow ends on the interrupt and clears it. This keeps it set, as on a device.
   */
  @Implements(BluetoothServerSocket.class)
  public static class Rfcomm extends ShadowBluetoothServerSocket {
    @Implementation @Override protected BluetoothSocket accept(int timeout) throws IOException {
      try {
        return super.accept(timeout);
      } catch (IOException e) {
        // Only an interrupt-caused failure re-sets the flag. Other IOExceptions pass through
        // unchanged.
        if (e.getCause() instanceof InterruptedException) Thread.currentThread().interrupt();
        throw e;
      }
    }
  }

  /** Keeps the wake locks made. */
  @Implements(PowerManager.class)
  public static class Power extends ShadowPowerManager {
    static final List<PowerManager.WakeLock> locks = new CopyOnWriteArrayList<>();
    @Implementation @Override protected PowerManager.WakeLock newWakeLock(int flags, String tag) {
      PowerManager.WakeLock lock = super.newWakeLock(flags, tag);
      locks.add(lock);
      return lock;
    }
  }

  private final Application app = (Application) Host.app();
  private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
  private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
  // Sockets the test holds for the service's benefit. They are closed in tearDown, after the
  // service is gone.
  private final List<Closeable> opened = new ArrayList<>();
  private ServiceController<BlueFiPhoneService> controller;
  private BlueFiPhoneService service;
  private PhoneController phone;

  @Before
  public void setUp() {
    // Static shadow state lives for the whole run, so it is cleared for each test.
    Wifi.hotspot = false;
    Wifi.locks.clear();
    Power.locks.clear();
    Host.bluetoothOn();
  }

  @After
  public void tearDown() throws Exception {
    // stop() nulls service, so a service already stopped is not destroyed a second time.
    if (service != null) controller.destroy();
    for (Closeable c : opened) c.close();
  }

  private void start() {
    controller = Host.runService();
    // Start flags 0, start id 1. Idling lets the startup work finish before the service and its
    // PhoneController are read.
    controller.startCommand(0, 1);
    Host.idle();
    service = controller.get();
    phone = service.getPhoneManager();
  }

  private void stop() {
    controller.destroy();
    // Nulled so tearDown skips it.
    service = null;
    Host.idle();
  }

  private void pref(PrefKey key, Object value) {
    PrefStore.writeValue(app, key, value);
  }

  private void send(int what, Object obj) {
    // Posts a message with this code and object to the service's handler, then idles so it is
    // handled before the caller asserts.
    service.getMessageHandler().sendObjectMessage(what, obj);
    Host.idle();
  }

  private String text(int id) {
    Notification n = shadowOf(nm).getNotification(id);
    // Null when no notification with this id is posted. Otherwise its main text.
    return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
  }

  private Intent tap(int id) {
    // The intent stored in the notification's PendingIntent, showing which screen a tap would
    // open.
    return shadowOf(shadowOf(nm).getNotification(id).contentIntent).getSavedIntent();
  }

  private String lastBroadcast() {
    List<Intent> sent = shadowOf(app).getBroadcastIntents();
    // Throws if nothing was broadcast yet.
    return sent.get(sent.size() - 1).getAction();
  }

  // Counts wake locks and WiFi locks that are held now. The service's own locks and the harness's
  // all count.
  private static int heldLocks() {
    int held = 0;
    for (PowerManager.WakeLock l : Power.locks) if (l.isHeld()) held++;
    for (WifiManager.WifiLock l : Wifi.locks) if (l.isHeld()) held++;
    return held;
  }

  private static boolean portFree(int port) throws Exception {
    // Backlog 1 on loopback only. A BindException means something, here the service, holds the
    // port. Other I/O errors propagate.
    try (ServerSocket s = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
      return true;
    } catch (java.net.BindException e) {
      return false;
    }
  }

  /**
   * TCP listens on a free loopback port; the multicast port is one this test holds, so peer
   * discovery fails to open its socket (error 20) and sends nothing off this machine.
   */
  private int loopbackPorts() throws Exception {
    DatagramSocket held = new DatagramSocket();
    // Kept in opened so the port stays taken until tearDown.
    opened.add(held);
    LegacyPreferences.setMulticastPort(app, held.getLocalPort());
    // Port 0 makes the system pick a free port. The probe is closed so the service can bind that
    // number.
    ServerSocket probe = new ServerSocket(0);
    int port = probe.getLocalPort();
    probe.close();
    pref(PrefKeys.wifiTcpPort, port);
    return port;
  }

  private void hotspotOnLoopback() {
    Wifi.hotspot = true;
    // The service is told the hotspot is on and that its interface is "lo", so it listens on
    // loopback.
    pref(PrefKeys.wifiApInterfaceName, "lo");
  }

  private void wifiConnectedOnLoopback() {
    ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // A connected WiFi network with id 9, whose address is loopback.
    shadowOf(cm).addNetwork(ShadowNetwork.newInstance(9), ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    WifiInfo info = ShadowWifiInfo.newInstance();
    shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
    shadowOf(wifi).setConnectionInfo(info);
  }

  /** Waits for discovery to give up on the held multicast port, as it does after 250 ms. */
  private void awaitDiscoveryEnd() throws Exception {
    // Waits up to 10 s for the connection thread to end, then idles so its error notification is
    // posted.
    phone.getConnection().join(10000);
    Host.idle();
    // Notification 1 carries the bind error. Everything from " (" on is cut so only the message is
    // compared.
    assertEquals("Address already in use", text(1).replaceAll(" \\(.*", ""));
  }

  /** Runs a broadcast and waits until the refresh it queued on the controller has run. */
  private void refreshWith(Intent broadcast) throws Exception {
    ThreadPoolExecutor executor = (ThreadPoolExecutor) phone.getExecutor();
    // Counting completed tasks shows whether the broadcast queued work on the controller's
    // executor.
    long done = executor.getCompletedTaskCount();
    app.sendBroadcast(broadcast);
    Host.idle();
    // Polls for up to 100 × 50 ms = 5 s. The assertion then requires exactly one task, so a
    // broadcast queuing none or two fails.
    for (int i = 0; i < 100 && executor.getCompletedTaskCount() == done; i++) Thread.sleep(50);
    assertEquals(done + 1, executor.getCompletedTaskCount());
    Host.idle();
  }

  private ContactItem contact(String name, String btMac) {
    long id = service.getMessageStore().insertContact(new ContactItem(name, btMac, null));
    // Read back from the store so the item carries the id the insert gave it.
    return (ContactItem) service.getMessageStore().getContactById(id);
  }

  @Test
  public void startListensShowsOngoingServesBindsAndStopStopsEverything() throws Exception {
    // Ongoing on, so notification 0 shows the ready state.
    pref(PrefKeys.serviceOngoing, true);
    int port = loopbackPorts();
    hotspotOnLoopback();
    start();
    assertEquals("com.melvario.btcom.BTSERVICE_STARTED", lastBroadcast());
    assertEquals("Ready [Bluetooth, WiFi Hotspot]", text(0));
    assertEquals(new ComponentName(app, BFActivity.class), tap(0).getComponent());
    assertFalse(portFree(port));
    // Copied before stop, so the threads can still be joined once the controller is torn down. Two
    // threads, one per interface shown in the state.
    List<Thread> links = new ArrayList(phone.getPendingCalls());
    assertEquals(2, links.size());
    awaitDiscoveryEnd();

    // A one-element array lets the anonymous connection hand out the instance it was given.
    final BlueFiPhoneService[] bound = new BlueFiPhoneService[1];
    app.bindService(new Intent(app, BlueFiPhoneService.class), new ServiceConnection() {
      @Override public void onServiceConnected(ComponentName name, IBinder binder) {
        bound[0] = ((ServiceBinder) binder).getService();
      }
      @Override public void onServiceDisconnected(ComponentName name) {}
    }, Context.BIND_AUTO_CREATE);
    Host.idle();
    assertSame(service, bound[0]);

    // Code 51 with BluetoothLink makes the service take its two locks.
    send(51, BluetoothLink.class);
    assertEquals(2, heldLocks());
    // Taken before stop so the test can later check that the database was closed.
    SQLiteDatabase db = service.getMessageStore().getReadableDatabase();

    stop();
    // Each link thread must end within 5 s of the service being destroyed.
    for (Thread t : links) {
      t.join(5000);
      assertFalse(t.isAlive());
    }
    assertTrue(portFree(port));
    assertEquals(0, heldLocks());
    assertEquals("com.melvario.btcom.BTSERVICE_STOPPED", lastBroadcast());
    assertEquals(0, shadowOf(nm).size());
    assertFalse(db.isOpen());
  }

  @Test
  public void wirelessChangesRefreshTheLinksOnlyWhenTheInterfacesChanged() throws Exception {
    start();
    Action before = phone.getState();
    assertEquals("[Bluetooth]", phone.getStateName());

    // Only the adapter changes here. The broadcast below then queues one refresh.
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
    refreshWith(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
    // The interface set changed, so the refresh installs a new state object with no interfaces.
    assertNotSame(before, phone.getState());
    assertEquals("[]", phone.getStateName());

    before = phone.getState();
    refreshWith(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
    // A second identical broadcast changes nothing, so the same state object stays.
    assertSame(before, phone.getState());
  }

  @Test
  public void withHotspotAndWifiBothUpARefreshKeepsTheLinks() throws Exception {
    loopbackPorts();
    hotspotOnLoopback();
    wifiConnectedOnLoopback();
    start();
    // Hotspot and WiFi both up still show as a single WiFi entry.
    assertEquals("[Bluetooth, WiFi]", phone.getStateName());
    awaitDiscoveryEnd();
    Action before = phone.getState();

    NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
    refreshWith(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
    // A WiFi connected event with no real change keeps the same state object.
    assertSame(before, phone.getState());
  }

  @Test
  public void controlBroadcastsToggleOngoingRefreshAndRestart() throws Exception {
    start();
    // Ongoing is off by default here, so notification 0 is absent until the setting broadcast
    // rereads the preference.
    assertNull(text(0));
    pref(PrefKeys.serviceOngoing, true);
    app.sendBroadcast(new Intent("com.melvario.btcom.BTSERVICE_UPDATE_ONGOING_SETTING"));
    Host.idle();
    assertEquals("Ready [Bluetooth]", text(0));

    shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
    // The update-state broadcast refreshes like a Bluetooth event and also updates the ongoing
    // text.
    refreshWith(new Intent("com.melvario.btcom.BTSERVICE_UPDATE_STATE"));
    assertEquals("[]", phone.getStateName());
    assertEquals("Ready []", text(0));

    Host.bluetoothOn();
    Action before = phone.getState();
    // Restart replaces the state even though the interfaces are unchanged, and shows a toast.
    app.sendBroadcast(new Intent("com.melvario.btcom.BTSERVICE_RESTART_PHONE"));
    Host.idle();
    assertNotSame(before, phone.getState());
    assertEquals("[Bluetooth]", phone.getStateName());
    assertEquals("Restarting BlueFi Phone...", ShadowToast.getTextOfLatestToast());

    pref(PrefKeys.serviceOngoing, false);
    app.sendBroadcast(new Intent("com.melvario.btcom.BTSERVICE_UPDATE_ONGOING_SETTING"));
    Host.idle();
    assertNull(text(0));
  }

  @Test
  public void ongoingNotificationFollowsTheCallAndItsTimer() throws Exception {
    pref(PrefKeys.serviceOngoing, true);
    start();
    ContactItem ann = contact("Ann", "00:11:22:33:44:55");
    PipedOutputStream toUs = new PipedOutputStream();
    // A 1 << 16 = 65536-byte buffer, so writes the service makes toward the fake peer do not
    // block.
    PipedInputStream fromUs = new PipedInputStream(1 << 16);
    opened.add(toUs);
    opened.add(fromUs);
    CommunicationChannel channel = new CommunicationChannel(new PipedOutputStream(fromUs), new PipedInputStream(toUs));
    // A call accepted over Bluetooth becomes the link, as NotifyAction installs it; its timer
    // then ticks.
    phone.setState(new BluetoothLink(phone, channel, new ConnectRing(InterfaceType.BLUETOOTH, ann)));
    // Handled directly rather than posted, so the notification is set when the next line reads it.
    service.handleMessage(Message.obtain(null, 51, BluetoothLink.class));
    assertEquals("Connected", text(0));
    assertEquals(new ComponentName(app, CallActivity.class), tap(0).getComponent());
    // Polls for up to 5 s until the timer replaces "Connected" with the contact's name and elapsed
    // time.
    for (int i = 0; i < 100 && !text(0).startsWith("Ann ["); i++) {
      Thread.sleep(50);
      Host.idle();
    }
    // mm:ss under ten seconds, since only a few seconds of real time have passed.
    assertTrue(text(0), text(0).matches("Ann \\[00:0\\d\\]"));

    // Resetting the controller brings the ongoing text back to the ready state.
    phone.reset();
    Host.idle();
    assertEquals("Ready [Bluetooth]", text(0));
  }

  @Test
  public void errorEventsPostSettingsNotificationsUntilDisconnect() throws Exception {
    pref(PrefKeys.serviceOngoing, true);
    start();
    // Error codes 20, 21, 22 and 23 post notifications 1, 2, 4 and 5. Id 3 is not used.
    send(20, "bad group");
    send(21, "port in use");
    send(22, "no lo0");
    send(23, "no rfcomm");
    assertEquals("bad group", text(1));
    assertEquals("port in use", text(2));
    assertEquals("no lo0", text(4));
    assertEquals("no rfcomm", text(5));
    // The first three open WiFi settings. Notification 5 restarts the phone instead, as shown
    // below.
    for (int id : new int[] {1, 2, 4}) {
      assertEquals(new ComponentName(app, WFSettingsActivity.class), tap(id).getComponent());
    }
    // Code 100 removes the error notifications and leaves only the ongoing one.
    service.getMessageHandler().sendMessage(100);
    Host.idle();
    assertEquals(1, shadowOf(nm).size());
    assertEquals("Ready [Bluetooth]", text(0));

    send(23, "no rfcomm");
    Action before = phone.getState();
    // Sending the content intent of notification 5 restarts the controller and shows the restart
    // toast.
    shadowOf(nm).getNotification(5).contentIntent.send();
    Host.idle();
    assertNotSame(before, phone.getState());
    assertEquals("Restarting BlueFi Phone...", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void pingsMessagesAndNoticesReachTheUser() throws Exception {
    start();
    ContactItem ann = contact("Ann", "00:11:22:33:44:55");
    contact("Bob", "00:11:22:33:44:66");
    // Pings from known contacts post notifications 100 and 101. Ann's second ping adds none, and
    // the unknown address adds none but is recorded in the controller's addresses.
    send(80, "00:11:22:33:44:55");
    send(80, "00:11:22:33:44:66");
    send(80, "00:11:22:33:44:55");
    send(80, "00:11:22:33:44:77");
    assertEquals("Ann has pinged you!", text(100));
    assertEquals("Bob has pinged you!", text(101));
    assertEquals(2, shadowOf(nm).size());
    assertTrue(phone.getAddresses().contains("00:11:22:33:44:77"));

    // Code 16 stores the message and, with no screen bound, notifies on id 6. A tap carries the
    // contact id.
    send(16, new ChatMessage(ann.getId(), 1, "hi", 5));
    assertEquals("Ann: hi", text(6));
    assertEquals(ann.getId(), tap(6).getLongExtra("EXTRA_BMS_CONTACT_ID", -1));
    assertEquals("hi", ((ChatMessage) service.getMessageStore().getMessages(ann.getId()).get(0)).getText());

    // Code 1 toasts its text as is. Code 70 adds a "Connection failed: " prefix.
    send(1, "Note");
    assertEquals("Note", ShadowToast.getTextOfLatestToast());
    send(70, "refused");
    assertEquals("Connection failed: refused", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void eventsReachTheBoundScreenAndNoneAfterItUnbinds() {
    Host.eulaAccepted();
    start();
    // Setting up the activity binds it to the running service. The screen needs the EULA accepted
    // first.
    ActivityController<BFActivity> screen = Robolectric.buildActivity(BFActivity.class).setup();
    Host.idle();
    assertSame(service, screen.get().getPhoneService());
    ContactItem ann = contact("Ann", "00:11:22:33:44:55");
    // While the screen is resumed, ping failures toast and chat messages post no notification.
    send(13, "00:11:22:33:44:55");
    assertEquals("Ping failed.", ShadowToast.getTextOfLatestToast());
    send(16, new ChatMessage(ann.getId(), 1, "hi", 5));
    assertNull(text(6));

    // After pause the screen no longer receives events: ping failures stay silent and messages
    // notify again.
    screen.pause();
    int toasts = ShadowToast.shownToastCount();
    send(13, "00:11:22:33:44:55");
    assertEquals(toasts, ShadowToast.shownToastCount());
    send(16, new ChatMessage(ann.getId(), 1, "hi", 5));
    assertEquals("Ann: hi", text(6));
    screen.stop().destroy();
  }
}

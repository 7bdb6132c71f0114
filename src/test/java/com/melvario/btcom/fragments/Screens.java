package com.melvario.btcom.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.bluetooth.BluetoothDevice;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.melvario.btcom.BFActivity;
import com.melvario.btcom.Host;
import com.melvario.btcom.contactstuff.ContactItem;
import com.melvario.btcom.phone.PhoneController;
import com.melvario.btcom.phone.action.NetworkLink;
import com.melvario.btcom.phone.net.WifiConnectivityManager;
import com.melvario.btcom.service.BlueFiPhoneService;
import com.melvario.btcom.service.WFIdentityObject;
import com.melvario.btcom.storage.ContactDatabase;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/** Test plumbing for the screen tests: the phone's radios, its stored contacts, the app's start. */
public final class Screens {
  private Screens() {}

  /** The hotspot is up (hidden WifiManager.isWifiApEnabled, read by reflection). */
  @Implements(WifiManager.class)
  public static class HotspotWifi extends ShadowWifiManager {
    /**
     * Reports the hotspot up for every test using this shadow, start(false) included.
     */
    @Implementation
    protected boolean isWifiApEnabled() {
      return true;
    }
  }

  /** The hotspot's ARP table is empty, so the announcement goes to no one. */
  @Implements(FileUtils.class)
  public static class NoArp {
    @Implementation
    public static List<String> readLines(File file) {
      // Every FileUtils.readLines call gets only this header line, whatever file it names.
      return Collections.singletonList("IP address       HW type     Flags       HW address            Mask     Device");
    }
  }

  /** The phone book: each contact id is "Alice Smith" with a small photo. */
  public static class PhoneBook extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    /**
     * One row for any query: _ID comes from the URI's second path segment, DISPLAY_NAME is "Alice
     * Smith", and every other requested column is an 8x8 PNG. For .../contacts/7 the id is 7; a
     * non-numeric or absent segment throws.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
      MatrixCursor cursor = new MatrixCursor(projection);
      Object[] row = new Object[projection.length];
      for (int i = 0; i < projection.length; i++)
        row[i] = ContactsContract.Contacts._ID.equals(projection[i]) ? (Object) Long.valueOf(uri.getPathSegments().get(1))
            : ContactsContract.Contacts.DISPLAY_NAME.equals(projection[i]) ? "Alice Smith" : png.toByteArray();
      cursor.addRow(row);
      return cursor;
    }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
  }

  public static void phoneBook() {
    // Registered under the contacts authority, so the app's ContactsContract queries land here.
    Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
  }

  /**
   * Set by start and cleared by stop; event and stop use it.
   */
  public static ServiceController<BlueFiPhoneService> service;

  /**
   * Only the number is kept: the socket closes before the app binds the port.
   */
  public static int freePort() throws Exception {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  /**
   * Adds to the bonded set already there, so several bonds in one test accumulate.
   */
  public static BluetoothDevice bond(String mac, String name) {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    BluetoothDevice device = adapter.getRemoteDevice(mac);
    shadowOf(device).setName(name);
    shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
    Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
    bonded.add(device);
    shadowOf(adapter).setBondedDevices(bonded);
    return device;
  }

  public static long contact(String name, String btMac, String wifiId) {
    // The three-argument form stores Long.MIN_VALUE as androidId. Tests that want a photo pass a
    // phone-book id.
    return contact(name, btMac, wifiId, Long.MIN_VALUE);
  }

  /** Stores a contact as the app does; {@code androidId} links it to the phone book. */
  public static long contact(String name, String btMac, String wifiId, long androidId) {
    ContactDatabase db = new ContactDatabase(Host.app());
    // The returned row id is the contact id the tests compare against.
    long id = db.insertContact(new ContactItem(name, btMac, wifiId, -1, androidId));
    db.close();
    return id;
  }

  public static void setting(String key, Object value) {
    android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(Host.app()).edit();
    // Takes only Boolean, Integer or String; any other type fails the String cast. commit writes
    // at once, so the next read sees the value.
    if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
    else if (value instanceof Integer) e.putInt(key, (Integer) value);
    else e.putString(key, (String) value);
    e.commit();
  }

  /**
   * Starts the app from its launcher after the EULA, with Bluetooth on (named "My Phone"), the
   * service running and bound; with {@code hotspot}, on the hotspot interface "lo" (127.0.0.1).
   * Ports are free ones of this machine.
   */
  public static BFActivity start(boolean hotspot) throws Exception {
    // The settings are written before the service and the activity start.
    Host.eulaAccepted();
    Host.bluetoothOn();
    BluetoothAdapter.getDefaultAdapter().setName("My Phone");
    setting("pref_wifi_tcp_port", freePort());
    setting("pref_wifi_multicast_port", freePort());
    setting("pref_wifi_ap_network_interface_name", "lo");
    setting("pref_service_running_wifi_ap", hotspot);
    service = Host.runService();
    // The service gets its start command before the activity is built, so the activity finds it
    // running.
    service.startCommand(0, 1);
    BFActivity activity = Robolectric.buildActivity(BFActivity.class).setup().get();
    Host.idle();
    // Forgets what the start itself opened (the READ_CONTACTS request).
    while (shadowOf(activity).getNextStartedActivity() != null) {}
    return activity;
  }

  /** The service raises an event, as its own parts do. */
  public static void event(int code, Object obj) {
    // Goes through the service's own handler. The idle lets the UI react before the caller
    // asserts.
    service.get().getMessageHandler().sendObjectMessage(code, obj);
    Host.idle();
  }

  /** Stops the service once a call or ping in flight is hung up and its events are handled. */
  public static void stop() throws InterruptedException {
    if (service != null) {
      PhoneController phone = service.get().getPhoneManager();
      // Hangs up only when not already in NetworkLink, then waits up to 3 s for the state to
      // return to it.
      if (phone.getState().getClass() != NetworkLink.class) phone.hangUp();
      for (int i = 0; i < 300 && phone.getState().getClass() != NetworkLink.class; i++) {
        Thread.sleep(10);
        Host.idle();
      }
      // The hung-up handshake's last events (a ping's result) come after the reset.
      Thread.sleep(500);
      Host.idle();
      service.destroy();
    }
    // Cleared even when no service ran, so the next test starts from null.
    service = null;
  }

  /**
   * A peer on 127.0.0.2 sends its identity to the discovery port, as an answer to this phone's
   * announcement comes, again until {@code seen} holds (the manager binds its socket after it starts).
   */
  public static void peerAnnounces(String name, String wifiId, Callable<Boolean> seen) throws Exception {
    // Written by start; reads 0 if start did not run.
    int port = PreferenceManager.getDefaultSharedPreferences(Host.app()).getInt("pref_wifi_multicast_port", 0);
    byte[] packet = WifiConnectivityManager.serializeIdentity(new WFIdentityObject(name, "127.0.0.2", wifiId, true));
    try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.2"))) {
      for (int i = 0; i < 100 && !seen.call(); i++) {
        // Resends on every tenth pass (500 ms apart), at most 10 sends in 5 s. If seen never
        // holds, the loop ends without failing and the caller's assertion decides.
        if (i % 10 == 0) peer.send(new DatagramPacket(packet, packet.length, InetAddress.getByName("127.0.0.1"), port));
        Thread.sleep(50);
        Host.idle();
      }
    }
  }

  /** The colour of a view's round background (drawable/circle, circle_accent, circle_accent_red). */
  public static int color(View view) {
    // Only for views whose background is a GradientDrawable; anything else throws
    // ClassCastException.
    return ((GradientDrawable) view.getBackground()).getColor().getDefaultColor();
  }

  public static int color(int drawable) {
    // A fresh copy from the resources, to compare with what a view shows.
    return ((GradientDrawable) Host.app().getDrawable(drawable)).getColor().getDefaultColor();
  }

  /** Picks an entry of the drawer (0 Bluetooth devices, 1 Wi-Fi devices). */
  public static void drawer(BFActivity activity, int entry) {
    ListView drawer = (ListView) activity.findViewById(com.melvario.btcom.R.id.drawer_list);
    drawer.performItemClick(drawer.getChildAt(entry), entry, drawer.getItemIdAtPosition(entry));
    Host.idle();
  }

  public static String text(android.app.Dialog dialog, int id) {
    return ((android.widget.TextView) dialog.findViewById(id)).getText().toString();
  }

  public static void tap(ListView list, int position) {
    View row = list.getChildAt(position);
    // position is a child index. It matches the adapter position only while the list is
    // unscrolled.
    list.performItemClick(row, position, list.getItemIdAtPosition(position));
    Host.idle();
  }

  public static void longPress(ListView list, int position) {
    // Calls the listener directly, passing the position as the id. A list with no listener throws.
    list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
    Host.idle();
  }
}

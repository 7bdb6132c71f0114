/*
 * Drives the WiFi settings screen the way a person reaches it: launch, open the drawer's second
 * row, press change settings. One test edits every field through the screen's buttons, saves, and
 * checks the stored values and the restart broadcast; the other feeds invalid rows and checks each
 * refusal message, that back discards edits, and that a name-only change saves without a restart.
 * open, type, click and restarted are shared by both.
 */
package com.melvario.btcom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvario.btcom.phone.net.WifiConnectivityManager;
import com.melvario.btcom.settings.LegacyPreferences;
import com.melvario.btcom.settings.PrefKeys;
import com.melvario.btcom.settings.PrefStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** WiFi settings, opened from the WiFi devices screen's "change settings" button. */
@RunWith(RobolectricTestRunner.class)
public class WFSettingsActivityTest {
  /**
   * View ids of the five fields; the first four are editable through type, the AP interface only
   * through the pick-interface dialog.
   */
  static final int NAME = R.id.wf_settings_name, IP = R.id.wf_settings_multicast_ip,
      PORT = R.id.wf_settings_multicast_port, TCP = R.id.wf_settings_tcp_port, AP = R.id.wf_settings_ap_interface;
  WFSettingsActivity screen;

  /**
   * The name is stored before launch so the screen has a known value to load; accepting the EULA
   * first keeps its dialog from covering the app.
   */
  void open() {
    PrefStore.writeValue(Host.app(), PrefKeys.wifiMyName, "Kitchen");
    Host.eulaAccepted();
    BFActivity app = Screens.launch().get();
    // Row 1 of the drawer is the WiFi devices screen, which holds the change settings button.
    Screens.tapRow((ListView) app.findViewById(R.id.drawer_list), 1);
    app.findViewById(R.id.wifi_change_settings).performClick();
    // Screens.open waits until the app asks for WFSettingsActivity and then builds it from that
    // intent.
    screen = Screens.open(WFSettingsActivity.class).get();
  }

  String field(int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  /**
   * Fills fields in the order name, multicast IP, multicast port, TCP port, setting only as many
   * as values are given; for example type("abcd") changes only the name and leaves the rest as
   * loaded.
   */
  void type(String... values) {
    int[] ids = {NAME, IP, PORT, TCP};
    for (int i = 0; i < values.length; i++) ((EditText) screen.findViewById(ids[i])).setText(values[i]);
  }

  void click(int id) {
    screen.findViewById(id).performClick();
    Host.idle();
  }

  /**
   * Looks through every broadcast the application has sent during the test, so once a restart is
   * broadcast this stays true for the rest of that test.
   */
  static boolean restarted() {
    for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
      if ("com.melvario.btcom.BTSERVICE_RESTART_PHONE".equals(i.getAction())) return true;
    }
    return false;
  }

  @Test
  public void editsAndSavesTheWifiSettingsThenRestartsThePhone() {
    // Stored values differ from the defaults so that loading, and later the defaults button, can
    // be told apart.
    LegacyPreferences.setMulticastAddress(Host.app(), "239.1.2.3");
    LegacyPreferences.setMulticastPort(Host.app(), 21000);
    LegacyPreferences.setTcpPort(Host.app(), 31000);
    open();
    assertEquals("Kitchen 239.1.2.3 21000 31000 wlan0",
        field(NAME) + " " + field(IP) + " " + field(PORT) + " " + field(TCP) + " " + field(AP));

    // With Bluetooth off, reading the name only shows a toast and leaves the field unchanged.
    click(R.id.wf_settings_read_bt_name);
    assertEquals("Bluetooth must be on in order to read the name", ShadowToast.getTextOfLatestToast());
    Host.bluetoothOn();
    BluetoothAdapter.getDefaultAdapter().setName("Pixel of Ann");
    click(R.id.wf_settings_read_bt_name);
    assertEquals("Pixel of Ann", field(NAME));

    // The defaults button fills address and both ports with fixed values and leaves the name
    // alone.
    click(R.id.wf_settings_defaults);
    assertEquals("228.123.234.197 20938 30494", field(IP) + " " + field(PORT) + " " + field(TCP));
    // Random values cannot be compared exactly, so they are checked with the same validators the
    // app uses.
    click(R.id.wf_settings_random);
    assertTrue(WifiConnectivityManager.isMulticastAddress(field(IP)));
    assertTrue(WifiConnectivityManager.isValidPortString(field(PORT)));
    assertTrue(WifiConnectivityManager.isValidPortString(field(TCP)));

    click(R.id.wf_settings_pick_interface);
    ListAdapter interfaces = Screens.dialog().getListView().getAdapter();
    // Finds the row whose item is "lo" instead of relying on its position in the interface list.
    int lo = 0;
    while (!"lo".equals(interfaces.getItem(lo))) lo++;
    Screens.tapRow(Screens.dialog().getListView(), lo);
    assertEquals("lo", field(AP));

    // Typed values override the random ones, so the saved values are known.
    type("Pixel of Ann", "239.10.20.30", "21001", "31001");
    click(R.id.wf_settings_save);
    assertTrue(screen.isFinishing());
    assertEquals("Settings succesfully saved, restarting blueFiPhone service...", ShadowToast.getTextOfLatestToast());
    assertTrue(restarted());
    // Reads back through both PrefStore and LegacyPreferences, showing where each field is
    // persisted.
    assertEquals("Pixel of Ann 239.10.20.30 21001 31001 lo", PrefStore.readValue(Host.app(), PrefKeys.wifiMyName) + " "
        + LegacyPreferences.getMulticastAddress(Host.app()) + " " + LegacyPreferences.getMulticastPort(Host.app()) + " "
        + PrefStore.readValue(Host.app(), PrefKeys.wifiTcpPort) + " " + PrefStore.readValue(Host.app(), PrefKeys.wifiApInterfaceName));
  }

  @Test
  public void refusesShortNamesAndPortsOrAddressesOutOfRangeAndBackDropsEdits() {
    open();
    String ip = "Invalid Class D IP Address.  Allowed range is 225.0.0.0 ~ 239.255.255.255.";
    String tcp = "Invalid TCP port. Allowed range is 1000 ~ 65535.";
    // Each row is name, multicast IP, multicast port, TCP port and the expected toast. The
    // boundary values 1000 and 65535 pass in rows that fail for another field, while 3-character
    // names, 224.x, 240.x, 999 and 65536 are refused.
    String[][] refused = {
        {"abc", "239.1.1.1", "1000", "65535", "Name must be more than 4 characters long."},
        {"abcd", "224.1.1.1", "1000", "65535", ip}, {"abcd", "240.1.1.1", "1000", "65535", ip},
        {"abcd", "225.1.1.1", "999", "1000", "Invalid Multicast port. Allowed range is 1000 ~ 65535."},
        {"abcd", "239.1.1.1", "65535", "65536", tcp}, {"abcd", "225.1.1.1", "1000", "999", tcp}};
    for (String[] r : refused) {
      type(r[0], r[1], r[2], r[3]);
      click(R.id.wf_settings_save);
      assertEquals(r[4], ShadowToast.getTextOfLatestToast());
      // A refused save keeps the screen open so the person can correct the input.
      assertFalse(screen.isFinishing());
    }
    // Back leaves without saving: the name is still the stored one and the multicast port still
    // reads 20938, the value the defaults button also fills.
    screen.onBackPressed();
    assertTrue(screen.isFinishing());
    assertEquals("Kitchen", PrefStore.readValue(Host.app(), PrefKeys.wifiMyName));
    assertEquals(20938, LegacyPreferences.getMulticastPort(Host.app()));
    assertFalse(restarted());

    open(); // a name alone, four characters long, is saved without a restart
    type("abcd");
    click(R.id.wf_settings_save);
    assertEquals("Settings succesfully saved!", ShadowToast.getTextOfLatestToast());
    assertEquals("abcd", PrefStore.readValue(Host.app(), PrefKeys.wifiMyName));
    assertFalse(restarted());
  }
}

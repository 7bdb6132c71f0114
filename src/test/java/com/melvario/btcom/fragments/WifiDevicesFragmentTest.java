package com.melvario.btcom.fragments;

import static com.melvario.btcom.fragments.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.ListView;
import android.widget.TextView;

import com.melvario.btcom.BFActivity;
import com.melvario.btcom.Host;
import com.melvario.btcom.R;
import com.melvario.btcom.WFSettingsActivity;
import com.melvario.btcom.dialog.IpAddressDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Screens.HotspotWifi.class, Screens.NoArp.class}, instrumentedPackages = "org.apache.commons.io")
public class WifiDevicesFragmentTest {
  // The peer's Wi-Fi id: it is sent in the announcement and expected again in the add-contact
  // dialog.
  static final String DORA_WIFI = "1234abcd-1234-123";

  @After
  public void tearDown() throws Exception {
    // Screens.stop does nothing when no service was started, so the test that never calls
    // Screens.start passes through it unharmed.
    Screens.stop();
  }

  // Reads a header TextView straight from the activity, once the drawer has put the Wi-Fi fragment
  // on screen.
  static String shown(BFActivity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  @Test
  public void showsHotspotAndDiscoveredPeersAndItsButtonsOpenTheirScreens() throws Exception {
    BFActivity activity = Screens.start(true);
    Screens.drawer(activity, 1);
    assertEquals("Wifi Hotspot (lo)", shown(activity, R.id.wifi_fragment_ssid));
    assertEquals("127.0.0.1", shown(activity, R.id.wifi_fragment_ip_address));
    assertEquals("My Phone", shown(activity, R.id.wifi_fragment_device_name));
    final ListView peers = (ListView) activity.findViewById(R.id.wifi_devices);
    // No row yet, because with the empty ARP table the phone's announcement reaches no one.
    assertEquals(0, peers.getCount());

    // The check counts list rows; peerAnnounces resends on every tenth round (every 500 ms) for at
    // most 100 rounds, until one row appears.
    Screens.peerAnnounces("Dora", DORA_WIFI, () -> peers.getChildCount() == 1);
    // startsWith, because the row shows the name and the address first and may carry more after
    // them.
    assertTrue(((TextView) peers.getChildAt(0)).getText().toString().startsWith("Dora\n127.0.0.2"));
    Screens.tap(peers, 0);
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(activity.getString(R.string.manage_contact_add_wf), shadowOf(dialog).getTitle().toString());
    assertEquals("Dora", text(dialog, R.id.fragment_manage_contact_bluefi_name));
    assertEquals(DORA_WIFI, text(dialog, R.id.fragment_manage_contact_wf_mac));
    // The dialog is cancelled and the looper idled so it is gone before the next click.
    dialog.cancel();
    Host.idle();

    activity.findViewById(R.id.button_add_new_wifi_device).performClick();
    Host.idle();
    // The add button shows its IpAddressDialog under the tag "dialog", and back dismisses it.
    assertTrue(activity.getSupportFragmentManager().findFragmentByTag("dialog") instanceof IpAddressDialog);
    activity.onBackPressed();
    Host.idle();

    activity.findViewById(R.id.wifi_change_settings).performClick();
    // getNextStartedActivity consumes intents in order; Screens.start already drained the ones
    // opened at startup, so this is the settings screen's intent.
    assertEquals(WFSettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    activity.findViewById(R.id.wifi_connect).performClick();
    assertEquals(WifiManager.ACTION_PICK_WIFI_NETWORK, shadowOf(activity).getNextStartedActivity().getAction());
  }

  @Test
  public void wifiOffRowTurnsItOnAndAConnectionShowsItsSsidAndIp() throws Exception {
    WifiManager wifi = (WifiManager) Host.app().getSystemService(Context.WIFI_SERVICE);
    wifi.setWifiEnabled(false);
    // Hotspot mode off and no Screens.start, so the screen depends only on the client Wi-Fi state
    // faked below.
    Screens.setting("pref_service_running_wifi_ap", false);
    Host.eulaAccepted();
    BFActivity activity = Robolectric.buildActivity(BFActivity.class).setup().get();
    Host.idle();
    Screens.drawer(activity, 1);
    ListView peers = (ListView) activity.findViewById(R.id.wifi_devices);
    // With Wi-Fi off, the list's only row is the Wi-Fi-is-off message instead of peers.
    assertEquals(activity.getString(R.string.wifi_devices_wifi_is_off), ((TextView) peers.getChildAt(0)).getText().toString());
    Screens.tap(peers, 0);
    assertTrue(wifi.isWifiEnabled());

    // The connection is faked in three places: WifiManager's connection info, a connected Wi-Fi
    // network in ConnectivityManager, and the broadcast that makes the screen read them again.
    WifiInfo info = ShadowWifiInfo.newInstance();
    shadowOf(info).setSSID("LoopNet");
    shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
    shadowOf(wifi).setConnectionInfo(info);
    NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
    shadowOf((ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE))
        .addNetwork(ShadowNetwork.newInstance(77), connected);
    activity.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
    Host.idle();
    // Compared with what WifiInfo itself reports for the SSID, rather than with the string that
    // was set.
    assertEquals(info.getSSID(), shown(activity, R.id.wifi_fragment_ssid));
    assertEquals("127.0.0.1", shown(activity, R.id.wifi_fragment_ip_address));
  }
}

/*
 * Checks the drawer's Bluetooth devices screen. Bonded devices are listed by name and address, and
 * a tap opens the add-contact dialog filled from the device. The pair button opens the system
 * Bluetooth settings. With Bluetooth off, the single row asks to enable it, and the result
 * refreshes the list.
 */
package com.melvario.btcom.fragments;

import static com.melvario.btcom.fragments.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import com.melvario.btcom.BFActivity;
import com.melvario.btcom.Host;
import com.melvario.btcom.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Screens.HotspotWifi.class, Screens.NoArp.class}, instrumentedPackages = "org.apache.commons.io")
public class BluetoothDevicesFragmentTest {
  @After
  public void tearDown() throws Exception {
    Screens.stop();
  }

  // Text of the list child at i; only rows already laid out exist as children.
  static String row(ListView list, int i) {
    return ((TextView) list.getChildAt(i)).getText().toString();
  }

  @Test
  public void listsBondedDevicesAndTapAddsOne() throws Exception {
    Screens.bond("00:11:22:33:44:55", "Alice phone");
    BFActivity activity = Screens.start(false);
    Screens.drawer(activity, 0);

    assertEquals("My Phone", ((TextView) activity.findViewById(R.id.bluetooth_fragment_devicename)).getText().toString());
    ListView devices = (ListView) activity.findViewById(R.id.paired_devices);
    assertEquals(1, devices.getChildCount());
    assertEquals("Alice phone\n00:11:22:33:44:55", row(devices, 0));

    Screens.tap(devices, 0);
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(activity.getString(R.string.manage_contact_add_bt), shadowOf(dialog).getTitle().toString());
    assertEquals("Alice phone", text(dialog, R.id.fragment_manage_contact_bluefi_name));
    assertEquals("00:11:22:33:44:55", text(dialog, R.id.fragment_manage_contact_bt_mac));
    dialog.cancel();
    Host.idle();

    // The pair button hands off to the system Bluetooth settings screen rather than pairing in the
    // app.
    activity.findViewById(R.id.button_pair_new_device).performClick();
    assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
  }

  @Test
  public void bluetoothOffRowAsksToTurnItOnAndTheResultRefreshesTheList() throws Exception {
    BFActivity activity = Screens.start(false);
    // Bluetooth is switched off only after start, so the off row appears when the drawer screen is
    // opened.
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
    Screens.drawer(activity, 0);
    ListView devices = (ListView) activity.findViewById(R.id.paired_devices);
    assertEquals(activity.getString(R.string.bluetooth_is_off), row(devices, 0));

    Screens.tap(devices, 0);
    ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
    assertEquals(0, request.requestCode);

    // Bluetooth is turned on before the result arrives, so the refresh it triggers finds the
    // adapter on but no bonded devices and shows the none-paired row.
    Host.bluetoothOn();
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
    Host.idle();
    assertEquals(activity.getString(R.string.none_paired), row(devices, 0));
    // The none-paired row is not a device: tapping it opens no dialog, so the latest dialog stays
    // the same object.
    Dialog before = ShadowDialog.getLatestDialog();
    Screens.tap(devices, 0);
    assertSame(before, ShadowDialog.getLatestDialog());
  }
}

/*
 * Drives the settings screen under Robolectric: opens it from the main activity's drawer, taps
 * preferences by key and checks what each tap leaves behind. It checks the stored preferences, the
 * started and stopped services, the broadcasts and the dialogs. tap finds a preference row and
 * reports its checked state, and broadcastOf wraps tap to return the action of the first broadcast
 * the tap sent. The single test is one ordered sequence, since each step relies on the preference
 * and radio state the earlier steps left.
 */
package com.melvario.btcom.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.ListView;

import com.melvario.btcom.BFActivity;
import com.melvario.btcom.Host;
import com.melvario.btcom.R;
import com.melvario.btcom.Screens;
import com.melvario.btcom.service.BlueFiPhoneService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/** Settings, opened from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
  /**
   * Set by the test before any tap or broadcastOf call, since both read its list.
   */
  SettingsActivity settings;

  /**
   * Scans the adapter for the first Preference whose key equals key, then selects and taps that
   * row and returns its checked state after the tap. A preference that is not a checkbox returns
   * false, and an unknown key fails with AssertionError.
   */
  boolean tap(String key) {
    ListView list = settings.getListView();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      Object item = list.getAdapter().getItem(i);
      if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
        list.setSelection(i);
        Host.idle();
        Screens.tapRow(list, i);
        return item instanceof CheckBoxPreference && ((CheckBoxPreference) item).isChecked();
      }
    }
    throw new AssertionError("no preference " + key);
  }

  /** The action of the broadcast the tap sends. */
  String broadcastOf(String key, boolean checked) {
    java.util.List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    // Broadcasts already recorded are skipped, so index before is the first one sent by this tap.
    int before = sent.size();
    assertEquals(checked, tap(key));
    // The default !checked makes a missing stored value fail the check rather than pass it.
    assertEquals(checked, PrefStore.getPreferences(Host.app()).getBoolean(key, !checked));
    return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(before).getAction();
  }

  @Test
  public void switchesStartStopAndTellTheServiceAndLegalTextsShow() {
    ShadowApplication android = shadowOf(RuntimeEnvironment.getApplication());
    // Starting from false makes the first tap below switch the service on.
    PrefStore.writeValue(Host.app(), PrefKeys.serviceRunning, false);
    Host.eulaAccepted();
    BFActivity app = Screens.launch().get();
    // Clears services started during launch, so the null check further down sees only what the tap
    // started.
    android.clearStartedServices();
    Screens.tapRow((ListView) app.findViewById(R.id.drawer_list), 2);
    settings = Screens.open(SettingsActivity.class).get();

    // Bluetooth and WiFi are off: the service is switched on but not started.
    assertTrue(tap(PrefKeys.serviceRunning.getKey()));
    assertEquals("Service will be started when bluetooth and/or wifi is enabled", ShadowToast.getTextOfLatestToast());
    assertNull(android.getNextStartedService());
    assertTrue((Boolean) PrefStore.readValue(Host.app(), PrefKeys.serviceRunning));

    // Off asks first: "No" keeps it, "Yes" stops the service.
    assertTrue(tap(PrefKeys.serviceRunning.getKey()));
    assertEquals("Note", Screens.title());
    Screens.press(DialogInterface.BUTTON_NEGATIVE);
    assertTrue((Boolean) PrefStore.readValue(Host.app(), PrefKeys.serviceRunning));
    // The tap's return value is not checked here, because only the dialog answer decides the
    // stored value.
    tap(PrefKeys.serviceRunning.getKey());
    Screens.press(DialogInterface.BUTTON_POSITIVE);
    assertFalse((Boolean) PrefStore.readValue(Host.app(), PrefKeys.serviceRunning));
    assertEquals(BlueFiPhoneService.class.getName(), android.getNextStoppedService().getComponent().getClassName());

    // With bluetooth on, switching the service back on starts it rather than only showing a toast.
    Host.bluetoothOn();
    assertTrue(tap(PrefKeys.serviceRunning.getKey()));
    assertEquals(BlueFiPhoneService.class.getName(), android.getNextStartedService().getComponent().getClassName());

    assertEquals("com.melvario.btcom.BTSERVICE_UPDATE_ONGOING_SETTING", broadcastOf(PrefKeys.serviceOngoing.getKey(), true));
    // Each radio toggle is expected to end unchecked and to send the same update-state action.
    for (PrefKey radio : new PrefKey[] {PrefKeys.btServiceRunning, PrefKeys.wifiServiceRunning, PrefKeys.wifiApRunning}) {
      assertEquals("com.melvario.btcom.BTSERVICE_UPDATE_STATE", broadcastOf(radio.getKey(), false));
    }

    tap("pref_legal_eula");
    assertEquals("EULA", Screens.title());
    assertTrue(shadowOf(Screens.dialog()).getMessage().toString().startsWith("End User License Agreement for BlueFi Phone."));
    Screens.press(DialogInterface.BUTTON_POSITIVE);
    tap("pref_legal_lgpl");
    assertEquals("LGPL", Screens.title());
    assertTrue(shadowOf(Screens.dialog()).getMessage().toString().startsWith("GNU Lesser General Public License, version 2.1."));
  }
}

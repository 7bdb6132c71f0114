/*
 * Tests that Bluetooth state broadcasts reach the receivers declared in the manifest, and that
 * those receivers start or stop the phone service. Each test sets three things before a broadcast:
 * the EULA flag, the serviceRunning preference, and the service list the shadowed ActivityManager
 * reports as running. Then bluetooth() sets the adapter state, broadcasts it and idles. The test
 * reads the outcome from the shadow application's queues of started and stopped service intents.
 * Each read takes one intent off the queue, so a later assertion only sees intents from later
 * broadcasts.
 */
package com.melvario.btcom.phone.rxtx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.melvario.btcom.Host;
import com.melvario.btcom.service.BlueFiPhoneService;
import com.melvario.btcom.settings.PrefKeys;
import com.melvario.btcom.settings.PrefStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class WirelessStateChangeReceiverTest {
  /**
   * Cast to Application so shadowOf returns the shadow that records started and stopped services.
   */
  private final Application app = (Application) Host.app();

  /** What the system lists as running. */
  private void running(boolean yes) {
    // Only BlueFiPhoneService is ever listed, so a receiver checking whether that service runs
    // sees exactly the flag passed in.
    ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
    info.service = new ComponentName(app, BlueFiPhoneService.class);
    shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
        .setServices(yes ? Collections.singletonList(info) : Collections.<ActivityManager.RunningServiceInfo>emptyList());
  }

  /** Bluetooth changes state and the system tells the receivers the manifest declares. */
  private void bluetooth(int state) {
    // The adapter state is set before the broadcast, so a receiver that queries the adapter agrees
    // with the intent's extra.
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(state);
    app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
    // Lets the queued broadcast be delivered before the caller reads the service queues.
    Host.idle();
  }

  private static String name(Intent service) {
    // Null means nothing was queued. A non-null intent is assumed to name its component.
    return service == null ? null : service.getComponent().getClassName();
  }

  @Test
  public void bluetoothComingAndGoingStartsAndStopsTheService() {
    Host.eulaAccepted();
    // The service is not listed as running when Bluetooth comes on, so it gets started. It is
    // listed as running before Bluetooth goes off, so it gets stopped.
    running(false);
    bluetooth(BluetoothAdapter.STATE_ON);
    assertEquals(BlueFiPhoneService.class.getName(), name(shadowOf(app).getNextStartedService()));
    running(true);
    bluetooth(BluetoothAdapter.STATE_OFF);
    assertEquals(BlueFiPhoneService.class.getName(), name(shadowOf(app).getNextStoppedService()));
  }

  @Test
  public void nothingStartsWithoutEulaServiceOrInterfaceOrTwice() {
    running(false);
    bluetooth(BluetoothAdapter.STATE_ON);
    // The EULA is not accepted yet, so Bluetooth coming on starts nothing.
    assertNull(shadowOf(app).getNextStartedService());

    Host.eulaAccepted();
    // With the serviceRunning preference off, the ON broadcast starts nothing. If the service is
    // listed as running, the same broadcast stops it.
    PrefStore.writeValue(app, PrefKeys.serviceRunning, false);
    bluetooth(BluetoothAdapter.STATE_ON);
    assertNull(shadowOf(app).getNextStartedService());
    running(true);
    bluetooth(BluetoothAdapter.STATE_ON);
    assertEquals(BlueFiPhoneService.class.getName(), name(shadowOf(app).getNextStoppedService()));

    // Preference on and service already running: a further ON broadcast neither starts it again
    // nor stops it.
    PrefStore.writeValue(app, PrefKeys.serviceRunning, true);
    bluetooth(BluetoothAdapter.STATE_ON);
    assertNull(shadowOf(app).getNextStartedService());
    assertNull(shadowOf(app).getNextStoppedService());
    running(false);
    // Bluetooth going off while the service is not running must not start it.
    bluetooth(BluetoothAdapter.STATE_OFF);
    assertNull(shadowOf(app).getNextStartedService());
  }
}

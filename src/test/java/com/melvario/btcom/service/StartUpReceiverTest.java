/*
 * Tests the receiver that starts the phone service on boot and stops it on shutdown, through
 * broadcasts delivered to manifest receivers. startedOnBoot() sends the boot broadcast and takes
 * the next started service from the shadow application, or null if none was started. The second
 * test sets conditions cumulatively: each step sets right the condition blocked before and blocks
 * the next one. That shows that no EULA, start-on-boot off, serviceRunning off and Bluetooth off
 * each stop the start on their own.
 */
package com.melvario.btcom.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.melvario.btcom.Host;
import com.melvario.btcom.settings.PrefKeys;
import com.melvario.btcom.settings.PrefStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartUpReceiverTest {
  private final Application app = (Application) Host.app();

  /** The system's broadcast, delivered to the receivers the manifest declares. */
  private void broadcast(String action) {
    app.sendBroadcast(new Intent(action));
    // Lets the broadcast be delivered before the service queues are read.
    Host.idle();
  }

  private Intent startedOnBoot() {
    broadcast(Intent.ACTION_BOOT_COMPLETED);
    return shadowOf(app).getNextStartedService();
  }

  @Test
  public void bootStartsTheServiceAndShutdownStopsIt() {
    Host.eulaAccepted();
    Host.bluetoothOn();
    // Throws if nothing was started, since the intent is read without a null check.
    assertEquals(BlueFiPhoneService.class.getName(), startedOnBoot().getComponent().getClassName());
    broadcast(Intent.ACTION_SHUTDOWN);
    assertEquals(BlueFiPhoneService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
  }

  @Test
  public void bootStartsNothingWithoutEulaStartOnBootServiceOrInterface() {
    Host.bluetoothOn();
    assertNull(startedOnBoot());
    Host.eulaAccepted();
    PrefStore.writeValue(app, PrefKeys.startOnBoot, false);
    assertNull(startedOnBoot());
    PrefStore.writeValue(app, PrefKeys.startOnBoot, true);
    PrefStore.writeValue(app, PrefKeys.serviceRunning, false);
    assertNull(startedOnBoot());
    PrefStore.writeValue(app, PrefKeys.serviceRunning, true);
    // The last remaining blocker: Bluetooth off with every preference set.
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
    assertNull(startedOnBoot());
  }
}

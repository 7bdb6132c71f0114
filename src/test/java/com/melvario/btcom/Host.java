package com.melvario.btcom;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.melvario.btcom.service.BlueFiPhoneService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;

/**
 * Plays Android's part for the tests: what the system does around the app (runs a started
 * service, lists it as running, hands its binder to a bind, turns radios on).
 */
public final class Host {
  private Host() {}

  public static Context app() {
    return RuntimeEnvironment.getApplication();
  }

  public static void idle() {
    // Runs everything due now on the main looper. Tasks posted with a delay still wait.
    shadowOf(Looper.getMainLooper()).idle();
  }

  public static void bluetoothOn() {
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
  }

  /** The user accepted the EULA on an earlier run. */
  public static void eulaAccepted() {
    // The file and key must match what the EULA code reads. commit writes them before the next
    // launch reads them.
    app().getSharedPreferences("eula", Context.MODE_PRIVATE).edit().putBoolean("eula.accepted", true).commit();
  }

  /** Creates the service as Android does for a start request, lists it as running, serves its binds. */
  public static ServiceController<BlueFiPhoneService> runService(Intent started) {
    ServiceController<BlueFiPhoneService> service = Robolectric.buildService(BlueFiPhoneService.class, started).create();
    ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
    info.service = started.getComponent();
    // Listed as running, so the app's check for a running service finds it.
    shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
    // Any bind to this component gets this same instance's binder.
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(info.service, service.get().onBind(started));
    return service;
  }

  public static ServiceController<BlueFiPhoneService> runService() {
    return runService(new Intent(app(), BlueFiPhoneService.class));
  }

  /** Starts the app from its launcher with the EULA accepted and the service running and bound. */
  public static BFActivity launchWithService() {
    eulaAccepted();
    // The service runs before the activity exists, so the activity binds to it at launch.
    runService().startCommand(0, 1);
    BFActivity activity = Robolectric.buildActivity(BFActivity.class).setup().get();
    idle();
    return activity;
  }
}

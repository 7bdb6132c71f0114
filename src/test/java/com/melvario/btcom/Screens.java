package com.melvario.btcom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.AdapterView;

import com.melvario.btcom.contactstuff.ContactItem;
import com.melvario.btcom.service.BlueFiPhoneService;
import com.melvario.btcom.storage.ContactDatabase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

/** Test plumbing for the screens: what a person sees and taps, and the peer's phone. */
public final class Screens {
  public static final String PEER_MAC = "00:11:22:33:44:55";

  /** A contact stored earlier, with a Bluetooth address or none. */
  public static long storeContact(String name, String btMac) {
    ContactDatabase db = new ContactDatabase(Host.app());
    // No Wi-Fi identity, only the optional Bluetooth address.
    long id = db.insertContact(new ContactItem(name, btMac, null));
    db.close();
    return id;
  }

  /** The peer's phone, paired with this one. */
  public static BluetoothDevice pairedPeer() {
    BluetoothDevice peer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PEER_MAC);
    // Bonded, so the app treats the device as paired.
    shadowOf(peer).setBondState(BluetoothDevice.BOND_BONDED);
    return peer;
  }

  /** The service runs, as after an earlier start with the EULA accepted. */
  public static ServiceController<BlueFiPhoneService> runService() {
    Host.eulaAccepted();
    ServiceController<BlueFiPhoneService> service = Host.runService();
    service.startCommand(0, 1);
    return service;
  }

  public static ActivityController<BFActivity> launch() {
    // setup() runs create, start, resume and visible.
    ActivityController<BFActivity> app = Robolectric.buildActivity(BFActivity.class).setup();
    Host.idle();
    return app;
  }

  /** The person leaves the screen and comes back. */
  public static void resumeAgain(ActivityController<?> screen) {
    // Pause then resume, so the checks in onResume run again.
    screen.pause().resume();
    Host.idle();
  }

  /** Android opens the activity the app asked for (other requests, as for permissions, pass). */
  public static <T extends Activity> ActivityController<T> open(Class<T> cls) {
    // An array, so the lambda can set it.
    Intent[] next = new Intent[1];
    until("the app opens " + cls.getSimpleName(), () -> {
      // Each call removes the next started activity. Requests that do not match are dropped.
      Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
      if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) next[0] = i;
      return next[0] != null;
    });
    ActivityController<T> screen = Robolectric.buildActivity(cls, next[0]).setup();
    Host.idle();
    return screen;
  }

  /** Waits (at most 10 s) while the app's threads work and the main looper runs what they post. */
  public static void until(String what, BooleanSupplier done) {
    long end = System.currentTimeMillis() + 10000;
    // The looper is idled once before the first check, then again after each wait.
    for (Host.idle(); !done.getAsBoolean(); Host.idle()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what);
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  public static AlertDialog dialog() {
    return (AlertDialog) ShadowAlertDialog.getLatestDialog();
  }

  public static String title() {
    return shadowOf(dialog()).getTitle().toString();
  }

  public static void press(int button) {
    // Idles after the click, so the work it posts runs before the test goes on.
    dialog().getButton(button).performClick();
    Host.idle();
  }

  /** Taps a row of a list (a list dialog's, a preference screen's, a list view's). */
  public static void tapRow(AdapterView<?> list, int position) {
    // getChildAt counts only visible rows. For example, position 4 with first visible position 2
    // is child 2.
    list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
        list.getItemIdAtPosition(position));
    Host.idle();
  }
}

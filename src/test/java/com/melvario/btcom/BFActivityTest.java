/*
 * Checks the first launch end to end: with Bluetooth on, the EULA dialog shows before any service
 * is started, accepting it starts the phone service, and once that service runs and binds, the
 * activity holds it and shows an empty contact list. Host stands in for Android, running the
 * started service and handing its binder to the activity's bind.
 */
package com.melvario.btcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.DialogInterface;
import android.widget.TextView;

import com.melvario.btcom.service.BlueFiPhoneService;
import com.melvario.eula.Eula;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;


@RunWith(RobolectricTestRunner.class)
public class BFActivityTest {

  @Test
  public void firstRunShowsEulaThenListAndServiceStartsAndBinds() {
    Host.bluetoothOn();
    BFActivity activity = Robolectric.buildActivity(BFActivity.class).setup().get();
    // Runs work posted to the main looper during setup, which is when the EULA dialog appears.
    Host.idle();

    AlertDialog eula = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    assertEquals("EULA", shadowOf(eula).getTitle().toString());
    assertTrue(eula.isShowing());
    // Nothing may start the service before the EULA is accepted, so the queue of started services
    // is still empty.
    assertEquals(null, shadowOf(activity.getApplication()).getNextStartedService());

    eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Host.idle();
    assertTrue(Eula.isEulaAccepted(activity));
    // Reading the next started service removes it from the shadow's queue, so this intent is the
    // one the acceptance produced.
    Intent started = shadowOf(activity.getApplication()).getNextStartedService();
    assertEquals(BlueFiPhoneService.class.getName(), started.getComponent().getClassName());
    // The service has only been asked to start and nothing is bound yet, so the activity holds no
    // service.
    assertEquals(null, activity.getPhoneService());

    // Android runs the started service, and its start command announces it.
    ServiceController<BlueFiPhoneService> service = Host.runService(started);
    service.startCommand(0, 1);
    // Delivers the bind result that the start command led to on the main looper.
    Host.idle();

    assertSame(service.get(), activity.getPhoneService());
    assertNotNull(activity.getPhone());
    // With no stored contacts the list's first child is a text row holding the no-contacts string,
    // not a contact row.
    TextView empty = (TextView) activity.getPhoneFragment().contactList.getChildAt(0);
    assertEquals(activity.getString(R.string.no_contacts), empty.getText().toString());
    assertFalse(activity.isFinishing());
    // Destroys the service so its onDestroy runs before the test ends.
    service.destroy();
  }
}

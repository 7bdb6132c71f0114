/*
 * Checks the first-run licence dialog against a plain Activity: showEulaIfNeeded must return false
 * and show a dialog holding the text of the eula.txt asset. Agreeing stores acceptance and reports
 * accepted, while disagreeing or cancelling reports refused and finishes the activity. The
 * callback appends each call to calls, so the order and count of callbacks across one test can be
 * compared as a single string.
 */
package com.melvario.eula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class EulaTest {
  private Activity activity;
  private final StringBuilder calls = new StringBuilder();
  private final EulaCallback callback = new EulaCallback() {
    @Override public void onAccepted() { calls.append("accepted "); }
    @Override public void onRefused() { calls.append("refused "); }
  };

  @Before
  public void setUp() {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
  }

  /**
   * Fails unless the dialog is showing after the main looper is idled. The "\\A" delimiter makes
   * Scanner return the whole asset, and both texts are trimmed before comparing.
   */
  private AlertDialog showFirstRun() throws Exception {
    assertFalse(Eula.showEulaIfNeeded(activity, callback));
    shadowOf(Looper.getMainLooper()).idle();
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    try (InputStream in = activity.getAssets().open("eula.txt")) {
      String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
      String shown = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
      assertEquals(text.trim(), shown.trim());
    }
    return dialog;
  }

  @Test
  public void agreeStoresAcceptanceAndStopsAsking() throws Exception {
    AlertDialog dialog = showFirstRun();
    assertEquals(activity.getString(ResourceIds.dial_eula_agree), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(Eula.isEulaAccepted(activity));
    assertEquals("accepted ", calls.toString());
    assertFalse(activity.isFinishing());
    // True now means no dialog is needed, because acceptance was stored.
    assertTrue(Eula.showEulaIfNeeded(activity, callback));
  }

  @Test
  public void disagreeAndCancelFinishTheActivity() throws Exception {
    showFirstRun().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(activity.isFinishing());
    assertFalse(Eula.isEulaAccepted(activity));

    // A new activity is needed because the first one is finishing. calls is not reset, so the
    // final check expects one refusal from each path.
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    showFirstRun().cancel();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(activity.isFinishing());
    assertFalse(Eula.isEulaAccepted(activity));
    assertEquals("refused refused ", calls.toString());
  }
}

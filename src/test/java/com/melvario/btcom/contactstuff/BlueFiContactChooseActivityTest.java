/*
 * Starts the contact chooser for a result the way its caller would. It checks which stored
 * contacts the chooser lists and that a tap returns the tapped contact's id with RESULT_OK.
 */
package com.melvario.btcom.contactstuff;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.melvario.btcom.Host;
import com.melvario.btcom.R;
import com.melvario.btcom.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The contact chooser, started for a result with its EXTRA_TYPE (0: contacts without a Bluetooth
 * address; nothing in the current screens starts it, so the test does as its caller would).
 */
@RunWith(RobolectricTestRunner.class)
public class BlueFiContactChooseActivityTest {


  @Test
  public void listsTheStoredContactsOfTheTypeAndReturnsThePickedOne() {
    // Alice has a Bluetooth address and Bob and Carol have none, so with type 0 only the last two
    // may appear.
    Screens.storeContact("Alice", Screens.PEER_MAC);
    Screens.storeContact("Bob", null);
    long carol = Screens.storeContact("Carol", null);

    Intent start = new Intent(Host.app(), BlueFiContactChooseActivity.class).putExtra("EXTRA_TYPE", 0);
    BlueFiContactChooseActivity chooser = Robolectric.buildActivity(BlueFiContactChooseActivity.class, start).setup().get();
    Host.idle();
    ListView list = chooser.findViewById(R.id.bt_ContactList);
    assertEquals(2, list.getChildCount());
    assertEquals("Bob", ((TextView) list.getChildAt(0)).getText().toString());
    assertEquals("Carol", ((TextView) list.getChildAt(1)).getText().toString());
    // Row 1 is Carol, so the result must carry the id storeContact returned for her. The default
    // of -1 makes a missing extra fail the check.
    Screens.tapRow(list, 1);
    assertTrue(chooser.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
    assertEquals(carol, shadowOf(chooser).getResultIntent().getLongExtra("EXTRA_CONTACT_ID", -1));
  }
}

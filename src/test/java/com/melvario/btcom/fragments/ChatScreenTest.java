/*
 * Opens the chat for a stored contact from the contact list's chat indicator while the phone
 * service runs. It checks how history rows are drawn, sends a message over a Bluetooth link played
 * by a paired peer, deletes all messages and returns home. The contact database is opened directly
 * to seed and read the messages, and it is closed at the end together with the service.
 */
package com.melvario.btcom.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvario.btcom.BFActivity;
import com.melvario.btcom.Host;
import com.melvario.btcom.R;
import com.melvario.btcom.Screens;
import com.melvario.btcom.phone.action.NetworkLink;
import com.melvario.btcom.phone.rxtx.bluetooth.BluetoothAcceptThread;
import com.melvario.btcom.service.BlueFiPhoneService;
import com.melvario.btcom.storage.ChatMessage;
import com.melvario.btcom.storage.ContactDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The chat screen, opened from the contact list's chat indicator. */
@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest {

  /** A row's text, its side (outgoing rows have the avatar on the left) and its status line. */
  static String row(ListView lines, int position) {
    // Outgoing and incoming rows differ in their first child, so a leading ImageView marks a row
    // as out. The status text is appended only when visible, as for the failed row here.
    ViewGroup row = (ViewGroup) lines.getChildAt(position);
    TextView status = row.findViewById(R.id.tv_chat_status);
    return (row.getChildAt(0) instanceof ImageView ? "out " : "in ")
        + ((TextView) row.findViewById(R.id.tv_chat_message)).getText()
        + (status.getVisibility() == View.VISIBLE ? " | " + status.getText() : "");
  }

  @Test
  public void chatShowsHistoryBothSidesSendsDeletesAllAndGoesHome() throws Exception {
    Host.bluetoothOn();
    Screens.pairedPeer();
    long alice = Screens.storeContact("Alice", Screens.PEER_MAC);
    long now = System.currentTimeMillis();
    ContactDatabase db = new ContactDatabase(Host.app());
    // Three messages one minute apart, oldest first, with statuses 0 for the incoming one, then 3
    // and 4. The status 4 row is the one drawn as Sending failed.
    db.insertMessage(new ChatMessage(alice, 0, "Hi there", now - 3 * 60000));
    db.insertMessage(new ChatMessage(alice, 3, "Hello Alice", now - 2 * 60000));
    db.insertMessage(new ChatMessage(alice, 4, "Are you there?", now - 60000));
    ServiceController<BlueFiPhoneService> service = Screens.runService();
    BFActivity app = Screens.launch().get();

    app.getPhoneFragment().contactList.getChildAt(0).findViewById(R.id.iv_chat_indicator).performClick();
    Host.idle();
    assertEquals("Chat with Alice", app.getSupportActionBar().getTitle());
    ListView lines = app.findViewById(R.id.lv_ChatArea);
    assertEquals(3, lines.getChildCount());
    assertEquals("in Hi there", row(lines, 0));
    assertEquals("out Hello Alice", row(lines, 1));
    assertEquals("out Are you there? | Sending failed", row(lines, 2));
    // Opening the chat turns the incoming message's status from 0 to 1.
    assertEquals(1, ((ChatMessage) db.getMessages(alice).get(0)).getStatus()); // read now

    // The peer's phone takes the connection and drops it.
    BluetoothSocket link = Screens.pairedPeer().createRfcommSocketToServiceRecord(BluetoothAcceptThread.SPP_UUID);
    EditText box = app.findViewById(R.id.et_MessageToSend);
    box.setText("On my way");
    // The new message becomes row 3 and is stored with status 2 while its exchange runs.
    app.findViewById(R.id.ib_Send).performClick();
    Host.idle();
    assertEquals("", box.getText().toString());
    assertEquals("out On my way | " + app.getString(R.string.chat_sending), row(lines, 3));
    assertEquals(2, ((ChatMessage) db.getMessages(alice).get(3)).getStatus());
    // Closing the socket's input feeder ends the exchange; the test waits for the phone to return
    // to NetworkLink before deleting.
    shadowOf(link).getInputStreamFeeder().close();
    Screens.until("the exchange ends", () -> app.getPhone().getStateClass() == NetworkLink.class);

    shadowOf(app).clickMenuItem(R.id.menu_chat_delete_all);
    Screens.press(DialogInterface.BUTTON_POSITIVE);
    assertEquals(0, lines.getAdapter().getCount());
    assertTrue(db.getMessages(alice).isEmpty());

    // The home button leaves the chat: the title goes back to the app name and the phone fragment
    // is shown again.
    shadowOf(app).clickMenuItem(android.R.id.home);
    Host.idle();
    assertEquals(app.getString(R.string.app_name), app.getSupportActionBar().getTitle());
    assertTrue(app.getPhoneFragment().isVisible());
    db.close();
    service.destroy();
  }
}

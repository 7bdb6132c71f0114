/*
 * Runs the chat screen against a RemotePhone reached over loopback TCP. start() launches the
 * activity with its service and lets the peer meet it, creating the contact whose messages are
 * read back through ContactDatabase. Tests send, resend and delete messages and compare the stored
 * status codes with the status line each row draws. In these tests 2 shows as sending, 3 as sent
 * with an age such as 0 mins and 4 as failed, and an incoming 0 turns into 1 once the chat is
 * opened.
 */
package com.melvario.btcom.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melvario.btcom.BFActivity;
import com.melvario.btcom.Host;
import com.melvario.btcom.R;
import com.melvario.btcom.RemotePhone;
import com.melvario.btcom.contactstuff.Contact;
import com.melvario.btcom.phone.PhoneController;
import com.melvario.btcom.phone.action.NetworkLink;
import com.melvario.btcom.service.BlueFiPhoneService;
import com.melvario.btcom.storage.ChatMessage;
import com.melvario.btcom.storage.ContactDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The chat screen in BFActivity, with the other phone played over loopback TCP. */
@RunWith(RobolectricTestRunner.class)
public class ChatFragmentTest {
  private RemotePhone peer;
  private BFActivity activity;
  private BlueFiPhoneService service;
  private Contact contact;
  private ContactDatabase db;

  /**
   * Must run before any other helper, since every helper reads the fields it sets; each test calls
   * it first.
   */
  private void start() throws Exception {
    peer = new RemotePhone();
    activity = Host.launchWithService();
    service = activity.getPhoneService();
    contact = peer.meet(service);
    db = activity.getContactManager();
  }

  private void openChat() {
    activity.showContactDetail(contact);
    Host.idle();
  }

  @After
  public void stop() throws Exception {
    // Each part is closed only if start() got far enough to create it, so a test that failed
    // inside start() does not end with a NullPointerException here.
    if (service != null) service.onDestroy();
    if (peer != null) peer.close();
  }

  private ListView list() {
    return (ListView) activity.findViewById(R.id.lv_ChatArea);
  }

  /** The status line of a row as the list draws it. */
  private String status(int position) {
    // The row is built fresh from the adapter instead of read from a laid-out child, so it
    // reflects the adapter's current data without waiting for a layout pass.
    TextView status = (TextView) list().getAdapter().getView(position, null, list()).findViewById(R.id.tv_chat_status);
    return status.getText().toString();
  }

  private List<ChatMessage> stored() {
    return db.getMessages(peer.contactId);
  }

  private void awaitIdlePhone() {
    final PhoneController phone = activity.getPhone();
    // Waits until the phone is back in its NetworkLink state, so the next send starts a new
    // exchange after the previous one ends.
    RemotePhone.await(() -> phone.getStateClass() == NetworkLink.class);
  }

  @Test
  public void sendShowsSendingThenSentOrFailed() throws Exception {
    start();
    openChat();
    peer.listen();
    EditText input = (EditText) activity.findViewById(R.id.et_MessageToSend);

    // Whitespace-only text is neither listed nor stored, and the box keeps it.
    input.setText("   ");
    activity.findViewById(R.id.ib_Send).performClick();
    assertEquals(0, list().getCount());
    assertEquals(0, stored().size());
    assertEquals("   ", input.getText().toString());

    input.setText("Hello over WiFi");
    activity.findViewById(R.id.ib_Send).performClick();
    assertEquals("", input.getText().toString());
    // The message is stored as sending at once; only after the peer receives it does the status
    // reach 3.
    assertEquals(2, stored().get(0).getStatus());
    assertEquals(activity.getString(R.string.chat_sending), status(0));

    assertEquals("Hello over WiFi", peer.receive());
    RemotePhone.await(() -> stored().get(0).getStatus() == 3);
    assertEquals(3, ((ChatMessage) list().getItemAtPosition(0)).getStatus());
    assertEquals("0 mins", status(0));

    // The other phone stops listening: the keyboard's Send goes out and fails.
    awaitIdlePhone();
    peer.close();
    input.setText("Anyone there?");
    input.onEditorAction(EditorInfo.IME_ACTION_SEND);
    RemotePhone.await(() -> stored().size() == 2 && stored().get(1).getStatus() == 4);
    assertEquals(4, ((ChatMessage) list().getItemAtPosition(1)).getStatus());
    assertEquals(activity.getString(R.string.chat_sending_failed), status(1));
  }

  @Test
  public void tappingFailedMessageResendsIt() throws Exception {
    start();
    ChatMessage failed = db.insertMessage(new ChatMessage(peer.contactId, 4, "Try again", 1000L));
    db.insertMessage(new ChatMessage(peer.contactId, 3, "Got through", 2000L));
    openChat();
    peer.listen();
    assertEquals(activity.getString(R.string.chat_sending_failed), status(0));

    int toasts = ShadowToast.shownToastCount();
    // A tap on the sent message at position 1 is ignored, as shown by no new toast.
    list().performItemClick(null, 1, 0);
    assertEquals(toasts, ShadowToast.shownToastCount());

    // Tapping the failed row resends the same stored message: its id is kept and its status goes
    // from 4 through sending to 3.
    list().performItemClick(null, 0, 0);
    assertEquals("Re-sending message...", ShadowToast.getTextOfLatestToast());
    assertEquals(activity.getString(R.string.chat_sending), status(0));
    assertEquals("Try again", peer.receive());
    RemotePhone.await(() -> stored().get(0).getStatus() == 3);
    assertEquals(failed.getId(), ((ChatMessage) list().getItemAtPosition(0)).getId());
    assertEquals(3, ((ChatMessage) list().getItemAtPosition(0)).getStatus());
  }

  @Test
  public void openingChatMarksReadAndDeleteAllEmptiesIt() throws Exception {
    start();
    db.insertMessage(new ChatMessage(peer.contactId, 3, "Mine", 1000L));
    db.insertMessage(new ChatMessage(peer.contactId, 0, "Theirs", 2000L));
    openChat();

    assertEquals(2, list().getCount());
    assertEquals("Theirs", ((ChatMessage) list().getItemAtPosition(1)).getText());
    assertEquals(1, stored().get(1).getStatus());
    assertFalse(db.hasUnreadMessages(peer.contactId));

    // Delete all asks for confirmation, and afterwards the store and the list are empty. A second
    // request only toasts that there is nothing to delete.
    shadowOf(activity).clickMenuItem(R.id.menu_chat_delete_all);
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Host.idle();
    assertEquals(0, stored().size());
    assertEquals(0, list().getCount());

    shadowOf(activity).clickMenuItem(R.id.menu_chat_delete_all);
    assertEquals("No messages to delete", ShadowToast.getTextOfLatestToast());
  }
}

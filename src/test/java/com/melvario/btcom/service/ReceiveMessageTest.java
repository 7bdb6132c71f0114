/*
 * Tests a message arriving from a RemotePhone over loopback TCP. The peer meets the running
 * service, then sends a message. The test waits for it in the service's store, checks the
 * notification the service posts, and opens BFActivity with that notification's intent. A second
 * message, sent while the chat is on screen, must appear in the chat list and must not change the
 * notification. Status 0 marks a message not yet seen, and it becomes 1 once the chat shows it.
 */
package com.melvario.btcom.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.melvario.btcom.BFActivity;
import com.melvario.btcom.Host;
import com.melvario.btcom.R;
import com.melvario.btcom.RemotePhone;
import com.melvario.btcom.storage.ChatMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

/** The service receives a message from the other phone, played over loopback TCP. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveMessageTest {
  private RemotePhone peer;
  private ServiceController<BlueFiPhoneService> service;

  @After
  public void stop() throws Exception {
    // The service is destroyed before the peer closes. Either may be null if the test failed
    // early.
    if (service != null) service.destroy();
    if (peer != null) peer.close();
  }

  private List<ChatMessage> stored() {
    // The stored messages of the contact the peer was created with.
    return service.get().getMessageStore().getMessages(peer.contactId);
  }

  @Test
  public void receivedMessageIsStoredNotifiedAndOpensTheChat() throws Exception {
    Host.eulaAccepted();
    peer = new RemotePhone();
    service = Host.runService();
    service.startCommand(0, 1);
    peer.meet(service.get());

    // The send's result must satisfy RemotePhone.closedByApp, with the shared passphrase.
    assertTrue(RemotePhone.closedByApp(peer.send("Hi from the peer", RemotePhone.PASSPHRASE)));
    // The message is handled on service threads, so the test waits for it to be stored.
    RemotePhone.await(() -> stored().size() == 1);
    assertEquals("Hi from the peer", stored().get(0).getText());
    assertEquals(0, stored().get(0).getStatus());

    // No screen is attached: the message notification opens the chat with that contact.
    NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
    Notification note = shadowOf(nm).getNotification(6);
    assertEquals("Peer: Hi from the peer", shadowOf(note).getContentText().toString());
    Intent open = shadowOf(note.contentIntent).getSavedIntent();
    assertEquals(BFActivity.class.getName(), open.getComponent().getClassName());
    // The activity is built with the saved notification intent, so it opens on this contact's
    // chat.
    BFActivity activity = Robolectric.buildActivity(BFActivity.class, open).setup().get();
    Host.idle();
    ListView chat = (ListView) activity.findViewById(R.id.lv_ChatArea);
    assertEquals("Hi from the peer", ((ChatMessage) chat.getItemAtPosition(0)).getText());
    // Showing the message in the chat marks it as seen.
    assertEquals(1, stored().get(0).getStatus());

    // With the chat open, the next message shows in it and raises no notification.
    assertTrue(RemotePhone.closedByApp(peer.send("And again", RemotePhone.PASSPHRASE)));
    RemotePhone.await(() -> chat.getCount() == 2);
    assertEquals("And again", ((ChatMessage) chat.getItemAtPosition(1)).getText());
    // Notification 6 still carries the first message's text.
    assertEquals("Peer: Hi from the peer", shadowOf(shadowOf(nm).getNotification(6)).getContentText().toString());
  }
}

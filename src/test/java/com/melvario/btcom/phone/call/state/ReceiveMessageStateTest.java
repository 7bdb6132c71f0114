/*
 * Checks that the message receiver refuses bad input from a RemotePhone peer and still accepts a
 * good message afterwards. Before each test, a fresh service is started and the peer meets it;
 * after the test, the service is destroyed before the peer is closed. stillReceives is the shared
 * ending. It waits for the phone to return to NetworkLink, checks that nothing was stored, then
 * sends a good message under the shared passphrase and waits until exactly one is stored.
 */
package com.melvario.btcom.phone.call.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvario.btcom.Host;
import com.melvario.btcom.RemotePhone;
import com.melvario.btcom.phone.PhoneController;
import com.melvario.btcom.phone.action.NetworkLink;
import com.melvario.btcom.phone.call.KeySequence;
import com.melvario.btcom.phone.rxtx.security.EncryptedPayload;
import com.melvario.btcom.phone.rxtx.security.PasswordCipher;
import com.melvario.btcom.phone.rxtx.security.SecurityFailedException;
import com.melvario.btcom.service.BlueFiPhoneService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

/** Error paths of the message exchange, the other phone played over loopback TCP. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveMessageStateTest {
  private RemotePhone peer;
  private ServiceController<BlueFiPhoneService> service;

  @Before
  public void start() throws Exception {
    peer = new RemotePhone();
    service = Host.runService();
    peer.meet(service.get());
  }

  @After
  public void stop() throws Exception {
    service.destroy();
    peer.close();
  }

  /**
   * Counts the messages stored for the peer's contact: zero is expected after every refusal and
   * one after the good message.
   */
  private int stored() {
    return service.get().getMessageStore().getMessages(peer.contactId).size();
  }

  /** Waits until the phone listens again, then checks that a good message still gets through. */
  private void stillReceives() throws Exception {
    PhoneController phone = service.get().getPhoneManager();
    RemotePhone.await(() -> phone.getStateClass() == NetworkLink.class);
    assertEquals(0, stored());
    assertTrue(RemotePhone.closedByApp(peer.send("fine", RemotePhone.PASSPHRASE)));
    RemotePhone.await(() -> stored() == 1);
  }

  /**
   * Returns true when the shared passphrase and key sequence decrypt p without a
   * SecurityFailedException, which lets the loop below reject ciphertexts that would decrypt
   * anyway.
   */
  private static boolean decrypts(EncryptedPayload p) {
    try {
      PasswordCipher.decrypt(RemotePhone.PASSPHRASE, KeySequence.SEQUENCE, p);
      return true;
    } catch (SecurityFailedException e) {
      return false;
    }
  }

  @Test
  public void otherPassphraseIsNotDecryptedAndNothingIsStored() throws Exception {
    EncryptedPayload p;
    do { // about 1 in 256 ciphertexts unpads under any key; the peer sends one that does not
      p = PasswordCipher.encrypt("another passphrase", KeySequence.SEQUENCE, "secret".getBytes("UTF-8"));
    } while (decrypts(p));
    assertTrue(RemotePhone.closedByApp(peer.send(p)));
    stillReceives();
  }

  /** After the offer the peer writes these ints (an IV size, or an IV of 16 and a data size). */
  private void refused(int... sizes) throws Exception {
    Socket s = peer.offer();
    DataOutputStream out = new DataOutputStream(s.getOutputStream());
    for (int size : sizes) {
      out.writeInt(size);
      // Only an int of 16 is followed by 16 IV bytes, so the next int is read as the data size;
      // for example refused(16, 65537) sends 16, sixteen zero bytes, then 65537.
      if (size == 16) out.write(new byte[16]);
    }
    assertTrue(RemotePhone.closedByApp(s));
    PhoneController phone = service.get().getPhoneManager();
    RemotePhone.await(() -> phone.getStateClass() == NetworkLink.class);
  }

  @Test
  public void unknownVersionAndSizesOfZeroNegativeOrOver65536AreRefused() throws Exception {
    Socket s = peer.connect();
    DataOutputStream out = new DataOutputStream(s.getOutputStream());
    out.writeInt(RemotePhone.MESSAGE_SEND);
    out.writeInt(1);
    // After MESSAGE_SEND, a version of 1 is answered with Integer.MIN_VALUE, and then the app
    // closes the socket.
    assertEquals(Integer.MIN_VALUE, new DataInputStream(s.getInputStream()).readInt());
    assertTrue(RemotePhone.closedByApp(s));
    PhoneController phone = service.get().getPhoneManager();
    RemotePhone.await(() -> phone.getStateClass() == NetworkLink.class);

    // First an IV size of zero and a negative one, then data sizes of zero, negative and 65537
    // after a valid 16-byte IV; each refusal waits for NetworkLink before the next offer.
    refused(0);
    refused(-16);
    refused(16, 0);
    refused(16, -1);
    refused(16, 65537);
    stillReceives();
  }
}

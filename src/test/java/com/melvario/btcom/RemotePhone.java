package com.melvario.btcom;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.melvario.btcom.contactstuff.ContactItem;
import com.melvario.btcom.contactstuff.Contact;
import com.melvario.btcom.phone.call.KeySequence;
import com.melvario.btcom.phone.net.WifiConnectivityManager;
import com.melvario.btcom.phone.rxtx.security.EncryptedPayload;
import com.melvario.btcom.phone.rxtx.security.PasswordCipher;
import com.melvario.btcom.service.BlueFiPhoneService;
import com.melvario.btcom.service.WFIdentityObject;
import com.melvario.btcom.settings.LegacyPreferences;
import com.melvario.btcom.settings.PrefKeys;
import com.melvario.btcom.settings.PrefStore;
import com.melvario.btcom.storage.ContactDatabase;

import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

/**
 * Plays the other phone of the text messages: a peer at 127.0.0.2 on this machine's loopback that
 * speaks MESSAGE_SEND, version 0, the acknowledgement, then the IV and the text encrypted by
 * PasswordCipher. This phone's WiFi is 127.0.0.1; both listen on the TCP port setting.
 */
public final class RemotePhone implements AutoCloseable {
  /**
   * The first int of a message exchange, sent and checked as is.
   */
  public static final int MESSAGE_SEND = 184549381;
  public static final String PASSPHRASE = "loopback secret";
  static final String IP = "127.0.0.2";
  static final String UUID = "5f0c2d1e-77aa-4b9";

  public final int port;
  /** The discovery port is held here, so the app's discovery cannot bind it and sends nothing. */
  private final DatagramSocket discovery;
  private ServerSocket listener;
  public long contactId;

  /** Before the service starts: WiFi connected at 127.0.0.1, the TCP port and the passphrase. */
  public RemotePhone() throws IOException {
    Context app = Host.app();
    // Port 0 lets the system pick a free port. The probe is closed so listen() can bind the same
    // number later.
    try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName(IP))) {
      port = probe.getLocalPort();
    }
    // The app's multicast port is set to this socket's port, so the app cannot bind it.
    discovery = new DatagramSocket(0, InetAddress.getLoopbackAddress());
    LegacyPreferences.setMulticastPort(app, discovery.getLocalPort());
    PrefStore.writeValue(app, PrefKeys.wifiTcpPort, port);
    PrefStore.writeValue(app, PrefKeys.msgPassphrase, PASSPHRASE);

    WifiInfo info = ShadowWifiInfo.newInstance();
    shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
    shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    // Wi-Fi is reported as connected, with the address set above.
    NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
    ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(cm).addNetwork(ShadowNetwork.newInstance(77), wifi);
    shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
  }

  /**
   * After the service starts: its WiFi manager stores the peer's identity (as discovery does) and
   * the peer is saved as a contact; returns the contact as the app reads it.
   */
  public Contact meet(BlueFiPhoneService service) throws Exception {
    WifiConnectivityManager manager = service.getPhoneManager().getConnection();
    // Waits up to 10 s for the manager's thread to end.
    manager.join(10000); // discovery gives up: its port is taken
    if (manager.isAlive()) throw new IllegalStateException("discovery is running");
    // setAccessible lets the test call the method whatever its access.
    Method store = WifiConnectivityManager.class.getDeclaredMethod("storeDiscoveredDevice", WFIdentityObject.class);
    store.setAccessible(true);
    store.invoke(manager, new WFIdentityObject("Peer", IP, UUID, true));
    ContactDatabase db = new ContactDatabase(Host.app());
    // No Bluetooth address. The UUID ties the contact to the stored identity.
    contactId = db.insertContact(new ContactItem("Peer", null, UUID));
    return db.getContactById(contactId);
  }

  /** Starts listening for the app's messages. */
  public void listen() throws IOException {
    listener = new ServerSocket(port, 1, InetAddress.getByName(IP));
  }

  /** Accepts the app's connection and reads one message as the receiving side does. */
  public String receive() throws Exception {
    // accept() gives up after 10 s with a SocketTimeoutException.
    listener.setSoTimeout(10000);
    try (Socket s = listener.accept()) {
      s.setSoTimeout(10000);
      DataInputStream in = new DataInputStream(s.getInputStream());
      DataOutputStream out = new DataOutputStream(s.getOutputStream());
      // If the first int is wrong, the version is never read.
      if (in.readInt() != MESSAGE_SEND || in.readInt() != 0) throw new IOException("not a message");
      // Integer.MAX_VALUE is the acknowledgement that offer() checks for.
      out.writeInt(Integer.MAX_VALUE);
      // Framing: IV length, IV, data length, data, the same order send() writes.
      byte[] iv = new byte[in.readInt()];
      in.readFully(iv);
      byte[] data = new byte[in.readInt()];
      in.readFully(data);
      // Decrypted with the same passphrase and key sequence that the app encrypts with.
      return new String(PasswordCipher.decrypt(PASSPHRASE, KeySequence.SEQUENCE, new EncryptedPayload(iv, data)), "UTF-8");
    }
  }

  /** Connects to the app from the peer's address, retrying while the app is between listeners. */
  public Socket connect() throws IOException {
    long end = System.currentTimeMillis() + 10000;
    while (true) {
      Socket s = new Socket();
      try {
        // Bound to the peer's address before connecting, so the app sees the connection come from
        // 127.0.0.2.
        s.bind(new InetSocketAddress(IP, 0));
        // Each attempt waits 2 s at most. Only a refused connection is retried, so a timeout is
        // thrown at once.
        s.connect(new InetSocketAddress("127.0.0.1", port), 2000);
        s.setSoTimeout(10000);
        return s;
      } catch (ConnectException e) {
        s.close();
        // The deadline is checked after a failure, so the last try may start just before 10 s run
        // out.
        if (System.currentTimeMillis() > end) throw e;
        sleep(20);
      }
    }
  }

  /** Sends one message as the sending side does; returns the socket, still open. */
  public Socket send(String text, String passphrase) throws Exception {
    // The passphrase may differ from the app's, to send text the app cannot decrypt.
    return send(PasswordCipher.encrypt(passphrase, KeySequence.SEQUENCE, text.getBytes("UTF-8")));
  }

  public Socket send(EncryptedPayload p) throws IOException {
    Socket s = offer();
    DataOutputStream out = new DataOutputStream(s.getOutputStream());
    out.writeInt(p.getIv().length);
    out.write(p.getIv());
    out.writeInt(p.getData().length);
    out.write(p.getData());
    out.flush();
    return s;
  }

  /** Offers a message: MESSAGE_SEND and version 0, and checks the acknowledgement. */
  public Socket offer() throws IOException {
    Socket s = connect();
    DataOutputStream out = new DataOutputStream(s.getOutputStream());
    out.writeInt(MESSAGE_SEND);
    out.writeInt(0);
    // Any other answer counts as a refusal. A closed stream throws EOFException instead.
    if (new DataInputStream(s.getInputStream()).readInt() != Integer.MAX_VALUE) throw new IOException("refused");
    return s;
  }

  /** True when the app closes the exchange without writing anything more. */
  public static boolean closedByApp(Socket s) throws IOException {
    try {
      // -1 only at end of stream. A byte means the app wrote more. The read blocks for up to
      // connect()'s 10 s timeout.
      return s.getInputStream().read() == -1;
    } finally {
      // Closed either way.
      s.close();
    }
  }

  /** Idles the main looper until the condition holds (at most 10 s). */
  public static void await(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 10000;
    while (true) {
      // The looper is idled before each check, so work that threads posted can run.
      Host.idle();
      if (condition.getAsBoolean()) return;
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      sleep(20);
    }
  }

  private static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public void close() throws IOException {
    // Closing releases the discovery port.
    discovery.close();
    if (listener != null) listener.close();
  }
}

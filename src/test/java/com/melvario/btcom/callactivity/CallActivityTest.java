/*
 * Plays the peer's phone over the shadow Bluetooth socket while the real service and activities
 * run. Each test starts Bluetooth, stores Alice under the peer's address, runs the service and
 * launches the app, then exchanges int codes with the app through the socket's shadow streams and
 * watches the call screen. Calls go out from the contact row's Bluetooth icon or come in through
 * the service's accept thread, and end by hanging up, by the peer closing its stream, or by
 * rejecting.
 */
package com.melvario.btcom.callactivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.graphics.drawable.AnimationDrawable;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.melvario.btcom.BFActivity;
import com.melvario.btcom.Host;
import com.melvario.btcom.R;
import com.melvario.btcom.Screens;
import com.melvario.btcom.phone.action.NetworkLink;
import com.melvario.btcom.phone.rxtx.Stoppable;
import com.melvario.btcom.phone.rxtx.bluetooth.BluetoothAcceptThread;
import com.melvario.btcom.service.BlueFiPhoneService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** The call screen over Bluetooth; the test plays the peer's phone on the shadow socket. */
@RunWith(RobolectricTestRunner.class)
public class CallActivityTest {
  /**
   * Codes the two sides exchange as single ints; ACCEPT is the code right after RING.
   */
  static final int RING = 0x0B000000, ACCEPT = RING + 1;
  ServiceController<BlueFiPhoneService> service;
  BFActivity app;
  DataInputStream fromApp;
  DataOutputStream toApp;
  CallActivity call;

  /**
   * Alice is the only stored contact, so she is the first row of the contact list and the name on
   * the call screen.
   */
  @Before
  public void start() {
    Host.bluetoothOn();
    Screens.storeContact("Alice", Screens.PEER_MAC);
    service = Screens.runService();
    app = Screens.launch().get();
  }

  @After
  public void stopService() {
    service.destroy();
  }

  /**
   * Links the test to the socket's far end: what the app writes comes out of the output sink, and
   * what the test writes into the input feeder is what the app reads.
   */
  void peer(BluetoothSocket link) {
    fromApp = new DataInputStream(shadowOf(link).getOutputStreamSink());
    toApp = new DataOutputStream(shadowOf(link).getInputStreamFeeder());
  }

  /**
   * Waits until a whole int, 4 bytes, has arrived before reading, so readInt never blocks the
   * test; an IOException from available counts as not yet.
   */
  int appSays() throws IOException {
    Screens.until("the app writes", () -> {
      try {
        return fromApp.available() >= 4;
      } catch (IOException e) {
        return false;
      }
    });
    return fromApp.readInt();
  }

  /** The peer's phone connects to this one's Bluetooth listener and rings. */
  ActivityController<CallActivity> ring() throws IOException {
    // A one-element array lets the lambda hand back the open accept thread it finds among the
    // phone's pending calls.
    BluetoothAcceptThread[] listener = new BluetoothAcceptThread[1];
    Screens.until("listening", () -> {
      for (Stoppable s : app.getPhone().getPendingCalls()) {
        if (s instanceof BluetoothAcceptThread && !((BluetoothAcceptThread) s).isClosed()) listener[0] = (BluetoothAcceptThread) s;
      }
      return listener[0] != null;
    });
    // The accept thread's server socket is a private field, read by reflection so the test can
    // connect to it.
    BluetoothServerSocket server = ReflectionHelpers.getField(listener[0], "serverSocket");
    // deviceConnected returns the socket the app's accept receives; the test then takes its other
    // end.
    peer(shadowOf(server).deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Screens.PEER_MAC)));
    toApp.writeInt(RING);
    ActivityController<CallActivity> screen = Screens.open(CallActivity.class);
    call = screen.get();
    return screen;
  }

  String text(int id) {
    return ((TextView) call.findViewById(id)).getText().toString();
  }

  void connected() {
    // A running call shows its elapsed time as two digits, colon, two digits, such as 00:05.
    Screens.until("the call timer", () -> text(R.id.callActivity_status).matches("\\d\\d:\\d\\d"));
    assertEquals(View.GONE, call.findViewById(R.id.callActivity_acceptButton).getVisibility());
  }

  @Test
  public void callOutShowsConnectingThenTimerAndHangUpEndsIt() throws Exception {
    BluetoothSocket link = Screens.pairedPeer().createRfcommSocketToServiceRecord(BluetoothAcceptThread.SPP_UUID);
    // Holding connect back keeps the app in its connecting state long enough to check it.
    shadowOf(link).blockConnect();
    // Taps the Bluetooth icon on the first contact row, which is Alice.
    app.getPhoneFragment().contactList.getChildAt(0).findViewById(R.id.iv_bt_indicator).performClick();
    ActivityController<CallActivity> screen = Screens.open(CallActivity.class);
    // Gives the window focus as Android does once it is shown.
    screen.windowFocusChanged(true);
    call = screen.get();
    // The call screen takes a wake lock tagged with its name and holds it while the call runs.
    PowerManager.WakeLock proximity = ShadowPowerManager.getLatestWakeLock();
    assertEquals("CallActivity", shadowOf(proximity).getTag());
    assertTrue(proximity.isHeld());
    assertEquals("Alice", text(R.id.callActivity_name));
    assertEquals("Connecting...", text(R.id.callActivity_status));
    assertTrue(((AnimationDrawable) call.findViewById(R.id.iv_icon).getBackground()).isRunning());

    shadowOf(link).unblockConnect();
    peer(link);
    // An outgoing call starts by sending RING; the status then changes to Calling out.
    assertEquals(RING, appSays());
    Screens.until("ringing out", () -> "Calling out...".equals(text(R.id.callActivity_status)));
    assertEquals(View.GONE, call.findViewById(R.id.callActivity_acceptButton).getVisibility());
    // The peer accepts, the app answers with ACCEPT, and the timer starts.
    toApp.writeInt(ACCEPT);
    assertEquals(ACCEPT, appSays());
    connected();
    // Hanging up finishes the screen at once; the phone state then returns to NetworkLink on the
    // app's own threads.
    call.findViewById(R.id.callActivity_rejectButton).performClick();
    assertTrue(call.isFinishing());
    Screens.until("hung up", () -> app.getPhone().getStateClass() == NetworkLink.class);
    screen.pause().stop().destroy();
    // Destroying the screen releases the wake lock taken when the call began.
    assertFalse(proximity.isHeld());
  }

  @Test
  public void incomingCallOverLockScreenAcceptedUntilThePeerHangsUp() throws Exception {
    ActivityController<CallActivity> screen = ring();
    // The flag lets the incoming call screen show over the lock screen.
    assertTrue((call.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
    assertEquals("Alice", text(R.id.callActivity_name));
    assertEquals("Incoming Call", text(R.id.callActivity_status));
    assertEquals(View.VISIBLE, call.findViewById(R.id.callActivity_acceptButton).getVisibility());
    assertEquals(View.VISIBLE, call.findViewById(R.id.callActivity_rejectButton).getVisibility());
    // Accepting sends ACCEPT to the peer, and the peer's ACCEPT back completes the answer.
    call.findViewById(R.id.callActivity_acceptButton).performClick();
    assertEquals(ACCEPT, appSays());
    toApp.writeInt(ACCEPT);
    connected();
    // Closing the peer's stream ends the call from the peer's side, and the screen closes without
    // a tap.
    toApp.close();
    Screens.until("the screen closes on event 60", call::isFinishing);
    screen.pause().stop().destroy();
  }

  @Test
  public void incomingCallRejected() throws Exception {
    ActivityController<CallActivity> screen = ring();
    // REJECT reaches the peer only if the handshake writes it before hangUp closes the channel.
    call.findViewById(R.id.callActivity_rejectButton).performClick();
    // Rejecting finishes the screen at once, then the phone state returns to NetworkLink.
    assertTrue(call.isFinishing());
    Screens.until("hung up", () -> app.getPhone().getStateClass() == NetworkLink.class);
    screen.pause().stop().destroy();
  }
}

/*
 * Waits on a server socket bound to one local address for a single incoming TCP call and hands it
 * to the controller. The constructor opens the socket and asks for a backlog of one; run accepts
 * once, then, under the controller's state lock, starts a CallThread with an IncomingConnectAction
 * only if the controller is still in NetworkLink. shutdown closes the server socket, which also
 * unblocks a pending accept, so another thread can stop the wait.
 */
package com.melvario.btcom.phone.rxtx.tcp;

import android.net.wifi.p2p.WifiP2pDevice;

import com.melvario.btcom.contactstuff.ContactItem;
import com.melvario.btcom.phone.PhoneController;
import com.melvario.btcom.phone.action.CallThread;
import com.melvario.btcom.phone.action.NetworkLink;
import com.melvario.btcom.phone.connect.IncomingConnectAction;
import com.melvario.btcom.phone.rxtx.CommunicationChannel;
import com.melvario.btcom.phone.rxtx.FlaggedThread;
import com.melvario.btcom.state.InterfaceType;
import com.melvario.btcom.state.NetworkState;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class TcpAcceptThread extends FlaggedThread {
	private final ServerSocket serverSocket;
	private final InetAddress address;
	private final InterfaceType interfaceType;
	private final WifiP2pDevice device;

	public TcpAcceptThread(PhoneController controller,
	      InterfaceType interfaceType, InetAddress address, int port,
	      final WifiP2pDevice device) throws IOException {
		super(controller);
		this.address = address;
		this.interfaceType = interfaceType;
		this.device = device;
		// Binding to address restricts listening to that one interface.
		this.serverSocket = new ServerSocket(port, 1, address);
		serverSocket.setReuseAddress(true);
		setName("TCPAcceptThread : " + interfaceType + " : " + address);
	}

	@Override
	public synchronized void shutdown() {
		try {
			serverSocket.close();
		} catch (IOException e) {
		}
	}

	public boolean isClosed() {
		return serverSocket.isClosed();
	}

	@Override
	public void run() {
		Socket socket = null;
		try {
			if (Thread.interrupted()) {
				return;
			}
			// Blocks until a peer connects or shutdown closes the socket; a close throws and lands
			// in the catch below.
			socket = serverSocket.accept();
			// IP TOS: low delay + throughput
			socket.setTrafficClass(24);
			// The state is checked and replaced under the same lock, so a connection that arrives
			// after the state has left NetworkLink is closed.
			synchronized (controller.getStateLock()) {
				if (controller.getStateClass() != NetworkLink.class) {
					shutdown();
					socket.close();
					return;
				}
				flag.set(true);
				final CommunicationChannel channel = new CommunicationChannel(
				      socket.getOutputStream(), socket.getInputStream(),
				      socket.getLocalAddress(), socket.getInetAddress());
				// Wi-Fi peers are looked up by the remote IP string; any other interface uses the
				// address of the P2P device given at construction, so device must be non-null in
				// that case.
				ContactItem itemC = interfaceType == InterfaceType.WIFI ?
					controller.getContact(interfaceType, socket.getInetAddress().getHostAddress()) :
					controller.getContact(interfaceType,device.deviceAddress);
				controller.setState(new CallThread(controller, channel,
				      new IncomingConnectAction(interfaceType, itemC)));
			}
		} catch (Exception e) {
			logError("Exception", e);
			// Reports the error as message 21 only when the thread was not interrupted and Wi-Fi
			// or a hotspot is active; Thread.interrupted also clears the interrupt flag.
			if (!Thread.interrupted()
			      && (NetworkState.isWifiActive(controller.getContext()) || NetworkState
			            .isWifiApActive(controller.getContext())))
				controller.getMessageHandler().sendObjectMessage(21, e.getMessage());
			// Closing both sockets here means this thread accepts no further calls after a
			// failure.
			shutdown();
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException ce) {
				}
			}
		}
	}
}

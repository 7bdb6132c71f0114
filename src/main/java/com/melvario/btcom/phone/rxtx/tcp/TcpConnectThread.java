/*
 * Places an outgoing TCP call to a remote address on the port read from the wifiTcpPort setting.
 * run optionally binds the socket to a local address and an Android Network, connects with a
 * 30-second timeout, and then, under the controller's state lock, replaces the state with a
 * CallThread carrying the given ConnectAction. On an IOException the socket is closed and the
 * state becomes a NotifyAction holding the error message. shutdown closes the socket from another
 * thread, which aborts a connect in progress.
 */
package com.melvario.btcom.phone.rxtx.tcp;

import android.net.Network;
import android.os.Build;

import com.melvario.btcom.phone.PhoneController;
import com.melvario.btcom.phone.action.CallThread;
import com.melvario.btcom.phone.action.NotifyAction;
import com.melvario.btcom.phone.connect.ConnectAction;
import com.melvario.btcom.phone.rxtx.CommunicationChannel;
import com.melvario.btcom.phone.rxtx.LoggingThread;
import com.melvario.btcom.phone.rxtx.Stoppable;
import com.melvario.btcom.settings.PrefKeys;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TcpConnectThread extends LoggingThread implements Stoppable {
	/**
	 * Exists from construction, so shutdown can close it at any point, including during a blocked
	 * connect.
	 */
	private final Socket socket = new Socket();
	private final InetAddress localAddress, address;
	private final ConnectAction connectAction;
	private final Network network;

	public TcpConnectThread(PhoneController controller,
	      InetAddress remoteAddress, ConnectAction connectAction) {
		super(controller);
		this.address = remoteAddress;
		this.connectAction = connectAction;
		// With no local address or Network, the system picks the source interface and route.
		this.localAddress = null;
		this.network = null;
		log("Constructed : [%s]", remoteAddress.getHostAddress());
	}

	public TcpConnectThread(PhoneController controller,
	      InetAddress localAddress, InetAddress remoteAddress,
	      ConnectAction connectAction, Network network) {
		super(controller);
		this.localAddress = localAddress;
		this.address = remoteAddress;
		this.connectAction = connectAction;
		this.network = network;
		log("Constructed : [%s]", this.address.getHostAddress());
	}

	@Override
	public synchronized void shutdown() {
		try {
			socket.close();
		} catch (IOException e) {
		}
	}

	@Override
	public void run() {
		Thread.currentThread().setName("TcpConnectThread");
		try {
			// The setting is read as an Object and must hold an Integer; a ClassCastException from
			// the cast is not caught here.
			final InetSocketAddress isa = new InetSocketAddress(address, ((Integer) controller
					.getSettings().read(PrefKeys.wifiTcpPort)).intValue());
			// Port 0 lets the system choose the local port, so only the source address is fixed.
			if (localAddress != null)
				socket.bind(new InetSocketAddress(localAddress, 0));
			// Network.bindSocket(Socket) needs API 22, and the strict greater-than check excludes
			// API 21.
			if (network != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
				network.bindSocket(socket);
			log("Connecting... [%s]", isa);
			// 30000 ms timeout; when it expires, SocketTimeoutException, an IOException, is
			// handled by the catch below.
			socket.connect(isa, 30000);
			synchronized (controller.getStateLock()) {
				final CommunicationChannel channel = new CommunicationChannel(
						socket.getOutputStream(), socket.getInputStream(),
						socket.getLocalAddress(), socket.getInetAddress());
				controller.setState(new CallThread(controller, channel, connectAction));
			}
		} catch (IOException e) {
			if (PhoneController.DEBUG) logError("TcpConnectThread", e);
			shutdown();
			// A connect aborted by shutdown also ends up here, so the state becomes a NotifyAction
			// in that case too.
			controller.setState(new NotifyAction(controller, connectAction, e.getMessage()));
		}
	}
}

package com.melvario.btcom.phone.action;

import com.melvario.btcom.phone.PhoneController;
import com.melvario.btcom.phone.call.HandShakeRunnable;
import com.melvario.btcom.phone.p2p.WifiP2pConnectivityManager;
import com.melvario.btcom.phone.connect.ConnectAction;
import com.melvario.btcom.phone.rxtx.CommunicationChannel;

/**
 * Runs the handshake on its own thread so this action can return at once.
 */
public class CallThread extends BaseAction {

	/**
	 * Runs a separate thread and
	 * processes the handshake.
	 */
	private final HandShakeRunnable session;
	// WE create this, so we can cancel it on demand
	private final Thread thread;

	public CallThread(PhoneController service, CommunicationChannel channel, ConnectAction request) {
		super(service, request);
		// The same runnable is kept so accept, reject and the current-state query reach the live
		// session.
		this.session = new HandShakeRunnable(service, channel, request).chooseStartState();
		thread = new Thread(this.session);
	}

	@Override
	public void execute() {
		final WifiP2pConnectivityManager listener = service.getP2pManager();
		if (listener != null) {
			// Peer discovery is stopped before the handshake starts, so it does not run during the
			// call.
			listener.stopPeerDiscovery();
		}
		this.thread.start();
	}

	@Override
	public void cancel() {
		// Only interrupts; whether the handshake stops depends on it checking for interrupts.
		this.thread.interrupt();
	}

	public void acceptCall() {
		this.session.acceptCall();
	}

	public void rejectCall() {
		this.session.cancel();
	}

	/**
	 * Current call session Class that is executing at this moment.
	 *
	 */
	public Class getSessionClass() {
		return this.session.getStateClass();
	}

	@Override
	public String toString() {
		final Class cl = getSessionClass();
		return String.format("%s - %s", this.getClass().getSimpleName(), cl != null ? cl.getSimpleName() : "null");
	}
}

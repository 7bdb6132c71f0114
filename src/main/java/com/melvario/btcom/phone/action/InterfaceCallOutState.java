/*
 * Starts an outgoing call on the transport the request names. For Bluetooth it opens a
 * BluetoothConnectThread to the contact's Bluetooth address. For WiFi it maps the contact's WiFi
 * MAC to an IP through the shared WifiConnectivityManager and opens a TcpConnectThread. For WiFi
 * Direct it hands over to a ConnectAction state. Each connect thread goes into the service's
 * pending-call collection before it starts, and a setup failure replaces the state with a
 * NotifyAction carrying the error text.
 */
package com.melvario.btcom.phone.action;

import android.net.Network;
import android.util.Log;

import com.melvario.btcom.contactstuff.ContactItem;
import com.melvario.btcom.phone.PhoneController;
import com.melvario.btcom.phone.net.WifiConnectivityManager;
import com.melvario.btcom.phone.rxtx.bluetooth.BluetoothConnectThread;
import com.melvario.btcom.phone.rxtx.tcp.TcpConnectThread;
import com.melvario.btcom.state.InterfaceType;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;

/**
 * Attempts to connect to a remote contact through the
 * interface of the request, and sets our state however that
 * finishes.
 */
public class InterfaceCallOutState extends BaseAction {

	public InterfaceCallOutState(PhoneController service, com.melvario.btcom.phone.connect.ConnectAction request) {
		super(service, request);
	}
	
	/**
	 * Nothing is stopped here: the connect threads run on their own and were already placed in the
	 * pending-call collection.
	 */
	@Override
	public void cancel() {
	}

	@Override
	public void execute() {
		Collection pendingCalls = service.getPendingCalls();

		final ContactItem item = request.getContact();

		final InterfaceType interfaceType = request.getInterfaceType();
		logDebug("InterfaceType: %s", interfaceType);
		// The switch has no default, so any other interface type starts nothing and leaves the
		// state unchanged.
		switch (interfaceType) {
		case BLUETOOTH:
			final String btAddress = item.getBluetoothAddress();
			try {
				final BluetoothConnectThread c = new BluetoothConnectThread(service, btAddress, request);
				// The thread is added before start, so it is already listed when it begins
				// running.
				pendingCalls.add(c);
				c.start();
			} catch (IOException e) {
				service.setState(new NotifyAction(service, request, e.getMessage()));
				if (PhoneController.DEBUG) {
					Log.d("BlueFiCallOutState", "IOException", e);
				}
			}
			break;

		case WIFI:
			final String wfMac = item.getWifiAddress();
			final WifiConnectivityManager connection = service.getConnection();
			logDebug("wfMac: %s", wfMac);
			InetAddress localAddress = connection.getLocalAddress();
			final String ipForMac = connection.getIpForMac(wfMac);
			Network network = connection.getNetwork();
			try {
				// A null address would resolve to loopback, so a MAC with no known IP is reported
				// as an unresolvable name is, through the catch.
				if (ipForMac == null) throw new UnknownHostException("No IP address known for " + wfMac);
				final InetAddress peerAddress = InetAddress.getByName(ipForMac);
				final TcpConnectThread c = new TcpConnectThread(service, localAddress, peerAddress, request, network);
				pendingCalls.add(c);
				c.start();
			} catch (UnknownHostException e) {
				logDebug("Exception", e);
				service.setState(new NotifyAction(service, request, e.getMessage()));
			}
			break;

		case WIFI_DIRECT:
			service.setState(new ConnectAction(service, request));
			break;
		}
	}
}

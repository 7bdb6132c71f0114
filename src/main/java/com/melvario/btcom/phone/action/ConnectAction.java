/*
 * First step of an outgoing connection: it looks up a WiFi Direct link to the contact's WiFi
 * Direct address and picks the next state to hand to the controller. An existing link with an IP
 * address leads to a socket connection, and a link still waiting for its address ends in a notice.
 * When no link exists, peer discovery starts.
 */
package com.melvario.btcom.phone.action;

import com.melvario.btcom.phone.PhoneController;
import com.melvario.btcom.phone.p2p.WifiP2pConnection;
import com.melvario.btcom.phone.p2p.WifiP2pConnectivityManager;

import java.net.InetAddress;

public class ConnectAction extends BaseAction {

    public ConnectAction(PhoneController service, com.melvario.btcom.phone.connect.ConnectAction request) {
        super(service, request);
    }

    @Override
	public void execute() {
        logDebug("Initiating connection to [%s]", request.toString());
        WifiP2pConnectivityManager listener = service.getP2pManager();
        // Without a P2P manager no lookup is possible, so the request ends with a text notice.
        if (listener == null) {
            service.setState(new NotifyAction(service, request, "WiFi Direct is not running"));
            return;
        }
        // P2P connection.
        WifiP2pConnection conn = listener.findConnection(request.getContact().getWifiDirectAddress());

        if (conn != null) {
            logDebug("Found existing P2P connection [%s]", conn);
            // 2: connected with an IP address, 1: connected but still waiting for the IP address
            if (conn.getState() == 2) {
                InetAddress phone1Addr = conn.getIpAddress();
                service.setState(new SocketConnectAction(service, request, phone1Addr));
            } else if (conn.getState() == 1) {
                service.setState(new NotifyAction(service, request, "P2P connection awaiting IP address, please try again"));
            } else {
                // Any connection state other than 1 or 2 is thrown to the caller instead of being
                // reported as a notice.
                throw new IllegalStateException(String.format("Connection was in an invalid state [%s]", conn));
            }
        } else {
            logDebug("No connection found for [%s]", request);
            service.setState(new WifiDirectDiscoverAction(service, request));
        }
    }

    @Override
	public void cancel() {
    }

}

/*
 * Searches for the contact's WiFi Direct peer: execute registers a peer listener for its MAC and a
 * listener for the discovery call. Then either a peer turns up and the connect state follows, or
 * the 30 second timeout (1000 * 30 ms) ends the request with a notice.
 */
package com.melvario.btcom.phone.action;

import com.melvario.btcom.phone.PhoneController;
import com.melvario.btcom.phone.call.CancelableRunnable;
import com.melvario.btcom.phone.call.TimeoutListener;
import com.melvario.btcom.phone.call.TimeoutTask;
import com.melvario.btcom.phone.p2p.WifiP2pConnectivityManager;
import com.melvario.btcom.phone.connect.ConnectAction;

public class WifiDirectDiscoverAction extends BaseAction implements TimeoutListener {

    final TimeoutTask timeout;

    protected WifiDirectDiscoverAction(PhoneController service, ConnectAction request) {
        super(service, request);
        timeout = new TimeoutTask(1000 * 30, this);
    }

    @Override
	public void execute() {
        WifiP2pConnectivityManager listener = service.getP2pManager();
        String mac = request.getContact().getWifiDirectAddress();
        DiscoveredPeerListener peerListener = new DiscoveredPeerListener(this, mac);
        WifiDirectDiscoverListener discoverPeersListener = new WifiDirectDiscoverListener(this);
        // The timeout is not started here; WifiDirectDiscoverListener submits it only after
        // discovery is accepted.
        service.getP2pManager().discoverPeers(peerListener, discoverPeersListener);
    }

    @Override
	public void onTimeout(CancelableRunnable task) {
        service.setState(new NotifyAction(service, request, String.format("WiFi Direct Peer discovery timed out  [%s]", request.getContact().getWifiDirectAddress())));
    }

    @Override
	public void onCancelled(CancelableRunnable task) {
    }

    @Override
	public void cancel() {
        // Removing the peer listener keeps a later discovery hit from switching state after this
        // state has been discarded.
        service.getP2pManager().setPeerListener(null);
        timeout.cancel();
    }

}

package com.melvario.btcom.phone.action;

import android.net.wifi.p2p.WifiP2pDevice;

import com.melvario.btcom.phone.p2p.PeerAvailableListener;

/**
 * Runs when discovery finds the wanted MAC. It stops the discovery timeout before moving to the
 * connect state, so that timeout cannot also post a failure notice.
 */
class DiscoveredPeerListener extends PeerAvailableListener {
    final WifiDirectDiscoverAction owner;

    DiscoveredPeerListener(WifiDirectDiscoverAction action, String mac) {
        super(mac);
        this.owner = action;
    }

    @Override
    public void onPeerAvailable(WifiP2pDevice device) {
        owner.timeout.cancel();
        owner.service.setState(new WifiDirectConnectAction(owner.service, owner.request, device));
    }
}

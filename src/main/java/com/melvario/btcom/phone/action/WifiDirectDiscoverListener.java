package com.melvario.btcom.phone.action;

import android.net.wifi.p2p.WifiP2pManager;

/**
 * Reports the outcome of starting peer discovery. A failure ends the request with a notice holding
 * the reason code, and success starts the 30 second discovery timeout on the controller's
 * executor.
 */
class WifiDirectDiscoverListener implements WifiP2pManager.ActionListener {
    final WifiDirectDiscoverAction owner;

    WifiDirectDiscoverListener(WifiDirectDiscoverAction action) {
        this.owner = action;
    }

    @Override
    public void onFailure(int reason) {
        owner.logDebug("discoverPeers failed reason - [%s]", reason);
        owner.service.setState(new NotifyAction(owner.service, owner.request, String.format("Failed to discover peers.  Error %s", reason)));
    }

    @Override
    public void onSuccess() {
        owner.service.getExecutor().submit(owner.timeout);
        owner.logDebug("discoverPeers success");
    }
}

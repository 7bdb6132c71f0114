package com.melvario.btcom.phone.action;

import android.net.wifi.p2p.WifiP2pManager;

/**
 * Reports the platform's answer to the connect request. A failure ends the request with a notice
 * that carries the reason code, while success starts the 45 second timeout.
 */
class WifiDirectConnectListener implements WifiP2pManager.ActionListener {
    final WifiDirectConnectAction owner;

    WifiDirectConnectListener(WifiDirectConnectAction action) {
        this.owner = action;
    }

    @Override
    public void onFailure(int reason) {
        owner.logDebug("ActionListener.onFailure() [%s]", owner.request.toString());
        owner.service.setState(new NotifyAction(owner.service, owner.request, String.format("Failed to connect to [%s].  Error %s", owner.device.deviceAddress, reason)));
    }

    @Override
    public void onSuccess() {
        // The timeout is scheduled only here, so a failed request never starts it.
        owner.service.getExecutor().submit(owner.timeout);
        owner.logDebug("ActionListener.onSuccess() [%s]", owner.request.toString());
    }
}

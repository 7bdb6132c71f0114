/*
 * Action listener that only logs success, or failure with the reason code, tagged with its name.
 * The chain steps extend it and call super first.
 */
package com.melvario.btcom.phone.p2p;

import android.net.wifi.p2p.WifiP2pManager;

import com.melvario.btcom.util.DebugLog;

public class NamedActionListener implements WifiP2pManager.ActionListener {
    private final String name;

    public NamedActionListener(String name) {
        this.name = name;
    }

    @Override
    public void onFailure(int reason) {
        DebugLog.debug(this, "%s FAILURE : %s", name, reason);
    }

    @Override
    public void onSuccess() {
        DebugLog.debug(this, "%s SUCCESS", name);
    }
}

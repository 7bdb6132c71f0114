/*
 * Used by connect when a group with another device exists. Once the group is removed, it connects
 * to the stored address with push-button WPS and hands the caller's listener to connect. If
 * removal fails it only logs, so the caller's listener is never called.
 */
package com.melvario.btcom.phone.p2p;

import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pManager;

class RemoveGroupThenConnectListener  implements WifiP2pManager.ActionListener {
	final WifiP2pConnectivityManager owner;
	final String deviceAddress;
	final WifiP2pManager.ActionListener listener;

	RemoveGroupThenConnectListener( WifiP2pConnectivityManager owner, String address, WifiP2pManager.ActionListener listener){
		this.owner = owner;
		this.deviceAddress = address;
		this.listener = listener;
	}

	public void onFailure(int reason) {
		owner.log("Failed to remove group [%s]", reason);
	}

	public void onSuccess() {
		owner.log("Connecting to %s", deviceAddress);
		WifiP2pConfig config = new WifiP2pConfig();
		config.deviceAddress = deviceAddress;
		config.wps.setup = WpsInfo.PBC;
		owner.wifiP2pManager.connect((WifiP2pManager.Channel) owner.channel.get(), config, listener);
	}
}

/*
 * Passes Wi-Fi P2P broadcasts to WifiP2pConnectivityManager: for each of four actions it pulls
 * that action's extras out of the intent and calls the matching owner method, or stores the
 * device. Every broadcast is logged first; other actions are then ignored.
 */
package com.melvario.btcom.phone.p2p;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

/**
 * Hands the P2P state, peers, connection and this-device broadcasts to the manager.
 */
class PeerReceiver extends BroadcastReceiver {

	final WifiP2pConnectivityManager owner;

	PeerReceiver( WifiP2pConnectivityManager owner ){
		this.owner = owner;
	}

	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		owner.log("onReceive [%s]", action);

		// A missing extra reads as 0, which is not ENABLED, so a disabled or unknown state
		// registers nothing.
		if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
			// The local service can only be registered while P2P is on.
			if (intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, 0) == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
				owner.registerLocalService(null);
			}
		} else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
			owner.onPeersAvailable((WifiP2pDeviceList) intent.getParcelableExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST));
		} else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
			owner.onConnectionChanged((NetworkInfo) intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO),
				(WifiP2pInfo) intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO),
				(WifiP2pGroup) intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP));
		} else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
			// The extra is stored as it comes, for the owner to read later.
			owner.selfDevice.set(intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE));
		}
	}
}

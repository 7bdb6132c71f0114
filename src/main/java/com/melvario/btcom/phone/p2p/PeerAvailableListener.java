/*
 * Callback tied to one peer address; the manager passes it the matching device once that peer is
 * known.
 */
package com.melvario.btcom.phone.p2p;

import android.net.wifi.p2p.WifiP2pDevice;

public abstract class PeerAvailableListener {

	private String peerAddress;

	public PeerAvailableListener(String address){
		this.peerAddress = address;
	}

	public String getPeerAddress(){
		return peerAddress;
	}
	
	public abstract void onPeerAvailable(WifiP2pDevice device);
}

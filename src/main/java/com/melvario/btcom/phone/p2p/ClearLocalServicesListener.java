/*
 * First step of the chain that registerLocalService starts. Once local services are cleared, it
 * adds the stored DNS-SD service info. Its manager, channel and info fields are read by the later
 * steps through their parent links.
 */
package com.melvario.btcom.phone.p2p;

import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;

class ClearLocalServicesListener extends NamedActionListener {

	final WifiP2pConnectivityManager owner;
	final WifiP2pManager.Channel channel;
	final WifiP2pDnsSdServiceInfo serviceInfo;
	
	 ClearLocalServicesListener( WifiP2pConnectivityManager owner,
		 String name, WifiP2pManager.Channel channelObject, WifiP2pDnsSdServiceInfo serviceInfo ){
		super(name);
		this.owner = owner;
		this.channel = channelObject;
		this.serviceInfo = serviceInfo;
	}

	public void onSuccess() {
		super.onSuccess();
		owner.wifiP2pManager.addLocalService(channel, serviceInfo, 
			new AddServiceRequestListener(this, "addLocalService") );
	}

}

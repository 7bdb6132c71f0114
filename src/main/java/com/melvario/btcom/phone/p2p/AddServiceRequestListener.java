/*
 * Second step of the service chain: once the local service is added, it registers a new DNS-SD
 * service request on the same channel and passes discovery on to the next listener.
 */
package com.melvario.btcom.phone.p2p;

import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;

class AddServiceRequestListener extends NamedActionListener {

	final ClearLocalServicesListener parent;

	AddServiceRequestListener( ClearLocalServicesListener parent, String name ){
		super(name);

		this.parent = parent;
	}

	public void onSuccess() {
		super.onSuccess();

		WifiP2pDnsSdServiceRequest serviceRequest = WifiP2pDnsSdServiceRequest.newInstance();
		parent.owner.wifiP2pManager.addServiceRequest(parent.channel, serviceRequest, 
			new DiscoverServicesListener(this, "addServiceRequest"));
	}
}

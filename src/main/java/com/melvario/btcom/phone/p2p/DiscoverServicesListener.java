/*
 * Last step of the chain: once the service request is added, it starts service discovery on the
 * channel reached through its parent's parent, and only logs the outcome.
 */
package com.melvario.btcom.phone.p2p;

class DiscoverServicesListener extends NamedActionListener {

	final AddServiceRequestListener parent;

	DiscoverServicesListener( AddServiceRequestListener parent, String name ){
		super(name);

		this.parent = parent;
	}

	public void onSuccess() {
		super.onSuccess();

		parent.parent.owner.wifiP2pManager.discoverServices(parent.parent.channel, 
			new NamedActionListener("discoverServices"));
	}

}

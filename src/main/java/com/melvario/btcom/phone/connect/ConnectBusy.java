package com.melvario.btcom.phone.connect;

import com.melvario.btcom.contactstuff.ContactItem;
import com.melvario.btcom.state.InterfaceType;

/**
 * Starts the handshake in SendBusyState when passed to HandShakeRunnable.chooseStartState().
 */
public class ConnectBusy extends ConnectAction {

	public ConnectBusy(InterfaceType interfaceType, ContactItem contact) {
		super(interfaceType, contact);
	}
}

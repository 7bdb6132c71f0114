package com.melvario.btcom.phone.connect;

import com.melvario.btcom.contactstuff.ContactItem;
import com.melvario.btcom.state.InterfaceType;

/**
 * Starts the handshake in RingState when passed to HandShakeRunnable.chooseStartState().
 */
public class ConnectRing extends ConnectAction {

	public ConnectRing(InterfaceType interfaceType, ContactItem contact) {
		super(interfaceType, contact);
	}
}

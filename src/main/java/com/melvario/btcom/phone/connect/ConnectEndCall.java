package com.melvario.btcom.phone.connect;

import com.melvario.btcom.contactstuff.ContactItem;
import com.melvario.btcom.state.InterfaceType;

/**
 * Starts the handshake in SendEndCallState when passed to HandShakeRunnable.chooseStartState().
 */
public class ConnectEndCall extends ConnectAction {

	public ConnectEndCall(InterfaceType interfaceType, ContactItem contact) {
		super(interfaceType, contact);
	}
}

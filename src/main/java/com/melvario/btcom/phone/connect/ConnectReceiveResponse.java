package com.melvario.btcom.phone.connect;

import com.melvario.btcom.contactstuff.ContactItem;
import com.melvario.btcom.state.InterfaceType;

/**
 * Starts the handshake in ReceiveResponseState when passed to HandShakeRunnable.chooseStartState().
 */
public class ConnectReceiveResponse extends ConnectAction {

	public ConnectReceiveResponse(InterfaceType interfaceType, ContactItem contact) {
		super(interfaceType, contact);
	}
}

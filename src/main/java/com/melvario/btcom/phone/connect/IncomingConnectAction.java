package com.melvario.btcom.phone.connect;

import com.melvario.btcom.contactstuff.ContactItem;
import com.melvario.btcom.state.InterfaceType;

/**
 * Incoming TCP connection: the handshake waits for the caller's first code.
 */
public class IncomingConnectAction extends ConnectReceiveResponse {

	public IncomingConnectAction(InterfaceType interfaceType, ContactItem contact) {
		// Adds nothing to ConnectReceiveResponse except the type itself.
		super(interfaceType, contact);
	}
}

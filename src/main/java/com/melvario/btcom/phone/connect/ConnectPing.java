package com.melvario.btcom.phone.connect;

import com.melvario.btcom.contactstuff.ContactItem;
import com.melvario.btcom.state.InterfaceType;

/**
 * Ping: the handshake sends END_CALL, which the peer shows as a ping.
 */
public class ConnectPing extends ConnectEndCall {

	public ConnectPing(InterfaceType interfaceType, ContactItem contact) {
		// Adds nothing to ConnectEndCall except the type itself.
		super(interfaceType, contact);
	}
}

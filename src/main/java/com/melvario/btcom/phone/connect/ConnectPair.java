package com.melvario.btcom.phone.connect;

import com.melvario.btcom.contactstuff.ContactItem;
import com.melvario.btcom.state.InterfaceType;

/**
 * Pair attempt with a device that is not bonded yet: connecting triggers the pairing, and the
 * handshake only sends BUSY so the peer ends quietly.
 */
public class ConnectPair extends ConnectBusy {

	public ConnectPair(InterfaceType interfaceType, ContactItem contact) {
		// Adds nothing to ConnectBusy except the type itself.
		super(interfaceType, contact);
	}
}

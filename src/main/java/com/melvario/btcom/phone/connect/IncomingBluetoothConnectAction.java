package com.melvario.btcom.phone.connect;

import com.melvario.btcom.contactstuff.ContactItem;
import com.melvario.btcom.state.InterfaceType;

/**
 * Incoming Bluetooth connection: the handshake waits for the caller's first code.
 */
public class IncomingBluetoothConnectAction extends ConnectReceiveResponse {

	public IncomingBluetoothConnectAction(InterfaceType interfaceType, ContactItem contact) {
		// Adds nothing to ConnectReceiveResponse except the type itself.
		super(interfaceType, contact);
	}
}

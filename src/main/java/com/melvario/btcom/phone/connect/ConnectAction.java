/*
 * Base of the requests handed to HandShakeRunnable; the concrete subclass selects the handshake's
 * start state, while this class carries the interface type and contact.
 */
package com.melvario.btcom.phone.connect;

import com.melvario.btcom.contactstuff.ContactItem;
import com.melvario.btcom.state.InterfaceType;

public abstract class ConnectAction {
	private final InterfaceType interfaceType;
	private final ContactItem contact;
	
	public ConnectAction(InterfaceType interfaceType,ContactItem contact) {
		super();
		this.interfaceType = interfaceType;
		this.contact = contact;	
	}
	
	/**
	 * @return the interfaceType
	 */
	public InterfaceType getInterfaceType() {
		return interfaceType;
	}
	
	/**
	 * @return the contact
	 */
	public ContactItem getContact() {
		return contact;
	}	
	
	@Override
	public String toString() {
		// The label is the same for every subclass, so the output does not show which action it
		// is.
		final StringBuilder sb = new StringBuilder("ConnectAbstr{");
		sb.append("interfaceType=").append(interfaceType);
		sb.append(", contact=").append(contact);
		sb.append('}');
		return sb.toString();
	}
}

/*
 * Connect action that also carries a ChatMessage; when no earlier branch of
 * HandShakeRunnable.chooseStartState() matches, getSource() is passed to a new SendMessageState.
 */
package com.melvario.btcom.phone.connect;

import com.melvario.btcom.contactstuff.ContactItem;
import com.melvario.btcom.state.InterfaceType;
import com.melvario.btcom.storage.ChatMessage;

public class ConnectWithSource extends ConnectAction {
	private final ChatMessage source;
	
	public ConnectWithSource(InterfaceType interfaceType, ContactItem contact,ChatMessage source) {
		super(interfaceType, contact);
		this.source = source;
	}

	/**
	 * @return the source
	 */
	public ChatMessage getSource() {
		return source;
	}
}

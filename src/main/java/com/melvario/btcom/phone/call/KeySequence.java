/*
 * Holds a fixed eight-byte sequence as a shared static constant.
 */
package com.melvario.btcom.phone.call;

public final class KeySequence {

	public static final byte[] SEQUENCE;
	
	static {
		SEQUENCE = new byte[]{12,15,8,4,10,11,13,7};
	}
	
}

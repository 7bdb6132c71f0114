/*
 * Checked exception that PasswordCipher uses to wrap each underlying cryptography failure as its
 * cause.
 */
package com.melvario.btcom.phone.rxtx.security;

public class SecurityFailedException extends Exception {
	private static final long serialVersionUID = 1L;

	public SecurityFailedException() {
	}

	public SecurityFailedException(Throwable e) {
		super(e);
	}
}

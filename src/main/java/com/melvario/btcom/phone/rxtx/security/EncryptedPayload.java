/*
 * Pairs the IV produced by PasswordCipher.encrypt with its ciphertext, and stores both arrays as
 * given.
 */
package com.melvario.btcom.phone.rxtx.security;

public final class EncryptedPayload {
	private final byte[] iv, data;

	public EncryptedPayload(byte[] iv, byte[] data) {
		this.iv = iv;
		this.data = data;
	}

	public byte[] getIv() {
		return iv;
	}

	public byte[] getData() {
		return data;
	}
}

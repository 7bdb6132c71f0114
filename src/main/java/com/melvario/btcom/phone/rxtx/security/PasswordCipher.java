/*
 * Encrypts and decrypts byte arrays with AES in CBC mode under a key derived from a password and
 * salt. Both methods derive the same 128-bit key by PBKDF2 with HMAC-SHA1 and 1000 iterations, so
 * decryption only succeeds with the same password, salt and IV that encryption used. The static
 * initializer registers the Bouncy Castle provider, and the key factory is created once and then
 * shared through an atomic reference. Each checked cryptography exception is wrapped in
 * SecurityFailedException.
 */
package com.melvario.btcom.phone.rxtx.security;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.KeySpec;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class PasswordCipher {
	private static final Provider provider = new BouncyCastleProvider();
	static {
		// Position 1 puts this provider first for JCA lookups that name no provider; the calls in
		// this class pass it explicitly anyway.
		Security.insertProviderAt(provider, 1);
	}
	/**
	 * Holds the PBKDF2 factory after its first creation so later calls skip the provider lookup.
	 */
	private final static AtomicReference<SecretKeyFactory> factoryCache = new AtomicReference<SecretKeyFactory>();

	public static final EncryptedPayload encrypt(String password, byte[] salt,
	      byte[] input) throws SecurityFailedException {
		try {
			final SecretKeyFactory factory = getKeyFactory();
			// 128 is the derived key length in bits, giving a 16-byte AES-128 key; the length and
			// the 1000 iterations must match those in decrypt, or existing payloads can no longer
			// be read.
			final KeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt,
			      1000, 128);
			final SecretKey secretKey = factory.generateSecret(keySpec);
			// Rewraps the derived bytes as an AES key, because the factory's key is typed for
			// PBKDF2 rather than for the cipher.
			final SecretKeySpec secretSpec = new SecretKeySpec(
			      secretKey.getEncoded(), "AES");
			final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding",
			      provider);
			// No IV is passed, so the cipher generates a random one, which is read back below and
			// must be stored with the output.
			cipher.init(Cipher.ENCRYPT_MODE, secretSpec);
			final AlgorithmParameters alps = cipher.getParameters();
			final IvParameterSpec ivps = alps
			      .getParameterSpec(IvParameterSpec.class);
			final byte[] iv = ivps.getIV();
			// PKCS5 padding rounds up to whole 16-byte blocks and always adds at least one byte:
			// 20 input bytes give 32, 16 give 32, and an empty input gives 16.
			final byte[] output = cipher.doFinal(input);
			return new EncryptedPayload(iv, output);
		} catch (NoSuchAlgorithmException e) {
			throw new SecurityFailedException(e);
		} catch (InvalidKeySpecException e) {
			throw new SecurityFailedException(e);
		} catch (NoSuchPaddingException e) {
			throw new SecurityFailedException(e);
		} catch (InvalidKeyException e) {
			throw new SecurityFailedException(e);
		} catch (InvalidParameterSpecException e) {
			throw new SecurityFailedException(e);
		} catch (BadPaddingException e) {
			throw new SecurityFailedException(e);
		} catch (IllegalBlockSizeException e) {
			throw new SecurityFailedException(e);
		}
	}

	private static SecretKeyFactory getKeyFactory()
	      throws NoSuchAlgorithmException {
		// Two threads racing here may each create a factory; the last set wins, and each caller
		// still uses the factory it created.
		SecretKeyFactory ret = factoryCache.get();
		if (ret == null) {
			ret = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1", provider);
			factoryCache.set(ret);
		}
		return ret;
	}

	public static final byte[] decrypt(String password, byte[] salt,
	      EncryptedPayload input) throws SecurityFailedException {
		try {
			final SecretKeyFactory factory = getKeyFactory();
			final KeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt,
			      1000, 128);
			final SecretKey secretKey = factory.generateSecret(keySpec);
			final SecretKeySpec secretSpec = new SecretKeySpec(
			      secretKey.getEncoded(), "AES");
			final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding",
			      provider);
			// The IV stored at encryption is required here; a wrong password or salt typically
			// surfaces as BadPaddingException from doFinal.
			cipher.init(Cipher.DECRYPT_MODE, secretSpec,
			      new IvParameterSpec(input.getIv()));
			byte[] encrypted = input.getData();
			return cipher.doFinal(encrypted);
		} catch (InvalidKeySpecException e) {
			throw new SecurityFailedException(e);
		} catch (InvalidKeyException e) {
			throw new SecurityFailedException(e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new SecurityFailedException(e);
		} catch (IllegalBlockSizeException e) {
			throw new SecurityFailedException(e);
		} catch (BadPaddingException e) {
			throw new SecurityFailedException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new SecurityFailedException(e);
		} catch (NoSuchPaddingException e) {
			throw new SecurityFailedException(e);
		}
	}
}

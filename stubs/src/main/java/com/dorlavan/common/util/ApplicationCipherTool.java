// Replacement for the maker's utility library: decrypts settings (e.g. an encrypted password) with AES.
package com.dorlavan.common.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with a 32-byte key and a 16-byte IV; the encrypted form is Base64 text, so
 * it can be stored in a properties file. Text is UTF-8.
 */
public class ApplicationCipherTool {
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final Charset UTF8 = StandardCharsets.UTF_8;

	private final SecretKeySpec mKey;
	private final IvParameterSpec mIv;

	/**
	 * @param iv16  the 16-byte initialisation vector
	 * @param key32 the 32-byte AES key
	 */
	public ApplicationCipherTool(byte[] iv16, byte[] key32) throws GeneralSecurityException {
		if (iv16 == null || iv16.length != 16) {
			throw new InvalidAlgorithmParameterException("The IV must be 16 bytes");
		}
		if (key32 == null || key32.length != 32) {
			throw new InvalidKeyException("The key must be 32 bytes");
		}
		mIv = new IvParameterSpec(iv16.clone());
		mKey = new SecretKeySpec(key32.clone(), "AES");
		// Fails here, not at first use, if the platform lacks the algorithm or the key size.
		cipher(Cipher.ENCRYPT_MODE);
	}

	/** Decrypts the Base64 text made by encrypt(); bad input is a GeneralSecurityException. */
	public String get_property(String encrypted) throws GeneralSecurityException {
		if (encrypted == null) {
			throw new GeneralSecurityException("Nothing to decrypt");
		}
		byte[] data;
		try {
			data = Base64.getDecoder().decode(encrypted.trim());
		} catch (IllegalArgumentException e) {
			throw new GeneralSecurityException("The encrypted text is not valid Base64", e);
		}
		return new String(cipher(Cipher.DECRYPT_MODE).doFinal(data), UTF8);
	}

	/** Encrypts text into Base64 text that get_property() decrypts. */
	protected String encrypt(String plain) throws GeneralSecurityException {
		return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes(UTF8)));
	}

	private Cipher cipher(int mode) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, mKey, mIv);
		return cipher;
	}
}

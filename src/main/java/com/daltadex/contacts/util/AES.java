/*
 * Encrypts and decrypts short strings with AES under one built-in key. encrypt turns the UTF-8
 * bytes into Base64 cipher text, and decrypt reverses that. Both build a new Cipher on each call
 * through cipher(mode), so nothing is shared between calls.
 */
package com.daltadex.contacts.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import android.util.Base64;

/**
 * Encrypts contact names for the server backup. The key is fixed, so that a restore on another
 * phone reads what a backup wrote. The cipher text is Base64, so it travels in JSON as is.
 */
public class AES {

	/**
	 * Sixteen bytes, so the cipher runs as AES-128, and encrypt and decrypt must use this same key
	 * for a round trip to work.
	 */
	private static final byte[] KEY = {
		(byte) 0x3f, (byte) 0x88, (byte) 0x80, (byte) 0x13, (byte) 0x5B, (byte) 0xba, (byte) 0x41, (byte) 0x70,
		(byte) 0xd2, (byte) 0x03, (byte) 0xe5, (byte) 0x16, (byte) 0xB0, (byte) 0x13, (byte) 0xfd, (byte) 0x69 };

	/**
	 * null and "" come back unchanged.
	 */
	public static String encrypt(String plain) {
		if (plain == null || plain.length() == 0) {
			return plain;
		}
		try {
			byte[] cipher = cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes("UTF-8"));
			return Base64.encodeToString(cipher, Base64.NO_WRAP);
		} catch (Exception e) {
			// Failures here surface as an unchecked exception, while decrypt swallows its own.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Text that is not a cipher text of this class comes back unchanged.
	 */
	public static String decrypt(String cipherText) {
		if (cipherText == null || cipherText.length() == 0) {
			return cipherText;
		}
		try {
			// Base64 decoding runs inside the try, so a malformed string falls to the catch just
			// like a failed decryption.
			byte[] plain = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(cipherText, Base64.NO_WRAP));
			return new String(plain, "UTF-8");
		} catch (Exception e) {
			return cipherText;
		}
	}

	private static Cipher cipher(int mode) throws Exception {
		// PKCS5 padding rounds the output up to a multiple of 16 bytes: a 5-byte name becomes 16
		// bytes, which is 24 Base64 characters.
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(KEY, "AES"));
		return cipher;
	}
}

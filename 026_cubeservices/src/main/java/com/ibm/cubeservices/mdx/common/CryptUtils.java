/*
 * encryptString and decryptString share one format: a fresh random nonce followed by the AES-GCM
 * output, which is the cipher text plus a 128-bit tag, all Base64 encoded. Both rebuild the key
 * through key() on every call, reading the pass phrase property each time, so values protected
 * under one phrase decrypt only while that phrase is set.
 */
package com.ibm.cubeservices.mdx.common;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Protects the passwords the cube server keeps in its configuration (run-as passwords, the
 * repository password, security profiles): AES-GCM under a key derived from the pass phrase in the
 * system property <code>cubeserver.crypt.passphrase</code> (or, unset, the server's default
 * phrase); the protected form is Base64 of the nonce and the cipher text.
 */
public class CryptUtils {
	private static final String PASSPHRASE_PROPERTY = "cubeserver.crypt.passphrase";
	private static final byte[] SALT = "cubeserver.protected.password".getBytes(StandardCharsets.UTF_8);
	/**
	 * This is the 96-bit GCM nonce length, and decryptString takes exactly this many leading bytes
	 * back as the nonce.
	 */
	private static final int NONCE_LENGTH = 12;
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Null passes through as null. Each call draws a new nonce, so the same text encrypts
	 * differently every time.
	 */
	public static String encryptString(String plain) {
		if (plain == null) {
			return null;
		}
		try {
			byte[] nonce = new byte[NONCE_LENGTH];
			RANDOM.nextBytes(nonce);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, nonce));
			byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
			// For example, a 5-byte password gives 12 + 5 + 16 = 33 bytes, which is 44 Base64
			// characters.
			return Base64.getEncoder().encodeToString(ByteBuffer.allocate(nonce.length + sealed.length)
					.put(nonce).put(sealed).array());
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String decryptString(String protectedValue) throws IOException {
		if (protectedValue == null) {
			return null;
		}
		try {
			byte[] all = Base64.getDecoder().decode(protectedValue.trim());
			// A value no longer than the nonce cannot hold any cipher text, so it is rejected
			// before the cipher is set up.
			if (all.length <= NONCE_LENGTH) {
				throw new IOException("not a protected value");
			}
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, all, 0, NONCE_LENGTH));
			// doFinal checks the tag, so a wrong pass phrase or altered text fails here with a
			// GeneralSecurityException.
			byte[] plain = cipher.doFinal(all, NONCE_LENGTH, all.length - NONCE_LENGTH);
			return new String(plain, StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new IOException("cannot decrypt the protected value", e);
		}
	}

	private static SecretKeySpec key() throws GeneralSecurityException {
		char[] phrase = System.getProperty(PASSPHRASE_PROPERTY, "cubeserver").toCharArray();
		SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
		// PBKDF2 with 10000 iterations yields a 128-bit key, so the cipher is AES-128.
		byte[] k = f.generateSecret(new PBEKeySpec(phrase, SALT, 10000, 128)).getEncoded();
		return new SecretKeySpec(k, "AES");
	}
}

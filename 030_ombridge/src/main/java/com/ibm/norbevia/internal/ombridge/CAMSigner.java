package com.ibm.norbevia.internal.ombridge;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs the user capability data carried through the bridge with the caller's passport as the
 * secret: the token is the Base64 text of an HMAC-SHA256 over the data, so it can travel as
 * element text and be checked by recomputing it.
 */
public class CAMSigner implements Signer {

	public byte[] createTrustToken(byte[] body, String secret) {
		// A null body or secret gives null, and verifyTrustToken then returns false.
		if (body == null || secret == null)
			return null;
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			// The secret is encoded as UTF-8, so the signer and the verifier must use the same
			// text.
			mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			// The 32-byte HMAC becomes 44 bytes of Base64 ASCII, fit for element text.
			return Base64.getEncoder().encode(mac.doFinal(body));
		} catch (GeneralSecurityException e) {
			// If the algorithm cannot be had, the result is null, so verification fails rather
			// than throws.
			return null;
		}
	}

	public boolean verifyTrustToken(byte[] actions, byte[] custom, String secret) {
		byte[] expected = createTrustToken(actions, secret);
		// isEqual does not stop at the first differing byte, so the time it takes does not show
		// how much of the token matched.
		return expected != null && custom != null && MessageDigest.isEqual(expected, custom);
	}

	/**
	 * No caller sets message-level trust through this signer.
	 */
	public byte[] setMessageTrust(byte[] message, String secret) {
		throw new UnsupportedOperationException("message-level trust is not set by this signer");
	}

	/**
	 * A token alone, without the secret it was made with, is never trusted.
	 */
	public boolean isTrusted(byte[] clientToken) {
		return false;
	}
}

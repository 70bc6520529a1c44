package com.ibm.norbevia.internal.ombridge;

/**
 * Interface for all signing implementations. The token returned from
 * createTrustToken is opaque.
 */
public interface Signer {

	/**
	 * The token is opaque to callers; only the same implementation can check it.
	 */
	public byte[] createTrustToken(byte[] body, String secret);

	/**
	 * Takes the parts a token was built over and checks them with the same secret.
	 */
	public boolean verifyTrustToken(byte[] actions, byte[] custom, String secret);
	
	/**
	 * Sets the trust elements of the supplied message.
	 *
	 * @param message
	 *            message body
	 * @param secret
	 *            secret used for signing
	 * @return the message with trust elements set
	 */
	public byte[] setMessageTrust(byte[] message, String secret);

	/**
	 * Checks if the signer trusts the supplied token
	 *
	 * @param clientToken
	 *            authentication token
	 * @return boolean true if the token is trusted
	 */
	public boolean isTrusted(byte[] clientToken);

}

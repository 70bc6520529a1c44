package com.ibm.norbevia.internal.ombridge;

/**
 * Caches a single shared Signer instance.
 */
public class SignerFactory {
	static Signer signer = null;

	/**
	 * Synchronized so concurrent first calls build only one signer.
	 */
	public synchronized static Signer createSigner() {
		if (signer == null) {
			signer = new CAMSigner();
		}

		return signer;
	}

}

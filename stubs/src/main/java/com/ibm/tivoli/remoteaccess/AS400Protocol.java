/*
 * Stand-in for IBM's remote access library (not served by Maven Central): a i5/OS host server session
 * (port 449); only this machine can be reached (see BaseProtocol).
 */
package com.ibm.tivoli.remoteaccess;

public class AS400Protocol extends BaseProtocol {

	public AS400Protocol(String user, byte[] password, String host) {
		super(user, password, host, 449);
	}

	private boolean forceSecure;

	/** Use the secure host server port only. */
	public void setForceSecure(boolean secure) {
		forceSecure = secure;
	}

	public boolean isForceSecure() {
		return forceSecure;
	}
}

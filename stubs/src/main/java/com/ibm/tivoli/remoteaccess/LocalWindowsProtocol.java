/*
 * Stand-in for IBM's remote access library (not served by Maven Central): a session to the
 * local Windows system the program runs on (see BaseProtocol).
 */
package com.ibm.tivoli.remoteaccess;

public class LocalWindowsProtocol extends BaseProtocol {

	public LocalWindowsProtocol(String host) {
		super(null, null, host, 0);
	}
}

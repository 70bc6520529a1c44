/*
 * Stand-in for IBM's remote access library (not served by Maven Central): a session to the
 * local i5/OS system the program runs on (see BaseProtocol).
 */
package com.ibm.tivoli.remoteaccess;

public class LocalAS400Protocol extends BaseProtocol {

	public LocalAS400Protocol(String host) {
		super(null, null, host, 0);
	}
}

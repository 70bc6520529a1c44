/*
 * Stand-in for IBM's remote access library (not served by Maven Central): a session to the
 * local UNIX or Linux system the program runs on (see BaseProtocol).
 */
package com.ibm.tivoli.remoteaccess;

public class LocalUNIXProtocol extends BaseProtocol {

	public LocalUNIXProtocol(String host) {
		super(null, null, host, 0);
	}
}

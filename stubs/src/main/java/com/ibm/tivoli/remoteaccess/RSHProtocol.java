/*
 * Stand-in for IBM's remote access library (not served by Maven Central): an rsh session (port
 * 514); only this machine can be reached (see BaseProtocol).
 */
package com.ibm.tivoli.remoteaccess;

public class RSHProtocol extends BaseProtocol {

	public RSHProtocol(String user, String host) {
		super(user, null, host, 514);
	}
}

/*
 * Stand-in for IBM's remote access library (not served by Maven Central): a rexec session
 * (port 512); only this machine can be reached (see BaseProtocol).
 */
package com.ibm.tivoli.remoteaccess;

public class REXECProtocol extends BaseProtocol {

	public REXECProtocol(String user, byte[] password, String host) {
		super(user, password, host, 512);
	}
}

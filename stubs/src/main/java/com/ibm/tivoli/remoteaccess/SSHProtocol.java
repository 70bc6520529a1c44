/*
 * Stand-in for IBM's remote access library (not served by Maven Central): a secure shell session
 * (port 22); only this machine can be reached (see BaseProtocol).
 */
package com.ibm.tivoli.remoteaccess;

public class SSHProtocol extends BaseProtocol {

	public SSHProtocol(String user, byte[] password, String host) {
		super(user, password, host, 22);
	}
}

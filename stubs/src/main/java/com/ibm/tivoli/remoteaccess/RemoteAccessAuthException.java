/*
 * Stand-in for IBM's remote access library (not served by Maven Central): the host refused the
 * session's credentials.
 */
package com.ibm.tivoli.remoteaccess;

public class RemoteAccessAuthException extends Exception {
	private static final long serialVersionUID = 1L;

	public RemoteAccessAuthException(String message) {
		super(message);
	}
}

/*
 * Stand-in for IBM's remote access library (not served by Maven Central): TCP socket states.
 */
package com.ibm.tivoli.remoteaccess;

public enum SocketState {
	LISTEN, ESTABLISHED, CLOSED
}

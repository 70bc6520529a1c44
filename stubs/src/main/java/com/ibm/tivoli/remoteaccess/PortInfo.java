/*
 * Stand-in for IBM's remote access library (not served by Maven Central): a TCP port of the
 * session's host and its state.
 */
package com.ibm.tivoli.remoteaccess;

public class PortInfo {
	private final int port;
	private final SocketState state;

	public PortInfo(int port, SocketState state) {
		this.port = port;
		this.state = state;
	}

	public int getPort() {
		return port;
	}

	public SocketState getState() {
		return state;
	}
}

/*
 * Stand-in for IBM's remote access library (not served by Maven Central): a process running on
 * the session's host.
 */
package com.ibm.tivoli.remoteaccess;

public class ProcessInfo {
	private final int id;
	private final String command;

	public ProcessInfo(int id, String command) {
		this.id = id;
		this.command = command;
	}

	public int getID() {
		return id;
	}

	public String getCommand() {
		return command;
	}
}

/*
 * Stand-in for IBM's remote access library (not served by Maven Central): the operating system
 * of the session's host.
 */
package com.ibm.tivoli.remoteaccess;

public class OSInfo {
	private final String name;
	private final char separator;
	private final char pathSeparator;

	public OSInfo(String name, char separator, char pathSeparator) {
		this.name = name;
		this.separator = separator;
		this.pathSeparator = pathSeparator;
	}

	public char getSeparator() {
		return separator;
	}

	public char getPathSeparator() {
		return pathSeparator;
	}

	public boolean isWindows() {
		return name.toLowerCase().startsWith("windows");
	}

	public String toString() {
		return name;
	}
}

/*
 * Stand-in for IBM's remote access library (not served by Maven Central): what a command run on
 * the host printed and its exit code.
 */
package com.ibm.tivoli.remoteaccess;

public class ProgramOutput {
	private final String stdout;
	private final String stderr;
	private final int returnCode;

	public ProgramOutput(String stdout, String stderr, int returnCode) {
		this.stdout = stdout;
		this.stderr = stderr;
		this.returnCode = returnCode;
	}

	public String getStdout() {
		return stdout;
	}

	public String getStderr() {
		return stderr;
	}

	public int getReturnCode() {
		return returnCode;
	}
}

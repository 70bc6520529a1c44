package com.ibm.cubeservices.mdx.common;

/**
 * Receives the messages of the admin utilities (repository set-up, data sources, metadata): the
 * caller decides where error and output messages go.
 */
public interface ILogAdapter {

	public void printErr(String msg);

	/**
	 * Normal output, kept apart from errors so the caller can route each one separately.
	 */
	public void printOut(String msg);
}

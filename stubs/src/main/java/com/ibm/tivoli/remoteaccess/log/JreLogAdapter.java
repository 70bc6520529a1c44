/*
 * Stand-in for IBM's remote access library (not served by Maven Central): the library's trace
 * logger written to a java.util.logging logger.
 */
package com.ibm.tivoli.remoteaccess.log;

public class JreLogAdapter implements Logger {
	private final java.util.logging.Logger target;

	private JreLogAdapter(java.util.logging.Logger target) {
		this.target = target;
	}

	public static Logger getLogger(String name) {
		return new JreLogAdapter(java.util.logging.Logger.getLogger(name));
	}

	public void log(java.util.logging.Level level, String message) {
		target.log(level, message);
	}
}

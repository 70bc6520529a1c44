/*
 * Stand-in for IBM's remote access library (not served by Maven Central): the library's trace
 * logger.
 */
package com.ibm.tivoli.remoteaccess.log;

public interface Logger {

	public void log(java.util.logging.Level level, String message);
}

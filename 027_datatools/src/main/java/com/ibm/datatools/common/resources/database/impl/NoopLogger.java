/*
 * Implements the DSLogger contract by discarding every message and throwable passed to it, so code
 * that needs a logger can run with no log output and no log file.
 */
package com.ibm.datatools.common.resources.database.impl;

import com.ibm.datatools.services.log.DSLogProperties;
import com.ibm.datatools.services.log.DSLogger;

/**
 * Logger of the stand-alone database resource manager: drops every message.
 */
public class NoopLogger implements DSLogger
{
	/**
	 * Kept only so that getCurrentLogLevel returns whatever was last set. No logging method reads
	 * it, so changing the level never changes output. It starts at 0.
	 */
	private int level = 0;

	public void logFatal(String msg) {}
	public void logFatal(String msg, Throwable t) {}
	public void logSevere(String msg) {}
	public void logSevere(String msg, Throwable t) {}
	public void logError(String msg) {}
	public void logError(String msg, Throwable t) {}
	public void logWarning(String msg) {}
	public void logInfo(String msg) {}
	public void logDebug(String msg) {}
	public void logTrace(String msg) {}
	public void close() {}
	public void closeLogger() {}

	public void setCurrentLogLevel(int level) {
		this.level = level;
	}

	public int getCurrentLogLevel() {
		return level;
	}

	/** No log file, hence no log properties. */
	public DSLogProperties getLogProperties() {
		return null;
	}

	public String getLogName() {
		// This is a fixed name: every instance reports the same name, whatever its level.
		return "noop"; //$NON-NLS-1$
	}
}

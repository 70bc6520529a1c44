package com.norbevia.xqe.mib;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

/**
 * Operations logger for the XQE MIB.
 */
public class MibLog
{
	/**
	 * Returns the logger.
	 * @return trace logger
	 */
	public static XQELogger getLogger()
	{
		// Looked up on every call rather than held in a field, so each isOn check asks the logging
		// system afresh.
		return XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "MIB", LogLevel.ERROR);
	}
	/**
	 * Utility methods to expose isOn with a XQELogger instance of level value 
	 * @param logLevel the LogLevel value to check
	 * @return <code>true</code> if and only if the given level is on for this tracing point, 
	 * <code>false</code> otherwise.
	 */
	public static boolean isOn(LogLevel logLevel)
	{
		// Returns the logger's answer unchanged, true only when the given level is enabled for
		// this logger.
		if ( getLogger().isOn(logLevel)  )
		{
			return true;
		}
		return false;
	}
	/**
	 * Utility methods to expose isOn with a XQELogger instance for the configured log level
	 * @return <code>true</code> if and only if the configured level is on for this tracing point, 
	 * <code>false</code> otherwise.
	 */
	public static boolean isOn()
	{
		// Checks against the logger's configured level rather than a caller-supplied one.
		if ( getLogger().isOn()  )
		{
			return true;
		}
		
		return false;
	}
}

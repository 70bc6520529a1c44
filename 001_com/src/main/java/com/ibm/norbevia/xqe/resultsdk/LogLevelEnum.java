package com.ibm.norbevia.xqe.resultsdk;

/**
 * This specifies Log Levels for use in the logging APIs.
 * 
 */


public enum LogLevelEnum 
{
	/**
	 * Ordered from most to least detailed, with NONE last.
	 */
	TRACE,
	INFO,
	WARN,
	ERROR,
    NONE
};

package com.ibm.norbevia.tm1;

//////////////////////////////////////////////////////////////////
///
/// <summary>TM1 API log level values.</summary>
///
//////////////////////////////////////////////////////////////////

public enum LogLevel
{
	/** Log level: Debug. */
	DEBUG,
	/** Log level: Information. */
	INFO,
	/** Log level: Warning. */
	WARN,
	/** Log level: Error. */
	ERROR,
	/** Log level: Fatal. */
	FATAL,
	/** Log level: Other. */
	OTHER
}

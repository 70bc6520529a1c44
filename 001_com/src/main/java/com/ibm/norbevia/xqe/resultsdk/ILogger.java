/*
 * Logging contract given to post-processing filters: level checks, plain, categorized and leveled
 * messages, and error or assertion raising.
 */
package com.ibm.norbevia.xqe.resultsdk;

public interface ILogger {
	public boolean isOn();
	public boolean isOn(LogLevelEnum level);
	public void log(String message);
	public void log(String category, String message);
	public void log(LogLevelEnum level, String message);
	public LogLevelEnum getDefaultLogLevel();
	public void raiseError(String message);
	public void raiseAssert(String message);
}

package com.ibm.datatools.services.log;

/**
 * 
 * <code>ILogger</code> is the interface to the LoggerService of the Data
 * Tools System application framework.
 * <p>
 * This class is based on idea of <tt>java.util.logging.Logger</tt>. Here,
 * it is written in log4j style.
 * <p>
 * The ILogger interface provides the main interface to the logging service.
 * It provides convenience methods for logging.
 * <p>
 * <b> Logging Messages </b>
 * <p>
 * Log messages are delivered by a Logger instance to log handlers following
 * the <code>DSLogLevel</code>; a log level constant defintion:
 * <ul>
 * <li>LOG_OFF</li>
 * <li>LOG_FATAL</li>
 * <li>LOG_ERROR</li>
 * <li>LOG_SEVERE</li>
 * <li>LOG_WARNING</li>
 * <li>LOG_AUDIT</li>
 * <li>LOG_INFO</li>
 * <li>LOG_CONFIG </li>
 * <li>LOG_DETAIL</li>
 * <li>LOG_FINE</li>
 * <li>LOG_FINER</li>
 * <li>LOG_FINEST</li>
 * <li>LOG_DEBUG</li>
 * <li>LOG_TRACE</li>
 * <li>LOG_TRACE_METHOD</li>
 * <li>LOG_TRACE_CONTENT</li>
 * <li>LOG_TRACE_BOTH</li>
 * <li>LOG_ALL</li>
 * </ul>
 *  
 */
public interface ILogger {

	/**
	 * Log a message with a fatal DSLogLevel - always show name level <code>
	 *              Level.LOG_FATAL</code>
	 * 
	 * @param msg
	 *            the string message (or a key in the message bundle)
	 */
	public void logFatal(String msg);

	/**
	 * Log a message with a fatal DSLogLevel - always show name level <code>
	 *              Level.LOG_FATAL</code>.
	 * 
	 * <p>
	 * The throwable is logged with the trace. (Useful to dump the stack trace
	 * into a file if needed instead of the printStackTrace)
	 * 
	 * @param msg
	 *            the string message (or a key in the message bundle)
	 * @param t
	 *            throwable
	 */
	public void logFatal(String msg, Throwable t);

	/**
	 * Log a message with a severe DSLogLevel - always show name level <code>
	 *              Level.LOG_SEVERE</code>
	 * 
	 * @param msg
	 *            the string message (or a key in the message bundle)
	 */
	public void logSevere(String msg);

	/**
	 * Log a message with a Severe DSLogLevel - always show name level <code>
	 *              Level.LOG_SEVERE</code>
	 * 
	 * <p>
	 * The throwable is logged with the trace. (Useful to dump the stack trace
	 * into a file if needed instead of the printStackTrace)
	 * 
	 * @param msg
	 *            the string message (or a key in the message bundle)
	 * @param t
	 *            throwable
	 */
	public void logSevere(String msg, Throwable t);

	/**
	 * Log a message with a error DSLogLevel - always show name level <code>
	 *              Level.LOG_ERROR</code>
	 * 
	 * @param msg
	 *            the string message (or a key in the message bundle)
	 */
	public void logError(String msg);

	/**
	 * Log a message with a error DSLogLevel - always show name level <code>
	 *              Level.LOG_ERROR</code>.
	 * 
	 * <p>
	 * The throwable is logged with the trace. (Useful to dump the stack trace
	 * into a file if needed instead of the printStackTrace)
	 * 
	 * @param msg
	 *            the string message (or a key in the message bundle)
	 * @param t
	 *            throwable
	 */
	public void logError(String msg, Throwable t);

	/**
	 * Log a message with a Warning DSLogLevel -always show name level <code>
	 *              Level.LOG_WARNING</code>.
	 * 
	 * @param msg
	 *            the string message (or a key in the message bundle)
	 */
	public void logWarning(String msg);

	/**
	 * Log a message with a info DSLogLevel -always show name level <code>
	 *              Level.LOG_INFO</code>.
	 * 
	 * @param msg
	 *            the string message (or a key in the message bundle)
	 */
	public void logInfo(String msg);

	/**
	 * Log a message with a debug DSLogLevel -always show name level <code>
	 *              Level.LOG_DEBUG</code>.
	 * 
	 * @param msg
	 *            the string message (or a key in the message bundle)
	 */
	public void logDebug(String msg);

	/**
	 * Log a message with a trace DSLogLevel -always show name level <code>
	 *              Level.TRACE</code>.
	 * 
	 * @param msg
	 *            the string message (or a key in the message bundle)
	 */
	public void logTrace(String msg);

	/**
	 * close method. To be overridden in derived classes if necessary.
	 */
	public void close();

	/**
	 * Set the current logging level. This sets the lower level of messages
	 * that will be written to the log. Messages with a level lower that the
	 * level setting are discarded.
	 * 
	 * @param level
	 *            int
	 */
	public void setCurrentLogLevel(int level);

	/**
	 * Gets the current logging level set to initial log level. This gets the
	 * lower level of messages that will be written to the log. Messages with a
	 * level lower that the level setting are discarded.
	 * 
	 * @return int
	 */
	public int getCurrentLogLevel();

}

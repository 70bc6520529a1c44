package com.ibm.datatools.services.log;

import com.ibm.datatools.services.log.configurer.LogConfig;
import com.ibm.datatools.services.logViewer.LogFileRecord;

import java.util.List;

/**
 * Implements a logger manager to manage the DSLogger instances. There are two
 * Log Management Scenarios:
 * <ul>
 * <li>the default logger</li>
 * <li>a list of named loggers</li>
 * </ul>
 * This way, it is possible to have different logging for various parts of the
 * application, and one default logger can be used that can be configured to
 * disable part or a whole group of logging.
 *  
 */
public interface DSLoggerManager {
	/**
	 * @return a new default log setting properties
	 */
	public DSLogProperties getNewLogProperties();

	/**
	 * searches if the logger with such name already exists. If so it is
	 * returned in order to avoid multiple loggers responsible for the same file
	 * If not, it is created and returned. If the name is null, then an
	 * exception will be thrown back.
	 * 
	 * @param logName
	 * @param dsLogProps
	 * @return the indicated logger
	 * @exception LogException
	 *                if the name is null or any problem creating a new logger
	 */
	public DSLogger getLogger(String logName, DSLogProperties dsLogProps)
			throws LogException;

	/**
	 * Closes and shutsdown that indicated logger
	 * 
	 * @param dsLogger
	 */
	public void shutdownLogger(DSLogger dsLogger);

	// -- now the private System Logger aspects

	/**
	 * Retrieve only ONE instance of the system logger
	 * 
	 * @return DSLogger
	 */
	public DSLogger getSystemLogger();

	/**
	 * Retrieve a list of System Log file records
	 * 
	 * @return List
	 */
	public List<LogFileRecord> getSystemLogFileRecords();

	/**
	 * Retrieve a list of System Log file records - Only for current running JVM
	 * 
	 * @return List
	 */
	public List<LogFileRecord> getCurrentSystemLogFileRecords();

	/**
	 * Retrieve a LogConfig for System Logger
	 * 
	 * @return LogConfig
	 */
	public LogConfig getSystemLogConfig();
}

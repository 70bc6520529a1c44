package com.ibm.datatools.dwe.log.core;

import com.ibm.datatools.dwe.log.util.LogConstants;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.Jdk14Logger;
import org.apache.commons.logging.impl.Log4JLogger;
import org.apache.commons.logging.impl.NoOpLog;
import org.apache.commons.logging.impl.SimpleLog;

/**
 * Creates the commons-logging logger behind a DWELogger for its logger type: the runtime, admin
 * console, admin and standalone cube server loggers are Log4J backed, the command line logger is
 * JDK backed, type 5 is a simple logger, type 6 the common logger commons-logging picks, and any
 * other type a null logger.
 */
public class DWELoggerFactory {

	public static final String JCL_JDK14LOGGER_CLASS_NAME = Jdk14Logger.class.getName();

	public static final String JCL_LOG4JLOGGER_CLASS_NAME = Log4JLogger.class.getName();

	public static Log getNewInstance(int loggerType, String loggerID) {
		switch (loggerType) {
		case LogConstants.LOGGER_SQW_DS:
		case LogConstants.LOGGER_SQW_WAS:
		case LogConstants.LOGGER_DWEADMIN:
		case LogConstants.LOGGER_MDX_SRVSA:
			return new Log4JLogger(loggerID);
		case LogConstants.LOGGER_CMDLINE:
			return new Jdk14Logger(loggerID);
		case LogConstants.LOGGER_SIMPLE:
			return new SimpleLog(loggerID);
		case LogConstants.LOGGER_COMMONS:
			// commons-logging discovers the implementation here, so what backs this logger depends
			// on the classpath and its configuration.
			return org.apache.commons.logging.LogFactory.getLog(loggerID);
		default:
			// An unknown type never fails: its messages are silently dropped.
			return new NoOpLog(loggerID);
		}
	}
}

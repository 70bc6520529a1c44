package com.norbevia.xqe.data.providers.olap.tm1rest;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.util.function.Supplier;

/**
 * Utility class to hold information - loggers for TM1REST provider
 * 
 */
public class TM1RESTLog {
	
	/**
	 * Event group name shared by the DATA_VIEW logger and by any caller that appends a suffix such
	 * as DOT_CANCEL_STR to it.
	 */
	public static final String PROVIDER_DATA_QUERY_VIEW= "DataQuery.View";
	/**
	 * Suffix appended to an event group name to form a cancel-specific group.
	 */
	public static final String DOT_CANCEL_STR = ".Cancel";
	/**
	 * Suffix appended to an event group name to form a TM1Provider-specific group.
	 */
	public static final String DOT_TM1PROVIDER_STR = ".TM1Provider";
	
	/**
	 * These fields are built in declaration order during class initialization, so each getLogger
	 * call runs once when the class is first used and every caller shares the same logger
	 * instance.
	 */
	public static final XQELogger INIT_TERM_TM1PROVIDER = getLogger("InitTerm.TM1Provider");
	public static final XQELogger CONFIGURATION_TM1PROVIDER = getLogger("Configuration.TM1Provider");
	public static final XQELogger CONN_CANCEL = getLogger("Connection.Cancel");
	public static final XQELogger CONN_FACTORY = getLogger("Connection.Factory");
	public static final XQELogger CONN_SELECTOR = getLogger("Connection.Selector");
	public static final XQELogger CONN_PARAMETERS = getLogger("Connection.Parameters");
	public static final XQELogger CONN_CLIENT = getLogger("Connection.Client");
	public static final XQELogger CONN_LOG_ON_OFF = getLogger("Connection.LogOnOff");
	public static final XQELogger CONN_USER_GROUPS = getLogger("Connection.UserGroups");
	public static final XQELogger CONN_SECURITY_MODE = getLogger("Connection.SecurityMode");
	public static final XQELogger CONN_VALIDATE = getLogger("Connection.Validate");
	public static final XQELogger CONN_POOL_MONITOR = getLogger("Connection.PoolMetrics");
	public static final XQELogger CONN_USER_GROUPS_STATS = getLogger("Connection.UserGroups.Stats");
	public static final XQELogger CONN_SECURITY_MODE_STATS = getLogger("Connection.SecurityMode.Stats");
	public static final XQELogger DATA_MDX = getLogger("DataQuery.MDX");
	public static final XQELogger DATA_MDX_CANCEL = getLogger("DataQuery.MDX.Cancel");
	public static final XQELogger DATA_QUERY_RESULTSET = getLogger("DataQuery.ResultSet");
	/**
	 * Uses the PROVIDER_DATA_QUERY_VIEW constant so this group name stays in step with callers
	 * that build names from it.
	 */
	public static final XQELogger DATA_VIEW = getLogger(PROVIDER_DATA_QUERY_VIEW);
	public static final XQELogger DATA_VIEW_AXES = getLogger("DataQuery.View.Axes");
	public static final XQELogger DATA_VIEW_CELLS = getLogger("DataQuery.View.Cells");
	
	public static final XQELogger DATA_SUPPRESS_PXJ = getLogger("DataQuery.Suppress.PXJ");
	public static final XQELogger META  = getLogger("Metadata");
	public static final XQELogger META_CUBE = getLogger("Metadata.Cube");
	public static final XQELogger META_CACHE = getLogger("Metadata.Cache");
	public static final XQELogger META_LOADER = getLogger("Metadata.Loader");
	
	/**
	 * Helpers that only format and write a log message when the logger's level is on
	 *
	 */
    public static final class TM1RESTLogWrapper {
        /**
         * Output a log message if the specified trace level is turned on
         * @param logger logger to write to
         * @param logLevel trace level
         * @param messageFormat format of the message to log
         * @param params format arguments
         */
        public static void log(XQELogger logger, LogLevel logLevel, String messageFormat, Object... params) {
            // The level check comes before String.format so that disabled levels never pay for
            // formatting or for the params' toString calls.
            if (logger.isOn(logLevel)) {
                // A mismatch between the format and params throws from String.format here, but
                // only when the level is on, so a bad format can go unnoticed until tracing is
                // enabled.
                String logMessage = String.format(messageFormat, params);
                logger.log(logLevel, logMessage);
            }
        }
        
        /**
         * The supplier is called only when the level is on, so building an expensive message costs
         * nothing when tracing is off.
         */
        public static void log (XQELogger logger, LogLevel logLevel, Supplier<String> message) {
        	if (logger.isOn(logLevel)) {
        		logger.log(logLevel, message.get());
        	}
        }

        
        /**
         * Output a log message if the specified trace level is turned on
         * @param logger logger to write to
         * @param logLevel trace level
         * @param exception exception to log
         * @param messageFormat format of the message to log
         * @param params format arguments
         */
        public static void log(XQELogger logger, LogLevel logLevel, Throwable exception, String messageFormat, Object... params) {
            // Same guard as the plain overload; the throwable is passed through unformatted, with
            // only the message text built by String.format.
            if (logger.isOn(logLevel)) {
                String logMessage = String.format(messageFormat, params);
                logger.log(logLevel, logMessage, exception);
            }
        }
        
        /**
         * Output a log message if the specified trace level is turned on
         * @param logger logger to write to
         * @param logLevel trace level
         * @param exception exception to log
         * @param message supplier of the message to log
         */
        public static void log(XQELogger logger, LogLevel logLevel, Throwable exception, Supplier<String> message) {
            // The supplier is invoked at most once, and only after the level check passes.
            if (logger.isOn(logLevel)) {
                logger.log(logLevel, message.get(),exception);
            }
        }
    }
	
    /**
     * Every provider logger is registered under the XQEODP service with the "TM1REST" component,
     * and the event group tells them apart; LogLevel.TRACE is passed as the level argument for
     * each one.
     */
    private static XQELogger getLogger(String eventGroup){
    	
    	return XQELog.getLogger( ServiceEnumeration.XQEODP, "TM1REST",eventGroup, LogLevel.TRACE );
	}

}

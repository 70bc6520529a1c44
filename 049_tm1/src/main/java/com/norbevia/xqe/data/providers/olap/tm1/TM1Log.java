package com.norbevia.xqe.data.providers.olap.tm1;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

/**
 * Class to contain all the Loggers we will be providing internally
 * getLogger is private since we want to ensure that
 * all loggers are predefined in this file.
 * 
 */
public class TM1Log {

    /**
     * Private so every logger is declared as a constant here; all share the XQEODP service, the
     * NGTM1 component and the TRACE default level.
     */
    private static XQELogger getLogger(String name) {
        return XQELog.getLogger(ServiceEnumeration.XQEODP, "NGTM1", name,
                LogLevel.TRACE);
    }

    /*
     ***************************************************************************
     * Logging
     ***************************************************************************
     */ 

    public static final String PROVIDER_DATA_QUERY_VIEW = "DataQuery.View";
    /**
     * Name suffixes, apparently meant for building logger names out of PROVIDER_DATA_QUERY_VIEW.
     */
    public static final String DOT_CANCEL_STR = ".Cancel";
    public static final String DOT_TM1PROVIDER_STR = ".TM1Provider";

    public static final XQELogger INIT_TERM_TM1PROVIDER = getLogger("InitTerm.TM1Provider");
    public static final XQELogger CONFIGURATION_TM1PROVIDER = getLogger("Configuration.TM1Provider");

    /* Connection Specific Logs */
    public static final XQELogger CONN_CANCEL = getLogger("Connection.Cancel");
    public static final XQELogger CONN_FACTORY = getLogger("Connection.Factory");
    public static final XQELogger CONN_SELECTOR = getLogger("Connection.Selector");
    public static final XQELogger CONN_PARAMETERS = getLogger("Connection.Parameters");
    public static final XQELogger CONN_LOG_ON_OFF = getLogger("Connection.LogOnOff");
    public static final XQELogger CONN_USER_GROUPS = getLogger("Connection.UserGroups");
    public static final XQELogger CONN_SECURITY_MODE = getLogger("Connection.SecurityMode");
    public static final XQELogger CONN_VALIDATE = getLogger("Connection.Validate");
    
    // following log is used for logging User Groups stats for cached user and group objects
    public static final XQELogger CONN_USER_GROUPS_STATS = getLogger("Connection.UserGroups.Stats");
    
    // following log is used for logging Security Mode stats for cached security mode
    public static final XQELogger CONN_SECURITY_MODE_STATS = getLogger("Connection.SecurityMode.Stats");
    
    /* Data Query Logs */
    public static final XQELogger DATA_MDX = getLogger("DataQuery.MDX");
    /**
     * Dotted names form a tree, e.g. DataQuery.MDX.Cancel sits under DataQuery.MDX.
     */
    public static final XQELogger DATA_MDX_CANCEL = getLogger("DataQuery.MDX.Cancel");
    public static final XQELogger DATA_VIEW = getLogger("DataQuery.View");
    public static final XQELogger DATA_VIEW_AXES = getLogger("DataQuery.View.Axes");
    public static final XQELogger DATA_VIEW_CELLS = getLogger("DataQuery.View.Cells");
    public static final XQELogger DATA_SUPPRESS_PXJ = getLogger("DataQuery.Suppress.PXJ");

    /* Metadata Logs */
    public static final XQELogger META = getLogger("Metadata");
    public static final XQELogger META_CUBE = getLogger("Metadata.Cube");
    public static final XQELogger META_CACHE = getLogger("Metadata.Cache");
    public static final XQELogger META_LOADER = getLogger("Metadata.Loader");
    
    /**
     * Class to contain all the helper methods to log certain messages.
     * Currently we are doing nothing special here, only wrapping
     * the XQELogger so that it can produce log messages in the format
     * supported by the XQELogger.
     * 
     */
    public static final class TM1LogWrapper {
    
    	/**
    	 * The level is checked before String.format, so disabled logging costs no formatting. The
    	 * format must match params or String.format throws.
    	 */
    	public static void log(XQELogger logger, LogLevel level, String format, Object... params) {
			if (logger.isOn(level)) {
				String msg = String.format(format, params);
				logger.log(level, msg);
			}
		}
		
		/**
		 * Same as above, but the throwable is passed on for the stack trace.
		 */
		public static void log(XQELogger logger, LogLevel level, Throwable t, String format, Object... params) {
			if (logger.isOn(level)) {
				String msg = String.format(format, params);
				logger.log(level, msg, t);
			}
		}
    }
}

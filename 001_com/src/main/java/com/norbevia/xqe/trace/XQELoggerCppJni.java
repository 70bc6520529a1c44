package com.norbevia.xqe.trace;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.trace.logger.XQELoggerKey;

import java.util.LinkedList;
import java.util.List;

/**
 * This class communicates the java loggers to the c++ logging framework. Whenever a java caller
 * asks for a logger to be enabled, this class passes its component, event group and level
 * to the native side once.
 */
public class XQELoggerCppJni {
	
	// To prevent duplicating our loggers
    private static final List<XQELoggerKey> ENABLED_LOGGERS = new LinkedList<XQELoggerKey>();

    /**
     * This method passes logger data to the c++
     */
    
	private native static void enableLogger(String component, String eventGroup, int maxLevel, XQELogger logger);
	
	
	/**
	 * This method is called when resetting the logging file. It releases the currently enabled C++ loggers.
	 */
	
	native static void release();

    
	/**
	 * Make sure a C++ logger has been enabled for this Java logger
	 */
	public static void enableLogger(XQELogger logger) {
        // Only pass it over if cpp logging is enabled and there is actually something to see.
        if (!XQELog.isCppLoggingEnabled() || logger.getLogLevel() == LogLevel.NONE) {
            // Nothing is recorded, so a later call can still enable this logger once its level is
            // no longer NONE.
            return;
        }
	        // The key is always built with LogLevel.ERROR, so loggers that differ only by level
	        // count as the same entry and the native side is called only once for them.
	        XQELoggerKey key = new XQELoggerKey(logger.getService(), logger.getComponent(), logger.getEventGroup(), LogLevel.ERROR);
	        // The check, the native call and the add all run under one lock, so two threads cannot
	        // both enable the same key.
	        synchronized (ENABLED_LOGGERS) {
	            if (ENABLED_LOGGERS.contains(key)) {
	                return;
	            }
	            // The level reaches the native side as its enum ordinal, so reordering LogLevel
	            // constants changes the value C++ receives.
	            enableLogger(logger.getComponent(), logger.getEventGroup(), logger.getLogLevel().ordinal(), logger);
	            ENABLED_LOGGERS.add(key);
	        }
    }

    /**
	 * When the log file changes, C++ needs to resync to this log file.
	 * It re-enables the same loggers that were enabled past
	 */
    
    static void enableAllLoggers() {
            if (!XQELog.isCppLoggingEnabled()) {
                return;
            }
            
            // The native loggers are released before anything is re-enabled, even when no Java
            // loggers are recorded.
            release();
            
            if (ENABLED_LOGGERS.isEmpty()) {
                // Nothing to do.
                return;
            }
            List<XQELoggerKey> loggersList = null;
            // The list is copied and cleared under the lock, so each key can be enabled again and
            // re-added by enableLogger(XQELogger) below.
            synchronized (ENABLED_LOGGERS) {
                loggersList = new LinkedList<XQELoggerKey>(ENABLED_LOGGERS);
                ENABLED_LOGGERS.clear();
            }
            
            
            // The loop runs outside the lock because enableLogger(XQELogger) takes the same lock
            // itself.
            for (XQELoggerKey args : loggersList) {
                // Get the loggers with the same parameters as were used to enable the c++
            	ServiceEnumeration service = args.getService();
            	String component = args.getComponent();
            	String eventGroup = args.getEventGroup();
                // Fetches the current logger for the key; if its level is now NONE, it is not
                // re-enabled and drops out of the recorded list.
                XQELogger logger = XQELog.getLogger(service,component,eventGroup, LogLevel.ERROR);
                enableLogger(logger);
            }
    }
	
	
}

package com.norbevia.cdms.ds.siebel.sdb;

import com.norbevia.cdms.ds.logger.LoggerFactory;

/**
 * SDBLoggerModule used to pass it's logger instance to all it's dependent
 * classes including SDBConnection, SDBResultSet etc.
 *
 */
public class SDBLoggerModule {

    /**
     * Null until setLoggerFactory is called; no synchronization, so it should be set before any
     * class takes its static logger.
     */
    private static LoggerFactory factory = null;
    private static LoggerFactory defaultFactory = new SDBDefaultLoggerFactory();


    /**
     * Set the logger factory instance in SDBLoggerModule
     * @param f a reference to LoggerFactory
     */
    public static void setLoggerFactory(LoggerFactory f) {
        factory = f;
    }

    /**
     * Gets the logger factory from SDBLoggerModule. If logger factory is not
     * set in SDBLoggerModule, an instance of LoggerFactory which logs to
     * console is used.
     * @return reference to the Logger factory in SDBLoggerModule
     */
    public static LoggerFactory getLoggerFactory() {
        if(factory == null) {
            // Classes that take their logger in a static initializer keep this console factory
            // even if another factory is set later.
            return defaultFactory;
        } else {
            return factory;
        }
    }

    /**
     * Has no effect.
     */
    public void turnOffLogging() {}

    /**
     * Has no effect.
     */
    public void turnOnLogging() {}
}

package com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client.log;

import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client.AggregateAdvisorClient;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *	This class makes the java.util.logging.Logger class a singleton. This class is used so that
 *	log handlers can be installed during execution of the application and they are always used.
 */
public final class AggregateAdvisorClientLogger
{
    //the singleton instance of the class
    private static AggregateAdvisorClientLogger singleInstance = new AggregateAdvisorClientLogger();
    
    /**
     * Shared by every caller of the singleton; it is the named logger for AggregateAdvisorClient,
     * so level and handler changes affect all code logging through that name.
     */
    private Logger logger;
    
    /**
     * The only handler this class installed, kept so the next setHandler call can remove it; null
     * means none is installed.
     */
    private Handler handler;
    
    // This is a singleton class, use getSingleInstance()
    public static AggregateAdvisorClientLogger getSingleInstance()
    {
        return singleInstance;
    }
    
    private AggregateAdvisorClientLogger()
    {
        //get the java.util.logger with the same name as the AggregateAdvisorClient class
        this.logger = Logger.getLogger(AggregateAdvisorClient.class.getName());
        
        //set the default logging level so that nothing is logged, the caller can change it via setLevel()
        this.logger.setLevel(Level.OFF);
        
        //the log messages will be displayed twice if you log to both the console and a file at the same time.
        //this is because the logger being used inherits handlers from the root, global logger. To make sure
        //only the neccessary handler is used, the root logger is disabled.
        this.logger.setUseParentHandlers(false);
    }
    
    public void setLevel(Level newLevel)
    {
        logger.setLevel(newLevel);
    }
    
    /**
     * Synchronized so that two concurrent calls cannot both remove the same old handler and leave
     * two handlers attached. Passing null removes the current handler without adding one.
     */
    public synchronized void setHandler(Handler theHandler)
    {
        //if there's already a handler set, remove it.
        if (handler != null)
            logger.removeHandler(handler);
        
        //only add the handler to the logger if it's not null, a null indicates that no logging is supposed to occur
        handler = theHandler;
        if (handler != null)
            logger.addHandler(handler);
    }
    
    /**
     * Lets callers skip building an expensive message when the level would discard it; with the
     * default OFF level this returns false for every normal level.
     */
    public boolean isLogging(Level lvl)
    {
        return logger.isLoggable(lvl);
    }

    public void log(Level level, String logMessage)
    {
        logger.log(level, logMessage);
    }
    
    public void log(Level level, String logMessage, Throwable thrown)
    {
        logger.log(level, logMessage, thrown);
    }
}

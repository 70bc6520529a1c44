package com.norbevia.xqe.data.providers.relational.jdbc;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.usage.UsageTrackingService;
import com.norbevia.xqe.util.usage.indicators.IUsageIndicator;
import com.norbevia.xqe.util.usage.indicators.UsageIndicatorCategory;
import com.norbevia.xqe.util.usage.indicators.UsageIndicatorType;

/**
 * Logger used in the JDBC data provider. 
 * 
 * 
 */
public class JDBCLog
{
    private static final LogLevel JDBC_DEFAULT_LOG_LEVEL = LogLevel.INFO;
	/**
     * 
     * @return the logger for the this class.
     */
    public static XQELogger getLogger()
    {
        // Every call asks XQELog for the logger rather than holding it, so all methods here see
        // the current level settings.
        return XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "JDBC", JDBC_DEFAULT_LOG_LEVEL);
    }

    public static XQELogger getLogger(LogLevel logLevel)
    {
        return XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "JDBC", logLevel);
    }

	 /**
     * Checks if the given level is currently enabled for the logger associated with this class. 
     * 
     * @return true if the level is enabled, otherwise false. 
     */
    
    public static boolean isOn(LogLevel logLevel)
    {
        if(JDBCLog.getLogger().isOn(logLevel))
        {
            return true;
        }
        
        return false;
    }

	 /**
     * Checks if any logging is currently enabled for the logger associated with this class. 
     * 
     * @return false if all levels are disabled, otherwise true. 
     */
    
    public static boolean isOn()
    {
    	if(JDBCLog.getLogger().isOn())
        {
            return true;
        }
        
        return false;
    }


    public static void log(String formattedJDBCTime)
    {
        getLogger().log(formattedJDBCTime);
    }

    /**
     * Tracks the total amount of time spent accessing JDBC.
     */
    private static IUsageIndicator usageIndicatorJDBCTime = null;
    public static void incrementTimeSpentInJDBC(long time)
    {
        // Lazy initialisation without synchronisation; concurrent first calls may each fetch the
        // indicator, and the last assignment is the one kept.
        if (usageIndicatorJDBCTime == null)
        {
            IUsageIndicator indicator = UsageTrackingService.getIndicator(UsageIndicatorType.SIMPLE_INDICATOR, UsageIndicatorCategory.JDBC, "jdbcTime");
            usageIndicatorJDBCTime = indicator;
        }
        usageIndicatorJDBCTime.add(time);      
    }
    
}

package com.norbevia.xqe.data.providers.olap.sbwodp;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Static helpers that create and cache one logger per event group under the SBWODP component,
 * defaulting to ERROR.
 */
public class SBWODPLog
{
    // Cache of loggers keyed by event group, kept for the life of the class.
    private static Map<String, XQELogger> loggers = new ConcurrentHashMap<String, XQELogger>();

    private static final LogLevel SBWODP_DEFAULT_LOG_LEVEL = LogLevel.ERROR;
    private static final String SBWODP_DEV_EVENT_GROUP = "SBWODPDevEvent";

    /**
     * Statically get a logger for an event group
     *
     * @param eventGroup The Event Group
     * @return An XQE Logger for the event group
     */
    public static XQELogger getLogger(String eventGroup)
    {
        // Check and put are separate, so two threads may both create a logger for a new group; the
        // later put wins and both callers get a usable logger.
        if (!loggers.containsKey(eventGroup))
        {
            loggers.put(eventGroup, XQELog.getLogger(
                  ServiceEnumeration.XQEODP,
                  "SBWODP",
                  eventGroup,
                  SBWODP_DEFAULT_LOG_LEVEL));
        }

        // Returns from the map, so all callers after the put share one instance.
        return loggers.get(eventGroup);
    }

    /**
     * Statically determines if a logger is on for a specified event group and log level
     *
     * @param eventGroup The Event Group
     * @param logLevel The Level of logging
     * @return True if logger logs of the passed event group at the desired level. False if not.
     */
    public static Boolean isOn(String eventGroup, LogLevel logLevel)
    {
        // Creates and caches the logger on first use, so checking a level also registers the
        // group.
        return SBWODPLog.getLogger(eventGroup).isOn(logLevel);
    }

    /**
     * Statically determines if a logger is on for a specified event group
     *
     * @param eventGroup The Event Group
     * @return True if logger logs at all. False if not.
     */
    public static Boolean isOn(String eventGroup)
    {
        return SBWODPLog.getLogger(eventGroup).isOn();
    }
    /**
     * Statically get the logger for the SBWODP developer event group.
     *
     * @return The XQE Logger for the developer event group
     */
    public static XQELogger getLogger()
    {
        // Developer events share the cache under the SBWODPDevEvent group.
        return SBWODPLog.getLogger(SBWODP_DEV_EVENT_GROUP);
    }

    /**
     * Statically determines if the developer event group is on for SBWODP at any level
     *
     * @return True if logger logs at all. False if not.
     */
    public static Boolean isOn()
    {
        return SBWODPLog.getLogger(SBWODP_DEV_EVENT_GROUP).isOn();
    }

    /**
     * Statically determines if the developer event group logs at a specific level
     *
     * @param logLevel The Level of logging
     * @return True if logger logs at the passed level. False if not.
     */
    public static Boolean isOn(LogLevel logLevel)
    {
        return SBWODPLog.getLogger(SBWODP_DEV_EVENT_GROUP).isOn(logLevel);
    }
}

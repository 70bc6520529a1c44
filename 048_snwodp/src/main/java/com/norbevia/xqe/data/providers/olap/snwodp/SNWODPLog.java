/*
 * Caches one XQELogger per event group, created on first request with ERROR as the default level,
 * and answers whether a group logs at a given level. The overloads without a group use the
 * SNWODPDevEvent group.
 */
package com.norbevia.xqe.data.providers.olap.snwodp;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SNWODPLog {

    private static Map<String, XQELogger> loggers = new ConcurrentHashMap<String, XQELogger>();

    private static final LogLevel SNWODP_DEFAULT_LOG_LEVEL = LogLevel.ERROR;
    private static final String SNWODP_DEV_EVENT_GROUP = "SNWODPDevEvent";

    public static XQELogger getLogger(String eventGroup) {
        // Groups are matched by exact string, so "Function" and "function" would get separate
        // loggers.
        if (!loggers.containsKey(eventGroup))
            loggers.put(eventGroup, XQELog.getLogger(ServiceEnumeration.XQEODP,
                    "SNWODP", eventGroup, SNWODP_DEFAULT_LOG_LEVEL));
        return loggers.get(eventGroup);
    }

    public static Boolean isOn(String eventGroup, LogLevel logLevel) {
        XQELogger logger = getLogger(eventGroup);
        return logger.isOn(logLevel);
    }

    /**
     * Without a level, this reports the logger's own on/off state rather than a level check.
     */
    public static Boolean isOn(String eventGroup) {
        XQELogger logger = getLogger(eventGroup);
        return logger.isOn();
    }

    public static XQELogger getLogger() {
        return getLogger(SNWODP_DEV_EVENT_GROUP);
    }

    /**
     * Same as isOn(String) applied to the development event group.
     */
    public static Boolean isOn() {
        return getLogger(SNWODP_DEV_EVENT_GROUP).isOn();
    }

    public static Boolean isOn(LogLevel logLevel) {
        XQELogger logger = getLogger(SNWODP_DEV_EVENT_GROUP);
        return logger.isOn(logLevel);
    }

}

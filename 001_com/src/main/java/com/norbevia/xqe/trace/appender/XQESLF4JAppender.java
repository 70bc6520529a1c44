/*
 * Forwards log events to SLF4J, using one SLF4J logger per component and event group, named
 * "component.eventGroup" and cached in a concurrent map. Both addEvent and isOn get that logger
 * through getSLF4JLogger, so level checks and writes use the same logger. useAppenderIsOn returns
 * true, and commit has nothing to flush.
 */
package com.norbevia.xqe.trace.appender;

import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.logger.LogEvent;
import com.norbevia.xqe.util.Pair;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XQESLF4JAppender extends XQELogAppender {

    public XQESLF4JAppender(Parameters param) {
        super(param);
    }

    @Override
    public void addEvent(LogEvent event) {
        Logger slf4jLogger = getSLF4JLogger(event.getComponent(),
                event.getEventGroup());

        LogLevel logLevel = event.getLevel();
        // ERROR and CRITICAL both go to SLF4J error; a level not listed here falls out of the
        // switch and is not written.
        switch (logLevel) {
        case TRACE:
            slf4jLogger.trace(event.getLogMessage().getMessage());
            break;

        case INFO:
            slf4jLogger.info(event.getLogMessage().getMessage());
            break;

        case WARN:
            slf4jLogger.warn(event.getLogMessage().getMessage());
            break;

        case ERROR:
        case CRITICAL:
            slf4jLogger.error(event.getLogMessage().getMessage());
            break;
        }
    }

    @Override
    public void commit() {
    }

    @Override
    public boolean useAppenderIsOn() {
        return true;
    }

    @Override
    public boolean isOn(String component, String eventGrp, LogLevel logLevel) {
        Logger slf4jLogger = getSLF4JLogger(component, eventGrp);

        switch (logLevel) {
        case TRACE:
            // TRACE counts as on when SLF4J has either trace or debug enabled.
            return slf4jLogger.isTraceEnabled() || slf4jLogger.isDebugEnabled();

        case INFO:
            return slf4jLogger.isInfoEnabled();

        case WARN:
            return slf4jLogger.isWarnEnabled();

        case ERROR:
        case CRITICAL:
            return slf4jLogger.isErrorEnabled();
        }

        return false;
    }

    private Logger getSLF4JLogger(String component, String eventGroup) {
        Pair key = new Pair(component, eventGroup);

        Logger slf4jLogger = loggerCache.get(key);
        if (null == slf4jLogger) {
            slf4jLogger = LoggerFactory.getLogger(getLoggerName(component,
                    eventGroup));

            // If another thread cached a logger for the same key first, putIfAbsent returns it and
            // that one is used, so each key keeps one cached logger.
            Logger cachedLogger = loggerCache.putIfAbsent(key, slf4jLogger);
            if (null != cachedLogger) {
                return cachedLogger;
            }
        }

        return slf4jLogger;
    }

    private static String getLoggerName(String component, String eventGroup) {
        // The builder is sized to the exact result: "sql" and "plan" give "sql.plan", eight
        // characters. A null component or group throws here.
        return new StringBuilder(component.length() + eventGroup.length() + ".".length())
            .append(component)
            .append(".")
            .append(eventGroup)
            .toString();
    }

    private final ConcurrentMap<Pair, Logger> loggerCache = new ConcurrentHashMap<Pair, Logger>();

}

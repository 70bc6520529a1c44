package com.norbevia.indications;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Logs indications of one type under a logger name of the indication hierarchy
 * (see {@link LogIPFControl}).
 */
public class LogTypedLogger
{
    private static final ConcurrentHashMap<String, LogTypedLogger> LOGGERS = new ConcurrentHashMap<String, LogTypedLogger>();

    private final String name;
    private final Class<? extends LogIndication> type;

    private LogTypedLogger(String name, Class<? extends LogIndication> type)
    {
        this.name = name;
        this.type = type;
    }

    public static LogTypedLogger getInstance(String name, Class<? extends LogIndication> type)
    {
        return LOGGERS.computeIfAbsent(name + "\u0000" + type.getName(), k -> new LogTypedLogger(name, type));
    }

    /** Fetched on each use, so that loggers survive a stop and restart of logging. */
    private LogTypedLoggerLegacy logger()
    {
        return LogTypedLoggerLegacy.lookup(name);
    }

    public boolean isEnabled(int level)
    {
        return logger().isEnabled(level);
    }

    /**
     * Logs the indication at its own level; null is ignored.
     */
    public void log(LogIndication indication)
    {
        if (indication == null)
        {
            return;
        }
        LogTypedLoggerLegacy.check(type, indication);
        logger().logIndication(indication);
    }
}

package com.norbevia.indications;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggerFactory;
import org.apache.log4j.spi.LoggingEvent;

/**
 * A log4j logger of the indication hierarchy (see {@link LogIPFControl}) that logs indications
 * of one type (and its subtypes). Levels are the log4j level values.
 */
public class LogTypedLoggerLegacy extends Logger
{
    private static final String FQCN = LogTypedLoggerLegacy.class.getName();

    /**
     * Passed on each lookup, so names the hierarchy meets first become instances of this class.
     */
    private static final LoggerFactory FACTORY = new LoggerFactory() {
        public Logger makeNewLoggerInstance(String name)
        {
            return new LogTypedLoggerLegacy(name);
        }
    };

    private Class<? extends LogIndication> indicationType = LogIndication.class;

    protected LogTypedLoggerLegacy(String name)
    {
        super(name);
    }

    public static synchronized LogTypedLoggerLegacy getInstance(String name, Class<? extends LogIndication> type)
    {
        LogTypedLoggerLegacy logger = lookup(name);
        // Shared per name: the last caller sets the type that log checks against.
        logger.indicationType = type;
        return logger;
    }

    /** The logger of that name, whatever type it logs. */
    static LogTypedLoggerLegacy lookup(String name)
    {
        // The cast holds only while this factory or the configurator's makes every logger of the
        // hierarchy.
        return (LogTypedLoggerLegacy) LogIPFControl.hierarchy().getLogger(name, FACTORY);
    }

    static Level toLevel(int level)
    {
        // Values at or above OFF are off; other values that are no log4j level count as DEBUG,
        // e.g. 12345.
        return level >= Level.OFF_INT ? Level.OFF : Level.toLevel(level, Level.DEBUG);
    }

    /**
     * True when indications of that level are logged.
     */
    public boolean isEnabled(int level)
    {
        Level l = toLevel(level);
        // An OFF level is never logged, whatever the logger's threshold.
        return l != Level.OFF && isEnabledFor(l);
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
        check(indicationType, indication);
        logIndication(indication);
    }

    static void check(Class<? extends LogIndication> type, LogIndication indication)
    {
        if (!type.isInstance(indication))
        {
            throw new IllegalArgumentException("Logger logs " + type.getSimpleName()
                    + ", not " + indication.getClass().getSimpleName());
        }
    }

    void logIndication(LogIndication indication)
    {
        if (isEnabled(indication.getLevel()))
        {
            // FQCN marks where the caller's frame starts for location layouts; the indication is
            // the message.
            callAppenders(new LoggingEvent(FQCN, this, toLevel(indication.getLevel()), indication, null));
        }
    }
}

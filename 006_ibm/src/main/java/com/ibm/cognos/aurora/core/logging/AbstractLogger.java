package com.ibm.cognos.aurora.core.logging;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Answers the isXxxEnabled questions of {@link ILogger} from the levels of the three log4j
 * loggers a subclass provides. Audit events are written at FATAL (system), WARN (request),
 * INFO and DEBUG; a logger that is not set reports every level as disabled.
 */
public abstract class AbstractLogger implements ILogger
{
    protected abstract Logger getTraceLogger();

    protected abstract Logger getAuditLogger();

    protected abstract Logger getPerfLogger();

    /**
     * A null logger counts as disabled, so a subclass may leave any channel unset.
     */
    private static boolean isEnabled(Logger logger, Level level)
    {
        return logger != null && logger.isEnabledFor(level);
    }

    public boolean isAuditSystemEventEnabled()
    {
        // System events use FATAL, the highest level, so they stay on unless the audit logger is
        // off.
        return isEnabled(getAuditLogger(), Level.FATAL);
    }

    public boolean isAuditRequestEventEnabled()
    {
        // Request events use WARN: on at WARN or any finer threshold.
        return isEnabled(getAuditLogger(), Level.WARN);
    }

    public boolean isAuditInfoEventEnabled()
    {
        return isEnabled(getAuditLogger(), Level.INFO);
    }

    public boolean isAuditDebugEventEnabled()
    {
        return isEnabled(getAuditLogger(), Level.DEBUG);
    }

    public boolean isFatalEnabled()
    {
        return isEnabled(getTraceLogger(), Level.FATAL);
    }

    public boolean isErrorEnabled()
    {
        return isEnabled(getTraceLogger(), Level.ERROR);
    }

    public boolean isWarnEnabled()
    {
        return isEnabled(getTraceLogger(), Level.WARN);
    }

    public boolean isInfoEnabled()
    {
        return isEnabled(getTraceLogger(), Level.INFO);
    }

    public boolean isDebugEnabled()
    {
        return isEnabled(getTraceLogger(), Level.DEBUG);
    }

    public boolean isPerfDebugEnabled()
    {
        return isEnabled(getPerfLogger(), Level.DEBUG);
    }
}

/*
 * Implements every ILogger operation as a do-nothing, so code that needs a logger can run with
 * logging switched off. Each write method (audit, fatal, error, warn, info, debug, stopPerfDebug)
 * ignores its arguments. Each is...Enabled check answers false, and both startPerfDebug overloads
 * hand back null. The class has no fields, so no call depends on any earlier call or on which
 * instance is used.
 */
package com.ibm.cognos.aurora.core.logging.noop;

import com.ibm.cognos.aurora.core.logging.ILogger;
import com.ibm.cognos.aurora.core.logging.LogAction;
import com.ibm.cognos.aurora.core.logging.event.AuditLogBaseEvent;
import com.ibm.cognos.aurora.core.logging.event.AuditLogEvent;
import com.ibm.cognos.aurora.core.logging.event.PerfLogEvent;

/**
 * A no-op logger. This can be used to stub out logging.
 * This class is an {@link ILogger} with
 * all necessary routines duly implemented.
 * The implemented methods are either no-ops,
 * or perform some trivial get-method actions.
 */
public class NoOpLogger implements ILogger
{
	/**
	 * Takes no arguments and sets nothing, since the class has no fields to initialise.
	 */
	public NoOpLogger()
	{
	}

	/*
	 * @see com.ibm.cognos.aurora.core.logging.ILogger#auditSystemEvent(com.ibm.cognos.aurora.core.logging.event.AuditLogEvent)
	 */
    @Override
    public void auditSystemEvent(AuditLogEvent auditSystemEvent)
    {
    }

	/*
	 * @see com.ibm.cognos.aurora.core.logging.ILogger#auditRequestEvent(com.ibm.cognos.aurora.core.logging.event.AuditLogEvent)
	 */
    @Override
    public void auditRequestEvent(AuditLogEvent auditRequestEvent)
    {
    }

	/*
	 * @see com.ibm.cognos.aurora.core.logging.ILogger#auditInfoEvent(com.ibm.cognos.aurora.core.logging.event.AuditLogBaseEvent)
	 */
    @Override
    public void auditInfoEvent(AuditLogBaseEvent auditInfoEvent)
    {
    }

	/*
	 * @see com.ibm.cognos.aurora.core.logging.ILogger#auditDebugEvent(com.ibm.cognos.aurora.core.logging.event.AuditLogBaseEvent)
	 */
    @Override
    public void auditDebugEvent(AuditLogBaseEvent auditDebugEvent)
    {
    }

	/*
	 * @see com.ibm.cognos.aurora.core.logging.ILogger#isAuditSystemEventEnabled()
	 */
    @Override
    public boolean isAuditSystemEventEnabled()
    {
        // Reporting this as disabled lets callers that test the flag first skip building an
        // AuditLogEvent at all; auditSystemEvent would drop the event anyway.
        return false;
    }

	/*
	 * @see com.ibm.cognos.aurora.core.logging.ILogger#isAuditRequestEventEnabled()
	 */
    @Override
    public boolean isAuditRequestEventEnabled()
    {
        // False for request audits as well, so guarded calls to auditRequestEvent are skipped
        // before any event is built.
        return false;
    }

	/*
	 * @see com.ibm.cognos.aurora.core.logging.ILogger#isAuditInfoEventEnabled()
	 */
    @Override
    public boolean isAuditInfoEventEnabled()
    {
        // Info-level audit is reported off, consistent with auditInfoEvent discarding whatever it
        // is given.
        return false;
    }

	/*
	 * @see com.ibm.cognos.aurora.core.logging.ILogger#isAuditDebugEventEnabled()
	 */
    @Override
    public boolean isAuditDebugEventEnabled()
    {
        // Debug-level audit is reported off; auditDebugEvent would ignore the event regardless.
        return false;
    }

	/*
	 * @see com.ibm.cognos.aurora.core.logging.ILogger#fatal(com.ibm.cognos.aurora.core.logging.event.AuditLogEvent)
	 */
    @Override
    public void fatal(AuditLogEvent fatalAuditLogEvent)
    {
    }

	/*
	 * @see com.ibm.cognos.aurora.core.logging.ILogger#fatal(String, String)
	 */
    @Override
    public void fatal(String message, String methodName)
    {
    }

	/*
	 * @see com.ibm.cognos.aurora.core.logging.ILogger#fatal(String, String, Throwable)
	 */
    @Override
    public void fatal(String message, String methodName, Throwable ex)
    {
    }

	/*
	 * @see com.ibm.cognos.aurora.core.logging.ILogger#error(com.ibm.cognos.aurora.core.logging.event.AuditLogEvent)
	 */
    @Override
    public void error(AuditLogEvent errorAuditLogEvent)
    {
    }

	/*
	 * @see com.ibm.cognos.aurora.core.logging.ILogger#error(String, String)
	 */
    @Override
    public void error(String message, String methodName)
    {
    }

	/*
	 * @see com.ibm.cognos.aurora.core.logging.ILogger#error(String, String, Throwable)
	 */
    @Override
    public void error(String message, String methodName, Throwable ex)
    {
    }

	/*
	 * @see com.ibm.cognos.aurora.core.logging.ILogger#warn(String, String)
	 */
    @Override
    public void warn(String message, String methodName)
    {
    }

	/*
	 * @see com.ibm.cognos.aurora.core.logging.ILogger#warn(String, String, Throwable)
	 */
    @Override
    public void warn(String message, String methodName, Throwable ex)
    {
    }

	/*
	 * @see com.ibm.cognos.aurora.core.logging.ILogger#info(String, String)
	 */
    @Override
    public void info(String message, String methodName)
    {
    }

	/*
	 * @see com.ibm.cognos.aurora.core.logging.ILogger#info(String, String, Throwable)
	 */
    @Override
    public void info(String message, String methodName, Throwable ex)
    {
    }

	/*
	 * @see com.ibm.cognos.aurora.core.logging.ILogger#debug(String, String)
	 */
    @Override
    public void debug(String message, String methodName)
    {
    }

	/*
	 * @see com.ibm.cognos.aurora.core.logging.ILogger#debug(String, String, Throwable)
	 */
    @Override
    public void debug(String message, String methodName, Throwable ex)
    {
    }

	/*
	 * @see com.ibm.cognos.aurora.core.logging.ILogger#isFatalEnabled()
	 */
    @Override
    public boolean isFatalEnabled()
    {
        // This check and the four level checks after it all return false, so isXxxEnabled guards
        // around message formatting skip the formatting work entirely.
        return false;
    }

	/*
	 * @see com.ibm.cognos.aurora.core.logging.ILogger#isErrorEnabled()
	 */
    @Override
    public boolean isErrorEnabled()
    {
        return false;
    }

	/*
	 * @see com.ibm.cognos.aurora.core.logging.ILogger#isWarnEnabled()
	 */
    @Override
    public boolean isWarnEnabled()
    {
        return false;
    }

	/*
	 * @see com.ibm.cognos.aurora.core.logging.ILogger#isInfoEnabled()
	 */
    @Override
    public boolean isInfoEnabled()
    {
        return false;
    }

	/*
	 * @see com.ibm.cognos.aurora.core.logging.ILogger#isDebugEnabled()
	 */
    @Override
    public boolean isDebugEnabled()
    {
        return false;
    }

	/*
	 * @see com.ibm.cognos.aurora.core.logging.ILogger#isPerfDebugEnabled()
	 */
    @Override
    public boolean isPerfDebugEnabled()
    {
        // Perf debugging is reported off, so callers that check this first never reach
        // startPerfDebug.
        return false;
    }

	/*
	 * @see com.ibm.cognos.aurora.core.logging.ILogger#startPerfDebug(String, String, String)
	 */
    @Override
    public PerfLogEvent startPerfDebug(String className, String methodName, String message)
    {
        // Returns null instead of a PerfLogEvent. A caller that does not test isPerfDebugEnabled
        // first gets null here and must be ready to pass it back; stopPerfDebug in this class
        // accepts that because it ignores its arguments.
        return null;
    }

	/*
	 * @see com.ibm.cognos.aurora.core.logging.ILogger#startPerfDebug(String, String, String, com.ibm.cognos.aurora.core.logging.LogAction)
	 */
    @Override
    public PerfLogEvent startPerfDebug(String className, String methodName, String message, LogAction action)
    {
        // Same as the three-argument overload: the LogAction is ignored, no timing is started and
        // null is returned.
        return null;
    }

	/*
	 * @see com.ibm.cognos.aurora.core.logging.ILogger#stopPerfDebug(com.ibm.cognos.aurora.core.logging.event.PerfLogEvent, String)
	 */
    @Override
    public void stopPerfDebug(PerfLogEvent perfDebugEvent, String message)
    {
    }

	/*
	 * @see com.ibm.cognos.aurora.core.logging.ILogger#stopPerfDebug(com.ibm.cognos.aurora.core.logging.event.PerfLogEvent, String, com.ibm.cognos.aurora.core.logging.LogAction)
	 */
    @Override
    public void stopPerfDebug(PerfLogEvent perfDebugEvent, String message, LogAction action)
    {
    }
}

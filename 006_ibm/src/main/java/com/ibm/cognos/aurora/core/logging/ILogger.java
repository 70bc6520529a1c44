/*
 * Declares the logging contract: audit events, trace messages at five levels that carry the
 * calling method's name, and paired perf calls that bracket a measured step. Each channel has
 * isXxxEnabled checks; in AbstractLogger these come from log4j levels, and a missing logger
 * reports every level disabled.
 */
package com.ibm.cognos.aurora.core.logging;

import com.ibm.cognos.aurora.core.logging.event.AuditLogBaseEvent;
import com.ibm.cognos.aurora.core.logging.event.AuditLogEvent;
import com.ibm.cognos.aurora.core.logging.event.PerfLogEvent;

/**
 * A named logger with three channels: audit events, trace messages (fatal to debug) and
 * performance debug events that measure the span between a start and a stop call.
 */
public interface ILogger
{
    /**
     * System and request audits take a full AuditLogEvent; info and debug audits take only an
     * AuditLogBaseEvent.
     */
    void auditSystemEvent(AuditLogEvent auditSystemEvent);

    void auditRequestEvent(AuditLogEvent auditRequestEvent);

    void auditInfoEvent(AuditLogBaseEvent auditInfoEvent);

    void auditDebugEvent(AuditLogBaseEvent auditDebugEvent);

    boolean isAuditSystemEventEnabled();

    boolean isAuditRequestEventEnabled();

    boolean isAuditInfoEventEnabled();

    boolean isAuditDebugEventEnabled();

    void fatal(AuditLogEvent fatalAuditLogEvent);

    void fatal(String message, String methodName);

    void fatal(String message, String methodName, Throwable ex);

    void error(AuditLogEvent errorAuditLogEvent);

    void error(String message, String methodName);

    void error(String message, String methodName, Throwable ex);

    void warn(String message, String methodName);

    void warn(String message, String methodName, Throwable ex);

    void info(String message, String methodName);

    void info(String message, String methodName, Throwable ex);

    void debug(String message, String methodName);

    void debug(String message, String methodName, Throwable ex);

    boolean isFatalEnabled();

    boolean isErrorEnabled();

    boolean isWarnEnabled();

    boolean isInfoEnabled();

    boolean isDebugEnabled();

    boolean isPerfDebugEnabled();

    /**
     * Returns the event to pass to stopPerfDebug; the action overloads record which step, START to
     * RETURN, the call marks.
     */
    PerfLogEvent startPerfDebug(String className, String methodName, String message);

    PerfLogEvent startPerfDebug(String className, String methodName, String message, LogAction action);

    void stopPerfDebug(PerfLogEvent perfDebugEvent, String message);

    void stopPerfDebug(PerfLogEvent perfDebugEvent, String message, LogAction action);
}

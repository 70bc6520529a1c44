/*
 * Sends log calls to three log4j loggers: trace, audit and performance. Each must be set through
 * its setter before use, and every public call first checks an enabled flag from the base class.
 * Error and fatal calls write a FAILURE audit event and then a trace event whose message starts
 * with the level, e.g. "[ERROR] disk full". Warn, info and debug calls write trace events only.
 * startPerfDebug logs an event with resource counters on and returns it; stopPerfDebug turns the
 * counters off and logs the same object again.
 */
package com.ibm.cognos.aurora.core.logging.log4j;

import com.ibm.cognos.aurora.core.logging.AbstractLogger;
import com.ibm.cognos.aurora.core.logging.ILogger;
import com.ibm.cognos.aurora.core.logging.LogAction;
import com.ibm.cognos.aurora.core.logging.LogEventHelper;
import com.ibm.cognos.aurora.core.logging.event.AuditLogBaseEvent;
import com.ibm.cognos.aurora.core.logging.event.AuditLogEvent;
import com.ibm.cognos.aurora.core.logging.event.PerfLogEvent;

import java.io.Serializable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Log4jLogger extends AbstractLogger implements ILogger, Serializable {

	/**
	 * These fields are null until set, and the logging methods use them directly, so each must be
	 * set before any call that passes its enabled check.
	 */
	private Logger traceLogger = null;
	private Logger auditLogger = null;
	private Logger perfLogger = null;

	private static final long serialVersionUID = 3866752473115466369L;

	@Override
	protected Logger getTraceLogger() {
		return traceLogger;
	}

	protected void setTraceLogger(Logger traceLogger) {
		this.traceLogger = traceLogger;
	}

	@Override
	protected Logger getAuditLogger() {
		return auditLogger;
	}

	protected void setAuditLogger(Logger auditLogger) {
		this.auditLogger = auditLogger;
	}

	@Override
	protected Logger getPerfLogger() {
		return perfLogger;
	}

	protected void setPerfLogger(Logger perfLogger) {
		this.perfLogger = perfLogger;
	}

	/**
	 * System audit events go out at FATAL and request events at WARN, so the audit logger's level
	 * decides which kinds are written. Null events are dropped.
	 */
	@Override
	public void auditSystemEvent(AuditLogEvent event) {
		if (isAuditSystemEventEnabled() && event != null) {
			auditLogger.log(Level.FATAL, event);
		}
	}

	@Override
	public void auditRequestEvent(AuditLogEvent event) {
		if (isAuditRequestEventEnabled() && event != null) {
			auditLogger.log(Level.WARN, event);
		}
	}

	@Override
	public void auditInfoEvent(AuditLogBaseEvent event) {
		if (isAuditInfoEventEnabled() && event != null) {
			auditLogger.log(Level.INFO, event);
		}
	}

	@Override
	public void auditDebugEvent(AuditLogBaseEvent event) {
		if (isAuditDebugEventEnabled() && event != null) {
			auditLogger.log(Level.DEBUG, event);
		}
	}

	/**
	 * The audit step does not depend on the fatal flag because auditSystemEvent has its own check.
	 * The trace copy takes the audit event's session, request and object type.
	 */
	@Override
	public void fatal(AuditLogEvent event) {
		auditSystemEvent(event);

		if (isFatalEnabled() && event != null) {
			traceLogger.log(Level.FATAL,
					LogEventHelper.createTraceLogEvent(event, Level.FATAL));
		}
	}

	/**
	 * The audit event gets Operation.UNKNOWN and uses the traced object as its path. The trace
	 * message is "[FATAL] " plus the message, or just the prefix if the message is null.
	 */
	@Override
	public void fatal(String errorMessage, String tracedObject) {
		auditSystemEvent(LogEventHelper.createAuditLogEvent4Error(errorMessage,
				tracedObject));

		if (isFatalEnabled()) {
			traceLogger.log(Level.FATAL, LogEventHelper.createTraceLogEvent(
					errorMessage, tracedObject, Level.FATAL));
		}
	}

	/**
	 * The audit log data holds the stack trace text. The trace message is the prefixed message, a
	 * line separator, then the stack trace. A null throwable adds neither.
	 */
	@Override
	public void fatal(String errorMessage, String tracedObject, Throwable t) {
		auditSystemEvent(LogEventHelper.createAuditLogEvent4Error(errorMessage,
				tracedObject, t));

		if (isFatalEnabled()) {
			traceLogger.log(Level.FATAL, LogEventHelper.createTraceLogEvent(
					errorMessage, tracedObject, t, Level.FATAL));
		}
	}

	/**
	 * The trace goes out at ERROR, but the audit side still goes through auditSystemEvent and so
	 * is logged at FATAL.
	 */
	@Override
	public void error(AuditLogEvent event) {
		auditSystemEvent(event);

		if (isErrorEnabled() && event != null) {
			traceLogger.log(Level.ERROR,
					LogEventHelper.createTraceLogEvent(event, Level.ERROR));
		}
	}

	@Override
	public void error(String errorMessage, String tracedObject) {
		auditSystemEvent(LogEventHelper.createAuditLogEvent4Error(errorMessage,
				tracedObject));

		if (isErrorEnabled()) {
			traceLogger.log(Level.ERROR, LogEventHelper.createTraceLogEvent(
					errorMessage, tracedObject, Level.ERROR));
		}
	}

	@Override
	public void error(String errorMessage, String tracedObject, Throwable t) {
		auditSystemEvent(LogEventHelper.createAuditLogEvent4Error(errorMessage,
				tracedObject, t));

		if (isErrorEnabled()) {
			traceLogger.log(Level.ERROR, LogEventHelper.createTraceLogEvent(
					errorMessage, tracedObject, t, Level.ERROR));
		}
	}

	/**
	 * No audit event is made at warn level or below.
	 */
	@Override
	public void warn(String message, String tracedObject) {
		if (isWarnEnabled()) {
			traceLogger.log(Level.WARN, LogEventHelper.createTraceLogEvent(
					message, tracedObject, Level.WARN));
		}
	}

	@Override
	public void warn(String message, String tracedObject, Throwable t) {
		if (isWarnEnabled()) {
			traceLogger.log(Level.WARN, LogEventHelper.createTraceLogEvent(
					message, tracedObject, t, Level.WARN));
		}
	}

	@Override
	public void info(String message, String tracedObject) {
		if (isInfoEnabled()) {
			traceLogger.log(Level.INFO, LogEventHelper.createTraceLogEvent(
					message, tracedObject, Level.INFO));
		}
	}

	@Override
	public void info(String message, String tracedObject, Throwable t) {
		if (isInfoEnabled()) {
			traceLogger.log(Level.INFO, LogEventHelper.createTraceLogEvent(
					message, tracedObject, t, Level.INFO));
		}
	}

	@Override
	public void debug(String message, String tracedObject) {
		if (isDebugEnabled()) {
			traceLogger.log(Level.DEBUG, LogEventHelper.createTraceLogEvent(
					message, tracedObject, Level.DEBUG));
		}
	}

	@Override
	public void debug(String message, String tracedObject, Throwable t) {
		if (isDebugEnabled()) {
			traceLogger.log(Level.DEBUG, LogEventHelper.createTraceLogEvent(
					message, tracedObject, t, Level.DEBUG));
		}
	}

	@Override
	public PerfLogEvent startPerfDebug(String className, String methodName,
			String startMessage) {
		return startPerfDebug(className, methodName, startMessage,
				LogAction.START);
	}

	/**
	 * Returns null when perf debug is off, and stopPerfDebug returns at once for null, so callers
	 * can pass the result straight through. The counter set takes the perf logger's name.
	 */
	@Override
	public PerfLogEvent startPerfDebug(String className, String methodName,
			String startMessage, LogAction action) {
		if (isPerfDebugEnabled()) {

			ResourceCounterSet rcs = new ResourceCounterSet(getPerfLogger()
					.getName(), null);
			Log4jPerfLogEvent event = new Log4jPerfLogEvent(className,
					methodName, rcs);
			event.enableResourceCounter();
			event.setMessage(startMessage);
			event.setAction(action.name());
			perfLogger.log(Level.DEBUG, event);

			return event;
		}
		return null;
	}

	@Override
	public void stopPerfDebug(PerfLogEvent perfLogEvent, String stopMessage) {
		stopPerfDebug(perfLogEvent, stopMessage, LogAction.FINISH);
	}

	/**
	 * Only events that report isLog4jPerfLogEvent are cast and logged. Counting stops before the
	 * second log with the stop message and action.
	 */
	@Override
	public void stopPerfDebug(PerfLogEvent perfLogEvent, String stopMessage,
			LogAction action) {
		if (perfLogEvent == null) {
			return;
		}
		if (isPerfDebugEnabled() && perfLogEvent.isLog4jPerfLogEvent()) {
			Log4jPerfLogEvent event = (Log4jPerfLogEvent) perfLogEvent;
			event.disableResourceCounter();
			event.setMessage(stopMessage);
			event.setAction(action.name());
			perfLogger.log(Level.DEBUG, event);
		}
	}
}

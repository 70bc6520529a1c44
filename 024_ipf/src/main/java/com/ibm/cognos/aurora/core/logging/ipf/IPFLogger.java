package com.ibm.cognos.aurora.core.logging.ipf;

import com.norbevia.cclcorej.util.CCLResourceCounterSet;
import com.norbevia.indications.LogAuditAccessIndication;
import com.norbevia.indications.LogAuditIndication;
import com.norbevia.indications.LogIndication;
import com.norbevia.indications.LogPerfIndication;
import com.norbevia.indications.LogTraceIndication;
import com.norbevia.indications.LogTypedLoggerLegacy;
import com.ibm.cognos.aurora.core.logging.AbstractLogger;
import com.ibm.cognos.aurora.core.logging.ILogger;
import com.ibm.cognos.aurora.core.logging.LogAction;
import com.ibm.cognos.aurora.core.logging.LogEventHelper;
import com.ibm.cognos.aurora.core.logging.event.AuditLogBaseEvent;
import com.ibm.cognos.aurora.core.logging.event.AuditLogEvent;
import com.ibm.cognos.aurora.core.logging.event.BaseLogEvent;
import com.ibm.cognos.aurora.core.logging.event.PerfLogEvent;
import com.ibm.cognos.aurora.core.logging.event.TraceLogEvent;

import java.io.Serializable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Routes audit, trace and perf events to three typed loggers that the factory injects; they stay
 * null until the setters run, so logging before that throws.
 */
public class IPFLogger extends AbstractLogger implements ILogger, Serializable {

    private LogTypedLoggerLegacy traceLogger = null;
    private LogTypedLoggerLegacy   auditLogger = null;
    private LogTypedLoggerLegacy   perfLogger = null;

    protected Logger getTraceLogger() {
        return traceLogger;
    }

    protected void setTraceLogger(LogTypedLoggerLegacy traceLogger) {
        this.traceLogger = traceLogger;
    }

    protected Logger getAuditLogger() {
        return auditLogger;
    }

    protected void setAuditLogger(LogTypedLoggerLegacy auditLogger) {
        this.auditLogger = auditLogger;
    }

    protected Logger getPerfLogger() {
        return perfLogger;
    }

    protected void setPerfLogger(LogTypedLoggerLegacy perfLogger) {
        this.perfLogger = perfLogger;
    }


    /**
     * This method will log an audit system event as an audit access indication.
     *
     * @param event
     */
    public void auditSystemEvent(AuditLogEvent event) {
        if ((isAuditSystemEventEnabled()) && (event != null)){
            // System events use level 50000, the highest audit level here, the same value fatal
            // traces use.
            auditLogger.log(createAuditAccessIndication(event, 50000));
        }
    }
    
    /**
     * This method will log an audit request event as an audit access indication.
     * 
     * @param event
     */
    public void auditRequestEvent(AuditLogEvent event) {
        if ((isAuditRequestEventEnabled() ) && (event != null)){
            // Request events use level 30000, between the info and system audit levels.
            auditLogger.log(createAuditAccessIndication(event, 30000));
        }
    }

    /**
     * 
     * This method will log an audit Message.
     * 
     * Type INFO
     * 
     * @param event      
     */
    public void auditInfoEvent(AuditLogBaseEvent event) {
        if ((isAuditInfoEventEnabled() ) && (event != null)){
            auditLogger.log(createAuditIndication(event, 20000));
        }
    } 
    /**
     * This method will log an audit Message.
     * 
     * Type DEBUG
     * 
     * @param event      
     */
    public void auditDebugEvent(AuditLogBaseEvent event) {
        if ((isAuditDebugEventEnabled() ) && (event != null)){
            auditLogger.log(createAuditIndication(event, 10000));
        }
    }  
    
// **************************************************************************
// * TRACES *****************************************************************
// **************************************************************************
    
	/**
	 * Used to write a Fatal error to the logging framework
	 * @param event
	 */
	public void fatal(AuditLogEvent event) {
		// Fatal and error overloads always pass through the audit system check first, so one call
		// can produce both an audit indication and a trace indication.
		auditSystemEvent(event);
		if ((isFatalEnabled() ) && (event != null)){
			// Trace levels run from 10000 for debug to 50000 for fatal in steps of 10000, matching
			// the audit level numbers.
			traceLogger.log(createTraceIndication(LogEventHelper.createTraceLogEvent(event, Level.FATAL),50000));
		}
	}
	
	/**
	 * Used to write a Fatal error to the logging framework
	 * @param errorMessage
	 * @param tracedObject
	 */
	public void fatal(String errorMessage, String tracedObject) {
		// No null check is needed on the strings here; the audit event is built from them even
		// when the trace level is off.
		auditSystemEvent(LogEventHelper.createAuditLogEvent4Error(errorMessage,tracedObject));

		if (isFatalEnabled() ) {
			traceLogger.log(createTraceIndication(LogEventHelper.createTraceLogEvent(errorMessage, tracedObject, Level.FATAL),50000));
		}
	}

	/**
	 * Used to write a Fatal error to the logging framework
	 * @param message
	 * @param tracedObject
	 * @param t
	 */
	public void fatal(String message, String tracedObject, Throwable t) {
		auditSystemEvent(LogEventHelper.createAuditLogEvent4Error(message, tracedObject, t));
		if (isFatalEnabled()) {
			traceLogger.log(createTraceIndication(LogEventHelper.createTraceLogEvent(message, tracedObject, t, Level.FATAL),50000));
		}
	}
	
	/**
	 * Used to write an Error to the logging framework
	 * @param event
	 */
	public void error(AuditLogEvent event) {
		auditSystemEvent(event);
		if ((isErrorEnabled() ) && (event != null)){
			traceLogger.log(createTraceIndication(LogEventHelper.createTraceLogEvent(event, Level.ERROR),40000));
		}
	}
	
	/**
	 * Used to write an Error to the logging framework
	 * @param errorMessage
	 * @param tracedObject
	 */
	public void error(String errorMessage, String tracedObject) {
		auditSystemEvent(LogEventHelper.createAuditLogEvent4Error(errorMessage,tracedObject));

		if (isErrorEnabled() ) {
			traceLogger.log(createTraceIndication(LogEventHelper.createTraceLogEvent(errorMessage, tracedObject, Level.ERROR),40000));
		}
	}
	
	/**
	 * Used to write an Error to the logging framework
	 * @param message
	 * @param tracedObject
	 * @param t
	 */
	public void error(String message, String tracedObject, Throwable t) {
		auditSystemEvent(LogEventHelper.createAuditLogEvent4Error(message, tracedObject, t));
		if (isErrorEnabled()) {
			traceLogger.log(createTraceIndication(LogEventHelper.createTraceLogEvent(message, tracedObject, t, Level.ERROR),40000));
		}
	}
	
	/**
	 * Used to write a Warn to the logging framework
	 * @param message
	 * @param tracedObject
	 */
	public void warn(String message, String tracedObject) {
		// Warn, info and debug only trace; unlike error and fatal they never write an audit event.
		if (isWarnEnabled()) {
			traceLogger.log(createTraceIndication(LogEventHelper.createTraceLogEvent(message, tracedObject,  Level.WARN),30000));
		}
	}
	
	/**
	 * Used to write a Warn to the logging framework
	 * @param message
	 * @param tracedObject
	 * @param t
	 */
	public void warn(String message, String tracedObject, Throwable t) {
		if (isWarnEnabled()) {
			traceLogger.log(createTraceIndication(LogEventHelper.createTraceLogEvent(message, tracedObject, t, Level.WARN),30000));
		}
	}
	
	/**
	 * Used to write an Info  to the logging framework
	 * @param message
	 * @param tracedObject
	 */
	public void info(String message, String tracedObject) {
		if (isInfoEnabled()) {
			traceLogger.log(createTraceIndication(LogEventHelper.createTraceLogEvent(message, tracedObject, Level.INFO),20000));
		}
	}
	
	/**
	 * Used to write an Info to the logging framework
	 * @param message
	 * @param tracedObject
	 * @param t
	 */
	public void info(String message, String tracedObject, Throwable t) {
		if (isInfoEnabled()) {
			traceLogger.log(createTraceIndication(LogEventHelper.createTraceLogEvent(message, tracedObject, t, Level.INFO),20000));
		}
	}
	
	/**
	 * Used to write a Debug  to the logging framework
	 * @param message
	 * @param tracedObject
	 */
	public void debug(String message, String tracedObject) {
		if (isDebugEnabled()) {
			traceLogger.log(createTraceIndication(LogEventHelper.createTraceLogEvent(message, tracedObject, Level.DEBUG),10000));
		}
	}
	
	/**
	 * Used to write a Debug  to the logging framework
	 * @param message
	 * @param tracedObject
	 * @param t
	 */
	public void debug(String message, String tracedObject, Throwable t) {
		if (isDebugEnabled()) {
			traceLogger.log(createTraceIndication(LogEventHelper.createTraceLogEvent(message, tracedObject, t, Level.DEBUG),10000));
		}
	}
    // **************************************************************************
    // * IPF Specific utilities *************************************************
    // **************************************************************************
	
	 private LogTraceIndication createTraceIndication(TraceLogEvent event, int level) {
	        // Null in gives null out; callers pass the result straight to log, so a null event
	        // would be handed to the logger.
	        if (event == null) {
	            return null;
	        }
	        // Every indication this class creates uses the same component name and the value 5000.
	        LogTraceIndication tind = new LogTraceIndication("ATHENA", 5000);
	        tind.setLevel(level);
	        setBaseIndications(event, level, tind);
	        tind.setMessage(event.getMessage());
	        tind.setObject(event.getTracedObject());
	        // All trace indications carry the fixed action code 11.
	        tind.setAction((byte)11);
	        return tind;
	    }
	 
	    private LogAuditAccessIndication createAuditAccessIndication(AuditLogEvent event, int level) {
	        if (event == null) {
	            return null;
	        }
	        LogAuditAccessIndication aind = new LogAuditAccessIndication("ATHENA", 5000);
	        // Fill in the common audit fields
	        setBaseIndications(event, level, aind);
	        setBaseAuditIndications(event, aind);
	        // Now the AuditAccess Data
	        aind.setObjectPath(event.getObjectPath());
	        // Object type and status must be non-null on the event, since their names are read
	        // without a check.
	        aind.setObjectType(event.getObjectType().getName());
	        aind.setStatus(event.getStatus().getName());
	        aind.setErrorMessage(event.getMessage());
	        return aind;

	    }
	    /**
	     * Copies the level and session, request and subrequest identifiers shared by every
	     * indication type.
	     */
	    private void setBaseIndications(BaseLogEvent event, int level, LogIndication aind) {
	        // Fill in the common audit fields
	        aind.setLevel(level);
	        aind.setSessionID(event.getSessionID());
	        aind.setRequestID(event.getRequestID());
	        aind.setSubRequestID(event.getSubRequestID());
	        
	    }
	    /**
	     * Create and fill in an audit indication with an AuditLogBaseEvent
	     * 
	     * @param event the event from which the indication info will be taken
	     * @param level log level
	     * @return the filled in indication, or null if event is null
	     */
	    private LogAuditIndication createAuditIndication(AuditLogBaseEvent event, int level) {
	        if (event == null) {
	            return null;
	        }
	        LogAuditIndication aind = new LogAuditIndication("ATHENA", 5000);
	        // Fill in the common audit fields
	        setBaseIndications(event, level, aind);
	        setBaseAuditIndications(event, aind);
	        return aind;

	    }
	    private void setBaseAuditIndications(AuditLogBaseEvent event, LogAuditIndication aind) {
	        // Operation and log data must be non-null; both are dereferenced without a check.
	        aind.setOperation(event.getOperation().getName());
	        aind.setLogData(event.getLogData().toString());
	        
	    }
	    public PerfLogEvent startPerfDebug(String className, String methodName, String startMessage) {
	        return startPerfDebug(className, methodName, startMessage, LogAction.START);
	    }
	    
	    /**
	     * Returns null when perf debug is off; stopPerfDebug accepts that null, so callers can
	     * pair start and stop without checking.
	     */
	    public PerfLogEvent startPerfDebug(String className, String methodName, String startMessage, LogAction action) {
	        if (isPerfDebugEnabled()) {
	            // The counter set is named after the perf logger and is shared by the event and
	            // the indication, so both read the same counters.
	            CCLResourceCounterSet rcs = new CCLResourceCounterSet(getPerfLogger().getName(), null);
	            IPFPerfLogEvent event = new IPFPerfLogEvent(className, methodName, rcs);
	            event.enableResourceCounter();
	            LogPerfIndication perfInd = new LogPerfIndication("ATHENA", 5000, rcs);
	            perfInd.setLevel(10000);
	            perfInd.setClassId(className);
	            perfInd.setMethodId(methodName);
	            perfInd.setLogData(startMessage);
	            perfInd.setStatus(action.name());
	            // The start indication is logged now and kept on the event so the stop call can
	            // reuse and log it again with new data and status.
	            perfLogger.log(perfInd);
	            event.setPerfIndication(perfInd);
	            return event;
	        } 
	        return null;
	    }

	    /**
	     * @param perfLogEvent -- perf event logged by the start Method
	     * @param stopMessage
	     */
	    public void stopPerfDebug(PerfLogEvent perfLogEvent, String stopMessage) {
	        stopPerfDebug(perfLogEvent, stopMessage, LogAction.FINISH) ;
	    }

	    public void stopPerfDebug(PerfLogEvent perfLogEvent, String stopMessage, LogAction action) {
	        if (perfLogEvent == null) {
	            return;
	        }
	        // Events from other logger implementations are ignored here because only IPF events
	        // carry a counter set and indication.
	        if (isPerfDebugEnabled() && perfLogEvent.isIPFPerfLogEvent()) {
	            IPFPerfLogEvent ipfRCS = (IPFPerfLogEvent) perfLogEvent;
	            // Counters are disabled before the indication is logged, so the logged figures
	            // cover only the span between start and stop.
	            ipfRCS.disableResourceCounter();
	            LogPerfIndication perfInd = ipfRCS.getPerfIndication();
	            if (perfInd != null) {
	                perfInd.setLogData(stopMessage);
	                perfInd.setStatus(action.name());
	                perfLogger.log(perfInd);
	            }
	        } 
	    }
	 
	 private static final long serialVersionUID = -3383242948400195017L;
}

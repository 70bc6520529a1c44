package com.ibm.cognos.aurora.core.logging;

import com.ibm.cognos.aurora.core.logging.event.AuditLogEvent;
import com.ibm.cognos.aurora.core.logging.event.TraceLogEvent;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.log4j.Level;

/**
 * Helper class to create logging's event objects.
 * 
 */
public class LogEventHelper {
    /**
     * Separator of object.
     */
    public static final String OBJ_SEPARATOR = "::";
    private static final String SPACE = " ";
    private static final String LEFT = "[";
    private static final String RIGHT = "]";

    /**
     * Creates a start service event.
     * 
     * @param objType
     * @param status
     * @return
     */
    public static AuditLogEvent createStartServiceEvent(ObjectType objType, Status status) {
        return createAuditSystemBasicEvent(objType, status, Operation.STARTSERVICE);
    }

    /**
     * Creates a stop service event.
     * 
     * @param objType
     * @param status
     * @return
     */
    public static AuditLogEvent createStopServiceEvent(ObjectType objType, Status status) {
        return createAuditSystemBasicEvent(objType, status, Operation.STOPSERVICE);
    }

    /**
     * Creates an audit system basic event.
     * 
     * @param objType
     * @param status
     * @param operation
     * @return
     */
    public static AuditLogEvent createAuditSystemBasicEvent(ObjectType objType,
                                                               Status status,
                                                               Operation operation) {
        AuditLogEvent event = new AuditLogEvent();
        event.setObjectType(objType);
        event.setStatus(status);
        event.setOperation(operation);
        return event;
    }

    /**
     * Creates an audit event for an error occurred.
     * 
     * @param errorMessage
     * @param tracedObject
     * @return
     */
    public static AuditLogEvent createAuditLogEvent4Error(String errorMessage, String tracedObject) {
        // With no operation given, the event is recorded with Operation.UNKNOWN.
        return createAuditLogEvent4Error(errorMessage, Operation.UNKNOWN, tracedObject);
    }

    /**
     * Creates an audit event for an error occurred.
     * 
     * @param errorMessage
     * @param operation
     * @param tracedObject
     * @return
     */
    public static AuditLogEvent createAuditLogEvent4Error(String errorMessage, Operation operation, String tracedObject) {
        AuditLogEvent event = new AuditLogEvent();
        event.setOperation(operation);
        // Error events are always marked FAILURE, whatever the caller's operation.
        event.setStatus(Status.FAILURE);
        event.setMessage(errorMessage);
        event.setObjectPath(tracedObject);

        return event;
    }

    /**
     * Creates an audit event for an error occurred.
     * 
     * @param errorMessage
     * @param operation
     * @param tracedObject
     * @param t
     * @return
     */
    public static AuditLogEvent createAuditLogEvent4Error(String errorMessage,
                                                            Operation operation,
                                                            String tracedObject,
                                                            Throwable t) {
        // Adds the thrown exception's stack trace as free-text log data. A null throwable gives
        // empty text.
        AuditLogEvent event = createAuditLogEvent4Error(errorMessage, operation, tracedObject);
        event.setLogData(LogDataHelper.createFreeTextLogData(getStackTrace(t)));

        return event;
    }

    /**
     * Creates an audit event for an error occurred.
     * 
     * @param errorMessage
     * @param tracedObject
     * @param t
     * @return
     */
    public static AuditLogEvent createAuditLogEvent4Error(String errorMessage,
                                                            String tracedObject,
                                                            Throwable t) {
        AuditLogEvent event = createAuditLogEvent4Error(errorMessage, Operation.UNKNOWN, tracedObject);
        event.setLogData(LogDataHelper.createFreeTextLogData(getStackTrace(t)));

        return event;
    }

    /**
     * Transforms an exception stack trace into a string.
     * 
     * @param t
     * @return
     */
    private static String getStackTrace(Throwable t) {
        if (t == null) {
            // A null throwable yields an empty string, so the error helpers and trace helpers can
            // pass t through without checking it first.
            return "";
        }
        StringWriter strWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(strWriter);
        t.printStackTrace(printWriter);
        // Closing the PrintWriter flushes the printed trace into the StringWriter before it is
        // read.
        printWriter.close();
        return strWriter.toString();
    }

    /**
     * Produces "[LEVEL] " for a non-null level, e.g. "[WARN] ", and an empty prefix for null, so
     * the message is then left unmarked.
     */
    private static String makeLevelPrefix(Level level) {
        if (level != null) {
            return new StringBuilder().append(LEFT).append(level.toString()).append(RIGHT).append(SPACE)
                    .toString();
        }
        return "";
    }

    /**
     * Creates Trace event
     * 
     * @param message
     * @param tracedObject
     * @return
     */
    public static TraceLogEvent createTraceLogEvent(String message, String tracedObject, Level level) {
        TraceLogEvent event = new TraceLogEvent();

        if (message == null) {
            // A null message becomes empty so the concatenation below never shows the word "null".
            message = "";
        }
        // The level prefix is placed inside the message text itself, so it shows up whatever
        // layout the trace appender uses.
        event.setMessage(makeLevelPrefix(level) + message);
        event.setTracedObject(tracedObject);

        return event;
    }

    /**
     * Creates Trace event
     * 
     * @param message
     * @param tracedObject
     * @param t
     * @return
     */
    public static TraceLogEvent createTraceLogEvent(String message,
                                                      String tracedObject,
                                                      Throwable t,
                                                      Level level) {
        TraceLogEvent event = new TraceLogEvent();
        if (message == null) {
            message = "";
        }

        StringBuilder sb = new StringBuilder();
        sb.append(makeLevelPrefix(level)).append(message);
        // The line separator is added only when there is a stack trace, so a message with no
        // throwable gets no trailing blank line.
        if (t != null) {
            sb.append(System.getProperty("line.separator"));
        }
        sb.append(getStackTrace(t));

        event.setMessage(sb.toString());
        event.setTracedObject(tracedObject);

        return event;
    }

    /**
     * Converts an audit event into a trace event that carries the same session, request and
     * sub-request IDs. A null audit event gives back an empty trace event. A non-null one must
     * have an object type and log data, because both are dereferenced here.
     */
    public static TraceLogEvent createTraceLogEvent(AuditLogEvent aEvent, Level level) {
        TraceLogEvent tEvent = new TraceLogEvent();
        if (aEvent != null) {
            tEvent.setSessionID(aEvent.getSessionID());
            tEvent.setRequestID(aEvent.getRequestID());
            tEvent.setSubRequestID(aEvent.getSubRequestID());
            tEvent.setTracedObject(aEvent.getObjectType().getName());
            // The message is the level prefix and the audit trace message, then the log data on
            // the following line.
            tEvent.setMessage(makeLevelPrefix(level) + aEvent.getTraceMessage()
                    + System.getProperty("line.separator") + aEvent.getLogData().toString());
        }
        return tEvent;
    }
}

/*
 * Holds one log entry: thread id, session id, level, component, event group, operation and
 * message, plus a timestamp taken at construction and a snapshot of the context attributes found
 * on the current thread's TraceContext chain. The constructor fills these and resolves the
 * attributes at once; callers may then set a file name and duration, or zero the timestamp for
 * repeatable output. toString renders it all as one tab-separated line.
 */
package com.norbevia.xqe.trace.logger;

import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.LoggingConstants;
import com.norbevia.xqe.trace.OperationEnum;
import com.norbevia.xqe.trace.TraceContext;
import com.norbevia.xqe.trace.message.LogMessage;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public class LogEvent
{
    private final long threadId;
    private final String camSessionId;
    private final String component;
    private final String eventGroup;
    private final LogLevel level;
    private final OperationEnum op;
    private final LogMessage message;
    private long timestamp;
    private String fileName;
    private long duration;
    /**
     * A TreeMap keeps keys sorted, so toString prints the attributes in key order and the output
     * is stable from run to run.
     */
    private Map<String, String> resolvedAttributes = new TreeMap<String, String>();

    /**
     * Sentinel for "no duration recorded"; every event starts with it until setDuration is called.
     */
    public static final long NULL_DURATION = -1;

    public LogEvent(long theThreadId,
                    String theCAMSessionId,
                    LogLevel theLevel,
                    String theComp,
                    String aEventGroup,
                    OperationEnum anOp,
                    LogMessage aMessage)
    {
        threadId = theThreadId;
        camSessionId = theCAMSessionId;
        level = theLevel;
        component = theComp;
        eventGroup = aEventGroup;
        op = anOp;
        message = aMessage;
        timestamp = System.currentTimeMillis();
        fileName = "";
        duration = NULL_DURATION;
        // Runs in the constructor so the snapshot reflects the TraceContext of the thread creating
        // the event, not of whoever formats it later.
        resolveContextAttributes();
    }

    public LogEvent(long theThreadId, String theCAMSessionId, LogLevel theLevel, String theComp,
                    String anEventGroup, LogMessage aMessage)
    {
        // The shorter constructor uses OperationEnum.DEFAULT as the operation.
        this(theThreadId, theCAMSessionId, theLevel, theComp, anEventGroup, OperationEnum.DEFAULT, aMessage);
    }

    public long getThreadId()
    {
        return threadId;
    }

    public LogLevel getLevel()
    {
        return level;
    }

    public String getComponent()
    {
        return component;
    }

    public String getEventGroup()
    {
        return eventGroup;
    }

    public LogMessage getLogMessage()
    {
        return message;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public void setFileName(String theFileName)
    {
        fileName = theFileName;
    }

    public String getFileName()
    {
        return fileName;
    }

    public void setDuration(long theDuration)
    {
        duration = theDuration;
    }

    public long getDuration()
    {
        return duration;
    }

    public void clearTimestamp()
    {
        // used to provide test mode, e.g. to be able to test logger
        // with gold file
        timestamp = 0;
    }

    public OperationEnum getOp()
    {
        return op;
    }

    public String getCAMSessionId()
    {
        return camSessionId;
    }

    @Override
    public String toString()
    {
        StringBuilder buffer = new StringBuilder();
        buffer.append(LoggingConstants.TIMESTAMP_FORMAT.format(new Date(timestamp)))
              .append("\tTID: ").append(threadId)
              .append("\tSID: ").append(camSessionId)
              .append("\tCOM: ").append(component)
              .append("\tEvG: ").append(eventGroup);

        // Attributes go between the event group and the message, as key=value pairs separated by
        // tabs.
        for (Map.Entry<String, String> entry : getContextAttributes().entrySet())
        {
            buffer.append('\t').append(entry.getKey()).append('=').append(entry.getValue());
        }

        buffer.append("\tMSG: ").append(message);

        return buffer.toString();
    }

    /*
     * Resolve the context attributes for this log event
     */
    private void resolveContextAttributes()
    {
        TraceContext context = TraceContext.get();

        if (null != context) {
            // contextId is taken only from the innermost context and is put first, so a context
            // attribute also named contextId never replaces it.
            resolvedAttributes.put("contextId",
                                   Long.toString(context.getContextId()));
            // Walks from the current context up to the root; the first value seen for a key wins,
            // so a child's value shadows its parent's. Example: child {a=1}, parent {a=2, b=3}
            // gives {a=1, b=3, contextId=...}.
            while (null != context) {
                // inherit (verbatim) any context attributes from this context which have not already been set
                Map<String, String> attributes = context.getAttributes();
                if (!attributes.isEmpty()) {
                    for (Map.Entry<String, String> entry : attributes.entrySet()) {
                        if (!resolvedAttributes.containsKey(entry.getKey())) {
                            resolvedAttributes.put(entry.getKey(), entry.getValue());
                        }
                    }
                }
                context = context.getParentContext();
            }
        }
    }

    public Map<String, String> getContextAttributes()
    {
        // Returns the live map rather than a copy, so any change a caller makes shows up in
        // toString.
        return resolvedAttributes;
    }

}

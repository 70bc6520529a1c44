/*
 * Writes each log event as one text line to the output channel of the RemoteTraceServer instance.
 * addEvent formats and writes at once rather than queuing, holding the writer's lock so lines from
 * different threads do not interleave; commit flushes under the same lock. The writer auto-flushes
 * on each println, as it is created with autoFlush set.
 */
package com.norbevia.xqe.trace.appender;

import com.norbevia.xqe.trace.LoggingConstants;
import com.norbevia.xqe.trace.logger.LogEvent;
import com.norbevia.xqe.trace.message.LogMessage;
import com.norbevia.xqe.trace.remote.server.RemoteTraceServer;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Map;

/**
 * Appender that writes log events to the remote trace server.
 *
 */
public class XQERemoteAppender extends XQELogAppender {

    private PrintWriter writer = null;

    /**
     * Argument order is component, event group, level, thread id and CAM session id; MessageFormat
     * formats the numeric thread id with the locale's number format.
     */
    private static final MessageFormat PREFIX_FORMAT = new MessageFormat(" {0} {1} {2} threadId={3} camSessionId={4} ");

    /**
     * Constructor.
     *
     * @param param    the parameter list.
     */
    public XQERemoteAppender(final Parameters param) {
        super(param);
        RemoteTraceServer traceServer = RemoteTraceServer.getInstance();
        writer = new PrintWriter(traceServer.getOutChannel().getOutputStream(), true);
        this.isInitialized = true;
    }

    @Override
    public void addEvent(final LogEvent anEvent) {
        try {
            synchronized (writer) {
                LogMessage logMessage = anEvent.getLogMessage();
                // Line layout: timestamp, prefix, each context attribute as key=value, then the
                // message in double quotes, for example <timestamp> comp grp INFO threadId=7
                // camSessionId=s1 requestId=r1 "text".
                writer.print(formatEvent(anEvent) + "\"");
                logMessage.writeMessage(writer);
                writer.println("\"");
            }
        } catch (Exception e) {
            // there is nowhere else to report this exception
            e.printStackTrace(writer);
        }
    }

    private static String formatEvent(final LogEvent event) {
        Object[] prefixArgs = {event.getComponent(), event.getEventGroup(), event.getLevel().name(), event.getThreadId(), event.getCAMSessionId()};

        StringBuilder buffer = new StringBuilder();

        buffer.append(LoggingConstants.TIMESTAMP_FORMAT.format(event.getTimestamp()));
        buffer.append(PREFIX_FORMAT.format(prefixArgs));

        Map<String, String> contextAttributes = event.getContextAttributes();

        for (Map.Entry<String, String> entry : contextAttributes.entrySet()) {
            buffer.append(entry.getKey()).append('=').append(entry.getValue()).append(' ');
        }

        return buffer.toString();
    }

    @Override
    public void commit() {
        synchronized (writer) {
            // Pushes out any text still buffered in the writer.
            writer.flush();
        }
    }
}

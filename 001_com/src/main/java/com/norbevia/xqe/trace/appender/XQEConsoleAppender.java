/*
 * Writes each log event as one line on standard output. The line holds a timestamp, then
 * component, group, level, thread id and CAM session id through a shared MessageFormat, then each
 * context attribute as key=value, then the quoted message. The writer flushes automatically on
 * println. Any exception raised while building the line is printed as a stack trace to the same
 * stream and is not thrown.
 */
package com.norbevia.xqe.trace.appender;

import com.norbevia.xqe.trace.LoggingConstants;
import com.norbevia.xqe.trace.logger.LogEvent;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Map;

/**
 * A basic console appender. This logs to stdout of the running
 * application.
 */
public class XQEConsoleAppender
    extends XQELogAppender {

    private PrintWriter writer;

    /**
     * Placeholder {3} gets the thread id boxed as a Long and formats it with the locale's digit
     * grouping, so in an English locale 12345 appears as 12,345.
     */
    private static final MessageFormat PREFIX_FORMAT = new MessageFormat(" {0} {1} {2} threadId={3} camSessionId={4} ");

    public XQEConsoleAppender(Parameters param) {
        super(param);
        writer = new PrintWriter(System.out, true);
        isInitialized = true;
    }

    @Override
    public void addEvent(LogEvent anEvent) {
        try {
            final StringBuilder message = new StringBuilder();

            message.append(formatEvent(anEvent));
            message.append("\"");
            message.append(anEvent.getLogMessage());
            message.append("\"");
            writer.println(message);
        } catch (Exception e) {
            e.printStackTrace(writer);
        }
    }


    /**
     * Formats a log event
     */
    private static String formatEvent (LogEvent event) {
        final Object[] prefixArgs = new Object[] {
                event.getComponent(),
                event.getEventGroup(),
                event.getLevel().name(),
                event.getThreadId(),
                event.getCAMSessionId()
            };

        final StringBuilder buffer = new StringBuilder();

        buffer.append(LoggingConstants.TIMESTAMP_FORMAT.format(event.getTimestamp()));
        buffer.append(PREFIX_FORMAT.format(prefixArgs));

        // Format the context attributes
        final Map<String, String> contextAttributes = event.getContextAttributes();

        // Pairs appear in the map's own iteration order. Each pair ends with a space, so the
        // opening quote added in addEvent is always set off from the prefix.
        for (Map.Entry<String, String> entry : contextAttributes.entrySet()) {
            buffer.append(entry.getKey()).append('=').append(entry.getValue()).append(' ');
        }

        return buffer.toString();
    }

    /**
     * Flushes the console writer.
     */
    public void commit() {
        writer.flush();
    }

}

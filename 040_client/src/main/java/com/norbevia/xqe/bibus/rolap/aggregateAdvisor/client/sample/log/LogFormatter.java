package com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client.sample.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * LogFormatter is used to format the log records.
 */
public class LogFormatter extends Formatter {
    /**
     * Date and time formatter
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss.SSS z");

    /**
     * Head and tail wrap all events in one root element, so the file is well-formed XML only after
     * the handler writes the tail on close.
     */
    public String getHead(Handler handler) { return "<log>\n"; }
    public String getTail(Handler handler) { return "</log>"; }

    /**
     * Format a log record
     * 
     * @param logRecord
     *            Log record to format
     * @return Formatted string of the log record
     */
    public String format(LogRecord logRecord) {
        String msg = getMessageThrowableString(logRecord);
        Level level = logRecord.getLevel();
        long millis = logRecord.getMillis();
        // The message sits in a CDATA section, so markup characters in it need no escaping; a
        // message that itself contains "]]>" would end the section early.
        return String.format("<event level=\"%s\" timestamp=\"%s\"><![CDATA[%s]]></event>%n", level, dateFormat.format(new Date(millis)), msg);
    }

    /**
     * Get the message and/or stack trace string of a log record
     * 
     * @param logRecord
     *            Log record to process
     * @return Message string
     */
    private static String getMessageThrowableString(LogRecord logRecord) {
        StringBuilder sb = new StringBuilder();

        // get the message from the log record
        String msg = logRecord.getMessage();
        if (msg != null) {
            sb.append(msg);
        }

        // check if the log record contains a stack trace
        Throwable throwable = logRecord.getThrown();
        // With neither a message nor a throwable the result is an empty string, never null.
        if (throwable != null) {
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            throwable.printStackTrace(printWriter);
            // Closing the PrintWriter flushes it, so the StringWriter holds the full trace before
            // it is read.
            printWriter.close();

            // append stack trace to message if necessary
            if (msg != null) {
                // The newline is added only when both a message and a stack trace exist, so
                // neither part gets a stray leading or trailing line break.
                sb.append("\n");
            }

            sb.append(stringWriter.toString());
        }

        return sb.toString();
    }
}

/*
 * Turns each log event into one CSV row for the file appender. The header names twelve columns.
 * formatPrefix fills the first eleven and ends with a comma, and writeLogMessage writes the
 * message as the quoted twelfth. The timestamp pattern itself contains commas, so one formatted
 * date fills the Date, Hr, Min, Sec and Ms columns. The close tag and suffix are empty, so nothing
 * follows the message on a row and nothing closes the file.
 */
package com.norbevia.xqe.trace.appender;

import com.norbevia.mfw4j.utilities.ThreadSafeDateFormat;
import com.norbevia.xqe.trace.logger.LogEvent;
import com.norbevia.xqe.trace.message.LogMessage;

import java.io.PrintWriter;

/**
 * File appender that writes XQE log events as comma separated values (.csv).
 **/

public class XQECSVAppender extends XQEFileAppender {

    private static final String EMPTY = "";
    private static final String COMMA = ",";

    /**
     * The commas inside the pattern split one timestamp into five columns: a year-month-day field,
     * then hour, minute, second and millisecond fields, matching the header order.
     */
    public static final ThreadSafeDateFormat TIMESTAMP_FORMAT = new ThreadSafeDateFormat("yyyyMMdd,HH,mm,ss,SSS");

    private static final String TITLE = "Component,Group,Level,Thread,Date,Hr,Min,Sec,Ms,Op,Duration,Message";


    public XQECSVAppender(Parameters param) {
        super(param);
    }

    @Override
    protected String getLogFileOpenTag() {
        return TITLE;
    }

    @Override
    protected String getLogFileCloseTag() {
        return EMPTY;
    }

    @Override
    protected String getFileExtension() {
        return ".csv";
    }

    protected String formatPrefix(LogEvent event, long durationInMilliseconds) {
        //[component,group,level,thread,date,hr,min,sec,ms,op,duration,]
        StringBuilder sb = new StringBuilder();

        sb.append(event.getComponent()).append(COMMA);
        sb.append(event.getEventGroup()).append(COMMA);
        sb.append(event.getLevel().name()).append(COMMA);
        sb.append(Long.toString(event.getThreadId())).append(COMMA);

        sb.append(TIMESTAMP_FORMAT.format(event.getTimestamp())).append(COMMA);

        sb.append(event.getOp().toString()).append(COMMA);
        // A negative duration leaves the column empty
        if (durationInMilliseconds >= 0) {
            sb.append(durationInMilliseconds);
        }
        sb.append(COMMA);
        return sb.toString();
    }

    protected String formatSuffix(LogEvent event) {
        return EMPTY;
    }

    protected void writeLogMessage(LogMessage msg, PrintWriter output ) {
        // Quote the message and escape embedded quotes by doubling them
        output.write("\"");
        // replaceAll takes a regex, but a lone quote has no special meaning there, so it matches
        // literally; for example, say "hi" is written as "say ""hi""".
        String strMsg = msg.getMessage();
        String result = strMsg.replaceAll("\"", "\"\"");
        output.write(result);
        output.write("\"");
    }

}

/*
 * Turns an indication into one log line; LogIPFControl registers this renderer in the indication
 * hierarchy, and LogIndication.toString calls it too. Common fields come first, then a branch on
 * the runtime class adds the audit, performance or trace fields, and the log data always ends the
 * line.
 */
package com.norbevia.indications;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.or.ObjectRenderer;

/**
 * Renders an indication as one tab-separated line: time, type, component/version, level,
 * thread, session, request, sub-request, operation, status, then the type's own fields and the
 * log data. Missing values are written as empty fields.
 */
public class LogIndicationRenderer implements ObjectRenderer
{
    public String doRender(Object obj)
    {
        if (!(obj instanceof LogIndication))
        {
            // Anything that is not an indication renders as String.valueOf gives it, so null
            // becomes "null".
            return String.valueOf(obj);
        }
        LogIndication ind = (LogIndication) obj;
        StringBuilder sb = new StringBuilder();
        // A new formatter on each call keeps concurrent renders apart, since SimpleDateFormat
        // holds state; it uses the default time zone.
        sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(ind.getTime())));
        field(sb, ind.getType());
        field(sb, ind.getComponent() + "/" + ind.getVersion());
        field(sb, Integer.toString(ind.getLevel()));
        field(sb, ind.getThreadID());
        field(sb, ind.getSessionID());
        field(sb, ind.getRequestID());
        field(sb, ind.getSubRequestID());
        field(sb, ind.getOperation());
        field(sb, ind.getStatus());
        // Access records are audit subclasses, so they take this branch too.
        if (ind instanceof LogAuditIndication)
        {
            LogAuditIndication audit = (LogAuditIndication) ind;
            field(sb, audit.getObjectType());
            field(sb, audit.getObjectPath());
            field(sb, audit.getMessage());
            field(sb, audit.getErrorMessage());
        }
        else if (ind instanceof LogPerfIndication)
        {
            LogPerfIndication perf = (LogPerfIndication) ind;
            field(sb, perf.getClassId());
            field(sb, perf.getMethodId());
            // Counters are read through toString when the line is rendered, not when the record
            // was made.
            field(sb, perf.getCounters() == null ? null : perf.getCounters().toString());
        }
        else if (ind instanceof LogTraceIndication)
        {
            field(sb, ((LogTraceIndication) ind).getErrorMessage());
        }
        field(sb, ind.getLogData());
        return sb.toString();
    }

    private static void field(StringBuilder sb, String value)
    {
        // The tab comes before each value, so a null leaves an empty column, e.g. a null session
        // gives two tabs in a row.
        sb.append('\t');
        if (value != null)
        {
            // One record per line.
            sb.append(value.replace('\t', ' ').replace('\n', ' ').replace('\r', ' '));
        }
    }
}

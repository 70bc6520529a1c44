/*
 * Builds a log that reads as one HTML page. A handler writes getHead once, then one format result
 * per record, then getTail, so the table is closed only when the tail is written. Logger names and
 * messages are escaped. The date and level are not.
 */
package com.ibm.datatools.dwe.log.formatter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * HTML records of a JDK backed DWE log: one table row per record (date, level, logger, message).
 */
public class JDKHTMLFormatter extends Formatter {

	public String getHead(Handler h) {
		return "<html><body><table border=\"1\"><tr><th>Time</th><th>Level</th><th>Logger</th><th>Message</th></tr>\n";
	}

	public String format(LogRecord record) {
		StringBuilder sb = new StringBuilder("<tr><td>");
		// A new SimpleDateFormat is made for each record because that class is not thread-safe,
		// and records may be formatted on several threads.
		sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(record.getMillis())));
		sb.append("</td><td>").append(record.getLevel().getName());
		sb.append("</td><td>").append(escape(record.getLoggerName()));
		// formatMessage fills {0}-style parameters and applies the record's resource bundle before
		// escaping, so inserted values are escaped too.
		sb.append("</td><td>").append(escape(formatMessage(record)));
		sb.append("</td></tr>\n");
		return sb.toString();
	}

	public String getTail(Handler h) {
		return "</table></body></html>\n";
	}

	private static String escape(String s) {
		if (s == null) {
			return "";
		}
		// & is replaced first so the & of the added &lt; and &gt; is not escaped again. For
		// example, a<b&c becomes a&lt;b&amp;c.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}

package com.ibm.datatools.dwe.log.formatter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Plain text records of a JDK backed DWE log: date, level, logger and message, one line each
 * (the thrown exception's stack follows when there is one).
 */
public class JDKTextFormatter extends Formatter {
	/**
	 * The platform separator, e.g. "\r\n" on Windows, so files read natively.
	 */
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");

	public String format(LogRecord record) {
		StringBuilder sb = new StringBuilder();
		sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(record.getMillis())));
		sb.append(' ').append(record.getLevel().getName());
		// A null logger name is written as "null".
		sb.append(' ').append(record.getLoggerName());
		sb.append(' ').append(formatMessage(record)).append(LINE_SEPARATOR);
		// The stack trace follows the message line, and its own lines end with the platform
		// separator.
		if (record.getThrown() != null) {
			java.io.StringWriter sw = new java.io.StringWriter();
			record.getThrown().printStackTrace(new java.io.PrintWriter(sw));
			sb.append(sw);
		}
		return sb.toString();
	}
}

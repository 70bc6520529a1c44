package com.ibm.datatools.dwe.jndiprovider.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The repository setup log: each line is appended to the log file with a time stamp and flushed.
 */
public class Log {
	private final PrintWriter out;

	public Log(String logFilePath) throws IOException {
		// Append mode keeps the lines of earlier runs. The text is UTF-8 whatever the platform
		// default.
		out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(logFilePath, true), StandardCharsets.UTF_8));
	}

	/**
	 * Synchronized so lines from several threads are never interleaved. The SimpleDateFormat is
	 * made per call because it is not thread-safe.
	 */
	public synchronized void println(String line) {
		out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + line);
		// Flushing each line puts it in the file at once.
		out.flush();
	}
}

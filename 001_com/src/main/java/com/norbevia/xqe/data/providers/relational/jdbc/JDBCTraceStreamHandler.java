/*
 * Writes JDBC trace log records to a file stream and flushes after every record, so each entry
 * reaches the file at once.
 */
package com.norbevia.xqe.data.providers.relational.jdbc;

import java.io.FileOutputStream;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

public class JDBCTraceStreamHandler extends StreamHandler 
{
	public JDBCTraceStreamHandler(FileOutputStream fStream,
			Formatter aFormatter) 
	{
		super(fStream, aFormatter);
	}
	 
	 @Override
	 public synchronized void publish(LogRecord record) 
	 {
	  super.publish(record);
	  super.flush();
	 }
}

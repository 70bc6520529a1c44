package com.ibm.datatools.services.log.impl;

import com.ibm.datatools.services.log.DSLogProperties;

import java.text.DateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * This is the JDK implementation class that formats the log messages
 * written to be written in a TEXT file
 *
 */
public class JDKTextFormatter extends Formatter {
	
	//the log properties
	private DSLogProperties logProperties = null;
	
	//holds the line separator from the system
	private String LINE_SEPARATOR = System.getProperty("line.separator");
	
	/**
	 * Overloaded constructor. The log properties are passed as parameter 
	 * so that the constructor can access the properties and set it
	 * @param logProperties
	 */
	public JDKTextFormatter(DSLogProperties logProperties)
	{
		this.logProperties = logProperties;
	}
	
	/**
	 * This method is used to format the plain text log messages (where the time stamp 
	 * is not printed for the text). It is used to keep the log message looking a bit legible.
	 * It achieves this by putting in blank spaces instead of the time stamp.
	 * @param record
	 * @return String of the formatted log message
	 */
	public String format(LogRecord record) {
		
		// get the parms information
		String mymessage = record.getMessage();
		String parms[] = (String []) record.getParameters();
		
		boolean printtime = true; //default is to print the time stamp

		// The same rule as the HTML formatter applies: only "0" in the first parameter drops the
		// time stamp.
		if (parms != null && parms.length > 0 && parms[0].equalsIgnoreCase("0"))
		{
			printtime = false;
		}

		// The time is always formatted, even when it is hidden, because its length decides how
		// many blanks replace it.
		String timestamp = getTime(record);
			
		if (printtime == false)
		{
			int len = timestamp.length(); //use the length of the timestamp
			
			// Create a string buffer that will be filled in with spaces we
			// know how wide it is.
			String blanks = new StringBuffer(len).toString();
			
			StringBuffer buf = new StringBuffer(len); //buffer will be filled with spaces and not timestamp
			buf.setLength(len);
			//populate buffer with spaces
			for (int i = 0; i < buf.length();i++)
			{
				buf.setCharAt(i,' ');
			}
			
			timestamp = buf.toString(); //timestamp is now a string of blanks
		}
		
		//component and sub component names
		String compStr = logProperties.getCompName() + " " + logProperties.getSubcompName();
		
		// Every entry ends with the platform line separator, so each record is exactly one line
		// unless the message itself holds line breaks.
		String result = compStr + "  " + timestamp + "   " + mymessage + LINE_SEPARATOR;

		return result;
	}

	/**
	 * This method gets the timestamp of the absolute data and time the record was created.
	 * @param record
	 * @return String of the date time
	 */
	private String getTime(LogRecord record) {
		
		// get the time stamp, format it according to the default system
		// locale
		
		Date logdate = new Date(record.getMillis());
		DateFormat dtf = DateFormat.getDateTimeInstance();
		String timestamp = dtf.format(logdate);
		
		return timestamp;
	}
}

package com.ibm.datatools.services.log.impl;

import com.ibm.datatools.services.log.DSLogProperties;

import java.text.DateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * This is the JDK implementation class to format the log messages in HTML format
 * It provides three different ways to format the log messages, severe, warnings 
 * and the rest (enclosed within a formatter and contains more detailed information).  
 */
public class JDKHTMLFormatter extends Formatter {

	/**
	 * The component and sub component names printed on every row come from these properties, so
	 * they must be non-null before format is called.
	 */
	private DSLogProperties logProperties = null; 
	
	/**
	 * This is the constructor that needs the log properties to be passed to it
	 * (contains the log level, log file path etc ...)
	 * @param logProperties
	 */
	public JDKHTMLFormatter(DSLogProperties logProperties)
	{
		this.logProperties = logProperties;
	}
	
	/**
	 * This is the method called to format log messages written to a log file 
	 * 
	 * @param record
	 * @return
	 * @see java.util.logging.Formatter#format(java.util.logging.LogRecord)
	 */
	public String format(LogRecord record) {
		
		// First dispatch to special format methods, severe and warning
		// messages.
		if (record.getLevel() == Level.SEVERE)
		{
			// Severe and warning records return before the parameters are read, so they always
			// carry a time stamp and never take a border or color.
			return formatSevere(record);
		}
		else if (record.getLevel() == Level.WARNING)
		{
			return formatWarning(record);
		}
		
		// the first parameter tells whether to print the time stamp or not
		// the second parameter is the color of row
		// the third parm in the parms array tells if its a single border or it
		// has to be in expanded form
		// get the parms information
		String parms[] = (String []) record.getParameters();
		
		boolean border = false; //default for the border needed to open in the details
		String color = ""; //default color for the expanded border
		boolean printtime = true; //default to whether to use the time stamp.
		
		// Only the text "0" (any case) in the first parameter turns the time stamp off; any other
		// value, including an empty string, keeps it. The cast above throws ClassCastException if
		// the parameters are not a String array.
		if (parms != null && parms.length > 0 && parms[0].equalsIgnoreCase("0"))
		{
			// Turn off the time stamp
			printtime = false;
		}
		
		// The color is taken verbatim, with no quoting or checking, and is only used when a border
		// is also requested.
		if (parms != null && parms.length > 1)
		{
			// Got a special color for the entry
			color = parms[1];
		}
		
		// A third parameter of any value sends the record to formatBorder, so the time stamp flag
		// from parms[0] is ignored there, as formatBorder always prints the time.
		if (parms != null && parms.length > 2)
		{
			// Force a border around when we have a special parameter
			// specified
			border = true;
			return formatBorder(record,border,color);
		}
						
		//--------Rest of the formatting will happen here -----------
		
		String mymessage = record.getMessage(); //accesses the message to be written in log
		
		String timestamp = ""; //default no time stamp
		if (printtime == true)
		{
			//Format the time stamp according to the default settings
			//for the system locale
			timestamp = getTime(record);
		}
		
		//the  component and sub component names from the logproperties
		String compStr = logProperties.getCompName() + " " + logProperties.getSubcompName();
		
		// The message is concatenated as is, so any HTML characters in it are written into the
		// page unescaped.
		String html = "<table width='100%'> <tr>"+"<td>"+compStr+"</td>"+
							  "<td>"+timestamp+"</td>"+"<td width='70%'>"+
						      mymessage+"</td>"+"</tr>"+"</table>"+"<p>";
		
		return html;
	}

	/**
	 * Get the timestamp of the date and time the record was created 
	 * @param record
	 * @return timestamp
	 */
	private String getTime(LogRecord record) {
		// A new DateFormat is built on each call because DateFormat instances are not thread safe;
		// the output follows the default locale, so its width can vary.
		Date logdate = new Date(record.getMillis());
		DateFormat dtf = DateFormat.getDateTimeInstance(); 
		String timestamp = dtf.format(logdate);
		return timestamp;
	}

	/**
	 * Format a severe message
	 * @param record
	 * @return HTML format of the severe error message
	 */
	private String formatSevere(LogRecord record) {
		
		String mymessage = record.getMessage();
		String timestamp = getTime(record);
		
		//the  component and sub component names from the logproperties
		String compStr = logProperties.getCompName() + " " + logProperties.getSubcompName();
		
		String html = "<table width='100%'><tr>"+"<td>"+compStr+"</td>"+
						"<td>"+timestamp+"</td>"+"<td width='70%'>"+
						"<b>"+"<font color="+"#FF0000>"+mymessage+"</font>"+"</b>"+"</td>"+
						"</tr>"+"</table>"+"<p>";
										
		return html;
	}

	/**
	 * Format a warning message 
	 * @param record
	 * @return HTML format of the warning message
	 */
	private String formatWarning(LogRecord record) {
		
		String mymessage = record.getMessage();
		String timestamp = getTime(record);
		
		//the  component and sub component names from the logproperties
		String compStr = logProperties.getCompName() + " " + logProperties.getSubcompName();
		
		String html = "<table width='100%'><tr>"+"<td>"+compStr+"</td>"+
							  "<td>"+timestamp+"</td>"+"<td width='70%'>"+
							  "<b>"+mymessage+"</b>"+"</td>"+"</tr>"+"</table>"+"<p>";
								
		return html;
	}

	/**
	 * Format and expand border. 
	 * @param record
	 * @param border
	 * @param color
	 * @return The HTML format of the bordered message
	 */
	private String formatBorder(LogRecord record, boolean border, String color) {
		
		String mymessage = record.getMessage();
		String timestamp = getTime(record);
		
		//the  component and sub component names from the logproperties
		String compStr = logProperties.getCompName() + " " + logProperties.getSubcompName();
		
		String html = "<table width='100%' ";
		
		// With an empty color no bgcolor attribute is written at all. For color "#00FF00" the
		// opening tag becomes "<table width='100%' bgcolor=#00FF00 border >".
		if (color.length() > 0)
		{
			html += "bgcolor=" + color;
		}
		
		if (border)
		{
			html += " border";
		}
		
		html += " " + "><tr>"+"<td>"+compStr+"</td>"+
		  "<td>"+timestamp+"</td>"+"<td width='70%'> <b> "+mymessage
		  +"</b> </td>"+"</tr>"+"</table>"+"<p>";
		
		
		return html;
	}
}

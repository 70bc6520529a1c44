package com.ibm.datatools.services.logViewer.impl;

import com.ibm.datatools.services.log.LogException;
import com.ibm.datatools.services.log.LogMessages;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that turns XML log records into LogRecord objects, optionally filtered by a message
 * prefix, and stops parsing once endNumber records are read.
 */
public class XMLLogViewerFileHandler extends DefaultHandler {

	List<LogRecord> content;
	private File file;
	
	int startNumber = 0;
	/**
	 * Record bounds are compared against a 1-based running count; endNumber -1 switches to
	 * counting only.
	 */
	int endNumber = 100;
	int recordNumber; // The record number of Complete log file
	int readNumber; // The read record number
	private StringBuffer tempValue = new StringBuffer();
	String logFilePath;
	String prefix;

	// Values of the record element currently being parsed
	
	private String date;

	private String millis;

	private String sequence;

	private String logger;

	private String level;

	private String classString;

	private String method;

	private String thread;

	private String message;

	private boolean justCount;
	
	private String CDATA_Prefix = "<![CDATA["; // This is the starting to specify CDATA for Log Message enclosure
	private String CDATA_Post = "]]>";
	
	// A null prefix means the messages are not filtered
	public XMLLogViewerFileHandler(String path, File logFile, String prefix) {
		this.file = logFile;
		this.logFilePath = path;
		this.prefix = prefix;
	}

	// set the start number of the records to read.
	public void setStartNumber(int start) {
		this.startNumber = start;
	}

	// set the end number. -1 means the records are only counted.
	public void setEndNumber(int end) {
		this.endNumber = end;
	}

	// Get total record number 
	public int getTotalRecordNumber() {
		return recordNumber;
	}

	// Get the actual being read list of LogRecord
	public List<LogRecord> getReadContent() {
		return content;
	}

	// Get the number of records actually read
	public int getReadNumber() {
		return readNumber;
	}


	public void setJustCount(boolean count) {
		this.justCount = count;
	}

	public void parseDocument() throws LogException {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// Counters and content are reset, so one handler can parse the same file again with new
		// bounds.
		recordNumber = 0;
		readNumber = 0;
		content = new ArrayList<LogRecord>();
		try {
			// External entities are not resolved while reading the log file
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser sp = spf.newSAXParser();
			XMLLogViewerFileHandler record = this;
			sp.parse(file, record);
		} catch (SAXParseException e) {
			// startElement throws this once enough records are read, so parsing
			// just stops here.
		} catch (SAXException se) {
			System.out.println("SAXException"); //$NON-NLS-1$
			se.printStackTrace();
			String[] args = new String[1];
			args[0] = this.logFilePath;
			String errMsg = LogMessages.getFormattedMessage(
					"ERROR.LOGVIEW_XML_PARSE_SAX", args);
			throw new LogException(errMsg, se);
		} catch (ParserConfigurationException pce) {
			String[] args = new String[1];
			args[0] = this.logFilePath;
			String errMsg = LogMessages.getFormattedMessage(
					"ERROR.LOGVIEW_XML_PARSE_PARSECONFIG", args);
			throw new LogException(errMsg, pce);
		} catch (IOException ie) {
			String[] args = new String[1];
			args[0] = this.logFilePath;
			String errMsg = LogMessages.getFormattedMessage(
					"ERROR.LOGVIEW_XML_PARSE_IO", args);
			throw new LogException(errMsg, ie);
		}
	}

	// Clear the tempVal when starting to read a new element in the xml file.
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		this.tempValue.setLength(0);
		// Without a prefix every record element is counted here; with one, only matching messages
		// are counted in checkMessage.
		if (qName.equalsIgnoreCase("record")) {
			if (endNumber == -1 || prefix == null)
				recordNumber++;
			logger = null;
			classString = null;
			method = null;
		}

		// Checked at each element start, so parsing stops at the first element after the limit is
		// reached.
		if (endNumber > -1 && readNumber >= endNumber) {
			throw new SAXParseException(null,null);
		}

	}

	// Get the value after read a xml element
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		boolean isTraverse = false;
		// In count-only mode nothing is collected, so field values are never stored.
		if (endNumber != -1) {
			if (prefix == null) {
				// recordNumber is already incremented for the current record, so the range is
				// inclusive at both ends.
				if (recordNumber < startNumber || recordNumber > endNumber) {
					isTraverse = false;
				} else {
					isTraverse = true;
				}
			} else {
				isTraverse = true;
			}
		}

		if (isTraverse) {
			
			String value = tempValue.toString();
			if (qName.equalsIgnoreCase("record")) {
				// Only records passing the prefix check are added to the List

				Level logLevel = Level.parse(level);
				if (message != null && logLevel != null && checkMessage(message)) {
					String msg = truncMessage(message);
					LogRecord logRecord = new LogRecord(logLevel, msg);
					logRecord.setMillis(Long.parseLong(millis));
					logRecord.setThreadID(Integer.parseInt(thread));
					logRecord.setLoggerName(logger);
					logRecord.setSequenceNumber(Long.parseLong(sequence));
					logRecord.setSourceClassName(classString);
					logRecord.setSourceMethodName(method);
					
					// readNumber counts only records added, which is what the stop check in
					// startElement compares against endNumber.
					content.add(logRecord);
					readNumber++;
				}

			} else if (qName.equalsIgnoreCase("date")) {
				date = value;
			} else if (qName.equalsIgnoreCase("millis")) {
				millis = value;
			} else if (qName.equalsIgnoreCase("sequence")) {
				sequence = value;
			} else if (qName.equalsIgnoreCase("logger")) {
				logger = value;
			} else if (qName.equalsIgnoreCase("level")) {
				level = value;
			} else if (qName.equalsIgnoreCase("class")) {
				classString = value;
			} else if (qName.equalsIgnoreCase("method")) {
				method = value;
			} else if (qName.equalsIgnoreCase("thread")) {
				thread = value;
			} else if (qName.equalsIgnoreCase("message")) {
				message = value;
			} else {
				System.out.println("Get unexpected qName: " + qName); //$NON-NLS-1$
			}
		}
	}

	public void characters(char ch[], int start, int length)
			throws SAXException {
		tempValue.append(ch, start, length);
	}

	/*
	 * Filters messages by prefix. A null prefix accepts every message.
	 * Otherwise messages containing the prefix are counted and accepted when
	 * they fall between startNumber and endNumber. With justCount set, an
	 * accepted message is only counted and false is returned.
	 */
	private boolean checkMessage(String message)
	{
		boolean condition = false;
		if ( prefix == null)
		{
			condition = true;
		}
		else
		{
			
			if (message.contains(prefix))	{
				// Matching messages are counted even outside the range, so the numbering follows
				// all matches in the file.
				recordNumber++;
				if (recordNumber < startNumber || recordNumber > endNumber)
				{}
				else {
					condition = true;
				}
			}
		}
		// Count-only mode counts an accepted message in readNumber but returns false so nothing is
		// built or added.
		if (condition && justCount) {
			readNumber++;
			condition = false;
		}
			
		return condition;
	}
	
	private String truncMessage(String msg)
	{
		String newMsg = null;
		newMsg = unwrapCDATAClause(msg);
		if (this.prefix == null) {
			return newMsg;
			
		}
		// Every occurrence of the prefix is removed from the message, not only a leading one.
		if ( newMsg.contains(prefix)) {
			String replacement = "";
			CharSequence target = prefix.subSequence(0,prefix.length());
			newMsg = newMsg.replace(target, replacement);
			
		}
		
		
		
		return newMsg;
	}
	
	//This method is used to extract the wrapped CDATA clause
	private String unwrapCDATAClause(String msg) {
		// Assumes a message starting with the CDATA opener also ends with "]]>"; the last three
		// characters are dropped either way.
		if (msg.startsWith(this.CDATA_Prefix)) {
			msg = msg.substring(this.CDATA_Prefix.length(),msg.length() - CDATA_Post.length());
		}
		return msg;	
	}
	
	// Prints the fields of the current record to the console
	private void displayLogRecord() {
		System.out.println("\n--------------- Display LogRecord------------------------- ");
		if (date != null) {
			System.out.println("date = " + date);
		} else {
			System.out.println("date is empty");
		}
		
	
		if (millis != null) {
			System.out.println("millis = " + millis);
		} else {
			System.out.println("millis is empty");
		}
	
	
		if (sequence != null) {
			System.out.println("sequence = " + sequence);
		} else {
			System.out.println("sequence is empty");
		}
	
	
		if (logger != null) {
			System.out.println("logger = " + logger);
		} else {
			System.out.println("logger is empty");
		}
	
	
		if (level != null) {
			System.out.println("level = " + level);
		} else {
			System.out.println("level is empty");
		}
	
	
		if (classString != null) {
			System.out.println("class = " + classString);
		} else {
			System.out.println("class is empty");
		}
	
	
		if (method != null) {
			System.out.println("method = " + method);
		} else {
			System.out.println("method is empty");
		}
	
	
		if (thread != null) {
			System.out.println("thread = " + thread);
		} else {
			System.out.println("thread is empty");
		}
	
	
		if (message != null) {
			System.out.println("message = " + message);
		} else {
			System.out.println("message is empty");
		}
	}
}

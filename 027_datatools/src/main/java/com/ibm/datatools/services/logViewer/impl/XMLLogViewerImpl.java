package com.ibm.datatools.services.logViewer.impl;

import com.ibm.datatools.services.log.LogException;
import com.ibm.datatools.services.log.LogMessages;
import com.ibm.datatools.services.logViewer.XMLLogViewer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.LogRecord;

/**
 * 
 * Implements a way to view all or a portion of a logging file that is saved in an XML format.
 * 
 */
public class XMLLogViewerImpl
				implements XMLLogViewer {
	private String logFilePath;		// log file path name
	private File logFile;
	private XMLLogViewerFileHandler handler;
	
	int totalRecordNumber = 0;		// total number of log records in the file
	/**
	 * Equals totalRecordNumber when no instance id is given; otherwise it is the count of records
	 * that carry the instance prefix. All range clamping uses this value.
	 */
	int totalInstanceRecordNumber = 0;  // total number of records of a given instance
	
	/**
	 * Stays null when no instance id is given, and null means no instance filtering.
	 */
	String prefix = null;
	
	/**
	 * Constructor for XMLLogViewerImpl
	 * @param filePathName the log file path name of the log file to be read
	 * @throws LogException
	 */
	public XMLLogViewerImpl(String filePathName) throws LogException {
		super();
		init(filePathName, null);
		// Set only after init returns, so it is still null while the file is checked and counted.
		logFilePath = filePathName;
	}
	
	/**
	 * Constructor for XMLLogViewerImpl
	 * @param filePathName the log file path name of the log file to be read
	 * @param instanceID the instance id of the log to be read
	 * @throws LogException
	 */
	public XMLLogViewerImpl(String filePathName, String instanceID) throws LogException {
		super();
		init(filePathName, instanceID);
		logFilePath = filePathName;
	}
	
	/**
	 * Order matters: the prefix must be built before the handler that receives it, and logFile
	 * must exist before the handler is constructed. Counting comes last because it parses through
	 * the handler.
	 */
	private void init(String filePath, String instanceID) throws LogException {
		if (instanceID != null) {
			// An instance id of "db1" gives the prefix "(db1)".
			prefix = "(" + instanceID + ")"; //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (filePath == null || filePath.equals("")) {								 //$NON-NLS-1$
			String errMsg = LogMessages.getFormattedMessage("ERROR.LOGVIEW_NO_FILE_NAME");	 //$NON-NLS-1$
			throw new LogException(errMsg, new Exception());
		}
		// Throws if the path is missing, is not a regular file, or cannot be read. Nothing is
		// parsed in those cases.
		createLogFile(filePath);		// creates a representation of the log file for verification
		// Makes sure logger.dtd sits beside the log, which the formatter's output refers to.
		checkDTDFile(filePath);
		
		handler = new XMLLogViewerFileHandler(filePath, logFile, prefix);
		
		setTotalNumberOfRecords();		// sets the total number of records in the file
	}

	/**
	 * Create a log file for verification.
	 * 
	 * @param filePath the log file path name
	 * @throws LogException
	 */
	private void createLogFile(String filePath) throws LogException {
		logFile = new File(filePath);
		if (!logFile.exists()) {
			String errMsg = LogMessages.getFormattedMessage("ERROR.LOGVIEW_FILE_NONEXIST", new String[]{filePath}); //$NON-NLS-1$ //$NON-NLS-2$
			throw new LogException(errMsg, new Exception());
		}
		if (!logFile.isFile()) {
			String errMsg = LogMessages.getFormattedMessage("ERROR.LOGVIEW_FILE_NOTFILE", new String[]{filePath}); //$NON-NLS-1$ //$NON-NLS-2$
			throw new LogException(errMsg, new Exception());
		}
		if (!logFile.canRead()) {
			String errMsg = LogMessages.getFormattedMessage("ERROR.LOGVIEW_FILE_NOTREAD", new String[]{filePath}); //$NON-NLS-1$ //$NON-NLS-2$
			throw new LogException(errMsg, new Exception());
		}
	}
	
	/**
	 * Checks to see if the dtd file exists, and if not, it creates it.
	 * @param filePath the log file's path
	 * @throws LogException
	 */
	private void checkDTDFile(String filePath) throws LogException {
		final String logDTDFileName = "logger.dtd"; //$NON-NLS-1$
		String dirPathName = null;
		String dtdFileName = logDTDFileName;
		String dtdFilePathName = null;
		File dtdFile = null;
		// Takes the directory part of the path, trying '/' first and then the platform separator.
		// For example, "/logs/app.xml" gives end 5, directory "/logs/" and DTD "/logs/logger.dtd".
		// With no separator, end is -1, the directory is "", and the DTD path is relative to the
		// working directory.
		int end = filePath.lastIndexOf("/"); //$NON-NLS-1$
		if (end == -1) {
			end = filePath.lastIndexOf(File.separator);
		}
		dirPathName = filePath.substring(0, end + 1);
		dtdFilePathName = dirPathName + dtdFileName;
		dtdFile = new File(dtdFilePathName);
		if (!dtdFile.exists()) {
			try {
				// If createNewFile returns false because the file appeared in the meantime,
				// nothing is written and the existing file is kept.
				boolean created = dtdFile.createNewFile();
				if (created) {
					BufferedWriter to = null;
					try {
						to = new BufferedWriter(new FileWriter(dtdFile));
						String buffer = "<!-- DTD used by the java.util.logging.XMLFormatter -->"; //$NON-NLS-1$
						to.write(buffer);
						to.newLine();
						buffer = "<!-- This provides an XML formatted log message. -->"; //$NON-NLS-1$
						to.write(buffer);
						to.newLine();
						buffer = "<!-- The document type is \"log\" which consists of a sequence of record elements -->"; //$NON-NLS-1$
						to.write(buffer);
						to.newLine();
						buffer = "<!ELEMENT log (record*)>"; //$NON-NLS-1$
						to.write(buffer);
						to.newLine();
						buffer = "<!-- Each logging call is described by a record element. -->"; //$NON-NLS-1$
						to.write(buffer);
						to.newLine();
						buffer = "<!ELEMENT record (date, millis, sequence, logger?, level, class?, method?, thread?, message, key?, catalog?, param*, exception?)>"; //$NON-NLS-1$
						to.write(buffer);
						to.newLine();
						buffer = "<!-- Date and time when LogRecord was created in ISO 8601 format -->"; //$NON-NLS-1$
						to.write(buffer);
						to.newLine();
						buffer = "<!ELEMENT date (#PCDATA)>"; //$NON-NLS-1$
						to.write(buffer);
						to.newLine();
						to.newLine();
						buffer = "<!-- Time when LogRecord was created in milliseconds since midnight January 1st, 1970, UTC. -->"; //$NON-NLS-1$
						to.write(buffer);
						to.newLine();
						buffer = "<!ELEMENT millis (#PCDATA)>"; //$NON-NLS-1$
						to.write(buffer);
						to.newLine();
						to.newLine();
						buffer = "<!-- Unique sequence number within source VM. -->"; //$NON-NLS-1$
						to.write(buffer);
						to.newLine();
						buffer = "<!ELEMENT sequence (#PCDATA)>"; //$NON-NLS-1$
						to.write(buffer);
						to.newLine();
						buffer = "<!-- Name of source Logger object. -->"; //$NON-NLS-1$
						to.write(buffer);
						to.newLine();
						buffer = "<!ELEMENT logger (#PCDATA)>"; //$NON-NLS-1$
						to.write(buffer);
						to.newLine();
						to.newLine();
						buffer = "<!-- Logging level, may be either one of the constant names from java.util.logging.Constants (such as \"SEVERE\" or \"WARNING\") or an integer value such as \"20\". -->"; //$NON-NLS-1$
						to.write(buffer);
						to.newLine();
						buffer = "<!ELEMENT level (#PCDATA)>"; //$NON-NLS-1$
						to.write(buffer);
						to.newLine();
						to.newLine();
						buffer = "<!-- Fully qualified name of class that issued logging call, e.g. \"javax.marsupial.Wombat\". -->"; //$NON-NLS-1$
						to.write(buffer);
						to.newLine();
						buffer = "<!ELEMENT class (#PCDATA)>"; //$NON-NLS-1$
						to.write(buffer);
						to.newLine();
						to.newLine();
						buffer = "<!-- Name of method that issued logging call. It may be either an unqualified method name such as \"fred\" or it may include argument type information in parenthesis, for example \"fred(int,String)\". -->"; //$NON-NLS-1$
						to.write(buffer);
						to.newLine();
						buffer = "<!ELEMENT method (#PCDATA)>"; //$NON-NLS-1$
						to.write(buffer);
						to.newLine();
						to.newLine();
						buffer = "<!-- Integer thread ID. -->"; //$NON-NLS-1$
						to.write(buffer);
						to.newLine();
						buffer = "<!ELEMENT thread (#PCDATA)>"; //$NON-NLS-1$
						to.write(buffer);
						to.newLine();
						to.newLine();
						buffer = "<!-- The message element contains the text string of a log message. -->"; //$NON-NLS-1$
						to.write(buffer);
						to.newLine();
						buffer = "<!ELEMENT message (#PCDATA)>"; //$NON-NLS-1$
						to.write(buffer);
						to.newLine();
						to.newLine();
						buffer = "<!-- If the message string was localized, the key element provides the original localization message key. -->"; //$NON-NLS-1$
						to.write(buffer);
						to.newLine();
						buffer = "<!ELEMENT key (#PCDATA)>"; //$NON-NLS-1$
						to.write(buffer);
						to.newLine();
						to.newLine();
						buffer = "<!-- If the message string was localized, the catalog element provides the logger's localization resource bundle name. -->"; //$NON-NLS-1$
						to.write(buffer);
						to.newLine();
						buffer = "<!ELEMENT catalog (#PCDATA)>"; //$NON-NLS-1$
						to.write(buffer);
						to.newLine();
						to.newLine();
						buffer = "<!-- If the message string was localized, each of the param elements provides the String value (obtained using Object.toString()) of the corresponding LogRecord parameter. -->"; //$NON-NLS-1$
						to.write(buffer);
						to.newLine();
						buffer = "<!ELEMENT param (#PCDATA)>"; //$NON-NLS-1$
						to.write(buffer);
						to.newLine();
						to.newLine();
						buffer = "<!-- An exception consists of an optional message string followed by a series of StackFrames. Exception elements are used for Java exceptions and other java Throwables. -->"; //$NON-NLS-1$
						to.write(buffer);
						to.newLine();
						buffer = "<!ELEMENT exception (message?, frame+)>"; //$NON-NLS-1$
						to.write(buffer);
						to.newLine();
						to.newLine();
						buffer = "<!-- A frame describes one line in a Throwable backtrace. -->"; //$NON-NLS-1$
						to.write(buffer);
						to.newLine();
						buffer = "<!ELEMENT frame (class, method, line?)>"; //$NON-NLS-1$
						to.write(buffer);
						to.newLine();
						to.newLine();
						buffer = "<!-- an integer line number within a class's source file. -->"; //$NON-NLS-1$
						to.write(buffer);
						to.newLine();
						buffer = "<!ELEMENT line (#PCDATA)>"; //$NON-NLS-1$
						to.write(buffer);
						to.newLine();
					} catch (Exception e) {
						String errMsg = LogMessages.getFormattedMessage("ERROR.LOGVIEW_DTD_WRITE_FAIL", new String[]{dtdFilePathName}); //$NON-NLS-1$ //$NON-NLS-2$
						throw new LogException(errMsg, e);
					} finally
					{
						// Close runs even after a write error. If close also fails, its exception
						// replaces the write error.
						if (to != null) {
							try {
								to.close();
							} catch (Exception e) {
								String errMsg = LogMessages.getFormattedMessage("ERROR.LOGVIEW_DTD_CLOSE_FAIL", new String[]{dtdFilePathName}); //$NON-NLS-1$ //$NON-NLS-2$
								throw new LogException(errMsg, e);
							}
						}
					}
				}
			} catch (Exception e) {
				String errMsg = LogMessages.getFormattedMessage("ERROR.LOGVIEW_DTD_CREATE_FAIL", new String[]{dtdFilePathName}); //$NON-NLS-1$ //$NON-NLS-2$
				throw new LogException(errMsg, e);
			}
		}
	}
	
	/**
	 * Read the first N records from the log file specified by the path.
	 * @param n The number of records that the user wants to read 
	 * @return  The records that the user requested
	 */
	public List<LogRecord> getFirstNRecords(int n) throws LogException {
		if (handler != null) {
			handler.setStartNumber(0);
			// Clamps to the instance count: with n = 50 and 20 matching records, end becomes 20.
			int end = n;
			if (end > totalInstanceRecordNumber) {
				end = totalInstanceRecordNumber;
			}
			handler.setEndNumber(end);
			
			handler.parseDocument();
			return handler.getReadContent();
		} else {
			String errMsg = LogMessages.getFormattedMessage("ERROR.LOGVIEW_XML_HANDLER_NONINIT"); //$NON-NLS-1$
			throw new LogException(errMsg, new Exception());
		}	
	}
	
	/**
	 * Read the last N records from a log file given the path of that file.
	 * @param n The number of records to read
	 * @return The last N records
	 */
	public List<LogRecord> getLastNRecords(int n) throws LogException {
		if (handler != null) {
			// With 10 records and n = 3, start is 8 and end is 10. When n exceeds the count, start
			// is clamped to 0, so the whole range is requested.
			int start = totalInstanceRecordNumber - n + 1;
			if (start < 0) {
				start = 0;
			}
			handler.setStartNumber(start);
			handler.setEndNumber(totalInstanceRecordNumber);
			
			handler.parseDocument();
			return handler.getReadContent();
		} else {
			String errMsg = LogMessages.getFormattedMessage("ERROR.LOGVIEW_XML_HANDLER_NONINIT"); //$NON-NLS-1$
			throw new LogException(errMsg, new Exception());
		}	
	}
	
	/**
	 * Read the records from the start record number to the end record number,
	 * if the start record number is below the total record number.
	 * @return The records in between 
	 */
	public List<LogRecord> getRecordsInBetween(int startRecord, int endRecord) throws LogException {
		if (handler != null) {
			// A start at or past the instance count returns a new empty list without parsing.
			// endRecord is passed through without being clamped.
			if (startRecord < totalInstanceRecordNumber) {
				handler.setStartNumber(startRecord);
				handler.setEndNumber(endRecord);
				
				handler.parseDocument();
				return handler.getReadContent();
			} else {
				return new ArrayList<LogRecord>();
			}
		} else {
			String errMsg = LogMessages.getFormattedMessage("ERROR.LOGVIEW_XML_HANDLER_NONINIT"); //$NON-NLS-1$
			throw new LogException(errMsg, new Exception());
		}	
	}
	
	
	/**
	 * Read the records from input record number.
	 * @return The records in between 
	 */
	public List<LogRecord> getRecordsFromRecordN(int recordNumber) throws LogException {
		if (handler != null) {
			// Reads from recordNumber up to the instance count. A number at or past the count
			// yields an empty list without parsing.
			if (recordNumber < totalInstanceRecordNumber) {
				handler.setStartNumber(recordNumber);
				handler.setEndNumber(totalInstanceRecordNumber);
				
				handler.parseDocument();
				return handler.getReadContent();
			} else {
				return new ArrayList<LogRecord>();
			}
		} else {
			String errMsg = LogMessages.getFormattedMessage("ERROR.LOGVIEW_XML_HANDLER_NONINIT"); //$NON-NLS-1$
			throw new LogException(errMsg, new Exception());
		}	
	}
	
	/**
	 * @return the total number of records in this log 
	 * @throws LogException 
	 */
	public long getTotalNumberOfRecords() throws LogException {
		// With an instance id this is the per-instance count, not the number of records in the
		// whole file.
		return totalInstanceRecordNumber;
	}
	
	/**
	 * set the total number of records in this log 
	 * @throws LogException 
	 */
	private void setTotalNumberOfRecords() throws LogException {
		// The first parse counts every record in the file. Both totals start out equal, so the
		// later getAllRecords call spans the whole file.
		if (handler != null) {
			handler.setStartNumber(0);
			handler.setEndNumber(-1);
			
			handler.parseDocument();
			totalRecordNumber = handler.getTotalRecordNumber();
			totalInstanceRecordNumber = totalRecordNumber;
			
			if (prefix != null) {
				// In count-only mode, getAllRecords is used only for its side effect on the read
				// number. Its returned list is ignored here.
				handler.setJustCount(true);
				getAllRecords();					// just counting number of records for a given instance
				totalInstanceRecordNumber = handler.getReadNumber();
				// Count-only mode is switched back off so later reads return content again. If
				// parsing throws, the flag stays set.
				handler.setJustCount(false);
				
			}
		} else {
			String errMsg = LogMessages.getFormattedMessage("ERROR.LOGVIEW_XML_HANDLER_NONINIT"); //$NON-NLS-1$
			throw new LogException(errMsg, new Exception());
		}	
	}
	
	/**
	 * Returns every record of the instance, or of the file when no instance id is given, by asking
	 * for the range 0 to the instance count.
	 */
	public List<LogRecord> getAllRecords() throws LogException {
		if (handler != null) {
			handler.setStartNumber(0);
			handler.setEndNumber(totalInstanceRecordNumber);
			
			handler.parseDocument();
			return handler.getReadContent();
		} else {
			String errMsg = LogMessages.getFormattedMessage("ERROR.LOGVIEW_XML_HANDLER_NONINIT"); //$NON-NLS-1$
			throw new LogException(errMsg, new Exception());
		}	
	}
	
	/**
	 * Opens a new stream on each call, and the caller owns it and must close it. It throws
	 * FileNotFoundException if the file has been removed since it was checked.
	 */
	public FileInputStream getInputStream() throws FileNotFoundException {
		FileInputStream input = new FileInputStream(logFile);
		return input;
	}

}

package com.ibm.datatools.services.logViewer;

import com.ibm.datatools.services.log.DSLogFormatType;
import com.ibm.datatools.services.log.DSLogProperties;
import com.ibm.datatools.services.log.LogException;
import com.ibm.datatools.services.log.LogMessages;
import com.ibm.datatools.services.logViewer.impl.LogFileRecordImpl;
import com.ibm.datatools.services.logViewer.impl.TEXTLogViewerImpl;
import com.ibm.datatools.services.logViewer.impl.XMLLogViewerImpl;

import java.io.File;

/**
 * This class contains a list of utility methods in order facilitate 
 * accessing different log file viewers that are part of this project
 */
public class LogViewerUtils {

	/**
	 * This method returns an Object of type TEXTLogViewer which can be used to
	 * read the contents of a plain text log file.
	 * @param logFilePath Path name of the log file.
	 * @return TEXTLogViewer.
	 * @throws LogException
	 */
	public static TEXTLogViewer getNewTEXTLogViewer(String logFilePath)
			throws LogException {
		return new TEXTLogViewerImpl(logFilePath);
	}

	/**
	 * This method returns an object of type XMLLogViewer which can be used to read
	 * the contents of an XML log file.
	 * @param logFilePath Path name of the log file.
	 * @return XMLLogViewer.
	 * @throws LogException
	 */
	public static XMLLogViewer getNewXMLLogViewer(String logFilePath)
			throws LogException {
		return new XMLLogViewerImpl(logFilePath);
	}

	/**
	 * This method returns an object of type XMLLogViewer, given an XML log file and 
	 * returns only the data pertaining to a particular instance ID. 
	 * @param logFilePath
	 * @param instanceID
	 * @return XMLLogViewer.
	 * @throws LogException
	 */
	public static XMLLogViewer getNewInstanceLogViewer(String logFilePath, String instanceID)
		throws LogException {
		
		// A null or empty instance ID is rejected before any file is opened.
		if (instanceID == null || instanceID.length() == 0)
		{
			String errMsg = LogMessages.getFormattedMessage("ERROR.LOGVIEW_XML_INSTID_EMPTY");
			throw new LogException(errMsg, new Exception());
		}
		
		return new XMLLogViewerImpl(logFilePath, instanceID);
	}
	
	/**
	 * This method returns an LogFileRecord type object.
	 * @param filePath
	 * @param format
	 * @param status
	 * @return LogFileRecord.
	 */
	public static LogFileRecord getLogFileRecord(String filePath, DSLogFormatType format,
				LogFileRecord.LogFileStatus status)
	{
		LogFileRecord lfr = new LogFileRecordImpl();
		lfr.setLogFileFormat(format);
		lfr.setLogFilePath(filePath);
		lfr.setLogFileStatus(status);
		return lfr;
	}
	
	/**
	 * This method returns an object of type LogFileRecordImpl given an array of system log details.
	 * @param record Details of system log file.
	 * @return LogFileRecordImpl.
	 */
	public static LogFileRecordImpl getSystemLogFileRecord(String[] record)
	{
		// The array must hold at least seven entries in the order written by convertLogFileRecord,
		// or this throws ArrayIndexOutOfBoundsException.
		String filePath = record[0];
		String isRolling = record[1];
		String logLevel = record[2];
		String user = record[3];
		String maxSize = record[4];
		String maxEdition = record[5];
		String logTime = record[6];
		
		LogFileRecordImpl lfr = new LogFileRecordImpl();
		lfr.setLogFileFormat(DSLogFormatType.TEXT);
		lfr.setLogFilePath(filePath);
		File f = new File(filePath);
		// A path that is missing is never marked INACCESIBLE, and a readable file is always marked
		// INACTIVE, never ACTIVE.
		if (!f.exists())
			{lfr.setLogFileStatus(LogFileRecord.LogFileStatus.NONEXISTENT);}
		else if (!f.canRead())
			{lfr.setLogFileStatus(LogFileRecord.LogFileStatus.INACCESIBLE);}
		else {lfr.setLogFileStatus(LogFileRecord.LogFileStatus.INACTIVE);}
		
		// Any text other than "true" (any case), including null, yields false.
		Boolean b = new Boolean(isRolling);
		lfr.setRolling(b);
		// The level, size and edition must be decimal integers and the time a decimal long;
		// otherwise NumberFormatException is thrown.
		Integer i = new Integer(logLevel);
		lfr.setLogLevel(i);
		lfr.setUser(user);
		i = new Integer(maxSize);
		lfr.setMaxSize(i);
		i = new Integer(maxEdition);
		lfr.setMaxEdition(i);
		Long l = new Long(logTime);
		lfr.setLogTime(l);
		
		return lfr;
		
	}
	
	/**
	 * This method converts LogFileRecordImpl into String array.
	 * @param lfr
	 * @return String[]
	 */
	public static String[] convertLogFileRecord(LogFileRecordImpl lfr)
	{
		// The slot order here is the contract read back by getSystemLogFileRecord.
		String[] record = new String[7];
		
		record[0] = lfr.getLogFilePath();
		record[1] = String.valueOf(lfr.isRolling());
		record[2] = String.valueOf(lfr.getLogLevel());
		record[3] = lfr.getUser();
		record[4] = String.valueOf(lfr.getMaxSize());
		record[5] = String.valueOf(lfr.getMaxEdition());
		record[6] = String.valueOf(lfr.getLogTime());
		
		return record;
		
	}
	
	/**
	 * If the argument is an object corresponding to LogFileStatus 'status' then this 
	 * method returns a String 'status' corresponding to that object.
	 * @param fileStatus 
	 * @return String corresponding to 'fileStatus'.
	 */
	public static String fileStatusString(LogFileRecord.LogFileStatus fileStatus)
	{
		String status = null;
		// Returns null for a null status.
		if (fileStatus == LogFileRecord.LogFileStatus.ACTIVE)
			status = "ACTIVE";
		if (fileStatus == LogFileRecord.LogFileStatus.INACTIVE)
			status = "INACTIVE";
		if (fileStatus == LogFileRecord.LogFileStatus.NONEXISTENT)
			status = "NONEXISTENT";
		if (fileStatus == LogFileRecord.LogFileStatus.INACCESIBLE)
			status = "INACCESIBLE";
		return status;
	}
	
	/**
	 * This method returns an object of type LogFileRecordImpl given the object of 
	 * type DSLogProperties and LogFileRecord.LogFileStatus status.
	 * @param logProperties
	 * @param status
	 * @return LogFileRecordImpl.
	 */
	public static LogFileRecordImpl getLogFileRecord(DSLogProperties logProperties,
			LogFileRecord.LogFileStatus status)
	{
		String filePath = logProperties.getLogFileName();
		boolean isRolling =  logProperties.isRollingFiles();
		int logLevel = logProperties.getInitialLevel();
		// A fixed placeholder user name is stored, not the real user.
		String user = "user name";
		int maxSize = logProperties.getMaxFileSizeInM();
		int maxEdition = logProperties.getMaxEdition();
		// The time stored is the moment of this call, not the file's modification time.
		long logTime = System.currentTimeMillis();	
		
		LogFileRecordImpl lfr = new LogFileRecordImpl();
		lfr.setLogFileFormat(logProperties.getLogFormatType());
		lfr.setLogFilePath(filePath);
		lfr.setLogFileStatus(status);
		lfr.setRolling(isRolling);
		lfr.setLogLevel(logLevel);
		lfr.setUser(user);
		lfr.setMaxSize(maxSize);
		lfr.setMaxEdition(maxEdition);
		lfr.setLogTime(logTime);
		return lfr;
		
	}
	
	/**
	 * This method displays the details of the given object of type 
	 * LogFileRecordImpl.
	 * @param lfr
	 */
	public static void dispalySystemLogFileRecord(LogFileRecordImpl lfr)
	{
		System.out.println("FilePath = " + lfr.getLogFilePath());
		System.out.println("isrolling = " + String.valueOf(lfr.isRolling()));
		System.out.println("logLevel = " + String.valueOf(lfr.getLogLevel()));
		System.out.println("User = " + lfr.getUser());
		System.out.println("max size = " + String.valueOf(lfr.getMaxSize()));
		System.out.println("max edition = " + String.valueOf(lfr.getMaxEdition()));
		System.out.println("log time = " + String.valueOf(lfr.getLogTime()));
	}
}

package com.ibm.datatools.services.logViewer;

import com.ibm.datatools.services.log.DSLogFormatType;

/**
 * A record gives the path, status and format of one log file; name and directory are derived from
 * the path by implementations.
 */
public interface LogFileRecord  {

	/**
	 * This is an enum of all the log file status that may occur in the system
	 * <b> Make sure this enum does not change any of its attributes</b>
	 */
	public enum LogFileStatus {
		/**
		 * Callers compare these by identity and map them to fixed strings, so renaming or
		 * reordering them breaks stored values.
		 */
		ACTIVE,
		INACTIVE,
		NONEXISTENT,
		INACCESIBLE;
	}
	
	/**
	 * This method returns the file path of the log file
	 * @return the path of the log file
	 */
	public String getLogFilePath();
	
	/**
	 * This method return the name of the log file
	 * @return the name of the log file
	 */
	public String getLogFileName();
	
	/**
	 * This method return the directory of the log file
	 * @return the directory where the log file resides
	 */
	public String getLogFileDirectory();

	/**
	 * This method returns the status of the specified log file
	 * @return The status of the log file
	 */
	public LogFileStatus getLogFileStatus();

	/**
	 * This method return the size of the log file
	 * @return the size of the log file
	 */
	public long getLogFileSize();

	/**
	 * This method gives the last modified time of the file
	 * The time is given in units of Unix time i.e milliseconds 
	 * since January 1, 1970
	 * @return The last modified time of the specified file
	 */
	public long getLogFileModifiedTime();
	
	/**
	 * This method gives the format of the log file
	 * @return the format of the specified log file
	 */
	public DSLogFormatType getLogFileFormat();
	
	/**
	 * This method sets the path of the log file
	 * @param logFilePath the path of the log file
	 */
	public void setLogFilePath(String logFilePath);
	
	public void setLogFileStatus(LogFileStatus fileStatus);
	
	public void setLogFileFormat(DSLogFormatType logFileType);
	
}

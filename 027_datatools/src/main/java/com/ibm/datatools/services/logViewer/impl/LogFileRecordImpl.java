/*
 * Holds one log file's path and settings, with plain getters and setters for the settings. The
 * file name and directory are derived from the path by splitting at its last "/" or, failing that,
 * at File.separator, and are cached on first computation. Size and modified time are read from
 * disk on every call.
 */
package com.ibm.datatools.services.logViewer.impl;

import com.ibm.datatools.services.log.DSLogFormatType;
import com.ibm.datatools.services.logViewer.LogFileRecord;

import java.io.File;

public class LogFileRecordImpl implements LogFileRecord{
	
	private String logFilePath = null;
	private String logFileDirectory = null;
	private String logFileName = null;
	private LogFileStatus status = null;
	private boolean isRolling;
	private int logLevel;
	private String user;
	private int maxSize;
	private int maxEdition;
	private long logTime;
	/**
	 * Stays TEXT until setLogFileFormat replaces it.
	 */
	private DSLogFormatType format = DSLogFormatType.TEXT;

	public String getLogFilePath() {
		return logFilePath;
	}
	
	public void setLogFilePath(String path){
		this.logFilePath = path;
	}
	
	
	public String getLogFileName() {
		// Example: "/var/log/app.log" has its last "/" at index 8, giving "app.log". With no
		// separator, start stays -1 and the whole path is the name. Once cached, the name ignores
		// later setLogFilePath calls.
		if (this.logFileName == null && this.logFilePath != null) {
			int start = logFilePath.lastIndexOf("/");
			if (start == -1)
				start = logFilePath.lastIndexOf(File.separator);
			int end = logFilePath.length();

			logFileName = logFilePath.substring(start + 1, end);
		}

		if (this.logFileName == null)
			System.out.println("Log File Name is null.");

		return logFileName;
	}

	public String getLogFileDirectory() {
		// Example: "/var/log/app.log" gives "/var/log". With no separator the directory stays
		// null, so it is recomputed on every call.
		if (this.logFileDirectory == null && this.logFilePath != null) {
			int end = logFilePath.lastIndexOf("/");
			if (end == -1)
				end = logFilePath.lastIndexOf(File.separator);

			if (end == -1)
				logFileDirectory = null;
			else
				logFileDirectory = logFilePath.substring(0, end);
		}
		return logFileDirectory;
	}

	public LogFileStatus getLogFileStatus() {
		return status;
	}

	public void setLogFileStatus(LogFileStatus s) {
		status = s;
	}

	public long getLogFileSize() {
		
		long logFileSize = 0;
		// A null path yields 0; File.length also returns 0 for a missing file.
		if (this.logFilePath != null) {
			File logFile = new File(logFilePath);
			logFileSize = logFile.length();
		}
		return logFileSize;
	}

	public long getLogFileModifiedTime() {
		long lastModify = 0;
		// A null path yields 0, as File.lastModified does for a missing file.
		if (this.logFilePath != null) {
			File logFile = new File(logFilePath);
			lastModify = logFile.lastModified();
		}
		return lastModify;
	}

	public DSLogFormatType getLogFileFormat() {
		return format;
	}

	public void setLogFileFormat(DSLogFormatType f) {
		format = f;
	}

	public boolean isRolling() {
		
		return isRolling;
	}

	public int getLogLevel() {
		return logLevel;
	}

	public String getUser() {
		
		return user;
	}

	public int getMaxSize() {
		
		return maxSize;
	}

	public int getMaxEdition() {
		
		return maxEdition;
	}

	public long getLogTime() {
		
		return logTime;
	}


	public void setRolling(boolean rolling) {
		this.isRolling = rolling;
		
	}


	public void setLogLevel(int level) {
		this.logLevel = level;
		
	}


	public void setUser(String userName) {
		this.user = userName;
		
	}


	public void setMaxSize(int size) {
		this.maxSize = size;
		
	}


	public void setMaxEdition(int edition) {
		this.maxEdition = edition;
		
	}


	public void setLogTime(long ltime) {
		this.logTime = ltime;		
	}

}

package com.ibm.datatools.services.log.impl;

import com.ibm.datatools.services.log.DSLogFormatType;
import com.ibm.datatools.services.log.DSLogProperties;

import java.io.File;
import java.io.IOException;

/**
 * The implementation of interface <code>DSLogProperties</code>.
 *  
 */
public class DSLogPropertiesImpl implements DSLogProperties {

	/**
	 * These strings start as "" rather than the Default_ names from DSLogProperties. Only size,
	 * edition, format, handler flags and level start from those defaults; rollingFiles starts
	 * false, the same as Default_isRollingFiles.
	 */
	private String compName = "";

	private String subcompName = "";
	
	private String subcompSuffix = "";

	private String logRootPath = "";

	private String loggerName = "";

	private String logPrefix = ""; // *.log

	private boolean rollingFiles = false;

	private int maxFileSizeInM = Default_MaxFileSizeInM;

	private int maxEdition = Default_MaxEdition;

	private DSLogFormatType logFormatType = Default_DSLogFormatType;

	private boolean isFileHandler = Default_isFileHandler;

	private boolean isFileAppend = Default_isFileAppend;

	private boolean isConsoleHandler = Default_isConsoleHandler;

	private String msgPrefix = "";

	/**
	 * This is derived only in setMsgPrefix, which keeps it in step with msgPrefix. Both start as
	 * "".
	 */
	private String printableMsgPrefix = ""; //can read-only & not externalized

	// use logFileName instead of logRootPath, subcomponentname etc.
	private String logFileName = "";

	//This is initial level for a logger
	private int initialLogLevel = Default_LogInitialLevel;

	private boolean useAlternateUniqueLogFile = false;

	/**
	 * Creates a new instance of DSLogProperties
	 */
	public DSLogPropertiesImpl() {
	}

	public String getLogFileName() {
		return logFileName;
	}

	public void setLogFileName(String logFileName) {
		// Any call, even with null or "", also switches the file handler on. A later
		// setFileHandler(false) still turns it off.
		this.logFileName = logFileName;
		// if someone is going to set it, it should be pushed internally
		setFileHandler(true);
	}

	public int getInitialLevel() {
		return initialLogLevel;
	}

	public void setInitialLogLevel(int level) {
		this.initialLogLevel = level;
	}

	/**
	 * This flag and logRootPath are not part of DSLogProperties and are left out of toString, so
	 * they are reachable only through this class.
	 */
	public boolean isUseAlternateUniqueLogFile() {
		return this.useAlternateUniqueLogFile;
	}

	public void setUseAlternateUniqueLogFile(boolean useAlternateUniqueLogFile) {
		this.useAlternateUniqueLogFile = useAlternateUniqueLogFile;
	}

	/**
	 * @return Returns the defaultCompName.
	 */
	public String getCompName() {
		return compName;
	}

	/**
	 * @param compName
	 *            The compName to set.
	 */
	public void setCompName(String compName) {
		this.compName = compName;
	}

	/**
	 * @return Returns the defaultSubCompName.
	 */
	public String getSubcompName() {
		return subcompName;
	}

	/**
	 * @param subcompName
	 *            The subcompName to set.
	 */
	public void setSubcompName(String subcompName) {
		this.subcompName = subcompName;
	}

	/**
	 * @return the subcompSuffix
	 */
	public String getSubcompSuffix()
	{
		return subcompSuffix;
	}
	/**
	 * Set the subcompSuffix to use. Possible options are: <code>Month</code>,
	 * <code>Day</code>, <code>ndays</code>. The <code>ndays</code> string
	 * can be set like <code>15days</code>. This example would set the default
	 * subcompSuffix to that one that would be used every 15 days.
	 * 
	 * @param subcompSuffix
	 *            the <code>subcompSuffix</code>
	 */
	public void setSubcompSuffix(String subcompSuffix)
	{
		this.subcompSuffix = subcompSuffix;
	}
	
	/**
	 * @return Returns the logRootPath.
	 */
	public String getLogRootPath() {
		return logRootPath;
	}

	/**
	 * @param logRootPath
	 *            The logRootPath to set.
	 */
	public void setLogRootPath(String logRootPath) {
		this.logRootPath = logRootPath;
	}

	/**
	 * @return Returns the defaultLoggerName.
	 */
	public String getLoggerName() {
		return loggerName;
	}

	/**
	 * @param loggerName
	 *            The loggerName to set.
	 */
	public void setLoggerName(String loggerName) {
		this.loggerName = loggerName;
	}

	/**
	 * @return Returns the defaultLogPrefix.
	 */
	public String getLogPrefix() {
		return logPrefix;
	}

	/**
	 * @param logPrefix
	 *            The logPrefix to set.
	 */
	public void setLogPrefix(String logPrefix) {
		this.logPrefix = logPrefix;
	}

	/**
	 * @return Returns the defaultMaxFileSizeInM.
	 */
	public int getMaxFileSizeInM() {
		return maxFileSizeInM;
	}

	/**
	 * @param maxFileSizeInM
	 *            The maxFileSizeInM to set.
	 */
	public void setMaxFileSizeInM(int maxFileSizeInM) {
		this.maxFileSizeInM = maxFileSizeInM;
	}

	/**
	 * @return Returns the defaultMaxEdition.
	 */
	public int getMaxEdition() {
		return maxEdition;
	}

	/**
	 * @param maxEdition
	 *            The maxEdition to set.
	 */
	public void setMaxEdition(int maxEdition) {
		this.maxEdition = maxEdition;
	}

	/**
	 * @return Returns the DSLogFormatType.
	 */
	public DSLogFormatType getLogFormatType() {
		return logFormatType;
	}

	/**
	 * @param logFormatType
	 *            The DSLogFormatType to set.
	 */
	public void setLogFormatType(DSLogFormatType logFormatType) {
		this.logFormatType = logFormatType;
	}

	/**
	 * @return Returns the fileHandler
	 */
	public boolean isFileHandler() {
		return isFileHandler;
	}

	/**
	 * @param fileHandler
	 *            The fileHandler to set.
	 */
	public void setFileHandler(boolean fileHandler) {
		this.isFileHandler = fileHandler;
	}

	/**
	 * @return Returns the fileAppend
	 */
	public boolean isFileAppend() {
		return isFileAppend;
	}

	/**
	 * @param fileAppend
	 *            The fileAppend to set.
	 */
	public void setFileAppend(boolean fileAppend) {
		this.isFileAppend = fileAppend;
	}

	/**
	 * @return Returns the consoleHandler
	 */
	public boolean isConsoleHandler() {
		return isConsoleHandler;
	}

	/**
	 * @param consoleHandler
	 *            The consoleHandler to set.
	 */
	public void setConsoleHandler(boolean consoleHandler) {
		this.isConsoleHandler = consoleHandler;
	}

	/**
	 * @return int the initialLogLevel
	 */
	public int getInitialLogLevel() {
		// This returns the same field as getInitialLevel(), which is the accessor declared by
		// DSLogProperties.
		return this.initialLogLevel;
	}

	/**
	 * @return Returns the rollingFiles.
	 */
	public boolean isRollingFiles() {
		return rollingFiles;
	}

	/**
	 * @param rollingFiles
	 *            The rollingFiles to set.
	 */
	public void setRollingFiles(boolean rollingFiles) {
		this.rollingFiles = rollingFiles;
	}

	/**
	 * Aggregates the elements of the log properties into a single String
	 * 
	 * @return String a nice string showing those properties
	 */
	public String toString() {
		// Every entry starts with a separator. The output begins with a blank line and ends with
		// one trailing separator.
		StringBuffer strBuf = new StringBuffer("");

		//nice printing
		strBuf.append(getLineSeparator());

		strBuf.append(getLineSeparator()
				+ "Component Name                    : " + compName);
		strBuf.append(getLineSeparator()
				+ "Sub Component Name                : " + subcompName);
		strBuf.append(getLineSeparator()
				+ "Sub Component Prefix              : " + subcompSuffix);
		strBuf.append(getLineSeparator()
				+ "Log Prefix                        : " + logPrefix);
		strBuf.append(getLineSeparator()
				+ "Init Level                        : " + initialLogLevel);
		strBuf.append(getLineSeparator()
				+ "Log FileName                      : " + logFileName);

		// A relative name is resolved against the working directory. If getCanonicalPath throws
		// IOException, only this line is dropped.
		if (null != logFileName && logFileName.length() != 0) {
			try {
				strBuf.append(getLineSeparator()
						+ "(Deduced Absolute Path)           : "
						+ new File(logFileName).getCanonicalPath().toString());
			} catch (IOException ioExc) {
				// ignored, the deduced path is simply not shown
			}
		}
		// If setLogFormatType(null) was called, this throws NullPointerException and toString
		// fails.
		strBuf.append(getLineSeparator()
				+ "Log Format                        : "
				+ logFormatType.toString());
		strBuf.append(getLineSeparator()
				+ "File Handler                      : " + isFileHandler);
		strBuf.append(getLineSeparator()
				+ "File Append                       : " + isFileAppend);
		strBuf.append(getLineSeparator()
				+ "Console Handler                   : " + isConsoleHandler);
		strBuf.append(getLineSeparator()
				+ "Rolling Files                     : "
				+ rollingFiles);
		// The ranges in these labels are text only; setMaxFileSizeInM and setMaxEdition store any
		// int.
		strBuf.append(getLineSeparator()
				+ "Max File Size In MB(1 - 20) : " + maxFileSizeInM);
		strBuf.append(getLineSeparator()
				+ "Max Editions(1 - 15)        : " + maxEdition);

		strBuf.append(getLineSeparator());
		return strBuf.toString();
	}

	private String getLineSeparator() {
		// The line ending is inferred from File.separator, not from the line.separator property.
		// "/" gives "\n" and anything else, such as "\\", gives "\r\n".
		String sep = File.separator;

		if (sep.equals("/")) {
			return "\n";
		} else {
			return "\r\n";
		}
	}

	/**
	 * @return Returns the msgPrefix.
	 */
	public String getMsgPrefix() {
		return msgPrefix;
	}

	/**
	 * @param msgPrefix
	 *            The msgPrefix to set.
	 */
	public void setMsgPrefix(String msgPrefix) {
		this.msgPrefix = msgPrefix;

		// Null or whitespace-only text gives an empty printable prefix. Otherwise the untrimmed
		// value is wrapped: "DB" gives "(DB) " and " DB " gives "( DB ) ".
		if (null == this.msgPrefix || this.msgPrefix.trim().length() <= 0) {
			this.printableMsgPrefix = "";
		} else {
			this.printableMsgPrefix = new StringBuilder("(").append(
					this.msgPrefix).append(") ").toString();
		}
	}

	/**
	 * @return the printable message prefix
	 */
	protected String getPrintablePrefix() {
		// This is the form set by setMsgPrefix, for example "(DB) ", or "" when no prefix is set.
		return this.printableMsgPrefix;
	}

}

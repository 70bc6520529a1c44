package com.ibm.datatools.services.log;

/**
 * Interface for Log properties to override the default properties.
 *  
 */
public interface DSLogProperties {

	/**
	 * Get the new log file name
	 * 
	 * @return log file name
	 */
	public String getLogFileName();

	/**
	 * Set the new log file Location - directly
	 * 
	 * @param logFileName
	 */
	public void setLogFileName(String logFileName);

	/**
	 * Get the log initial level. <code>DSLogLevel</code> contains the
	 * constants.
	 * 
	 * @return the log initial level.
	 * @see com.ibm.datatools.services.log.DSLogLevel
	 */
	public int getInitialLevel();

	/**
	 * Set the initial logging level. <code>DSLogLevel</code> contains the
	 * constants.
	 * 
	 * @see com.ibm.datatools.services.log.DSLogLevel
	 */
	public void setInitialLogLevel(int level);

	/**
	 * @return Returns the defaultCompName.
	 */
	public String getCompName();

	/**
	 * @param compName
	 *            The compName to set.
	 */
	public void setCompName(String compName);

	/**
	 * @return Returns the defaultSubCompName.
	 */
	public String getSubcompName();

	/**
	 * @param subcompName
	 *            The subcompName to set.
	 */
	public void setSubcompName(String subcompName);

	/**
	 * @return the subcompSuffix
	 */
	public String getSubcompSuffix();

	/**
	 * Set the subcompSuffix to use. Possible options are:
	 * <code>Month</code>, <code>Day</code>, <code>ndays</code>. The <code>
	 *            ndays
	 *          </code>
	 * string can be set like <code>15days</code>. This example would set the
	 * default subcompSuffix to that one that would be used every 15 days.
	 * 
	 * @param subcompSuffix
	 *            the <code>subcompSuffix</code>
	 */
	public void setSubcompSuffix(String subcompSuffix);

	/**
	 * @return Returns the defaultLoggerName.
	 */
	public String getLoggerName();

	/**
	 * @param loggerName
	 *            The loggerName to set.
	 */
	public void setLoggerName(String loggerName);

	/**
	 * @return Returns the defaultMaxFileSizeInM.
	 */
	public int getMaxFileSizeInM();

	/**
	 * @param maxFileSizeInM
	 *            The maxFileSizeInM to set.
	 */
	public void setMaxFileSizeInM(int maxFileSizeInM);

	/**
	 * @return Returns the defaultMaxEdition.
	 */
	public int getMaxEdition();

	/**
	 * @param maxEdition
	 *            The maxEdition to set.
	 */
	public void setMaxEdition(int maxEdition);

	/**
	 * @return Returns the DSLogFormatType.
	 */
	public DSLogFormatType getLogFormatType();

	/**
	 * @param logFormatType
	 *            The DSLogFormatType to set.
	 */
	public void setLogFormatType(DSLogFormatType logFormatType);

	/**
	 * @return whether the Log file handler is used
	 */
	public boolean isFileHandler();

	/**
	 *
	 *@param isFileHandler
	 *          set the Log file handler
	 */
	public void setFileHandler(boolean isFileHandler);

	/**
	 * @return Returns the fileAppend
	 */
	public boolean isFileAppend();

	/**
	 * @param fileAppend
	 *            The fileAppend to set.
	 */
	public void setFileAppend(boolean fileAppend);

	/**
	 * @return Returns the consoleHandler
	 */
	public boolean isConsoleHandler();

	/**
	 * @param consoleHandler
	 *            The consoleHandler to set.
	 */
	public void setConsoleHandler(boolean consoleHandler);

	/**
	 * @return Returns the rollingFiles.
	 */
	public boolean isRollingFiles();

	/**
	 * @param rollingFiles
	 *            The rollingFiles to set.
	 */
	public void setRollingFiles(boolean rollingFiles);

	/**
	 * Retrieve a printable string
	 * 
	 * @return String a nice string showing those properties
	 */
	public String toString();

	/**
	 * Retrieve the message prefix
	 * 
	 * @return String
	 */
	public String getMsgPrefix();

	/**
	 * sets prefix for every log message. It may be null or ""
	 * 
	 * @param msgPrefix
	 */
	public void setMsgPrefix(String msgPrefix);

	/**
	 * Basic constant properties - You retrieve the value by static way directly
	 */
	public final static int Default_LogInitialLevel = DSLogLevel.LOG_INFO;
	/**
	 * Like Default_LogInitialLevel, these String, int and boolean values are compile-time
	 * constants. They are copied into the classes that use them, so changing one means recompiling
	 * those classes.
	 */
	public final static String Default_CompName = "COM-SRVS";
	public final static String Default_SubcompName = "SYS-LOG";
	public final static String Default_SubcompSuffix = "SYS-LOG";
	public final static String Default_loggerName = "DS-SYS-LOG";
	/**
	 * This is in megabytes. DSLogPropertiesImpl labels the range 1 - 20 when printing, but its
	 * setters accept any int.
	 */
	public final static int Default_MaxFileSizeInM = 15;
	/**
	 * It is printed with a 1 - 15 label, but nothing shown enforces that range.
	 */
	public final static int Default_MaxEdition = 1;
	/**
	 * This is not a compile-time constant. It refers to the shared TEXT instance, so an identity
	 * comparison with DSLogFormatType.TEXT holds.
	 */
	public final static DSLogFormatType Default_DSLogFormatType = DSLogFormatType.TEXT;
	/**
	 * By default output goes to a file and is appended to any existing content, with no console
	 * output and no rolling.
	 */
	public final static boolean Default_isFileHandler = true;
	public final static boolean Default_isFileAppend = true;
	public final static boolean Default_isConsoleHandler = false;
	public final static boolean Default_isRollingFiles = false;
}

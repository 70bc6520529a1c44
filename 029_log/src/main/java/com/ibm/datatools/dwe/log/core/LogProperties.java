/*
 * Holds the settings used to configure a logger: level, component names, output paths, file sizes,
 * framework and format selectors, run environment and handler switches. A new instance calls
 * init() to load defaults, after which callers adjust fields through plain setters, and clone()
 * gives a separate copy so one configuration can be varied without touching another. Two getters
 * derive their results instead of returning the stored value: when isCubeServer() holds,
 * isFileHandler() is forced to false if rolling files are on, and getMaxFileSize() scales by 1024.
 * The autoSupport flag is static and so is shared by every instance, while print() dumps the raw
 * fields to standard output.
 */
package com.ibm.datatools.dwe.log.core;

import com.ibm.datatools.dwe.log.util.LogConstants;

/**
 * The meaning of these properties are as the followings: 1)  Basic properties: level, compName,
 * subcompName, subcompSuffix;  2)  Folder properties: logRootPath, logName, logPrefix;
 * 3) log file and rolling-log file properties: isFileHandler, isFileAppend, isRollingFileHandler,
 * mainLogFileName, rollingFilebase, maxFileSize and maxEdition;
 * 4) some additional properties: processID, runEnv, loggerType, logFormatType, isConsoleHandler,
 * isConsoleErrHandler, isEclipseErrorLog, isEclipseProblemsView, isEclipseTargetConsoleLog,
 * enableParentLogging, extPropsFileName, keepLoggerConfig.
 * 
 */

public class LogProperties implements Cloneable {

    /**
     * Numeric level code from LogConstants; setLevel stores any int without checking, and print()
     * reports a value that matches no constant as UNKNOWN.
     */
    private int level = LogConstants.LOG_OFF;

    /**
     * init() overwrites this with "DBW" during construction, so a new instance never reports the
     * empty value.
     */
    private String compName = "";

    private String subcompName = "";

    private String subcompSuffix = "";

    private String logRootPath = "";

    private String logName = "";

    private String logPrefix = "";

    private String mainLogFileName = "";

    private String rollingFilebase = "";

    /**
     * Zero until init() sets it to 1; the stored value is returned unchanged except in the cube
     * server case, where getMaxFileSize() multiplies it.
     */
    private long maxFileSize;

    private int maxEdition;

    /**
     * loggerType 
     * 
     *      0 LOG_FRAMEWORK_SIMPLE
     *      1 LOG_FRAMEWORK_LOG4J
     *      2 LOG_FRAMEWORK_JDK14
     * 
     */
    private int loggerType;
   
    /**
     * logFormatType 
     * if 	0	LOG_CONTENT_TYPE_NONE
     * 		1	LOG_CONTENT_TYPE_HTML
     * 		2	LOG_CONTENT_TYPE_XML
     * 		3	LOG_CONTENT_TYPE_TEXT
     */
    private int logFormatType;

    /**
     * runEnv 
     * 
     *     0 RUN_ENV_NONE
     *     1 RUN_ENV_DESIGNSTUDIO
     *     2 RUN_ENV_WAS
     *     3 RUN_ENV_CMDLINE 
     *     4 RUN_ENV_STANDALONE
     */
    private int runEnv;

    private String processID = "";

    /**
     * Read through isFileHandler(), which can return false even when this flag is true.
     */
    private boolean isFileHandler = false;

    private boolean isFileAppend = true;

    private boolean isRollingFileHandler = false;

    private boolean isConsoleHandler = false;

    private boolean isConsoleErrHandler = false;
    
    private boolean isEclipseErrorLog = false;

    private boolean isEclipseProblemsView = false;

    private boolean isEclipseTargetConsoleLog = false;
    
    // enables the java standard handler only for Standard Java Logger
    private boolean enableParentLogging = false;
    
    // extends properties file name 
    private String extPropsFileName = null;
    
    // keep existing logger property configuration for the same named loggers which already exist
    private boolean keepLoggerConfig = false;
    
    // log auto support switch
    private static boolean autoSupport = false;
    
    /**
     * Constructor
     */
    public LogProperties()
    {
        // assign default values
        init();
    }

    /**
     * @return object
     */
    public Object clone() {

        // Object.clone copies every instance field. All of them are primitives or Strings, which
        // are immutable, so the copy can be changed through its setters without affecting the
        // original. The static autoSupport flag is not part of the copy and stays shared.
        LogProperties propCopy = null;
        try {
            // Get the values from the super class
            propCopy = (LogProperties) super.clone();

        } catch (CloneNotSupportedException e) {
            // Cannot occur because the class implements Cloneable; wrapping the checked exception
            // in an error lets clone() do without a throws clause.
            throw new InternalError(e.toString());
        }
        return propCopy;
    }

    /**
     * This method initializes the LOGPROPERTIES
     */
	public void init() {
		// Resets the fields listed here to their defaults. It does not touch enableParentLogging,
		// extPropsFileName or keepLoggerConfig, so calling init() on an instance already in use
		// keeps their current values.
		level = LogConstants.LOG_OFF;
		// With this default, isCubeServer() also needs subcompName "SRV" and a standalone run
		// environment to return true.
		compName = "DBW";
		subcompName = "";
		subcompSuffix = "";
		logRootPath = "";
		logName = "";
		logPrefix = "";
		// Both default to 1, so in the cube server case getMaxFileSize() returns 1024 until a size
		// is set.
		maxFileSize = 1;
		maxEdition = 1;
		loggerType = LogConstants.LOG_FRAMEWORK_SIMPLE;
		logFormatType = LogConstants.LOG_CONTENT_TYPE_TEXT;
		runEnv = LogConstants.RUN_ENV_NONE;
		processID = "";

		// set handler and eclipse use properties to their defaults
		isFileHandler = false;
		isFileAppend = true;
		isRollingFileHandler = false;
		isConsoleHandler = false;
		isConsoleErrHandler = false;
		isEclipseErrorLog = false;
		isEclipseProblemsView = false;
		isEclipseTargetConsoleLog = false;
		// autoSupport is static, so this assignment turns auto support off for every instance. It
		// runs each time any LogProperties is constructed, so a setAutoSupport(true) made before
		// another instance is created is lost.
		autoSupport = false;
	}

    /**
     * @return the extPropsFileName
     */
    public String getExtPropsFileName() {
        return extPropsFileName;
    }

    /**
     * @param appenderPropertiesFileName
     */
    public void setExtPropsFileName(String appenderPropertiesFileName) {
        // May be null, which is also the initial value; print() writes "null" in that case.
        this.extPropsFileName = appenderPropertiesFileName;
    }

    public String getCompName() {
        return compName;
    }

    public void setCompName(String compName) {
        // No null check here; a null component name makes isCubeServer() throw
        // NullPointerException, and with it isFileHandler() and getMaxFileSize().
        this.compName = compName;
    }

    public String getSubcompName() {
        return subcompName;
    }

    public void setSubcompName(String subcompName) {
        // The same null rule applies as for the component name; the exact, case-sensitive value
        // "SRV" is one of the three conditions of isCubeServer().
        this.subcompName = subcompName;
    }

    /**
     * @return the isConsoleErrHandler
     */
    public boolean isConsoleErrHandler() {
        return isConsoleErrHandler;
    }

    /**
     * @param isConsoleErrHandler
     *            the isConsoleErrHandler to set
     */
    public void setConsoleErrHandler(boolean isConsoleErrHandler) {
        this.isConsoleErrHandler = isConsoleErrHandler;
    }

    public String getSubcompSuffix() {
        return subcompSuffix;
    }

    public void setSubcompSuffix(String subcompSuffix) {
        this.subcompSuffix = subcompSuffix;
    }

    /**
     * @return the isConsoleHandler
     */
    public boolean isConsoleHandler() {
        return isConsoleHandler;
    }

    /**
     * @param isConsoleHandler
     *            the isConsoleHandler to set
     */
    public void setConsoleHandler(boolean isConsoleHandler) {
        this.isConsoleHandler = isConsoleHandler;
    }

    /**
     * @return the isEclipseErrorLog
     */
    public boolean isEclipseErrorLog() {
        return isEclipseErrorLog;
    }

    /**
     * @param isEclipseErrorLog
     *            the isEclipseErrorLog to set
     */
    public void setEclipseErrorLog(boolean isEclipseErrorLog) {
        this.isEclipseErrorLog = isEclipseErrorLog;
    }

    /**
     * @return the isEclipseProblemsView
     */
    public boolean isEclipseProblemsView() {
        return isEclipseProblemsView;
    }

    /**
     * @param isEclipseProblemsView
     *            the isEclipseProblemsView to set
     */
    public void setEclipseProblemsView(boolean isEclipseProblemsView) {
        this.isEclipseProblemsView = isEclipseProblemsView;
    }

    /**
     * @return the isEclipseTargetConsoleLog
     */
    public boolean isEclipseTargetConsoleLog() {
        return isEclipseTargetConsoleLog;
    }

    /**
     * @param isEclipseTargetConsoleLog
     *            the isEclipseTargetConsoleLog to set
     */
    public void setEclipseTargetConsoleLog(boolean isEclipseTargetConsoleLog) {
        this.isEclipseTargetConsoleLog = isEclipseTargetConsoleLog;
    }

    /**
     * @return the isFileHandler
     */
    public boolean isFileHandler() {
    	//disable the main log file for cube server
    	if (this.isCubeServer() && this.isRollingFileHandler()) 
    	    return false;
        // Reached when the configuration is not a cube server or rolling files are off. For
        // example, with compName "DBW", subcompName "SRV", a standalone run environment and
        // rolling enabled, the method returns false even if this field is true.
        return isFileHandler;
    }

    /**
     * @param isFileHandler
     *            the isFileHandler to set
     */
    public void setFileHandler(boolean isFileHandler) {
        this.isFileHandler = isFileHandler;
    }

    /**
     * @return the isFileAppend
     */
    public boolean isFileAppend() {
        return isFileAppend;
    }

    /**
     * @param isFileAppend
     *            the isFileAppend to set
     */
    public void setFileAppend(boolean isFileAppend) {
        this.isFileAppend = isFileAppend;
    }

    /**
     * @return the isRollingFileHandler
     */
    public boolean isRollingFileHandler() {
        return isRollingFileHandler;
    }

    /**
     * @param isRollingFileHandler
     *            the isRollingFileHandler to set
     */
    public void setRollingFileHandler(boolean isRollingFileHandler) {
        // Also changes the result of isFileHandler() for a cube server configuration, because
        // rolling files suppress the main file handler there.
        this.isRollingFileHandler = isRollingFileHandler;
    }

    /**
     * @return the level
     */
    public int getLevel() {
        return level;
    }

    /**
     * @param level
     *            the level to set
     */
    public void setLevel(int level) {
        // No range check is made; the value is taken as is, including codes that match no
        // LogConstants entry.
        this.level = level;
    }

    /**
     * @return the runEnv
     */
    public int getRunEnv() {
        return runEnv;
    }

    /**
     * @param runEnv
     *            the runEnv to set
     */
    public void setRunEnv(int runEnv) {
        // Changing the run environment affects isCubeServer(), so it can change what
        // isFileHandler() and getMaxFileSize() return.
        this.runEnv = runEnv;
    }

    public String getPID() {
        return processID;
    }

    public void setPID(String pid) {
        // Stored in processID, which is the name print() shows it under.
        processID = pid;
    }

    /**
     * @return the logFormatType
     */
    public int getLogFormatType() {
        return logFormatType;
    }

    /**
     * @param logFormatType
     *            the logFormatType to set
     */
    public void setLogFormatType(int logFormatType) {
        // Expected to be one of the LOG_CONTENT_TYPE constants; any other value is stored and
        // shown by print() as UNKNOWN.
        this.logFormatType = logFormatType;
    }

    /**
     * @return the loggerType
     */
    public int getLoggerType() {
        return loggerType;
    }

    /**
     * @param loggerType
     *            the loggerType to set
     */
    public void setLoggerType(int loggerType) {
        // Expected to be one of the LOG_FRAMEWORK constants; any other value is stored and shown
        // by print() as UNKNOWN.
        this.loggerType = loggerType;
    }

    /**
     * @return the logName
     */
    public String getLogName() {
        return logName;
    }

    /**
     * @param logName
     *            the logName to set
     */
    public void setLogName(String logName) {
        this.logName = logName;
    }

    /**
     * @return the mainLogFileName
     */
    public String getMainLogFileName() {
        return mainLogFileName;
    }

    /**
     * @param mainLogFileName
     *            the mainLogFileName to set
     */
    public void setMainLogFileName(String mainLogFileName) {
        this.mainLogFileName = mainLogFileName;
    }

    /**
     * @return the rollingFilebase
     */
    public String getRollingFilebase() {
        return rollingFilebase;
    }

    /**
     * @param rollingFilebase
     *            the rollingFilebase to set
     */
    public void setRollingFilebase(String rollingFilebase) {
        this.rollingFilebase = rollingFilebase;
    }

    /**
     * @return the logPrefix
     */
    public String getLogPrefix() {
        return logPrefix;
    }

    /**
     * @param logLogPrefix
     *            the logPrefix to set
     */
    public void setLogPrefix(String logLogPrefix) {
        this.logPrefix = logLogPrefix;
    }

    /**
     * @return the logRootPath
     */
    public String getLogRootPath() {
        return logRootPath;
    }

    /**
     * @param logRootPath
     *            the logRootPath to set
     */
    public void setLogRootPath(String logRootPath) {
        this.logRootPath = logRootPath;
    }

    /**
     * @return the maxEdition
     */
    public int getMaxEdition() {
        return maxEdition;
    }

    /**
     * @param maxEdition
     *            the maxEdition to set
     */
    public void setMaxEdition(int maxEdition) {
        this.maxEdition = maxEdition;
    }

    /**
     * @return the maxFileSize
     */
    public long getMaxFileSize() {
    	// For example, a stored size of 5 is returned as 5120 for a cube server and as 5
    	// otherwise. A stored value above Long.MAX_VALUE / 1024 overflows in this multiplication
    	// and wraps around.
    	if (this.isCubeServer()) //for cube server. 
    		return maxFileSize * 1024;
        return maxFileSize;
    }

    /**
     * @param maxFileSize
     *            the maxFileSize to set
     */
    public void setMaxFileSize(long maxFileSize) {
        // The value is stored unscaled and the cube server multiplication happens on each read, so
        // passing a value returned by the getter back in here scales it twice.
        this.maxFileSize = maxFileSize;
    }
    
    /**
     * @return the enableParentLogging
     */
    public boolean isEnableParentLogging() {
        return enableParentLogging;
    }
    
    /**
     * @param enableParentLogging the enableParentLogging to set
     */
    public void setEnableParentLogging(boolean enableParentLogging) {
        this.enableParentLogging = enableParentLogging;
    }
    
    /**
     * @return the keepLoggerConfig
     */
    public boolean isKeepLoggerConfig() {
        return keepLoggerConfig;
    }
    
    /**
     * @param keepLoggerConfig the keepLoggerConfig to set
     */
    public void setKeepLoggerConfig(boolean keepLoggerConfig) {
        this.keepLoggerConfig = keepLoggerConfig;
    }
    
    /**
     * Static, so it sets the flag for all instances; the next constructor call resets it through
     * init().
     */
    public static void setAutoSupport(boolean flag)
    {
    	autoSupport = flag;
    }
    
    public static boolean isSupportActive()
    {
    	return autoSupport;
    }
    
    // cube server: component DBW, subcomponent SRV, run environment RUN_ENV_STANDALONE (4)
    public boolean isCubeServer()
    {
    	
    	// All three conditions must hold, and the comparisons are exact and case-sensitive. equals
    	// is called on the current names, so a null component or subcomponent name throws here.
    	if((getCompName()).equals("DBW") && (getSubcompName()).equals("SRV") && (getRunEnv() == LogConstants.RUN_ENV_STANDALONE))
    		return true;
    	else 
    		return false;    	
    }

    
    /**
     * Writes a readable dump of the configuration to System.out, one name = value line per field,
     * framed by start and end marker lines.
     */
    public void print()
    {
        System.out.println(">LogProperties:");
    	        
        // Turns the level code back into its constant name; any code without a case, such as one
        // passed unchecked to setLevel, prints as UNKNOWN.
        switch(level)
        {
            case LogConstants.LOG_OFF:System.out.println("level = LOG_OFF");break;
            case LogConstants.LOG_FATAL:System.out.println("level = LOG_FATAL");break;
            case LogConstants.LOG_ERROR:System.out.println("level = LOG_ERROR");break;
            case LogConstants.LOG_SEVERE:System.out.println("level = LOG_SEVERE");break;
            case LogConstants.LOG_WARNING:System.out.println("level = LOG_WARNING");break;
            case LogConstants.LOG_AUDIT:System.out.println("level = LOG_AUDIT");break;
            case LogConstants.LOG_INFO:System.out.println("level = LOG_INFO");break;
            case LogConstants.LOG_CONFIG:System.out.println("level = LOG_CONFIG");break;
            case LogConstants.LOG_DETAIL:System.out.println("level = LOG_DETAIL");break;
            case LogConstants.LOG_FINE:System.out.println("level = LOG_FINE");break;
            case LogConstants.LOG_FINER:System.out.println("level = LOG_FINER");break;
            case LogConstants.LOG_FINEST:System.out.println("level = LOG_FINEST");break;
            case LogConstants.LOG_DEBUG:System.out.println("level = LOG_DEBUG");break;
            case LogConstants.LOG_TRACE:System.out.println("level = LOG_TRACE");break;
            case LogConstants.LOG_TRACE_METHOD:System.out.println("level = LOG_TRACE_METHOD");break;
            case LogConstants.LOG_TRACE_CONTENT:System.out.println("level = LOG_TRACE_CONTENT");break;
            case LogConstants.LOG_TRACE_BOTH:System.out.println("level = LOG_TRACE_BOTH");break;
            case LogConstants.LOG_ALL:System.out.println("level = LOG_ALL");break;
            default: System.out.println("level = UNKNOWN");break;
        }
                
        
        System.out.println("compName = " + compName);
        System.out.println("subcompName = " + subcompName);
        System.out.println("subcompSuffix = " + subcompSuffix);
        System.out.println("logRootPath = " + logRootPath);
        System.out.println("logName = " + logName);
        System.out.println("logPrefix = " + logPrefix);
        System.out.println("mainLogFileName = " + mainLogFileName);
        System.out.println("rollingFilebase = " + rollingFilebase);
        // Prints the raw stored size, not the result of getMaxFileSize(), so a cube server shows
        // the unscaled number.
        System.out.println("maxFileSize = " + maxFileSize);
        System.out.println("maxEdition = " + maxEdition);
                
        
        // Same name lookup as for the level, with UNKNOWN for any code outside the listed
        // constants; the two switches that follow do the same for the format and the run
        // environment.
        switch(loggerType)
        {
        	case LogConstants.LOG_FRAMEWORK_SIMPLE:System.out.println("loggerType = LOG_FRAMEWORK_SIMPLE");break;
        	case LogConstants.LOG_FRAMEWORK_LOG4J:System.out.println("loggerType = LOG_FRAMEWORK_LOG4J");break;
        	case LogConstants.LOG_FRAMEWORK_JDK14:System.out.println("loggerType = LOG_FRAMEWORK_JDK14");break;
        	default: System.out.println("loggerType = UNKNOWN");break;
        }
        
        switch(logFormatType)
        {
        	case LogConstants.LOG_CONTENT_TYPE_NONE:System.out.println("logFormatType = LOG_CONTENT_TYPE_NONE");break;
        	case LogConstants.LOG_CONTENT_TYPE_HTML:System.out.println("logFormatType = LOG_CONTENT_TYPE_HTML");break;
        	case LogConstants.LOG_CONTENT_TYPE_XML:System.out.println("logFormatType = LOG_CONTENT_TYPE_XML");break;
        	case LogConstants.LOG_CONTENT_TYPE_TEXT:System.out.println("logFormatType = LOG_CONTENT_TYPE_TEXT");break;
        	default: System.out.println("logFormatType = UNKNOWN");break;
        }
        
        switch(runEnv)
        {
        	case LogConstants.RUN_ENV_NONE:System.out.println("runEnv = RUN_ENV_NONE");break;
        	case LogConstants.RUN_ENV_DESIGNSTUDIO:System.out.println("runEnv = RUN_ENV_DESIGNSTUDIO");break;
        	case LogConstants.RUN_ENV_WAS:System.out.println("runEnv = RUN_ENV_WAS");break;
        	case LogConstants.RUN_ENV_CMDLINE:System.out.println("runEnv = RUN_ENV_CMDLINE");break;
        	case LogConstants.RUN_ENV_STANDALONE:System.out.println("runEnv = RUN_ENV_STANDALONE");break;
        	default: System.out.println("runEnv = UNKNOWN");break;
        }

        
        System.out.println("processID = " + processID);
        
        // Uses the field directly, so the cube server override that isFileHandler() applies does
        // not show here.
        if(isFileHandler)
        	System.out.println("isFileHandler = " + "true");
        else
        	System.out.println("isFileHandler = " + "false");
        
        if(isFileAppend)
        	System.out.println("isFileAppend = " + "true");
        else
        	System.out.println("isFileAppend = " + "false");
        
        if(isRollingFileHandler)
        	System.out.println("isRollingFileHandler = " + "true");
        else
        	System.out.println("isRollingFileHandler = " + "false");

        if(isConsoleHandler)
        	System.out.println("isConsoleHandler = " + "true");
        else
        	System.out.println("isConsoleHandler = " + "false");
        
        if(isConsoleErrHandler)
        	System.out.println("isConsoleErrHandler = " + "true");
        else
        	System.out.println("isConsoleErrHandler = " + "false");

        if(isEclipseErrorLog)
        	System.out.println("isEclipseErrorLog = " + "true");
        else
        	System.out.println("isEclipseErrorLog = " + "false");
        
        if(isEclipseProblemsView)
        	System.out.println("isEclipseProblemsView = " + "true");
        else
        	System.out.println("isEclipseProblemsView = " + "false");

        if(isEclipseTargetConsoleLog)
        	System.out.println("isEclipseTargetConsoleLog = " + "true");
        else
        	System.out.println("isEclipseTargetConsoleLog = " + "false");
        
        if(enableParentLogging)
            System.out.println("enableParentLogging = " + "true");
        else
            System.out.println("enableParentLogging = " + "false");
        
        if(extPropsFileName != null)
            System.out.println("extPropsFileName = " + extPropsFileName);
        else
            System.out.println("extPropsFileName = " + "null");

        if(keepLoggerConfig)
            System.out.println("keepLoggerConfig = " + "true");
        else
            System.out.println("keepLoggerConfig = " + "false");


        // The flag is static, so the value shown is whatever the last setAutoSupport or init()
        // call on any instance left, not a setting of this instance alone.
        if(autoSupport)
            System.out.println("autoSupport = " + "true");
        else
            System.out.println("autoSupport = " + "false");
        
        System.out.println(">End of LogProperties:");   	
    }
    
}

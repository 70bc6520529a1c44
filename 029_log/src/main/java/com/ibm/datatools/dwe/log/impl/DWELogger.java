/*
 * Wraps one commons-logging Log, obtained from DWELoggerFactory, and drives whichever backend sits
 * behind it (log4j, JDK logging or SimpleLog), told apart by the Log's exact class name. The
 * constructor fills fields from LogProperties, creates the Log, then applies additivity, level, an
 * optional external config file, console handlers and file appenders in that order. When
 * keep-config is requested and a logger of that name already exists, it stops right after
 * re-reading that logger. Level methods convert the wrapper's own level numbers through
 * mapLevel_INT into backend values. The backend logger object is reached by reflection: getLogger
 * is called on the Log, then log4j methods are called by name on the result.
 */
package com.ibm.datatools.dwe.log.impl;

import com.ibm.datatools.dwe.log.core.DWELoggerFactory;
import com.ibm.datatools.dwe.log.core.ILogger;
import com.ibm.datatools.dwe.log.core.LogEvent;
import com.ibm.datatools.dwe.log.core.LogException;
import com.ibm.datatools.dwe.log.core.LogProperties;
import com.ibm.datatools.dwe.log.core.LogResource;
import com.ibm.datatools.dwe.log.core.LogSecurity;
import com.ibm.datatools.dwe.log.util.LogConstants;
import com.ibm.datatools.dwe.log.util.LoggerUtilities;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.SimpleLog;
import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Most methods test isLog4JLogger, then isJDK14Logger, then SimpleLog, and warn with
 * FUNCTION_NOT_SUPPORTED for anything else; the log and cl methods call dweLog directly without
 * such tests.
 */
public class DWELogger implements ILogger
{

	/**
	 * Stays null when createLog fails. close, rollOver, shutDown, getLogProperties and
	 * getLoggerFrameworkLevel check for null before using it.
	 */
	private Log		dweLog			= null;

	/**
	 * Name handed to the factory and used for repository lookups; a null LogName gives
	 * "DWETempLog", while an empty one leaves the current value in place.
	 */
	private String	loggerID		= "";

	/**
	 * Picked by initProperties from the run environment (and, under WAS, from the subcomponent
	 * name); createLog passes it to the factory.
	 */
	private int		loggerType		= LogConstants.LOGGER_SIMPLE;

	private int		loggerChoice	= 2;

	/**
	 * Level on the wrapper's own LogConstants scale, not the backend number. setLevel stores it,
	 * logTrace tests it and getLogProperties reports it.
	 */
	private int		logLevel		= 0;

	/**
	 * Replaced only by a positive format type from LogProperties; close checks it for XML.
	 */
	private int		logFormat		= LogConstants.LOG_CONTENT_TYPE_TEXT;

	/**
	 * Used with logPrefix and loggerID to derive file names when LogProperties gives none.
	 */
	private String	rootDir			= "";

	private String	logPrefix		= "";

	/**
	 * Main file handed to the plain file appender and to endXMLFile in close.
	 */
	private String	logFileName		= "";

	/**
	 * Base name for the rolling appender; rollOver does nothing while it is "".
	 */
	private String	rollingLogFileBase = "";
	
	/**
	 * Also gates close: the XML file is finished only when this is false.
	 */
	private boolean	logFileAppend	= true;

	private int		runningEnv;

	private String	processID		= "";

	private String	component		= "";

	private String	subcomponent	= "";
	
	/**
	 * When non-empty, it replaces subcomponent in the label given to the log4j helpers;
	 * getSignature still uses subcomponent.
	 */
	private String	subcompSuffix  = "";

	/**
	 * The constructor reads the keep-config flag from LogProperties; this field only feeds
	 * isKeepLoggerConfig.
	 */
	private boolean	keepLoggerConfig = false;

	/**
	 * Set by initProperties when keep-config is requested and a logger with loggerID is already in
	 * the log4j or JDK repository.
	 */
	private boolean	loggerAlreadyExists = false;

	/**
	 * Last message a log method emitted, or null after a call its level suppressed.
	 */
	private Object	lastLoggedObject = null;

	/**
	 * DWELogger constructor
	 * Creates logger.
	 * @param lProps
	 */
	public DWELogger(LogProperties lProps)
	{
		// Must run before createLog, because the factory needs loggerType and loggerID. dweLog is
		// still null here, so the keep-config branch cannot read the live logger yet.
		initProperties(lProps);

		
		try {
			// On failure the message is already on stderr; returning leaves dweLog null and no
			// handlers attached.
			createLog();
		}
		catch (LogException lex) {
			lex.printStackTrace();
			return;
		}

		//if keepLoggerConfig is true and logger already exists, do not touch any previously
    // set configuration, such as XML configuration file based initialize configuration,
    // including level.
		if (lProps.isKeepLoggerConfig()) {
			// The second initProperties pass runs now that dweLog exists. getLogProperties and
			// getLoggerFrameworkLevel then read the existing logger, so its file name, append flag
			// and level replace the values read on the first pass.
			if (loggerAlreadyExists) {
				//we have identified that the logger already exists, and it has already been configured.
				//need to initialize the class attributes based on the logger's current configuration
				initProperties(lProps);
				return;
			}
		}
		
		// Each individual logger handles its own output, and messages don't propogate to the parent.
		if ( isLog4JLogger(dweLog) || isJDK14Logger(dweLog) ) {
			// Only these two backends support additivity; for others setAdditivity would just log
			// a warning.
			setAdditivity(false);
		}

		// set logger level based upon the log properties
		setLevel(lProps.getLevel());
		
		// Runs after setLevel; a failure is reported on stderr and construction goes on to the
		// handler steps.
		if (null != lProps.getExtPropsFileName()) {
			try {
			    init(lProps.getExtPropsFileName(), lProps.getLevel(), logFormat, logFileName, logFileAppend, lProps.isRollingFileHandler(), lProps.getRollingFilebase(), lProps.getMaxEdition(), lProps.getMaxFileSize(), lProps.getPID());
			}
			catch (LogException lex) {
				String[] token = new String[1];
				token[0]=lProps.getExtPropsFileName();
				System.err.println(LogResource.getMessage("LOG_GET_PROPERTIES_FILE_ERR", token));
				lex.printStackTrace();
			}
		}
		

		// The stdout console handler is only added for log4j. A JDK logger falls to the final
		// branch and gets the not-supported message.
		if (lProps.isConsoleHandler()) {
			if (isLog4JLogger(dweLog)) {
				try {
					// The label is subcompSuffix when set, otherwise subcomponent, as in every
					// log4j helper call here.
					Log4JHelpers.addDefaultLog4JConsoleOutHandler(dweLog, component, (subcompSuffix.length()>0? subcompSuffix : subcomponent), runningEnv, processID);
				}
				catch (LogException lex) {
					//intentionally swallowing, if error occurred we leave the original state as-is
				}
			}
			else if ( dweLog instanceof SimpleLog ) {
				//NO-OP
			}
			else {
				String[] parms = new String[1];
				parms[0] = dweLog.getClass().getName();
				System.err.println( LogResource.getMessage("LOG_CONSOLE_HANDLER_NOT_SUPPROTED", parms) );
			}
		}

		// Unlike the stdout case, the stderr handler also has a JDK branch.
		if (lProps.isConsoleErrHandler()) {
			if (isLog4JLogger(dweLog)) {
				try {
					Log4JHelpers.addDefaultLog4JConsoleErrHandler(dweLog, component, (subcompSuffix.length()>0? subcompSuffix : subcomponent), runningEnv, processID);
				}
				catch (LogException lex) {
					//intentionally swallowing, if error occurred we leave the original state as-is
				}
			}
			else if ( isJDK14Logger(dweLog) ) {
				try {
					// The JDK handler gets the level string from LogProperties, not the logLevel
					// field.
					Jdk14Helpers.addJdkConsoleHandler(dweLog, lProps.getLevel());
				}
				catch (LogException lex) {
					//intentionally swallowing, if error occurred we leave the original state as-is
				}
			}
			else if ( dweLog instanceof SimpleLog ) {
				//NO-OP
			}
			else {
				String[] parms = new String[1];
				parms[0] = dweLog.getClass().getName();
				System.err.println( LogResource.getMessage("LOG_CONSOLE_ERR_HANDLER_NOT_SUPPROTED", parms) );
			}
		}

		//Add a file appender if requested
		if (lProps.isFileHandler() ) {
			try {
				// Plain file appender: not rolling, no rolling base, one edition and
				// Long.MAX_VALUE as size. It uses logLevel, which setLevel has just stored.
				init(null, logLevel, logFormat, logFileName, logFileAppend, false, null, 1, Long.MAX_VALUE, lProps.getPID());
			}
			catch (LogException lex) {
				String[] token = new String[1];
				token[0]=logFileName;
				System.err.println(LogResource.getMessage("DWELOG_CREATE_FILE_HANDLER_FAILED", token));
				lex.printStackTrace();
			}				
		}
		
		//Add a rolling file appender if requested
		if (lProps.isRollingFileHandler()) {
			try {
				// Passing a null main file name means this call only sets up the rolling appender
				// on rollingLogFileBase.
				init(null, logLevel, logFormat, null, logFileAppend, lProps.isRollingFileHandler(), rollingLogFileBase, lProps.getMaxEdition(), lProps.getMaxFileSize(), lProps.getPID());
			}
			catch (LogException lex) {
				String[] token = new String[1];
				token[0]=logFileName;
				System.err.println(LogResource.getMessage("DWELOG_CREATE_FILE_HANDLER_FAILED", token));
				lex.printStackTrace();
			}				
		}
		
	}
	
	
	/**
	 * Initialize the DWELogger properties with values from LogProperties object
	 *
	 * IMPORTANT: Invoke this function from constructor only.
	 * @param lProps LogProperties
	 */
	private void initProperties(LogProperties lProps)
	{
		// With null properties, every field keeps its default.
		if (lProps != null) {
			this.loggerChoice = lProps.getLoggerType();
			this.runningEnv = lProps.getRunEnv();
			this.processID= lProps.getPID();

			// Under WAS, a subcomponent name other than the two tested leaves loggerType
			// unchanged: LOGGER_SIMPLE on the first pass, or whatever the first pass chose.
			if (runningEnv == LogConstants.RUN_ENV_DESIGNSTUDIO ) {
				this.loggerType = LogConstants.LOGGER_SQW_DS;
			}
			else if (runningEnv == LogConstants.RUN_ENV_WAS ) {
				
				// The literal is the receiver, so a null subcomponent name simply fails the test.
				if( "SQWR".equals(lProps.getSubcompName()) ) {
					this.loggerType = LogConstants.LOGGER_SQW_WAS;
				}
				else if( "DBWADM".equals(lProps.getSubcompName()) ) {
					this.loggerType = LogConstants.LOGGER_DWEADMIN;
				}
			}
			else if (runningEnv == LogConstants.RUN_ENV_CMDLINE ) {
				this.loggerType = LogConstants.LOGGER_CMDLINE;
			}
			else if (runningEnv == LogConstants.RUN_ENV_STANDALONE ) {
				this.loggerType = LogConstants.LOGGER_MDX_SRVSA;
			}
			else {
				this.loggerType = LogConstants.LOGGER_NONE;
			}
	
			// null and empty are treated differently: null sets the temporary name, empty keeps
			// the current value ("" on the first pass).
			if ( (lProps.getLogName() != null) ) {
				if( !lProps.getLogName().equals("") ) 
					this.loggerID = lProps.getLogName();
			}
			else {
				this.loggerID = "DWETempLog";
			}
		
			// Zero or negative format types keep the default text format.
			if ( (lProps.getLogFormatType() > 0) ) {
				this.logFormat = lProps.getLogFormatType();
			}
			
      if ( (lProps.getLogRootPath() != null) && (lProps.getLogRootPath().equals("") == false) ) {
        this.rootDir = lProps.getLogRootPath();
      }
			
      if ( (lProps.getLogPrefix() != null) && (lProps.getLogPrefix().equals("") == false) ) {
        this.logPrefix = lProps.getLogPrefix();
			}

			// Same rule as the name: null gives "DBW", while empty keeps the current component.
			if ( (lProps.getCompName() != null) ) {
				if( !lProps.getCompName().equals("") )
					this.component = lProps.getCompName();
			}
			else {
				this.component = "DBW";
			}

			if ( (lProps.getSubcompName() != null) && (lProps.getSubcompName().equals("") == false) ) {
				this.subcomponent = lProps.getSubcompName();
			}
			
			if ( (lProps.getSubcompSuffix() != null) && (lProps.getSubcompSuffix().equals("") == false) ) {
				this.subcompSuffix = lProps.getSubcompSuffix();
			}

			//if the keepLoggerConfig flag is set, check if the logger has already been
			//configured.  If it has, we do minimal configuration.
			if (lProps.isKeepLoggerConfig()) {
				// The three log4j-based types are looked up in the log4j repository and the
				// command-line type in the JDK one; other types skip the check and configure
				// fresh.
				switch (loggerType) {
					case LogConstants.LOGGER_SQW_DS:
					case LogConstants.LOGGER_SQW_WAS:
					case LogConstants.LOGGER_DWEADMIN:
						if (Log4JHelpers.isLoggerInRepository(loggerID)) {
							loggerAlreadyExists = true;
							// On the first pass dweLog is null, so this snapshot holds only the
							// wrapper's fields and no backend details.
							LogProperties lp = getLogProperties();
							this.logFileName = lp.getMainLogFileName();
							this.rollingLogFileBase = lp.getRollingFilebase();
							this.logFileAppend = lp.isFileAppend();
							// The level is read from the backend as a framework number and
							// converted back to the wrapper scale.
							this.logLevel = Log4JHelpers.getLoggerLevel(getLoggerFrameworkLevel());
						}
						break;
							
					case LogConstants.LOGGER_CMDLINE:
						// This branch reads no rolling base, so rollingLogFileBase stays "" and
						// rollOver does nothing for this type.
						if (Jdk14Helpers.isLoggerInRepository(loggerID)) {
							loggerAlreadyExists = true;
							LogProperties lp = getLogProperties();
							this.logFileName =  lp.getMainLogFileName();
							this.logFileAppend = lp.isFileAppend();
							this.logLevel = Log4JHelpers.getLoggerLevel(getLoggerFrameworkLevel());
						}
						break;
		
					default:
						break;
				}

			}
	
			// Fresh loggers take file settings from LogProperties. A null name is derived from
			// rootDir, logPrefix, loggerID and format; an empty one keeps the current value.
			if (loggerAlreadyExists == false) {
				// Main log file and rolling file
	
				this.logFileAppend = lProps.isFileAppend();
	
				if ( lProps.getMainLogFileName() != null) {
					if( !lProps.getMainLogFileName().equals("") )
						this.logFileName = lProps.getMainLogFileName();
				}
				else {
					this.logFileName = LoggerUtilities.getLogFileName(rootDir,logPrefix,loggerID, logFormat);
				}
	
	
				if ( lProps.getRollingFilebase() != null ) {
					if( !lProps.getRollingFilebase().equals("") )
						this.rollingLogFileBase = lProps.getRollingFilebase();
				}
				else {
					this.rollingLogFileBase = LoggerUtilities.getLogFileName(rootDir,logPrefix,loggerID, logFormat);
				}
				
			}
			
			
		} //end of (lProps != null)

	}
	
	/**
	 * @throws LogException
	 * 
	 */
	private void createLog() throws LogException
	{
		try {
			// The factory is keyed by loggerType and loggerID; any exception it throws is turned
			// into a LogException below.
			dweLog = DWELoggerFactory.getNewInstance(loggerType, loggerID);
		}
		catch (Exception e) {
			String[] token = new String[2];
			// token[0] gets a readable label for the logger type and token[1] the ID; the message
			// goes to stderr and is also thrown.
			switch (loggerType) {
			case LogConstants.LOGGER_SQW_DS:
				token[0] = "Design Studio Runtime logger";
				break;

			case LogConstants.LOGGER_SQW_WAS:
				token[0] = "DWE Admin Console Runtime logger";
				break;

			case LogConstants.LOGGER_DWEADMIN:
				token[0] = "DWE Admin logger";
				break;

			case LogConstants.LOGGER_CMDLINE:
				token[0] = "DWE Command Line Interface logger";
				break;
				
			case LogConstants.LOGGER_SIMPLE:
				token[0] = "Simple logger";
				break;
				
			case LogConstants.LOGGER_COMMONS:
				token[0] = "Common logger";
				break;
				
			case LogConstants.LOGGER_MDX_SRVSA:
				token[0] = "Standalone Cube Server";
				break;
				
	  		default:
				token[0] = "Null logger";
			}

			token[1] = loggerID;
			System.err.println( LogResource.getMessage("LOG_GET_INSTANCE_ERR", token) );
			throw new LogException("LOG_GET_INSTANCE_ERR", token, e);

		}
		
	}

	/**
	 * Logger initialization
	 * @param level int
	 * @param logFormat int
	 * @throws LogException
	 */
	public void init(int level, int logFormat) throws LogException
	{
		try {
		    // Always appends, non-rolling, to the current logFileName; any failure is rethrown as
		    // LOG_INIT_FAILED with the cause attached.
		    init(null, level, logFormat, logFileName, true, false, null, 1, Long.MAX_VALUE, processID);
		}
		catch (Exception lex) {
			String[] token = new String[2];
			token[0]=loggerID;
			// Prefers the localized message and falls back to the plain one.
			token[1]=lex.getLocalizedMessage() != null ? lex.getLocalizedMessage() : lex.getMessage();
			throw new LogException("LOG_INIT_FAILED", token, lex);
		}
		

	}

	/**
	 * Logger initialization based on an external config file
	 * @param configFileName File name contains Logger property information
	 * @throws LogException
	 */
	public void init(String configFileName, int level, int logFormat) throws LogException
	{
		
		try {
		    // Same defaults as the two-argument form, plus an external config file.
		    init(configFileName, level, logFormat, logFileName, true, false, null, 1, Long.MAX_VALUE, this.processID);
		}
		catch (Exception lex) {
			String[] token = new String[2];
			token[0]=loggerID;
			token[1]=lex.getLocalizedMessage() != null ? lex.getLocalizedMessage() : lex.getMessage();
			throw new LogException("LOG_INIT_FAILED", token, lex);
		}
	
	}

	/**
	 * This method will add a File handler to the given Logger component.
	 * The type of File handler created / associated will be based on
	 * the given parameters.
	 * @param configFileName
	 * @param level int
	 * @param formatType int
	 * @param logFileName
	 * @param append boolean
	 * @param rolling
	 * @param rollingLogFileBase
	 * @param maxEdition
	 * @param maxFileSize
	 * @param pid
	 * @throws LogException
	 */
	public void init(String configFileName, int level, int formatType, String logFileName, boolean append, boolean rolling, String rollingLogFileBase, int maxEdition, long maxFileSize, String pid) throws LogException
	{
        try {
    		// A SimpleLog or unknown backend gets nothing and the call returns normally. The JDK
    		// path ignores all the rolling arguments and pid.
    		if ( isLog4JLogger(dweLog) ) {
    			Log4JHelpers.init(dweLog, configFileName, level, formatType, logFileName, append, component, (subcompSuffix.length()>0? subcompSuffix : subcomponent), rolling, rollingLogFileBase, maxEdition, maxFileSize, pid);
    		}
    		else if ( isJDK14Logger(dweLog) ) {
    			Jdk14Helpers.init(dweLog, configFileName, level, formatType, logFileName, append);
    		}
        }
        catch (Exception e) {
        	// The failure is logged through the wrapped logger itself, then printed and rethrown.
        	this.dweLog.error(e);
    		String[] token = new String[1];
    		token[0]=loggerID;
    		System.err.println(LogResource.getMessage("LOG_ADD_FILE_HANDLER_FAILED", token));
			e.printStackTrace();
    		throw new LogException("LOG_ADD_FILE_HANDLER_FAILED", token, e);
        }
	}

	/**
	 * Removes the handlers from the logger, this should be the last call on the logger
	 */
	public void close()
	{
		// log4j: all appenders are dropped first, then an XML log written without append is
		// finished through endXMLFile, with errors ignored.
		if ( isLog4JLogger(dweLog) && dweLog != null ) {
			removeAllLog4JAppenders(dweLog);
			if (logFormat == LogConstants.LOG_CONTENT_TYPE_XML && !logFileAppend) {
				try {
					Log4JHelpers.endXMLFile(logFileName);
				}
				catch (LogException lex) {
					// Do nothing
				}
			}
		}
		else if ( isJDK14Logger(dweLog) && dweLog != null ) {
			// JDK getHandlers returns an array copy, so removing handlers while looping over it is
			// fine.
			Handler[] handlers = getJDK14Logger(dweLog).getHandlers();
			for (int i = 0; i < handlers.length; i++) {
				getJDK14Logger(dweLog).removeHandler(handlers[i]);
			}
		}
	}

	
	public Log getDweLog() {
		return dweLog;
	}

	/**
	 * Replaces the delegate without closing the old one; every later type test follows the new
	 * object.
	 */
	public void setDweLog(Log dweLog) {
		this.dweLog = dweLog;
	}
	
	public boolean isLogFileAppend() {
		return logFileAppend;
	}

	public void setLogFileAppend(boolean logFileAppend) {
		this.logFileAppend = logFileAppend;
	}

	public String getLogFileName() {
		return logFileName;
	}

	/**
	 * Changes only the field; it takes effect on later init or close calls, not on appenders
	 * already attached.
	 */
	public void setLogFileName(String logFileName) {
		this.logFileName = logFileName;
	}

	public int getLoggerType() {
		return loggerType;
	}

	/**
	 * Only createLog reads this, and that runs in the constructor, so changing it later does not
	 * rebuild the logger.
	 */
	public void setLoggerType(int loggerType) {
		this.loggerType = loggerType;
	}

	public int getRunningEnv() {
		return runningEnv;
	}

	public void setRunningEnv(int runningEnv) {
		this.runningEnv = runningEnv;
	}

	public String getPID() {
		return processID;
	}

	public void setPID(String pid) {
		this.processID=pid;
	}

	public void setLogFormat(int logFormat) {
		this.logFormat = logFormat;
	}

	public void setLoggerID(String loggerID) {
		this.loggerID = loggerID;
	}

	public void setLogPrefix(String logPrefix) {
		this.logPrefix = logPrefix;
	}

	public void setRootDir(String rootDir) {
		this.rootDir = rootDir;
	}
	
	/**
	 * A call to a logging method sets the last logged object
	 * @param obj
	 */
	private synchronized void setLastLoggedObject(Object obj) {
		lastLoggedObject = obj;
	}

	/**
	 * @return lastLoggedObject
	 */
	public Object getLastLoggedObject() {
		return lastLoggedObject;
	}

	/**
	 * Not supported
	 */
	public void addHandler(Object handler) {
	}

	/**
	 * Not supported
	 */
	public void addLogProperties(LogProperties lProps) {
	}

	/**
	 * Not supported
	 */
	public void addLogSecurityPolicy(LogSecurity policy) {
	}

	public String getLoggerID() {
		return loggerID;
	}

	/**
	 * Builds a new snapshot on every call. The code pairs appender code 3 with the file handler, 4
	 * with rolling, 1 with console out and 2 with console err; JDK loggers report only 3 and 2.
	 */
	public LogProperties getLogProperties() {
		LogProperties  lp = new LogProperties();
		
		if (dweLog != null) {
			if (isLog4JLogger(dweLog)) {
				lp.setFileHandler(Log4JHelpers.hasAppender(dweLog, 3));
				lp.setRollingFileHandler(Log4JHelpers.hasAppender(dweLog, 4));
				lp.setConsoleHandler(Log4JHelpers.hasAppender(dweLog, 1));
				lp.setConsoleErrHandler(Log4JHelpers.hasAppender(dweLog, 2));
				Log4JHelpers.getProps(dweLog, lp);
			}
			else if (isJDK14Logger(dweLog)) {
				lp.setFileHandler(Jdk14Helpers.hasAppender(dweLog, 3));
				lp.setConsoleErrHandler(Jdk14Helpers.hasAppender(dweLog, 2));
			}
		}
		
		// Set after getProps, so for these properties the wrapper's fields are what the caller
		// gets back; parent logging is always reported off.
		lp.setLogName(loggerID);
		lp.setRunEnv(runningEnv);
		lp.setPID(processID);
		lp.setCompName(component);
		lp.setSubcompName(subcomponent);
		lp.setSubcompSuffix(subcompSuffix);
		lp.setEnableParentLogging(false);
		lp.setLevel(logLevel);
		lp.setLogFormatType(logFormat);
		
		return lp;
	}

	public LogSecurity getLogSecurityPolicy() {
		return null;
	}

	public int getLogFormat() {
		return logFormat;
	}

	public String getLogPrefix() {
		return logPrefix;
	}

	public String getRootDir() {
		return rootDir;
	}
	
	public boolean isKeepLoggerConfig() {
		return keepLoggerConfig;
	}
	
	public boolean isLoggerAlreadyExists() {
		return loggerAlreadyExists;
	}
	
	public int getLogLevel() {
		return this.logLevel;
	}

	/**
	 * Returns the backend's own number: log4j gives OFF when no level is set, JDK gives the
	 * inherited level. Unknown backends log a warning and return 0, as does a null dweLog.
	 */
	public int getLoggerFrameworkLevel() {
		if (dweLog != null) {
			if (isLog4JLogger(dweLog)) {
				return getLog4JLevel(dweLog).toInt();
			}
			else if (isJDK14Logger(dweLog)) {
				// A JDK logger with no level of its own reads the level of its nearest ancestor
				// that has one.
				return getJDK14EffectiveLevel(getJDK14Logger(dweLog)).intValue();
			}
			else if (dweLog instanceof SimpleLog) {
				return ((SimpleLog) dweLog).getLevel();
			}
			else {
				String[] parms = new String[2];
				parms[0] = "getLoggerFrameworkLevel()";
				parms[1] = dweLog.getClass().getName();
				this.logWarning(LogResource.getMessage("FUNCTION_NOT_SUPPORTED", parms));
			}
		}

		return 0;
	}

	public void setLevel(String dweLogLevelStr) {
		// Converts the string twice: to the wrapper scale for storage and to the backend scale for
		// the comparison below.
		int dwelevelInt = DWELogHelpers.getLoggerLevel_Int(dweLogLevelStr);

		//check the passed loglevel is the same as current level
		boolean changeLevel = true;
		int loggerFrameworkLevel = mapLevel_LITERAL(dweLogLevelStr);

		if ( isLog4JLogger(dweLog) ) {
			//check if the passed loglevel is the same with the log level
			//should set the logger, otherwise no need.
			if ( (getLog4JLevel(dweLog) != null) && (loggerFrameworkLevel == getLog4JLevel(dweLog).toInt()) ) {
				// getLog4JLevel substitutes OFF for an unset level, so a logger that inherits its
				// level treats an OFF-mapped request as already applied.
				changeLevel = false;
			}

			if (changeLevel) {
				setLog4JLevel(dweLog, Log4JHelpers.getLevel(dwelevelInt));
			}
			
			// Stored even when the backend was left unchanged; the unsupported branch below does
			// not store it.
			logLevel = dwelevelInt;
		}
		else if ( isJDK14Logger(dweLog) ) {
			//check if the passed loglevel is the same with the log level
			//should set the logger, otherwise no need.
			if ( (getJDK14Logger(dweLog).getLevel() != null) && (loggerFrameworkLevel == getJDK14Logger(dweLog).getLevel().intValue()) ) {
				// A JDK logger whose own level is null always gets the new level.
				changeLevel = false;
			}

			if (changeLevel) {
				Level newLevel = Jdk14Helpers.getLevel(dwelevelInt);
				// Handlers are set as well because a JDK handler filters records by its own level
				// in addition to the logger's.
				getJDK14Logger(dweLog).setLevel(newLevel);
				
				//Also set the level of each handler
				Handler[] handles = getJDK14Logger(dweLog).getHandlers();
				for (int i=0; i<handles.length; i++) {
					handles[i].setLevel(newLevel);
				}
			}
			
			logLevel = dwelevelInt;
		}
		else if ( dweLog instanceof SimpleLog ) {
			// SimpleLog gets the mapped number directly, with no level object involved.
			if ( loggerFrameworkLevel != ((SimpleLog) dweLog).getLevel() )
				((SimpleLog) dweLog).setLevel(loggerFrameworkLevel);
				
			logLevel = dwelevelInt;
		}
		else {
			String[] parms = new String[2];
			parms[0] = "setLevel()";
			parms[1] = dweLog.getClass().getName();
			this.logWarning(LogResource.getMessage("FUNCTION_NOT_SUPPORTED", parms));
		}
	}

	public void setLevel(int dweLogLevel) {
		// Same flow as the string form, starting from a wrapper level number.
		int loggerFrameworkLevel = mapLevel_INT(dweLogLevel);

		//check the passed loglevel is the same as current level
		boolean changeLevel = true;

		if ( isLog4JLogger(dweLog) ) {
			//check if the passed loglevel is the same with the log level
			//should set the logger, otherwise no need.
			if ( (getLog4JLevel(dweLog) != null) && (loggerFrameworkLevel == getLog4JLevel(dweLog).toInt()) ) {
				changeLevel = false;
			}

			if (changeLevel) {
				setLog4JLevel(dweLog, Log4JHelpers.getLevel(dweLogLevel));
			}
			
			logLevel = dweLogLevel;
		}
		else if ( isJDK14Logger(dweLog) ) {
			//check if the passed loglevel is the same with the log level
			//should set the logger, otherwise no need.
			if ( (getJDK14Logger(dweLog).getLevel() != null) && (loggerFrameworkLevel == getJDK14Logger(dweLog).getLevel().intValue()) ) {
				changeLevel = false;
			}

			if (changeLevel) {
				Level newLevel = Jdk14Helpers.getLevel(dweLogLevel);
				getJDK14Logger(dweLog).setLevel(newLevel);
				
				//Also set the level of each handler
				Handler[] handles = getJDK14Logger(dweLog).getHandlers();
				for (int i=0; i<handles.length; i++) {
					handles[i].setLevel(newLevel);
				}
			}
			
			logLevel = dweLogLevel;
		}
		else if ( dweLog instanceof SimpleLog ) { 
			if ( loggerFrameworkLevel != ((SimpleLog) dweLog).getLevel() )
				((SimpleLog) dweLog).setLevel(mapLevel_INT(dweLogLevel));

			logLevel = dweLogLevel;
		}
		else {
			String[] parms = new String[2];
			parms[0] = "setLevel()";
			parms[1] = dweLog.getClass().getName();
			this.logWarning(LogResource.getMessage("FUNCTION_NOT_SUPPORTED", parms));
		}
	}

	/**
	 * @param msg
	 */
	public void logDebug(Object msg) {
		// Every log method follows this pattern: emit only when the backend level allows it, and
		// record either the message or null.
		if (dweLog.isDebugEnabled()) {
			dweLog.debug(msg);
			setLastLoggedObject(msg);
		}
		else {
			setLastLoggedObject(null);
		}
	}

	public void logError(Object msg) {
		if (dweLog.isErrorEnabled()) {
			dweLog.error(msg);
			setLastLoggedObject(msg);
		}
		else {
			setLastLoggedObject(null);
		}
	}

	public void logException(Exception ex) {
		if (dweLog.isErrorEnabled()) {
			// Builds one text block: the localized message, the exception class, then one line per
			// stack frame. An exception with three frames gives five lines.
			StringBuffer msg = new StringBuffer("Exception Message: ");
			msg.append(ex.getLocalizedMessage() + "\n");
			msg.append("Class issued exception: " + ex.getClass() + "\n");
			StackTraceElement[] st = ex.getStackTrace();
			for (int i = 0; i < st.length; i++) {
				msg.append(st[i].toString() + "\n");
			}

			dweLog.error(msg);
			// The recorded object is the built buffer, not the exception.
			setLastLoggedObject(msg);
		}
		else {
			setLastLoggedObject(null);
		}
	}

	public void logFatal(Object msg) {
		if (dweLog.isFatalEnabled()) {
			dweLog.fatal(msg);
			setLastLoggedObject(msg);
		}
		else {
			setLastLoggedObject(null);
		}
	}

	public void logInfo(Object msg) {
		if (dweLog.isInfoEnabled()) {
			dweLog.info(msg);
			setLastLoggedObject(msg);
		}
		else {
			setLastLoggedObject(null);
		}
	}

	public void logTrace(Object msg) {
		if (dweLog.isTraceEnabled()) {
			// Backend trace must be enabled and logLevel must be one of the trace, all or finest
			// levels. With logLevel LOG_FINE, nothing is written even if the backend allows trace,
			// and null is recorded.
			if ( dweLog.isTraceEnabled() && ((logLevel == LogConstants.LOG_TRACE) || 
					(logLevel == LogConstants.LOG_TRACE_BOTH) || (logLevel == LogConstants.LOG_TRACE_CONTENT) || 
					(logLevel == LogConstants.LOG_TRACE_METHOD) || (logLevel == LogConstants.LOG_ALL) || 
					(logLevel == LogConstants.LOG_FINEST)) ) {
				dweLog.trace(msg);
				setLastLoggedObject(msg);
			}
			else {
				setLastLoggedObject(null);
			}
		}
		else {
			setLastLoggedObject(null);
		}
	}

	public void logTrace(Object msg, Throwable t) {
		if (dweLog.isTraceEnabled()) {
			// Unlike the one-argument form, only the backend's trace setting is checked here.
			dweLog.trace(msg, t);
			setLastLoggedObject(msg);
		}
		else {
			setLastLoggedObject(null);
		}
	}

	public void logWarning(Object msg) {
		if (dweLog.isWarnEnabled()) {
			dweLog.warn(msg);
			setLastLoggedObject(msg);
		}
		else {
			setLastLoggedObject(null);
		}
	}

	/**
	 * @param evt
	 */
	public void logEvent(LoggingEvent evt) {
		if (dweLog.isErrorEnabled()) {
			// The event is handed over as a plain message at error level, whatever level the event
			// itself carries.
			dweLog.error(evt);
			setLastLoggedObject(evt);
		}
		else {
			setLastLoggedObject(null);
		}
	}

	/**
	 * The cl methods pass straight to dweLog, without level checks and without updating
	 * lastLoggedObject.
	 */
	public void clDebug(Object m)
	{
		dweLog.debug(m);
	}

	public void clDebug(Object m, Throwable t) {
		dweLog.debug(m,t);
	}

	public void clError(Object m) {
		dweLog.error(m);
	}

	public void clError(Object m, Throwable t) {
		dweLog.error(m,t);	
		
	}

	public void clFatal(Object m) {
		dweLog.fatal(m);
	}

	public void clFatal(Object m, Throwable t) {
		dweLog.fatal(m,t);
	}

	public void clInfo(Object m) {
		dweLog.info(m);
	}

	public void clInfo(Object m, Throwable t) {
		dweLog.info(m,t);
	}

	public void clTrace(Object m) {
		dweLog.trace(m);
	}

	public void clTrace(Object m, Throwable t) {
		dweLog.trace(m,t);
	}

	public void clWarn(Object m) {
		dweLog.warn(m);
	}

	public void clWarn(Object m, Throwable t) {
		dweLog.warn(m,t);
	}

	/**
	 * These forward the backend's enabled tests unchanged.
	 */
	public boolean clIsDebugEnabled() {
		return dweLog.isDebugEnabled();
	}

	public boolean clIsErrorEnabled() {
		return dweLog.isErrorEnabled();
	}

	public boolean clIsFatalEnabled() {
		return dweLog.isFatalEnabled();
	}

	public boolean clIsInfoEnabled() {
		return dweLog.isInfoEnabled();
	}

	public boolean clIsTraceEnabled() {
		return dweLog.isTraceEnabled();
	}

	public boolean clIsWarnEnabled() {
		return dweLog.isWarnEnabled();
	}

	/**
	 * Each clGetLvl method returns the backend's constant for that level, or Integer.MIN_VALUE for
	 * an unknown backend or a null dweLog.
	 */
	public int clGetLvlAll() {
		if (isLog4JLogger(dweLog)) {
			return org.apache.log4j.Level.ALL_INT;
		}
		else if (isJDK14Logger(dweLog)) {
			return Level.ALL.intValue();
		}
		else if (dweLog instanceof SimpleLog) {
			return SimpleLog.LOG_LEVEL_ALL;
		}

		return Integer.MIN_VALUE;
	}

	public int clGetLvlTrace() {
		if (isLog4JLogger(dweLog)) {
			// log4j has no separate trace constant here, so trace and debug both return DEBUG_INT.
			return org.apache.log4j.Level.DEBUG_INT;
		}
		else if (isJDK14Logger(dweLog)) {
			return Level.FINEST.intValue();
		}
		else if (dweLog instanceof SimpleLog) {
			return SimpleLog.LOG_LEVEL_TRACE;
		}

		return Integer.MIN_VALUE;
	}

	public int clGetLvlDebug() {
		if (isLog4JLogger(dweLog)) {
			return org.apache.log4j.Level.DEBUG_INT;
		}
		else if (isJDK14Logger(dweLog)) {
			// On JDK each cl level sits one step below its name: debug is FINER, info FINE, warn
			// INFO, error WARNING and fatal SEVERE.
			return Level.FINER.intValue();
		}
		else if (dweLog instanceof SimpleLog) {
		    return SimpleLog.LOG_LEVEL_DEBUG;
		}

		return Integer.MIN_VALUE;
	}

	public int clGetLvlInfo() {
		if (isLog4JLogger(dweLog)) {
			return org.apache.log4j.Level.INFO_INT;
		}
		else if (isJDK14Logger(dweLog)) {
			return Level.FINE.intValue();
		}
		else if (dweLog instanceof SimpleLog) {
			return SimpleLog.LOG_LEVEL_INFO;
		}

		return Integer.MIN_VALUE;
	}

	public int clGetLvlWarn() {
		if (isLog4JLogger(dweLog)) {
			return org.apache.log4j.Level.WARN_INT;
		}
		else if (isJDK14Logger(dweLog)) {
			return Level.INFO.intValue();
		}
		else if (dweLog instanceof SimpleLog) {
			return SimpleLog.LOG_LEVEL_WARN;
		}

		return Integer.MIN_VALUE;
	}

	public int clGetLvlError() {
		if (isLog4JLogger(dweLog)) {
			return org.apache.log4j.Level.ERROR_INT;
		}
		else if (isJDK14Logger(dweLog)) {
			return Level.WARNING.intValue();
		}
		else if (dweLog instanceof SimpleLog) {
			return SimpleLog.LOG_LEVEL_ERROR;
		}

		return Integer.MIN_VALUE;
	}

	public int clGetLvlFatal() {
		if (isLog4JLogger(dweLog)) {
			return org.apache.log4j.Level.FATAL_INT;
		}
		else if (isJDK14Logger(dweLog)) {
			return Level.SEVERE.intValue();
		}
		else if (dweLog instanceof SimpleLog) {
			return SimpleLog.LOG_LEVEL_FATAL;
		}
		
		return Integer.MIN_VALUE;
	}

	public int clGetLvlOff() {
		if (isLog4JLogger(dweLog)) {
			return org.apache.log4j.Level.OFF_INT;
		}
		else if (isJDK14Logger(dweLog)) {
			return Level.OFF.intValue();
		}
		else if (dweLog instanceof SimpleLog) {
			return SimpleLog.LOG_LEVEL_OFF;
		}

		return Integer.MIN_VALUE;
	}

	public void clSetLevel(int p_level) {
		// Takes a backend-native number. For log4j, a value that matches none of the constants
		// leaves the level unchanged.
		if ( isLog4JLogger(dweLog) ) {
			if (p_level == org.apache.log4j.Level.ALL_INT) {
				setLog4JLevel(dweLog, org.apache.log4j.Level.ALL);
			}
			else if (p_level == org.apache.log4j.Level.DEBUG_INT) {
				setLog4JLevel(dweLog, org.apache.log4j.Level.DEBUG);
			}
			else if (p_level == org.apache.log4j.Level.DEBUG_INT) {
				setLog4JLevel(dweLog, org.apache.log4j.Level.DEBUG);
			}
			else if (p_level == org.apache.log4j.Level.INFO_INT) {
				setLog4JLevel(dweLog, org.apache.log4j.Level.INFO);
			}
			else if (p_level == org.apache.log4j.Level.WARN_INT) {
				setLog4JLevel(dweLog, org.apache.log4j.Level.WARN);
			}
			else if (p_level == org.apache.log4j.Level.ERROR_INT) {
				setLog4JLevel(dweLog, org.apache.log4j.Level.ERROR);
			}
			else if (p_level == org.apache.log4j.Level.FATAL_INT) {
				setLog4JLevel(dweLog, org.apache.log4j.Level.FATAL);
			}
			else if (p_level == org.apache.log4j.Level.OFF_INT) {
				setLog4JLevel(dweLog, org.apache.log4j.Level.OFF);
			}
		}
		else if ( isJDK14Logger(dweLog) ) {
			// On JDK only the handlers' levels change, not the logger's. A CONFIG value sets
			// handlers to INFO, and unmatched values are ignored.
			if (p_level == Level.ALL.intValue()) {
				Handler[] handles = getJDK14Logger(dweLog).getHandlers();
				for (int i=0; i<handles.length; i++) {
					handles[i].setLevel(Level.ALL);
				}
			}
			else if (p_level == Level.FINEST.intValue()) {
				Handler[] handles = getJDK14Logger(dweLog).getHandlers();
				for (int i=0; i<handles.length; i++) {
					handles[i].setLevel(Level.FINEST);
				}
			}
			else if (p_level == Level.FINER.intValue()) {
				Handler[] handles = getJDK14Logger(dweLog).getHandlers();
				for (int i=0; i<handles.length; i++) {
					handles[i].setLevel(Level.FINER);
				}
			}
			else if (p_level == Level.CONFIG.intValue()) {
				Handler[] handles = getJDK14Logger(dweLog).getHandlers();
				for (int i=0; i<handles.length; i++) {
					handles[i].setLevel(Level.INFO);
				}
			}
			else if (p_level == Level.INFO.intValue()) {
				Handler[] handles = getJDK14Logger(dweLog).getHandlers();
				for (int i=0; i<handles.length; i++) {
					handles[i].setLevel(Level.INFO);
				}
			}
			else if (p_level == Level.WARNING.intValue()) {
				Handler[] handles = getJDK14Logger(dweLog).getHandlers();
				for (int i=0; i<handles.length; i++) {
					handles[i].setLevel(Level.WARNING);
				}
			}
			else if (p_level == Level.SEVERE.intValue()) {
				Handler[] handles = getJDK14Logger(dweLog).getHandlers();
				for (int i=0; i<handles.length; i++) {
					handles[i].setLevel(Level.SEVERE);
				}
			}
			else if (p_level == Level.OFF.intValue()) {
				Handler[] handles = getJDK14Logger(dweLog).getHandlers();
				for (int i=0; i<handles.length; i++) {
					handles[i].setLevel(Level.OFF);
				}
			}
		}
		else if ( dweLog instanceof SimpleLog ) {
			((SimpleLog) dweLog).setLevel(p_level);
		}
	}

	/**
	 * Same lookup as getLoggerFrameworkLevel, but it returns Integer.MIN_VALUE and logs no warning
	 * for other backends.
	 */
	public int clGetLevel() {
		if (isLog4JLogger(dweLog)) {
			return getLog4JLevel(dweLog).toInt();
		}
		else if (isJDK14Logger(dweLog)) {
			return getJDK14EffectiveLevel(getJDK14Logger(dweLog)).intValue();
		}
		else if (dweLog instanceof SimpleLog) {
			return ((SimpleLog) dweLog).getLevel();
		}

		return Integer.MIN_VALUE;
	}
	
	public int mapLevel_LITERAL(String dweLevel) {
		// Example: the string for warning becomes LOG_WARNING, then WARN_INT on log4j.
		return mapLevel_INT(DWELogHelpers.getLoggerLevel_Int(dweLevel));
	}

	public int mapLevel_INT(int dweLevel) {
		// Unlisted wrapper levels map to OFF in each table; an unknown backend or a null dweLog
		// gives Integer.MIN_VALUE. For example, LOG_WARNING gives WARN_INT on log4j, WARNING (900)
		// on JDK and LOG_LEVEL_WARN on SimpleLog.
		if (isLog4JLogger(dweLog)) {
			switch (dweLevel) {
			case LogConstants.LOG_FATAL:
				return org.apache.log4j.Level.FATAL_INT;

			case LogConstants.LOG_ERROR:
				return org.apache.log4j.Level.ERROR_INT;

			case LogConstants.LOG_SEVERE:
				return org.apache.log4j.Level.ERROR_INT;

			case LogConstants.LOG_WARNING:
				return org.apache.log4j.Level.WARN_INT;

			case LogConstants.LOG_AUDIT:
				return org.apache.log4j.Level.INFO_INT;

			case LogConstants.LOG_INFO:
				return org.apache.log4j.Level.INFO_INT;

			case LogConstants.LOG_CONFIG:
				return org.apache.log4j.Level.INFO_INT;

			case LogConstants.LOG_DETAIL:
				return org.apache.log4j.Level.INFO_INT;

			case LogConstants.LOG_FINE:
				return org.apache.log4j.Level.DEBUG_INT;

			case LogConstants.LOG_FINER:
				return org.apache.log4j.Level.DEBUG_INT;

			case LogConstants.LOG_FINEST:
				return org.apache.log4j.Level.DEBUG_INT;

			case LogConstants.LOG_DEBUG:
				return org.apache.log4j.Level.DEBUG_INT;

			case LogConstants.LOG_TRACE:
				return org.apache.log4j.Level.DEBUG_INT;

			case LogConstants.LOG_TRACE_METHOD:
				return org.apache.log4j.Level.DEBUG_INT;

			case LogConstants.LOG_TRACE_CONTENT:
				return org.apache.log4j.Level.DEBUG_INT;

			case LogConstants.LOG_TRACE_BOTH:
				return org.apache.log4j.Level.DEBUG_INT;

			case LogConstants.LOG_ALL:
				return org.apache.log4j.Level.ALL_INT;

			default:
				return org.apache.log4j.Level.OFF_INT;
			}
		}
		else if (isJDK14Logger(dweLog)) {
			// The JDK mapping maps 14 to 16 to FINEST, like 13.
			switch (dweLevel) {
			case LogConstants.LOG_FATAL:
				return Level.SEVERE.intValue();

			case LogConstants.LOG_ERROR:
				return Level.SEVERE.intValue();

			case LogConstants.LOG_SEVERE:
				return Level.SEVERE.intValue();

			case LogConstants.LOG_WARNING:
				return Level.WARNING.intValue();

			case LogConstants.LOG_AUDIT:
				return Level.INFO.intValue();

			case LogConstants.LOG_INFO:
				return Level.INFO.intValue();

			case LogConstants.LOG_CONFIG:
				return Level.INFO.intValue();

			case LogConstants.LOG_DETAIL:
				return Level.INFO.intValue();

			case LogConstants.LOG_FINE:
				return Level.FINE.intValue();

			case LogConstants.LOG_FINER:
				return Level.FINER.intValue();

			case LogConstants.LOG_FINEST:
				return Level.FINEST.intValue();

			case LogConstants.LOG_DEBUG:
				// On JDK, LOG_DEBUG maps to FINE, which is coarser than LOG_FINER and LOG_FINEST.
				return Level.FINE.intValue();

			case LogConstants.LOG_TRACE:
			case LogConstants.LOG_TRACE_METHOD:
			case LogConstants.LOG_TRACE_CONTENT:
			case LogConstants.LOG_TRACE_BOTH:
				return Level.FINEST.intValue();

			case LogConstants.LOG_ALL:
				return Level.ALL.intValue();

			default:
				return Level.OFF.intValue();
			}
		}
		else if (dweLog instanceof SimpleLog) {
			// SimpleLog maps 14 to 16 to LOG_LEVEL_TRACE, like 13.
			switch (dweLevel) {
			case LogConstants.LOG_FATAL:
				return SimpleLog.LOG_LEVEL_FATAL;

			case LogConstants.LOG_ERROR:
				return SimpleLog.LOG_LEVEL_ERROR;

			case LogConstants.LOG_SEVERE:
				return SimpleLog.LOG_LEVEL_ERROR;

			case LogConstants.LOG_WARNING:
				return SimpleLog.LOG_LEVEL_WARN;

			case LogConstants.LOG_AUDIT:
				return SimpleLog.LOG_LEVEL_INFO;

			case LogConstants.LOG_INFO:
				return SimpleLog.LOG_LEVEL_INFO;

			case LogConstants.LOG_CONFIG:
				return SimpleLog.LOG_LEVEL_INFO;

			case LogConstants.LOG_DETAIL:
				return SimpleLog.LOG_LEVEL_INFO;

			case LogConstants.LOG_FINE:
				return SimpleLog.LOG_LEVEL_DEBUG;

			case LogConstants.LOG_FINER:
				return SimpleLog.LOG_LEVEL_DEBUG;

			case LogConstants.LOG_FINEST:
				return SimpleLog.LOG_LEVEL_TRACE;

			case LogConstants.LOG_DEBUG:
				return SimpleLog.LOG_LEVEL_DEBUG;

			case LogConstants.LOG_TRACE:
			case LogConstants.LOG_TRACE_METHOD:
			case LogConstants.LOG_TRACE_CONTENT:
			case LogConstants.LOG_TRACE_BOTH:
				return SimpleLog.LOG_LEVEL_TRACE;

			case LogConstants.LOG_ALL:
				return SimpleLog.LOG_LEVEL_ALL;

			default:
				return SimpleLog.LOG_LEVEL_OFF;
			}
		}
		
		return Integer.MIN_VALUE;
	}

	/**
	 * @return Vector List of Handlers
	 */
	public Vector getHandlers() {
		// A new Vector filled with log4j appenders or JDK handlers; other backends get a warning
		// and an empty Vector.
		Vector handlerList = new Vector();

		if ( isLog4JLogger(dweLog) ) {
			Enumeration handlers = getLog4JAppenders(dweLog);
			while (handlers.hasMoreElements()) {
				Appender app = (Appender) handlers.nextElement();
				handlerList.addElement(app);
			}
		}
		else if ( isJDK14Logger(dweLog) ) {
			Handler[] handlers = getJDK14Logger(dweLog).getHandlers();
			for (int i=0; i<handlers.length; i++) {
				handlerList.addElement(handlers[i]);
			}
		}
		else {
			String[] parms = new String[2];
			parms[0] = "getHandlers()";
			parms[1] = dweLog.getClass().getName();
			this.logWarning(LogResource.getMessage("FUNCTION_NOT_SUPPORTED", parms));
		}
		
		return handlerList;
	}

	/**
	 * @param add
	 */
	public void setAdditivity(boolean add) {
		// log4j additivity and JDK parent-handler use are the same switch, both passed through
		// unchanged.
		if ( isLog4JLogger(dweLog) ) {
			setLog4JAdditivity(dweLog, add);
		}
		else if ( isJDK14Logger(dweLog) ) {
			getJDK14Logger(dweLog).setUseParentHandlers(add);
		}
		else {
			String[] parms = new String[2];
			parms[0] = "setAdditivity()";
			parms[1] = dweLog.getClass().getName();
			this.logWarning(LogResource.getMessage("FUNCTION_NOT_SUPPORTED", parms));
		}
	}

	/**
	 * @param dwelogLevel
	 */
	public int getLevel_INT(String dwelogLevel) {
		return DWELogHelpers.getLoggerLevel_Int(dwelogLevel);
	}
	
	public String getLevel_LITERAL() {
		// Uses the stored wrapper level, not the backend's current level.
		return DWELogHelpers.getLoggerLevel_Str(getLogLevel());
	}
	
	/**
	 * @param dwelogLevel
	 */
	public String getLevel_LITERAL(int dwelogLevel) {
		return DWELogHelpers.getLoggerLevel_Str(dwelogLevel);
	}


	/**
	 * @param fileName
	 * @param appendMode boolean
	 * @param force
	 */
	public void changeFileHandlerAppend(String fileName, boolean appendMode, boolean force) {
		if ( isLog4JLogger(dweLog) ) {
			// Only FileAppenders whose file equals fileName, ignoring case, are changed; other
			// appenders are skipped.
			Enumeration apps = getLog4JAppenders(dweLog);
			while (apps.hasMoreElements()) {
				Object next = apps.nextElement();
				// only file appenders are considered
				if (!(next instanceof FileAppender)) {
					continue;
				}
				FileAppender app = (FileAppender) next;
				if ((app.getFile().equalsIgnoreCase(fileName))) {
					// With force, the mode is set and activateOptions reopens the file with it.
					if (force) {
						app.setAppend(appendMode);
						app.activateOptions();
					}
					else {
						//we do not change the append status unnecessarily
						if (app.getAppend() == appendMode) {
							// Returns at once, so any later matching appenders are left as they
							// are.
							return;
						}
						else if (app.getAppend() == false) {
							// Append can only be switched on without force. For example, a current
							// mode of true and a request for false logs LOG_APPEND_NO_CHANGE and
							// leaves the file as is.
							app.setAppend(appendMode);
							app.activateOptions();
						}
						else {
							dweLog.info(LogResource.getText("LOG_APPEND_NO_CHANGE"));
						}
					}
				}
			}
		}
		else {
			String[] parms = new String[2];
			parms[0] = "changeFileHandlerAppend";
			parms[1] = dweLog.getClass().getName();
			this.logWarning(LogResource.getMessage("FUNCTION_NOT_SUPPORTED", parms));
		}
	}

	/**
	 * Gets the Logger Specific Event Object back for Logging by the Logger
	 * @param type type of LoggingEvent depending upon the underlying
	 * logging mechanism identified in the logger context
	 * 
	 * @return LoggingEvent or confined Object
	 */
	public Object createEvent(int type, String fqn, String loggerName, long ts, int level, String msg, Throwable t)
	{
		// Defaults: print the time, no color and no border.
		return createEvent(type,fqn,loggerName,ts,level,msg,t,true, "", false);
	}
	
	/**
	 * Gets the Logger Specific Event Object back for Logging by the Logger
	 * @param type type of LoggingEvent depending upon the underlying
	 * logging mechanism identified in the logger context
	 * 
	 * @return LoggingEvent or confined Object
	 */
	public Object createEvent(int type, String fqn, String loggerName, long ts, int level, String msg, Throwable t, boolean printTime)
	{
		return createEvent(type,fqn,loggerName,ts,level,msg,t,printTime, "", false);
	}

	/**
	 * Gets the Logger Specific Event Object back for Logging by the Logger
	 * @param type type of LoggingEvent depending upon the underlying
	 * logging mechanism identified in the logger context
	 * 
	 * @return LoggingEvent or confined Object
	 */
	public Object createEvent(int type, String fqn, String loggerName, long ts, int level, String msg, Throwable t, boolean printTime, String color, boolean printBorder)
	{
		// The level argument is on the wrapper scale, converted with mapLevel_INT. log4j gets a
		// LogEvent with the unprefixed msg; other backends get the prefixed string.
		String editedMsg = getSignature(component, subcomponent) + msg;
		if ( isLog4JLogger(dweLog) ) {
			return new LogEvent(type, fqn, loggerName, ts, org.apache.log4j.Level.toLevel(mapLevel_INT(level)), msg, t, printTime,color,printBorder);
		}
		
		return editedMsg;
	}
	
	
	/**
	 * Gets the Logger Specific Event Object back for Logging by the Logger
	 * @param dweloglevel level of the event
	 * 
	 * @return LogRecord or confined Object
	 */
	public Object createEvent(int dweloglevel, String msg, Object[] parms)
	{
		// JDK gets a LogRecord with its parameters attached; other backends get a plain string.
		String editedMsg = getSignature(component, subcomponent) + msg;
		if ( isJDK14Logger(dweLog) ) {
			LogRecord lrec = new java.util.logging.LogRecord(Jdk14Helpers.getLevel(dweloglevel), editedMsg);
			lrec.setParameters(parms);
			return lrec;
		}
		else {
			return editedMsg + "; parameters: " + parms.toString(); 
		}
	}
	
	
	/**
	 * Builds the "[component][subcomponent]" message prefix
	 * 
	 * @return signature String
	 */
	public static String getSignature(String comp, String subcomp) 
	{
		// Null parts are left out, but empty ones still produce brackets: component "DBW" with
		// subcomponent "" gives "[DBW][]".
		StringBuffer signature = new StringBuffer();
		if (comp != null)
			signature.append("[" + comp + "]");
		if (subcomp != null)
			signature.append("[" + subcomp + "]");
		
		System.out.println("signature=" + signature.toString());
		return signature.toString();
	}

	/**
	 * Rolls over the logger present, only valid for rolling file appender.
	 * 
	 */
	public void rollOver() {
		// Only applies in Rolling File Appender case
		if (dweLog != null) {
			// Only log4j with a non-empty rolling base is rolled.
			if ( isLog4JLogger(dweLog)  && !rollingLogFileBase.equals("") )
				Log4JHelpers.rollItOn(dweLog);
		}
	}
	
	/**
	 * Shuts down a logger
	 */
	public void shutDown() {
		if (dweLog != null) {
		    // Calls shutdown on the log4j logger object by reflection; other backends are left
		    // alone.
		    if ( isLog4JLogger(dweLog) )
			    log4JShutdown(dweLog);
		}
	}

	/**
	 * @param dweLog
	 */
	public static boolean isJDK14Logger(Log dweLog) {
		if (dweLog != null) {
			// An exact class-name match, so a subclass of the JDK wrapper is not recognized.
			return DWELoggerFactory.JCL_JDK14LOGGER_CLASS_NAME.equals(dweLog.getClass().getName());
		}
		else {
			return false;
		}
	}

	/**
	 * @param dweLog
	 */
	public static boolean isLog4JLogger(Log dweLog) {
		if (dweLog != null) {
			// Exact class-name match, as in isJDK14Logger.
			return DWELoggerFactory.JCL_LOG4JLOGGER_CLASS_NAME.equals(dweLog.getClass().getName());
		}
		else {
			return false;
		}
	}

	/**
	 * @param log
	 */
	public static Object getLoggerObject(Log log)
	{
		Object obj = null;
		
		try {
            // A null parameter array means a no-argument getLogger. A Log without such a method,
            // such as SimpleLog, prints the error and yields null.
            Method m = log.getClass().getMethod("getLogger", null);
		    obj = m.invoke(log, null);				
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return obj;
	}

	/**
	 * @param dweLog
	 */
	public static Logger getJDK14Logger(Log dweLog)
	{
		// Only meaningful when isJDK14Logger holds; otherwise the cast fails or gives null.
		return (Logger) getLoggerObject(dweLog);
	}

	/**
	 * Returns the logger's own level, or that of its nearest ancestor with one; OFF if none is set.
	 */
	private static Level getJDK14EffectiveLevel(Logger l)
	{
		// Walks up parents until a level is found. A child with no level under an INFO root gives
		// INFO (800); OFF is returned only when the whole chain has none.
		while (l != null && l.getLevel() == null) {
			l = l.getParent();
		}
		return (l != null) ? l.getLevel() : Level.OFF;
	}

	/**
	 * @param log
	 * @param appender
	 */
	public static void addLog4JAppender(Log log, Appender appender)
	{
		// Looked up on the runtime class of the backend object with the exact parameter type.
		Object[] args = new Object[] {appender};
		invokeLog4JMethod(log, "addAppender", new Class[] {Appender.class}, args);
	}

	/**
	 * @param log
	 * @param name
	 */
	public static Appender getLog4JAppender(Log log, String name)
	{
		Object[] args = new Object[] {name};
		return (Appender) invokeLog4JMethod(log, "getAppender", new Class[] {String.class}, args);
	}

	/**
	 * @param log
	 */
	public static Enumeration getLog4JAppenders(Log log)
	{
		Enumeration appenders = null;
		appenders = (Enumeration) invokeLog4JMethod(log, "getAllAppenders", null, null);
		return appenders;
	}

	/**
	 * @param log
	 */
	public static void removeAllLog4JAppenders(Log log)
	{
		invokeLog4JMethod(log, "removeAllAppenders", null, null);
	}

	/**
	 * @param log
	 */
	public static org.apache.log4j.Level getLog4JLevel(Log log)
	{
		// An inherited (null) level is reported as OFF, which setLevel and getLoggerFrameworkLevel
		// depend on.
		org.apache.log4j.Level l = (org.apache.log4j.Level) invokeLog4JMethod(log, "getLevel", null, null);
		
		if (l == null) {
			l = org.apache.log4j.Level.OFF;
		}
		
		return l;
	}

	/**
	 * @param log
	 * @param level
	 */
	public static void setLog4JLevel(Log log, org.apache.log4j.Level level)
	{
		Object[] args = new Object[] {level};
		invokeLog4JMethod(log, "setLevel", new Class[] {org.apache.log4j.Level.class}, args);
	}

	/**
	 * @param log
	 */
	public static void log4JShutdown(Log log)
	{
		invokeLog4JMethod(log, "shutdown", null, null);

	}

	/**
	 * @param log
	 * @param add
	 */
	public static void setLog4JAdditivity(Log log, boolean add)
	{
		// The boolean is boxed into the argument array; invoke unboxes it to match boolean.class.
		Object[] args = new Object[] {add};
		invokeLog4JMethod(log, "setAdditivity", new Class[] {boolean.class}, args);
	}

	/**
	 * @param log
	 */
	public static String getLog4JLoggerName(Log log)
	{
		return (String) invokeLog4JMethod(log, "getName", null, null);
	}


	/**
	 * @param log
	 * @param methodName
	 * @param argTypes
	 * @param argValues
	 */
	public static Object invokeLog4JMethod(Log log, String methodName, Class[] argTypes, Object[] argValues)
	{
		Method m;
		// A null logger object makes getClass throw inside the try, so that failure is also
		// printed and null returned.
		Object obj = getLoggerObject(log);
		
		try { 
            m = obj.getClass().getMethod(methodName, argTypes);
		    // Void methods also return null here, so a null result does not by itself mean
		    // failure.
		    return m.invoke(obj, argValues);				
			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}

}

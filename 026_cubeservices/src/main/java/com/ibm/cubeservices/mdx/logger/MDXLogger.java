package com.ibm.cubeservices.mdx.logger;

import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.datatools.dwe.log.core.LogProperties;
import com.ibm.datatools.dwe.log.impl.DWELogger;
import com.ibm.datatools.dwe.log.impl.Log4JHelpers;
import com.ibm.datatools.dwe.log.util.LogConstants;

import java.io.File;
import java.io.IOException;

public class MDXLogger extends DWELogger
{

	private static final Common common														= Common.getInstance();
	
	private final int destination;
	private final LogProperties logProperties;
	private boolean altLogDest;
	private boolean consoleStatus;
	// alternate MDXLogger is being updated
	private MDXLogger altLogger							= null;
	private volatile LogProperties altProps				= null;
	// Log Level being set in Logger
	private int 	locLvl 								= 0;
	// flag set in this Logger
	private int locFlg									= -1;
	
	// commons.logging log levels
	private int[] logLvl;
	
	/**
	 * Set the Log Level
	 * @param p_level
	 */
	public void setLogLevel(int p_level)
	{
		// For destination 4 the argument is an on/off flag, not a level. A flag of 0 maps to index
		// 7 and any other value maps to index 0.
		int level	= p_level;
		// Translate Log Flag to Log Level
		if(destination == LogInfo.LDEST_PERF)
		{
			locFlg	= p_level;
			if(locFlg == LogInfo.FLAG_LEVEL_OFF) level	= LogInfo.COMMON_LEVEL_OFF;
			else level	= LogInfo.COMMON_LEVEL_ALL;
		}
		locLvl	= level;
		// The level indexes logLvl, so it must be 0..7. Any other value throws
		// ArrayIndexOutOfBoundsException.
		int commonsLevel	= logLvl[locLvl];
		super.clSetLevel(commonsLevel);
	} // setLogLevel
	
	/**
	 * @return the log level
	 */
	public int getLevel()
	{
		return locLvl;
	}
	
	/**
	 * @return the log flag
	 */
	 public int getFlag()
	 {
		 return locFlg;
	 }

	/**
	 * MDX Logger Constructor
	 * @param p_logProperties
	 * @param p_destination
	 * @param p_altLogDest
	 * @param p_consoleStatus
	 */
	 public MDXLogger(LogProperties p_logProperties, int p_destination, boolean p_altLogDest, boolean p_consoleStatus)
	 {
		 super(p_logProperties);
		 destination	= p_destination;
		 altLogDest	= p_altLogDest;
		 consoleStatus	= p_consoleStatus;

		 // initialize log levels
		 logLvl	= new int[8]; 
		 logLvl[0]		= super.clGetLvlAll();
		 logLvl[1]		= super.clGetLvlTrace();
		 logLvl[2]		= super.clGetLvlDebug();
		 logLvl[3]		= super.clGetLvlInfo();
		 logLvl[4]		= super.clGetLvlWarn();
		 logLvl[5]		= super.clGetLvlError();
		 logLvl[6]		= super.clGetLvlFatal();
		 logLvl[7]		= super.clGetLvlOff();
		 // set the level correctly in Logger
		 int lvl	= clGetLevel();
		 // Maps the commons level currently active in the logger back to its 0..7 index. If
		 // nothing matches, locLvl keeps its default of 0.
		 for(int i=0; i<=7; i++ )
		 {
			 if(logLvl[i]== lvl)
			 {
				 locLvl	= i; break;
			 }
		 }
			 
		 // create a local clone
		 logProperties	= (LogProperties) p_logProperties.clone();
		 
		 // Console output is controlled through additivity, so the initial state is applied once
		 // at construction.
		 if(isConsoleOn()) consoleOn();
		 else consoleOff();
	 } // MDXLogger constructor

	/**
	 * Get Log Properties
	 * @return logProperties
	 */
	public LogProperties getProperties()
	{
		return logProperties;
	} // getProperties
	
	/**
	 * Copy Log Properties
	 * @return new "clone" of log properties
	 */
	public LogProperties copyProperties()
	{
		return (LogProperties) logProperties.clone();
	} // copyProperties
	
	/**
	 * getDestination
	 * @return destination
	 */
	public int getDestination()
	{
		return destination;
	}
	
	/**
	 * getAltLogDest
	 * @return altLogDest
	 */
	public boolean getAltLogDest()
	{
		return altLogDest;
	} // getAltLogDest
	
	/**
	 * setAltLogDest
	 */
	public void setAltLogDest(boolean p_altLogDest)
	{
		altLogDest	= p_altLogDest;
	} // setAltLogDest

	/**
	 * Get logger name
	 * @param dest			: destination
	 * @param alt			: alternate logger
	 * @return logrName		: logger name
	 */
	public static String getLoggerName(int dest, boolean alt)
	{

		String srvName	= common.getServerName();
		String logrName	= "";
		
		switch (dest)
		{
		case LogInfo.LDEST_CONSOLE:
			logrName	= srvName;
			break;
			
		case LogInfo.LDEST_EXCEPT:
			logrName	= srvName + ".Except";
			break;
			
		case LogInfo.LDEST_TRACE:
			logrName	= srvName + ".Trace";
			break;
			
		case LogInfo.LDEST_PERF:
			logrName	=  srvName + ".Perf";
			break;
			
		case LogInfo.LDEST_INFO:
			logrName	= srvName + ".Info";
			break;

		case LogInfo.LDEST_MDX:
			logrName	= srvName + ".MDX";
			break;
			
		case LogInfo.LDEST_SQL:
			logrName	= srvName + ".SQL";
			break;

		case LogInfo.LDEST_XMLA:
			logrName	= srvName + ".XMLA";
			break;
			
		// Destination 6 and out-of-range values fall through to the default. With assertions
		// disabled, the name is then just "" or "Alt".
		default:
			assert false;
		} // switch DEST
		
		// The suffix is appended after the destination name. For example, a server name S with
		// destination 3 and alt=true gives "S.TraceAlt".
		if(alt) logrName	+= "Alt";
	
		return logrName;
		
	}

	/**
	 * getLoggerFileName
	 * @return log file name
	 */
	public String getLoggerFileName()
	{
		return getLogFileName();
	}

	/**
	 * consoleOn
	 * Set console on
	 */
	public void consoleOn()
	{
		consoleStatus	= true;
		super.setAdditivity(consoleStatus);
	} // consoleOn

	/**
	 * consoleOff
	 * Set console off
	 */
	public void consoleOff()
	{
		consoleStatus	= false;
		super.setAdditivity(consoleStatus);
	} // consoleOff
	
	/**
	 * isConsoleOn
	 * @return booleon indicating whether the console is on (true) or off (false)
	 */
	public boolean isConsoleOn()
	{
		return consoleStatus;
	} // isConsoleOn
	
	
   /**
    * Roll the File Over
    * Close out current log file, Roll it over, and open a new log file.
    */
   public boolean rollFileOver()
   {
		// Only rolling-file handlers can roll. For XML output, the closing and opening of the file
		// surround the rollover.
		if(logProperties.isRollingFileHandler())
		{
			endLogFile();
			rollOver();
			startLogFile();
			return true;
		}
		else return false;
   }	/* rollFileOver */


	/**
	 * @return alternate log properties, or null if already open or base destination
	 */
	public synchronized LogProperties open()
	{
		// Synchronized so that only one caller obtains the alternate properties. A later caller
		// gets null until swap or restore clears them.
		if(altProps == null &&  destination != LogInfo.LDEST_CONSOLE)
		{
			// establish alternate log properties
			altProps			= copyProperties();
			return altProps;
		}
		else return null;
		
	} // open

	/**
	 * @return true if the alternate logger was created
	 */
	public boolean update(int lvl)
	{
		// Destination 2 skips the file check. For other destinations, a failed check discards the
		// alternate properties so that open can be called again.
		if(destination != LogInfo.LDEST_EXCEPT && !isSetupOk())
		{
			altProps	= null;
			return false;
		}
		
		// The new logger takes the opposite alternate flag, so successive switches alternate
		// between the base and "Alt" logger names.
		boolean isAlternate	= !altLogDest;

		// Set name of this alternate logger
		altProps.setLogName(getLoggerName(destination, isAlternate));
		
		// Initialize the alternate logger
		altLogger			= new MDXLogger(altProps, destination, isAlternate, isConsoleOn());
		   
		if(altLogger == null) 
		{
			altProps	= null;
			return false;
		}
		else
		{
			if(lvl != -1) altLogger.setLogLevel(lvl);
		}
		return true;
	} // update


	/**
	 * Makes the alternate logger the active one
	 */
	public void swap()
	{
		// route logging to the alternate logger
		LogCommon logSys	= Common.getLog();
		// altProps is cleared after the switch, allowing a later open to start a new alternate.
		logSys.setLogger(altLogger);
		altProps	= null;
	} // swap

	/**
	 * Closes this logger
	 */
	protected void terminate()
	{
		// close original logger
		super.close();
	} // terminate

	/**
	 * @return true if the alternate log file exists or could be created and written
	 */
	private boolean isSetupOk()
	{
		boolean status		= true;
		String altFileName	= altProps.getMainLogFileName();
		File altLogFile		= new File(altFileName);
		try
		{
			// An existing file is accepted without checking whether it is writable. Only a newly
			// created file is tested with canWrite.
			if(!altLogFile.exists())
			{
				// create the file if it doesn't exist already
				if(!altLogFile.createNewFile() )
					status	= false;
				if(status)
					status	= altLogFile.canWrite();
			}
		}
		catch (SecurityException esec)
		{
			status	= false;
		}
		catch (IOException ioe)
		{
			status	= false;
		}
		return status;
	}

	/**
	 * Drops the alternate log properties
	 */
	public void restore()
	{
		altProps	= null;
	} // restore


	/**
	 * Writes the message at the given level
	 */
	protected void writeRecord(String msgText, int level) 
	{
		// The message must have at least three characters, or charAt throws. Messages whose third
		// character is 'H' and second character is not 'C' are written only if the log system says
		// so.
		if((msgText.charAt(2) == 'H') && (msgText.charAt(1) != 'C'))
		{
			LogCommon logSys	= common.getLog();
			if(logSys != null && !logSys.needToLogLast(msgText.charAt(1), msgText.charAt(2))) return;
		}
		
		// Level 7 maps to off and writes nothing. Level 1 is written as trace, the same as level
		// 0.
		switch(level)
		{
			   case LogInfo.COMMON_LEVEL_ALL:
			   	   clTrace(msgText);
			   	   break;
			   case LogInfo.COMMON_LEVEL_DEBUG:
			   	   clDebug(msgText);
			   	   break;
			   case LogInfo.COMMON_LEVEL_ERROR:
			   	   clError(msgText);
			   	   break;
			   case LogInfo.COMMON_LEVEL_FATAL:
			   	   clFatal(msgText);
			   	   break;
			   case LogInfo.COMMON_LEVEL_INFO:
			   	   clInfo(msgText);
			   	   break;
			   case LogInfo.COMMON_LEVEL_OFF:
			   	   return;
			   case LogInfo.COMMON_LEVEL_WARN:
			   	   clWarn(msgText);
			   	   break;
			   case LogInfo.COMMON_LEVEL_TRACE:
			   	   clTrace(msgText);
			   	   break;
			   default:
			   	   assert(false);
        }		
	} // writeRecord

	/*
	 * Ends an XML log file
	 */
	protected void endLogFile() 
	{
		int logType	= logProperties.getLoggerType();
		int formType	= logProperties.getLogFormatType();
		// XML start and end markers are written only when the logger type is 1 and the format type
		// is 2.
		if ((logType == LogConstants.LOG_FRAMEWORK_LOG4J) && (formType == LogConstants.LOG_CONTENT_TYPE_XML))
		{
			String fileName		= getLoggerFileName();
			try {
				Log4JHelpers.endXMLFile(fileName);
				} 
			catch (Exception e) 
			{
				common.getLog().print(90024, getLoggerFileName());
			}
		} // if
	} // endLogFile

	/*
	 * Starts an XML log file
	 */
	protected void startLogFile() 
	{
		int logType	= logProperties.getLoggerType();
		int formType	= logProperties.getLogFormatType();
		if ((logType == LogConstants.LOG_FRAMEWORK_LOG4J)&& (formType == LogConstants.LOG_CONTENT_TYPE_XML))
		{
			String fileName		= getLoggerFileName();
			boolean append		= logProperties.isFileAppend();
			try {
				Log4JHelpers.initXMLFile(getDweLog(), fileName, append);
			} 
			catch (Exception e) 
			{
				common.getLog().print(90025, getLoggerFileName());
			}
			
		} // if
	} // startLogFile


} // class MDXLogger

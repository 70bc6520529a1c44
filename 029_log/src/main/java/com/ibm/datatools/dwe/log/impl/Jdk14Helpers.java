package com.ibm.datatools.dwe.log.impl;

import com.ibm.datatools.dwe.log.core.LogException;
import com.ibm.datatools.dwe.log.core.LogResource;
import com.ibm.datatools.dwe.log.formatter.JDKHTMLFormatter;
import com.ibm.datatools.dwe.log.formatter.JDKTextFormatter;
import com.ibm.datatools.dwe.log.util.LogConstants;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.XMLFormatter;

import org.apache.commons.logging.Log;

/**
 * This class contains helper methods to configure JDK14 specific loggers.
 */
public class Jdk14Helpers {
	 
	/**
	 * Method that starts the logger instance and constructs attached loggerAppenders.
	 * 
	 * @param aLogger The Log device that will be used with DWE logger
	 * @param confProps String the loaded configuration properties file; null if none
	 * @param dweLogLevel The log level default that will be used if none supplied in appenders
	 * @param logFormat The text or html or xml formatting used in the JDK log file handler
	 * @param logFileName The name of the file to attach the JDK file handler to
	 * @param append boolean indicating if new file handler should append to existing file
	 * @throws LogException
	 */
	protected static void init(Log aLogger, String confProps, int dweLogLevel, int logFormat, String logFileName, boolean append) throws LogException
	{

		// make an attempt to load the supplied configuration file
		if (confProps != null) {
			// An empty path is treated like a missing file, and the JDK's current configuration is
			// left as it is.
			if (confProps.equals("")) {
				// do the fall back behavior
				//-- don't do a thing - JDK will fall back to defaults --
			} else {

				File properties = new File(confProps);
				// Only an existing regular file is loaded. Directories and missing paths quietly
				// keep the current configuration.
				if (!properties.isFile() || !properties.exists()) {
					// fall back to defaults behavior
				    //-- don't do a thing - JDK will fall back to defaults --
				} else {
					try {
					    // use JDK to load the logging properties - 
						System.setProperty("java.util.logging.config.file", confProps);
						// readConfiguration resets the global LogManager, which affects every JDK
						// logger in the process, not only aLogger. The system property also stays
						// set after this call.
						LogManager.getLogManager().readConfiguration();
						
					} catch (Exception e) {
						String[] token = {confProps};
						// The token array built above goes unused; only the path itself is passed
						// as the message argument.
						throw new LogException("LOG_CONF_PROPS_ERR",confProps, e);
					}
				}
			}

		} else if (logFileName != null) {
			// check what log location and create a file handler if we have a file location

			if (logFileName.equals("")) {
				// do the fall back behavior
				//-- don't do a thing - JDK will fall back to defaults --
			}else
				try {

						// A properties file takes precedence: when confProps is non-null, no file
						// or console handler is added here, even if logFileName is set.
						addJdkFileHandler(aLogger, dweLogLevel, logFormat, logFileName, append);	
												
						
				} catch (LogException ex) {
					// The message falls back to getMessage when no localized text exists, so the
					// token is as informative as possible.
					String[] token = {
							getJDK14Logger(aLogger).getName(),
							(ex.getLocalizedMessage()!=null?ex.getLocalizedMessage():ex.getMessage())
							};
					throw new LogException("LOG_INIT_FAILED",token,
									ex);
			
				}
		}else
			try {

					// The console is used only when neither a properties path nor a file name is
					// given.
					addJdkConsoleHandler(aLogger, dweLogLevel);

				
			} catch (LogException ex) {
				String[] token = {
						getJDK14Logger(aLogger).getName(),
						(ex.getLocalizedMessage()!=null?ex.getLocalizedMessage():ex.getMessage())
						};
				throw new LogException("LOG_INIT_FAILED",token,
						ex);
						
			}
	}

	
	
	
	/**
	 * Add the Console Handler to the logger device supplied
	 * 
	 * @param aLogger The Log device that will be used with DWE logger
	 * @param dweLogLevel The log level default that will be used if none supplied in appenders
	 * @throws LogException 
	 */
	protected static void addJdkConsoleHandler(Log aLogger, int dweLogLevel) throws LogException {

		try {

			getJDK14Logger(aLogger).addHandler(new ConsoleHandler());
			// This sets the logger's own level. The new ConsoleHandler keeps its default level, so
			// it can still filter out records below what the logger passes.
			getJDK14Logger(aLogger).setLevel(getLevel(dweLogLevel));
			
		} catch (Exception e) {
			String[] token = { getJDK14Logger(aLogger).getName() };
			throw new LogException("LOG_ADD_JDK14_CONSOLE_ERR",token, e);
		}

	}

	/**
	 * Add the FileHandler to the logger device supplied
	 * 
	 * @param aLogger The Log device that will be used with DWE logger
	 * @param dweLogLevel The log level default that will be used if none supplied in appenders
	 * @param logFormat The text or html or xml formatting used in the JDK log file handler
	 * @param logFileName The name of the file to attach the JDK file handler to
	 * @param append boolean indicating if new file handler should append to existing file
	 * @throws LogException
	 */
	protected static void addJdkFileHandler(Log aLogger, int dweLogLevel, int logFormat, String logFileName, boolean append) throws LogException {

		boolean alreadyExists = false;
        FileHandler fh = null;
		// Checking for an existing handler makes repeated calls idempotent. Only an exact
		// FileHandler class counts; subclasses do not match.
		Handler handlers[] = getJDK14Logger(aLogger).getHandlers();
		
		for (int i = 0; i < handlers.length; i++) {
			if (handlers[i].getClass().getName().equals("java.util.logging.FileHandler")) {
				alreadyExists = true;
				break;
			}
		}
		
		// When a FileHandler is already attached, the requested format, level and file name are
		// ignored.
		if(alreadyExists){
			//avoid to create new FileHandler instance again and again
			return;
		}else{
			try {

				// Limit 0 means no size limit and count 1 means a single file, so there is no
				// rotation. The append flag decides whether an existing file is kept or truncated.
				fh = new FileHandler(logFileName, 0, 1, append);
				fh.setEncoding("UTF-8");

				// set the level
				fh.setLevel(getLevel(dweLogLevel));

				// The handler is attached before its formatter is set. If a later step throws, it
				// remains attached with its earlier formatter.
				getJDK14Logger(aLogger).addHandler(fh);
				
				// set the formatter
				switch (logFormat) {
				    // Format codes are 1 HTML, 2 XML, 3 JDKTextFormatter; any other value uses
				    // SimpleFormatter.
				    case LogConstants.LOG_CONTENT_TYPE_HTML: {
						fh.setFormatter(new JDKHTMLFormatter());
						break;
					}
				    case LogConstants.LOG_CONTENT_TYPE_XML: {
						fh.setFormatter(new XMLFormatter());
						break;
					}
				    case LogConstants.LOG_CONTENT_TYPE_TEXT: {
						fh.setFormatter(new JDKTextFormatter());
						break;
					}
				    default: {
						fh.setFormatter(new SimpleFormatter());
						break;
					}
				}

			} catch (IOException ioex) {
				String[] token = {
						logFileName,
						(ioex.getLocalizedMessage()!=null?ioex.getLocalizedMessage():ioex.getMessage())
						};
				// The failure is printed to stderr and also thrown, so it shows up even if a
				// caller swallows the exception.
				System.err.println(LogResource.getMessage("LOG_ADD_JDK14_FILE_HANDLER_IOEX",token));
				ioex.printStackTrace();
				throw new LogException("LOG_ADD_JDK14_FILE_HANDLER_IOEX",token, ioex);

			} catch (Exception e) {
				String[] token = {
						logFileName,
						(e.getLocalizedMessage()!=null?e.getLocalizedMessage():e.getMessage())
						};
				System.err.println(LogResource.getMessage("LOG_ADD_JDK14_FILE_HANDLER_EX",token));
				e.printStackTrace();
				throw new LogException("LOG_ADD_JDK14_FILE_HANDLER_EX",token, e);

			}
		}


	}

	
	
	
	
	

	
	/**
	 * Maps the dwe log levels to the jdk14 log levels
	 * 
	 * @param dweLogLevel The log level being mapped
	 * @return The mapped log level
	 */
	public static Level getLevel(int dweLogLevel ) {

		// The mapping loses detail: codes 14 to 16 (the TRACE_* variants) map to FINEST like 13,
		// and 0 maps to OFF. 5 and 8 map to INFO and 12 maps to FINE.
		switch (dweLogLevel) {
		    case LogConstants.LOG_ALL: {
				return Level.ALL;
			}
		    case LogConstants.LOG_FATAL: {
				return Level.SEVERE;
			}
			case LogConstants.LOG_ERROR: {
				return Level.SEVERE;
			}
			case LogConstants.LOG_SEVERE: {
				return Level.SEVERE;
			}
			case LogConstants.LOG_WARNING: {
				return Level.WARNING;
			}
			case LogConstants.LOG_AUDIT: {
				return Level.INFO;
			}
			case LogConstants.LOG_INFO: {
				return Level.INFO;
			}
			case LogConstants.LOG_CONFIG: {
				return Level.CONFIG;
			}
			case LogConstants.LOG_DETAIL: {
				return Level.INFO;
			}
			case LogConstants.LOG_FINE: {
				return Level.FINE;
			}
			case LogConstants.LOG_FINER: {
				return Level.FINER;
			}
			case LogConstants.LOG_FINEST: {
				return Level.FINEST;
			}
			case LogConstants.LOG_DEBUG: {
				return Level.FINE;
			}
			case LogConstants.LOG_TRACE:
			case LogConstants.LOG_TRACE_METHOD:
			case LogConstants.LOG_TRACE_CONTENT:
			case LogConstants.LOG_TRACE_BOTH: {
				return Level.FINEST;
			}
			default: {
				return Level.OFF;
			}
		}

	}

	
	
	/**
	 * Gets the minimum DWE Log Level that maps to a specific JDK Log Level
	 * 
	 * @param loggerLevelInt The JDK Level value being mapped
	 * @return The mapped log level
	 */
	public static int getLoggerLevel(int loggerLevelInt) {

		// This maps the reverse way, back to the lowest matching DWE code. CONFIG gives 6 (INFO),
		// not 7, and FINER or any unlisted value gives 0.
		if (loggerLevelInt == Level.ALL.intValue()) {
			return 17;

		} else if (loggerLevelInt == Level.SEVERE.intValue()) {
			return 1;

		} else if (loggerLevelInt == Level.WARNING.intValue()) {
			return 4;

		} else if (loggerLevelInt == Level.INFO.intValue()) {
			return 6;

		} else if (loggerLevelInt == Level.CONFIG.intValue()) {
			return 6;

		} else if (loggerLevelInt == Level.FINE.intValue()) {
			return 9;

		} else if (loggerLevelInt == Level.FINEST.intValue()) {
			return 11;

		} else
			return 0;

	}
	
	
	
	
	/**
	 * Gets if a logger is attached to the java log manager.
	 * 
	 * @param loggerID The logger ID to search for
	 * @return True if logger attached to log manager, false otherwise
	 */
	public static boolean isLoggerInRepository(String loggerID)
	{
        // The enumeration holds logger names, and matching is exact and case-sensitive.
        Enumeration lmList = LogManager.getLogManager().getLoggerNames();
        if (lmList != null) {
            while (lmList.hasMoreElements()) {
                // the log manager enumerates logger names, not logger objects
                String existLoggerName = (String) lmList.nextElement();
                if (existLoggerName.equals(loggerID)) {
                    return true;
                }
            }
        }
        return false;
	}
	
	
	/**
     * Returns true if the dwe logger has the requested type of appender attached.
     * 
     * @param aLogger The logger to look for under log manager repository
     * @param type The int of the appender type to search for
     * @return True if the dwe logger has that type of appender attached, false otherwise
     */
	public static boolean hasAppender(Log aLogger, int type)
	{
	    Handler handlers[] = getJDK14Logger(aLogger).getHandlers();
		
		for (int i = 0; i < handlers.length; i++) {
		    // Only types 2 (console) and 3 (file) are recognised; any other type always yields
		    // false. The instanceof checks also accept subclasses.
		    switch ( type ) {
			    case 2: { // console appender
			    	if(handlers[i] instanceof ConsoleHandler)
			    		return true;
			    	break;
			    }
			    case 3: { // file appender
			    	if(handlers[i] instanceof FileHandler)
			    		return true;
			    	break;
			    }
				default: {
					break;
				}
		    }
		}
		return false;
	}
	
	
	/**
	 * Gets the {@link java.util.logging.Logger} that underlies the DWE facade logging framework.
	 * 
	 * @param aLogger The dwe logging device to get the Logger handle from
	 * @return The Logger from the facade
	 */
	public static Logger getJDK14Logger(Log aLogger)
	{
		// This assumes DWELogger backs aLogger with a java.util.logging.Logger; otherwise the cast
		// throws ClassCastException.
		return (Logger)DWELogger.getLoggerObject(aLogger);
	}
}

/*
 * Attaches log4j appenders to the logger behind a commons-logging Log. They come either from an
 * external log4j configuration file or are built in code as file, rolling-file and console
 * appenders. Each built appender is named after the log4j logger name plus a type digit (1 console
 * out, 2 console err, 3 plain file, 4 rolling file). Each add method first looks that name up
 * through DWELogger, so a repeated call reuses or skips the existing appender instead of adding a
 * second one. File appenders get their layout from setFileLayout, and XML-format files are framed
 * by initXMLFile and endXMLFile. The remaining helpers translate between DWE and log4j levels and
 * read appender settings back into LogProperties.
 */
package com.ibm.datatools.dwe.log.impl;

import com.ibm.datatools.dwe.log.core.LogException;
import com.ibm.datatools.dwe.log.core.LogProperties;
import com.ibm.datatools.dwe.log.core.LogResource;
import com.ibm.datatools.dwe.log.formatter.Log4JHTMLFormatter;
import com.ibm.datatools.dwe.log.formatter.Log4jLayouts;
import com.ibm.datatools.dwe.log.util.LogConstants;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;

import org.apache.commons.logging.Log;
import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.xml.DOMConfigurator;
import org.apache.log4j.xml.XMLLayout;

/**
 * Helpers to deal with log4j.
 */

public class Log4JHelpers {

	/**
	 * Chooses one of two exclusive set-up paths. With a null confProps it builds appenders from
	 * the explicit arguments. Otherwise it hands the whole configuration to log4j and ignores the
	 * file, rolling and layout arguments. Failures come back as LogException with a message key.
	 */
	protected static void init(Log log,
			String confProps,
			int dweLoglevel,
			int logFormat,
			String logFileName,
			boolean append, 
			String comp, String subcomp, 
			boolean rolling, String rollingLogFileBase, int maxEdition, long maxFileSize, 
			String pid)
	throws LogException {

		// Each appender is optional: a null or empty logFileName skips the plain file, and the
		// rolling file needs rolling true plus a non-empty base name, so both, either or neither
		// may be added.
		if (confProps == null) {
			try {
				// Create required appenders for dwelogger
				// add non-rolling file appender
				if (logFileName != null && ! logFileName.equals(""))
					addDefaultLog4JFileHandler(log, logFormat, logFileName, append, comp, subcomp, pid);

				// add rolling file appender
				if (rolling && rollingLogFileBase != null && ! rollingLogFileBase.equals(""))
					addDefaultLog4JRollingFileHandler(log, logFormat, rollingLogFileBase, append, maxFileSize, maxEdition, comp, subcomp, pid);


			} catch (LogException ex) {
				// Failures already wrapped by the add methods are wrapped once more, this time
				// with the logger name as the message token.
				String[] tokens = new String[1];
				tokens[0] = DWELogger.getLog4JLoggerName(log);
				throw new LogException("LOG_ADD_LOG4J_FILE_HANDLER_FAILED", tokens, ex);
			}
		} else {
			// The choice rests only on the suffix, so "log4j.xml" goes to DOMConfigurator and
			// anything else, such as "log4j.properties", is read as a properties file.
			if (confProps.endsWith("xml")) {
				try {
					// Any exception from DOMConfigurator, such as a missing or malformed file, is
					// wrapped with the file path as the message argument.
					DOMConfigurator.configure(confProps);
				} catch (Exception e) {
					String[] tokens = new String[1];
					tokens[0] = confProps;
					throw new LogException("LOG_DOM_CONF_PROPS_ERR",  confProps, e);
				}
			} else {
				try {
					PropertyConfigurator.configure(confProps);
				} catch (Exception ex) {
					String[] tokens = new String[1];
					tokens[0] = confProps;
					throw new LogException("LOG_CONF_PROPS_ERR",  confProps, ex);
				}

			}
		}
	}
	
	/*
     * Init additional non-rolling file handler.
     * Default format is text based.
     */
    protected static void addDefaultLog4JFileHandler(Log log,
    												 int logFormat,
                                                     String logFileName, boolean append, 
                                                     String comp, String subcomp, String pid)
    throws LogException {
    	// The appender name is built by string concatenation, so for a logger named "a.b" the
    	// plain file appender is "a.b3".
    	String loggerID = DWELogger.getLog4JLoggerName(log);
        try {
        	// check if there is any existing appender
            if (DWELogger.getLog4JAppender(log,loggerID + 3)!=null){
             
               // An existing appender under that name is reconfigured in place rather than
               // replaced; logFileName is not applied to it, so it keeps writing to the same file.
               Appender fileApp = DWELogger.getLog4JAppender(log, loggerID + 3);
               if (fileApp instanceof FileAppender) 
	           {
	               // The layout is reset on every call, so a later call with a different logFormat
	               // switches the format of the existing file.
	               setFileLayout(logFormat, (FileAppender) fileApp, comp, subcomp, pid);
	               // check the append status

	               boolean fileAppend = ((FileAppender) fileApp).getAppend();
	               // log4j reads the append flag when the file is opened, so a changed flag only
	               // takes effect after activateOptions reopens the file.
	               if (fileAppend != append) {
	                  // use the newly set appending
	                  // close current and active again.
	                  ((FileAppender) fileApp).setAppend(append);
	                  ((FileAppender) fileApp).activateOptions();
	               }
	           }
               
           
           
            }
            else{
			// Add an additional File appender
            Appender fileApp = new FileAppender();
            ((FileAppender) fileApp).setEncoding("UTF-8");
            ((FileAppender) fileApp).setImmediateFlush(true);
            // The name must be set before the appender is added, because later calls find it by
            // this exact name and take the reuse branch above.
            fileApp.setName(loggerID + 3);
            ((FileAppender) fileApp).setFile(logFileName, append, false, 8192);
            // The setFile call above has already opened the file with bufferedIO false, which is
            // where the IOException handled below can arise; the layout is applied afterward.
            setFileLayout(logFormat, (FileAppender) fileApp, comp, subcomp, pid);
           
            DWELogger.addLog4JAppender(log, fileApp);

            // Write the XML header if XML format is required for
            // non-rolling log file
            if (logFormat == LogConstants.LOG_CONTENT_TYPE_XML)
                initXMLFile(log, logFileName, append);

            }
        } catch (IOException io) {
            // IO failures are printed to standard error with a stack trace and also rethrown, so
            // they are visible even if the caller drops the exception.
            String[] tokens = new String[1];
            tokens[0] = logFileName;
            System.err.println(LogResource.getMessage("LOG_LOG4J_FILE_HANDLER_IOEX", tokens));
            io.printStackTrace();
            throw new LogException("LOG_LOG4J_FILE_HANDLER_IOEX", tokens, io);
        } catch (Exception e) {
            String[] tokens = new String[1];
            tokens[0] = logFileName;
            System.err.println(LogResource.getMessage("LOG_LOG4J_FILE_HANDLER_EX", tokens));
            e.printStackTrace();
            throw new LogException("LOG_LOG4J_FILE_HANDLER_EX", tokens, e);

        }
    }

    /*
     * Init rolling file handler in append mode.
     */
    protected static void addDefaultLog4JRollingFileHandler(Log log,
    														int logFormat, 
                                                            String logFileBase, String comp, String subcomp, 
                                                            int maxEdition, long maxFilesize, String pid)
            throws LogException {
        // Sets up the rolling appender with append forced to true. The parameter order here (comp
        // and subcomp before maxEdition and maxFilesize) differs from the overload it delegates
        // to.
        try {
            addDefaultLog4JRollingFileHandler(log, logFormat, logFileBase, 
            		true, maxFilesize, maxEdition, 
            		comp, subcomp, pid);
        } catch (LogException ex) {
            String[] tokens = new String[1];
            tokens[0] = logFileBase;
            throw new LogException("LOG_ADD_LOG4J_FILE_HANDLER_FAILED", tokens, ex);

        }
    }

    /*
     * Init default rolling file handler with a default max size of 10000000 bytes
     * and a default of 5 backups.
     */
    protected static void addDefaultLog4JRollingFileHandler(Log log,
    														int logFormat,
                                                            String logFileBase,
                                                            boolean append,
                                                            long maxFileSize,
                                                            int maxBackup, 
                                                            String comp, String subcomp, 
                                                            String pid)
            throws LogException {
        // Same naming scheme as the plain file appender but with suffix 4, for example "a.b4".
        String loggerID = DWELogger.getLog4JLoggerName(log);
        try {

            // Initializing additional rolling file appender, with:
            // 1- default max backup index (5), unless a positive one is given.
            // 2- default max file size (10000000), unless a positive one is given.
            if (DWELogger.getLog4JAppender(log,loggerID + 4)!=null){
                // An existing rolling appender is pointed at logFileBase again with the given
                // append flag and gets a fresh layout; its size and backup limits stay as they
                // were.
                Appender rfApp = DWELogger.getLog4JAppender(log,loggerID + 4);
                if (rfApp instanceof RollingFileAppender)
                { 
                	((RollingFileAppender)rfApp).setFile(logFileBase, append, false, 8192);
                	setFileLayout(logFormat, (RollingFileAppender)rfApp, comp, subcomp, pid);                	
                }
            }
            else{
            // The layout passed here is replaced by setFileLayout below, so the logFormat argument
            // decides the final layout.
            Appender rfApp = new RollingFileAppender(Log4jLayouts.getRecordPattern(comp, subcomp), loggerID, true);
            ((RollingFileAppender)rfApp).setName(loggerID + 4);
            ((RollingFileAppender) rfApp).setEncoding("UTF-8");
            ((RollingFileAppender) rfApp).setImmediateFlush(true);
            ((RollingFileAppender)rfApp).setFile(logFileBase, append, false, 8192);
            ((RollingFileAppender)rfApp).setAppend(append);
            setFileLayout(logFormat, (RollingFileAppender)rfApp, comp, subcomp, pid);
            
            // Zero or negative sizes fall back to 10000000 bytes: maxFileSize 0 gives files that
            // roll at about 10 MB, while 2048 rolls them at 2048 bytes.
            if (maxFileSize > 0)
                ((RollingFileAppender)rfApp).setMaximumFileSize(maxFileSize);
            else
                ((RollingFileAppender)rfApp).setMaximumFileSize(10000000);
            // Likewise a maxBackup of 0 or less keeps 5 backups, so the base file plus up to 5
            // numbered copies can exist at once.
            if (maxBackup > 0)
                ((RollingFileAppender)rfApp).setMaxBackupIndex(maxBackup);
            else
                ((RollingFileAppender)rfApp).setMaxBackupIndex(5);
            
            // The XML header is written only for a newly created appender; the reuse branch above
            // does not write it.
            DWELogger.addLog4JAppender(log, rfApp);
            
            // file version need to be setup with XML format
            if (logFormat == LogConstants.LOG_CONTENT_TYPE_XML)
                initXMLFile(log, logFileBase, append);
            }
        } catch (IOException ioex) {
            String[] tokens = new String[1];
            tokens[0] = logFileBase;
            System.err.println(LogResource.getMessage("LOG_LOG4J_ROLLINGFILE_HANDLER_IOEX", tokens));
            ioex.printStackTrace();
            throw new LogException("LOG_LOG4J_ROLLINGFILE_HANDLER_IOEX", tokens, ioex);
        } catch (Exception e) {
            String[] tokens = new String[1];
            tokens[0] = logFileBase;
            System.err.println(LogResource.getMessage("LOG_LOG4J_ROLLINGFILE_HANDLER_EX", tokens));
            e.printStackTrace();
            throw new LogException("LOG_LOG4J_ROLLINGFILE_HANDLER_EX", tokens, e);

        }
    }

    /*
     * Add Stdout handler based on system.out
     */
    protected static void addDefaultLog4JConsoleOutHandler(Log log,
    													   String comp, String subcomp, int env, String pid)
    throws LogException{
    	
        try {
        
        	String loggerID = DWELogger.getLog4JLoggerName(log);
        	// Console appenders are created once per logger: if the "1"-suffixed appender is
        	// already attached, the call returns without touching its layout.
        	if (DWELogger.getLog4JAppender(log,loggerID + 1)!=null){
        		 return;
            }
            else{
            ConsoleAppender ca_out = null;
            // The layout depends on the runtime environment: standalone uses a pattern that
            // includes the pid, WAS uses its own record pattern, and any other env value gets the
            // simple pattern.
            if (env == LogConstants.RUN_ENV_STANDALONE)
            	ca_out = new ConsoleAppender(Log4jLayouts.getStandalonePattern(comp, subcomp, pid), ConsoleAppender.SYSTEM_OUT);
            else
            	if (env == LogConstants.RUN_ENV_WAS)
            		ca_out = new ConsoleAppender(Log4jLayouts.getWASRecordPattern(comp, subcomp), ConsoleAppender.SYSTEM_OUT);
            	else
            		ca_out = new ConsoleAppender(Log4jLayouts.getSimpleRecordPattern(comp, subcomp), ConsoleAppender.SYSTEM_OUT);
            ca_out.setEncoding("UTF-8");
            ca_out.setImmediateFlush(true);
            ca_out.setName(loggerID + 1);
            DWELogger.addLog4JAppender(log, ca_out);
            }
        } catch (Exception ex) {
            String[] tokens = new String[1];
            tokens[0] = DWELogger.getLog4JLoggerName(log);
            throw new LogException("LOG_ADD_LOG4J_CONSOLE_OUT_ERR", tokens, ex);
        }
    }

    /*
     * Add console handler based on system.err
     */
    protected static void addDefaultLog4JConsoleErrHandler(Log log,
    													   String comp, String subcomp, int env, String pid)
    throws LogException {
        try {
        	String loggerID = DWELogger.getLog4JLoggerName(log);
        
        	// Same once-only rule as the standard output handler, using suffix 2.
        	if (DWELogger.getLog4JAppender(log,loggerID + 2)!=null){
       		 return;
            }
            else{
            // Layout selection follows the same three env cases as
            // addDefaultLog4JConsoleOutHandler; the target stream is chosen separately in each
            // case.
            ConsoleAppender ca_err = null;
            if (env == LogConstants.RUN_ENV_STANDALONE)
            	ca_err = new ConsoleAppender(Log4jLayouts.getStandalonePattern(comp, subcomp, pid), ConsoleAppender.SYSTEM_OUT);
            else
            	if (env == LogConstants.RUN_ENV_WAS)
            		ca_err = new ConsoleAppender(Log4jLayouts.getWASRecordPattern(comp, subcomp), ConsoleAppender.SYSTEM_ERR);
            	else
            		ca_err = new ConsoleAppender(Log4jLayouts.getSimpleRecordPattern(comp, subcomp), ConsoleAppender.SYSTEM_ERR);
            ca_err.setEncoding("UTF-8");
            ca_err.setImmediateFlush(true);
            ca_err.setName(loggerID + 2);
            DWELogger.addLog4JAppender(log, ca_err);
           }

        } catch (Exception ex) {
            String[] tokens = new String[1];
            tokens[0] = DWELogger.getLog4JLoggerName(log);
            throw new LogException("LOG_ADD_LOG4J_CONSOLE_ERR_FAILED", tokens, ex);

        }
    }

    /*
     * Set layout format for a given file appender
     */
    protected static void setFileLayout(int logFormat, FileAppender fileApp, 
    									String comp, String subcomp, String pid)
    throws LogException {
        try {
            // Maps the format code to a layout; any unknown code gets log4j SimpleLayout, which
            // prints only the level and the message.
            switch (logFormat) {
                case LogConstants.LOG_CONTENT_TYPE_HTML:// set HTML layouter
                    fileApp.setLayout(new Log4JHTMLFormatter(comp, subcomp));
                    break;
                case LogConstants.LOG_CONTENT_TYPE_XML:// set XML layouter
                    fileApp.setLayout(new XMLLayout());
                    break;
                case LogConstants.LOG_CONTENT_TYPE_TEXT:// set simple text
                // Only the pair comp "DBW" and subcomp "SRV" gets the pid-bearing standalone
                // pattern in a text file. A null comp or subcomp throws here and is reported
                // through the catch below as a TEXT layout error.
                if ((comp.equals("DBW")) && 
                		(subcomp.equals("SRV")))
					fileApp.setLayout(Log4jLayouts.getStandalonePattern(comp, subcomp, pid));
				else
                    fileApp.setLayout(Log4jLayouts.getRecordPattern(comp, subcomp));
                    break;
                default:
                    fileApp.setLayout(new SimpleLayout());
                    break;
            }
        } catch (Exception e) {
            // The token names the requested format, so the error message says which layout could
            // not be set.
            String[] tokens = new String[1];
            switch (logFormat) {
                case LogConstants.LOG_CONTENT_TYPE_HTML:// HTML layouter
                    tokens[0] = "HTML";
                    break;
                case LogConstants.LOG_CONTENT_TYPE_XML:// XML layouter
                    tokens[0] = "XML";
                    break;
                case LogConstants.LOG_CONTENT_TYPE_TEXT:// text layouter
                    tokens[0] = "TEXT";
                    break;
                default:
                    tokens[0] = "SIMPLE";
            }
            throw new LogException("LOG_SET_FILE_LAYOUT_ERR", tokens, e);

        }
    }
    
    /**
     * Write the XML header to the log file if it is empty or not appended
     */
    public static void initXMLFile(Log log, String logFileName, 
    							   boolean append) throws LogException {
        try {
        	// File.length returns 0 for a file that does not exist, so a new file and an empty
        	// file are treated alike.
        	File file = new File(logFileName);
        	// With append false the header is written even if the file already holds earlier
        	// events.
        	if (file.length() == 0 || !append) {
        		// An empty info record is logged through the logger before the header is written.
        		log.info("");
	            // FileWriter opened without the append flag truncates the file before the header
	            // is written.
	            FileWriter fw = new FileWriter(file);
	            fw.write("<?xml version=\"1.0\" ?>\n\n"
	                    + "<log4j:eventSet version=\"1.2\" " + "xmlns:log4j=\"http://jakarta.apache.org/log4j/\">\n\n");
	            fw.flush();
	            fw.close();
        	}
        } catch (IOException io) {
            String[] tokens = new String[2];
            tokens[0] = io.getClass().getName();
            // Prefers the localized message and falls back to getMessage when it is null.
            tokens[1] = (io.getLocalizedMessage() != null) ? io.getLocalizedMessage() : io.getMessage();
            System.err.println(LogResource.getMessage("LOG_XML_FAILED_INIT", tokens));
            io.printStackTrace();
            throw new LogException("LOG_XML_FAILED_INIT", tokens, io);
        } catch (Exception e) {
            String[] tokens = new String[2];
            tokens[0] = e.getClass().getName();
            tokens[1] = (e.getLocalizedMessage() != null) ? e.getLocalizedMessage() : e.getMessage();
            System.err.println(LogResource.getMessage("LOG_XML_FAILED_INIT", tokens));
            e.printStackTrace();
            throw new LogException("LOG_XML_FAILED_INIT", tokens, e);
        }
    }

    /**
     * Write the end of document tag for an XML formatted log file
     */
    public static void endXMLFile(String logFileName) throws LogException {
        try {
            // Opens in append mode so the closing tag follows the last logged event. The tag
            // closes the element opened by the initXMLFile header, so both must target the same
            // file.
            FileWriter fw = new FileWriter(logFileName, true);
            fw.write("</log4j:eventSet>\n\n");
            fw.flush();
            fw.close();
        } catch (IOException io) {
            String[] tokens = new String[2];
            tokens[0] = io.getClass().getName();
            tokens[1] = (io.getLocalizedMessage() != null) ? io.getLocalizedMessage() : io.getMessage();
            System.err.println(LogResource.getMessage("LOG_XML_FAILED_TO_END", tokens));
            io.printStackTrace();
            // Unlike initXMLFile, the thrown exception carries no cause; the original exception is
            // seen only in the printed stack trace.
            throw new LogException("LOG_XML_FAILED_TO_END", tokens, null);
        } catch (Exception e) {
            String[] tokens = new String[2];
            tokens[0] = e.getClass().getName();
            tokens[1] = e.getLocalizedMessage();
            System.err.println(LogResource.getMessage("LOG_XML_FAILED_TO_END", tokens));
            e.printStackTrace();
            throw new LogException("LOG_XML_FAILED_TO_END", tokens, null);
        }
    }
    
    /**
     * Maps a DWE log level to a log4j level.
     */
    public static org.apache.log4j.Level getLevel(int dweLogLevel) {
        // Several DWE levels collapse onto one log4j level: SEVERE and ERROR both become ERROR,
        // the AUDIT to DETAIL group becomes INFO, and every FINE and TRACE variant becomes DEBUG.
        switch (dweLogLevel) {
            case LogConstants.LOG_OFF: // cancel log level
                return org.apache.log4j.Level.OFF;
            case LogConstants.LOG_FATAL: // fatal
                return org.apache.log4j.Level.FATAL;
            case LogConstants.LOG_ERROR: // error
                return org.apache.log4j.Level.ERROR;
            case LogConstants.LOG_SEVERE: // exception
                return org.apache.log4j.Level.ERROR;
            case LogConstants.LOG_WARNING:// warning
                return org.apache.log4j.Level.WARN;
            case LogConstants.LOG_AUDIT:// entry
                return org.apache.log4j.Level.INFO;
            case LogConstants.LOG_INFO: // exit
                return org.apache.log4j.Level.INFO;
            case LogConstants.LOG_CONFIG: // timestamp
                return org.apache.log4j.Level.INFO;
            case LogConstants.LOG_DETAIL: // info
                return org.apache.log4j.Level.INFO;
                // Using DEBUG priority for all other - Tracing only levels.    
            case LogConstants.LOG_FINE: // result
                return org.apache.log4j.Level.DEBUG;
            case LogConstants.LOG_FINER: // dump
                return org.apache.log4j.Level.DEBUG;
            case LogConstants.LOG_FINEST: // binlook
                return org.apache.log4j.Level.DEBUG;
            case LogConstants.LOG_DEBUG: // msg level 1
                return org.apache.log4j.Level.DEBUG;
            case LogConstants.LOG_TRACE: // msg level 2
                return org.apache.log4j.Level.DEBUG;
            case LogConstants.LOG_TRACE_METHOD: // msg level 3
                return org.apache.log4j.Level.DEBUG;
            case LogConstants.LOG_TRACE_CONTENT:
                return org.apache.log4j.Level.DEBUG;
            case LogConstants.LOG_TRACE_BOTH: // sys
                return org.apache.log4j.Level.DEBUG;    
            case LogConstants.LOG_ALL: // all
            	return Level.ALL;
            // Any unrecognized code turns logging off rather than failing.
            default:
                return org.apache.log4j.Level.OFF;

        }
    }
    
    public static int getLoggerLevel(int loggerLevelInt) {
        // Converts a log4j level int into a small numeric code. Only six log4j levels are listed,
        // so OFF, TRACE or any custom level yields 0.
        switch (loggerLevelInt) {
            case Level.FATAL_INT: // fatal 
            	return 1;            	
            case Level.ERROR_INT: // error                
            	return 2;
            case Level.WARN_INT:// warning
                return 4;
            case Level.INFO_INT:// info
                return 6;
            case Level.DEBUG_INT: // debug
                return 12;
            case Level.ALL_INT: // all
            	return 17;
            default:
            	return 0;
        }
    }
    
    
    public static boolean isLoggerInRepository(String loggerID) {
        // LogManager.exists returns the logger only if it has already been created and null
        // otherwise, so this check does not create one.
        if (LogManager.exists(loggerID)==null)
            return false;

        return true;
    }
    
    /**
     * Check if a given appender exists for a given logger
     * @param log
     * @param type - 1:console out, 2:console err, 3:file, 4: rolling file
     * @return true when the appender type exists for the given logger
     */
    public static boolean hasAppender(Log log, int type){
        // Matches by appender class and target, not by the suffix names used by the add methods,
        // so appenders loaded from a configuration file are found too.
        Enumeration appenders = DWELogger.getLog4JAppenders(log);
        Appender tmpApp;
        while(appenders.hasMoreElements()){
            tmpApp = (Appender)(appenders.nextElement());
            switch (type){
                case 1: //System.out console appender
                    // ConsoleAppender.getTarget returns "System.out" or "System.err", the same
                    // strings as ConsoleAppender.SYSTEM_OUT and SYSTEM_ERR.
                    if ((tmpApp instanceof ConsoleAppender) && 
                    	(((ConsoleAppender)tmpApp).getTarget().equals("System.out")))
                        return true;
                    else
                        continue;
                case 2: //System.err console appender
                    if ((tmpApp instanceof ConsoleAppender) && 
                    	(((ConsoleAppender)tmpApp).getTarget().equals("System.err")))
                        return true;
                    else
                        continue;
                case 3: //non-rolling file appender
                    // RollingFileAppender is a subclass of FileAppender, so it has to be excluded
                    // explicitly for type 3.
                    if ((tmpApp instanceof FileAppender) && 
                    	(!(tmpApp instanceof RollingFileAppender)))
                        return true;
                    else
                        continue;
                case 4: // rolling file appender
                    if (tmpApp instanceof RollingFileAppender)
                        return true;
                    else
                        continue;
                // An unknown type only leaves the switch, so the loop runs through every appender
                // and the method returns false.
                default: // default return is false.
                    break;
            }
        }
        return false;
    }
    
    public static void getProps(Log log, LogProperties lp){
    	
        // Copies settings from every attached appender into lp. When several file appenders exist,
        // the last one enumerated wins for each field, and fileAppend is set by both kinds.
        Enumeration appenders = DWELogger.getLog4JAppenders(log);
        Appender tmpApp;
        while(appenders.hasMoreElements()){
            tmpApp = (Appender)(appenders.nextElement());
        	// The rolling check comes first because a RollingFileAppender is also a FileAppender
        	// and would otherwise be recorded as the main log file.
        	if (tmpApp instanceof RollingFileAppender){
        		lp.setMaxFileSize(((RollingFileAppender)tmpApp).getMaximumFileSize());
        		lp.setMaxEdition(((RollingFileAppender)tmpApp).getMaxBackupIndex());
        		lp.setRollingFilebase(((RollingFileAppender)tmpApp).getFile());
        		lp.setFileAppend(((RollingFileAppender)tmpApp).getAppend());
        	}
        	else if (tmpApp instanceof FileAppender){
        		lp.setMainLogFileName(((FileAppender)tmpApp).getFile());
        		lp.setFileAppend(((FileAppender)tmpApp).getAppend());
        	}
        	    
        }
    }
    
	
    protected static void rollItOn(Log log){
    String loggerID = DWELogger.getLog4JLoggerName(log);
    try {
        // Forces an immediate rollover of the suffix-4 rolling appender. If none exists nothing
        // happens, and any exception, including a cast failure from an appender of another class
        // under that name, is swallowed silently.
        Appender rfApp = DWELogger.getLog4JAppender(log, loggerID + 4);
        if (rfApp != null)
            ((RollingFileAppender)rfApp).rollOver();
       } catch (Exception ex){}
    }

}

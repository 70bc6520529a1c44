package com.ibm.cubeservices.util.remote;

import com.zalnenex.util.PropertyMap;
import com.ibm.cubeservices.mdx.logger.LoggerProperties;
import com.ibm.cubeservices.repository.api.JNDIProvider;
import com.ibm.tivoli.remoteaccess.BaseProtocol;
import com.ibm.tivoli.remoteaccess.log.JreLogAdapter;

import java.io.File;
import java.io.IOException;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Sets up java.util.logging handlers for RXA from the server's repository log settings and points
 * BaseProtocol at them.
 */
public class RXALogger 
{


    /**
     * Static, so the last constructed logger decides the name that getLoggerName returns for every
     * instance.
     */
    private static String srvName="";
    private Handler infoHndlr = null;
    private Handler rxaHndlr = null;
    private FileHandler trcHndlr = null;
    private static boolean logsOff = false;
    
    
    /**
     * 
     * This method starts logging functions and publishes the fact that logging began
     */
    public void startLogging()
    {
    	// infoHndlr and rxaHndlr are null if the repository returned no settings or the log
    	// directory or file handlers failed, and then nothing is published.
    	if (!logsOff && infoHndlr != null && rxaHndlr != null)
    	{
	        rxaHndlr.publish(new LogRecord(Level.INFO,"RXA logging intialized."));
	    	infoHndlr.publish(new LogRecord(Level.INFO,"RXA logging intialized."));
	    	BaseProtocol.startLogging();
    	}
    }
    
    public boolean traceLogActive(){
    	return logActive;
    }
    /**
     * dest is ignored; every caller gets the same logger name.
     */
    public static String getLoggerName(int dest)
    {
        //now set the java.util.Logger name
        return srvName+".RXA";
        
    }
    
    private String getBaseFile(String filename)
    {
    	// Strips only the last ".txt", so "rxa.txt" gives base "rxa" for the Info and Trace files.
    	int extensionIndex = filename.lastIndexOf(".txt");
    	if (extensionIndex != -1)
    		filename = filename.substring(0, extensionIndex);
    	return filename;
    }
    
    private Logger traceLogger = null;
    public Logger getTraceLogger(){
    	return traceLogger;
    }
    private boolean logActive=false;
    private static int KBSIZE = 1024;
    /**
     * This public constructor is used to initialize the logging function for the RXA
     * @param mRepository
     * @param server
     * @param csHome
     */
    public RXALogger(JNDIProvider mRepository, String server, String csHome)
    {
    	srvName=server;
        LoggerProperties lProp= new LoggerProperties(mRepository,
    				srvName,
    				null,
    				true);
    	PropertyMap logParms = (PropertyMap)mRepository.bindServerLogParams(srvName);
    	if(logParms!=null)
    	{
    		lProp.initialize(logParms);
    		String sFilename=lProp.getFileName("rxa");
    		String logLevel=lProp.getLevelName("rxa");
    		// Logging is on only when both a file name and a level other than OFF are set.
    		if (logLevel != null && sFilename != null && !logLevel.equalsIgnoreCase(Level.OFF.toString()))
    		{
    			logActive = true;	
    			String sLogDir = csHome+File.separator+srvName+File.separator+"Logs";
    			
    			// The same named logger is returned on every call, so each construction adds more
    			// handlers to it.
    			Logger javaLogger = Logger.getLogger(getLoggerName(10));
    			if (setupLogDirectory(sLogDir))
    			{
    		    	setupHandlers(lProp, sFilename,sLogDir, logLevel);    		    	
    		    	if (infoHndlr == null || rxaHndlr == null)
    		    		return;
    		    	setLogLevels(logLevel,javaLogger,infoHndlr,rxaHndlr);
    		    	//now set the HandlerHierarchy
    		    	infoHndlr.setFormatter(new SimpleFormatter());
    		    	rxaHndlr.setFormatter(new SimpleFormatter());
    				javaLogger.addHandler(infoHndlr);
    				javaLogger.addHandler(rxaHndlr);
    				//now make the Adapter for jre logger
    				com.ibm.tivoli.remoteaccess.log.Logger logger =  JreLogAdapter.getLogger(getLoggerName(10));
    				//now set the RXA (or protocol package) to use this logger
    				BaseProtocol.setLogger(logger);
    				
    			}
    			else
    				System.out.println("Error in constructing log flie directory at "+sLogDir);
    		}
    		else
    			logsOff = true;
    	}
    	else
    		System.out.println("Error in retrieving properties from the repository.");
    }
    
    /**
     * This method sets up the log handlers
     * @param lProp
     * @param sFilename
     * @param sLogDir
     * @param level
     */
    private void setupHandlers(LoggerProperties lProp,String sFilename,String sLogDir, String level)
    {

    	try {
			// File size is configured in KB; 100 becomes a 102400-byte limit per file.
			infoHndlr = new FileHandler(getBaseFile(sFilename)+".InfoLog"+".txt",(lProp.getFileSize("rxa")*KBSIZE),lProp.getFileBack("rxa"),lProp.getFileRoll("rxa"));
			rxaHndlr = new FileHandler(sFilename,(lProp.getFileSize("rxa")*KBSIZE),lProp.getFileBack("rxa"),lProp.getFileRoll("rxa"));
	        // A trace file on the root logger is added only at FINEST or ALL; otherwise logActive
	        // is cleared, so traceLogActive reports the trace log.
	        if (level.equalsIgnoreCase(Level.FINEST.toString()) || level.equalsIgnoreCase(Level.ALL.toString()))
	        {
				trcHndlr = new FileHandler(getBaseFile(sFilename)+".TraceLog"+".txt",(lProp.getFileSize("rxa")*KBSIZE),lProp.getFileBack("rxa"),lProp.getFileRoll("rxa"));
	        	trcHndlr.setLevel(Level.INFO);
	        	// The empty name is the root logger, so the trace file gets records at INFO and
	        	// above from every logger in the JVM.
	        	traceLogger = Logger.getLogger("");
	        	traceLogger.addHandler(trcHndlr);
	        	//disable all console handlers for info
	        	Handler[] handlers = traceLogger.getHandlers();
	        	// Removing console handlers from the root logger silences console output
	        	// process-wide.
	        	for(int i=0; i< handlers.length;i++)
	        	{
	        		if (handlers[i] instanceof ConsoleHandler)
	        			traceLogger.removeHandler(handlers[i]);
	        	}
	        }
	        else
	        {
	        	logActive = false;
	        }
		} catch (IOException e) {
		
			System.out.println("Error in establishing filehandlers for log files at "+sLogDir);
		}
    }
    
    /**
     * This method sets the log levels for the handlers and java.util.logging.Logger
     * @param logLevel
     * @param javaLogger
     * @param infoHndlr
     * @param rxaHndlr
     */
    private void setLogLevels(String logLevel,Logger javaLogger,Handler infoHndlr, Handler rxaHndlr)
    {
        if(logLevel.equalsIgnoreCase(Level.FINE.toString()))
		{
			javaLogger.setLevel(Level.FINE);
			rxaHndlr.setLevel(Level.FINE);
		}
		else if(logLevel.equalsIgnoreCase(Level.FINER.toString()))
		{
			javaLogger.setLevel(Level.FINER);
			rxaHndlr.setLevel(Level.FINER);
		}
		else if(logLevel.equalsIgnoreCase(Level.FINEST.toString()))
		{
			javaLogger.setLevel(Level.FINEST);
			rxaHndlr.setLevel(Level.FINEST);				
		}
		else
		{
			// Any level other than FINE, FINER or FINEST, such as INFO or WARNING, falls back to
			// ALL.
			javaLogger.setLevel(Level.ALL);	
			rxaHndlr.setLevel(Level.ALL);	
		}
		//now turn off the console logs
		javaLogger.setUseParentHandlers(false);
		//now set the info handler to level INFO so it only logs this type of logging
		infoHndlr.setLevel(Level.INFO);
    }
    
    /**
     * This method makes sure the logs directory for CS exists, creating it if needed
     * @param sLogDir
     * @return true if the directory exists or was created and is writeable
     */
    private boolean setupLogDirectory(String sLogDir)
    {
    	File logDir = new File(sLogDir);
    	if (!logDir.exists())
    	{
    		// mkdir creates only the last directory level, so this fails when csHome/server does
    		// not exist yet.
    		boolean created = logDir.mkdir();
    		if (!created || !logDir.canWrite())
    		{
    			System.out.println("RXA logging disabled.  Log directory could not be created or is not writeable: "+logDir.getAbsolutePath());
    			return false;
    		}
    	}
    	return true;
    }
}

/*
 * Hands out java.util.logging loggers that each write to their own file under ../logs/relmd, but
 * only when the TraceEnabled setting is true and the class name matches the RelmdTraceFilter
 * pattern. Every public check first calls refreshState, which re-reads the configuration only when
 * its modification time has advanced, so changed settings apply on the next get or
 * isLoggingEnabled call. Callers flush and close a logger's handlers through the helpers here.
 */
package com.ibm.norbevia.internal.relmd.bibus.logging;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.ibm.cognos.internal.relmd.utilities.RelmdConfiguration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.util.Date;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;
import java.util.regex.Pattern;

public class RelmdLoggerFactory
{
	private static final String LOGFILE_LOCATION = "../logs/relmd";
	
	/**
	 * Built once at class load: the load-time date, with whitespace and colons turned into
	 * underscores, sits between two placeholders that are later filled with the class name and a
	 * numeric id, giving names like /ClassName_<date>_3.log.
	 */
	private static final String LOGFILE_PATTERN = 
		'/' + "%s_" + new Date().toString().replaceAll("(\\s|:)", "_") + // date string in the log file name to be able to sort them according their creation.
		"_" + "%s.log"; // additional id number for uniqueness
	
	private static final String LOGGERNAME_ROOT = "Relmd";
	
	/**
	 * Matches class names in the java.sql and javax.sql packages.
	 */
	public static final String JDBC_INTERFACES_FILTER = "^(java\\.sql\\..+)|(javax\\.sql\\..+)";
	
	private static boolean loggingEnabled = false;
	private static String logFileNameFormat;
	private static int id;
	/**
	 * Starts at -1 so that the first refreshState call always reads the configuration.
	 */
	private static long lastModificationTime = -1;
	private static Pattern relmdClassFilter;
	
	private static final String DEFAULT_RELMD_CLASS_FILTER = ".*"; // trace everything by default.
	
	private static synchronized void refreshState()
	{
		long lmt = RelmdConfiguration.getLastModificationTime();
		if (lmt > lastModificationTime)
		{
			lastModificationTime = lmt;
			String enabledRaw = RelmdConfiguration.getStringProperty("TraceEnabled", "false");
			
			if (Boolean.parseBoolean(enabledRaw))
			{
				try
				{
					// Creates the log directory if it is missing; failing to create it, or finding
					// a non-directory at that path, throws and leaves logging disabled.
					File logDir = new File(CCLConfigurationFactory.getInstance().resolveEffectivePath(LOGFILE_LOCATION));
					if (!logDir.exists())
					{
						if (!logDir.mkdirs())
						{
							throw new Exception();
						}
					}
					if (!logDir.isDirectory())
					{
						throw new Exception();
					}

					logFileNameFormat = CCLConfigurationFactory.getInstance().resolveEffectivePath(LOGFILE_LOCATION + LOGFILE_PATTERN);
					// The filter must match the whole class name, and the default .* matches every
					// name.
					relmdClassFilter = Pattern.compile(RelmdConfiguration.getStringProperty("RelmdTraceFilter", DEFAULT_RELMD_CLASS_FILTER));
					loggingEnabled = true;
				}
				catch (Exception e)
				{
					loggingEnabled = false;					
				}	
			}
			else
			{
				loggingEnabled = false;
			}
		}
	}
	
	private static synchronized int getID()
	{
		// Synchronized so that concurrent callers get distinct ids, which keep logger names and
		// file names unique.
		return id++;
	}
		
	public static Logger get(String className)
	{
		Logger logger = null;
		refreshState();
		// Returns null when tracing is off or the class name does not pass the filter.
		if (loggingEnabled && relmdClassFilter.matcher(className).matches())
		{
			// Each accepted call takes a new id, so it gets a fresh logger such as Relmd7 with its
			// own file instead of sharing one.
			String idText = String.valueOf(getID());
			String loggerName = LOGGERNAME_ROOT + idText;
			try
			{
				logger = Logger.getLogger(loggerName);
				String logFileName = String.format(logFileNameFormat, className, idText);
				StreamHandler handler = new StreamHandler(new FileOutputStream(logFileName), new SimpleFormatter());
				handler.setLevel(Level.ALL);
				logger.addHandler(handler);
				logger.setLevel(Level.ALL);
				
				logger.setUseParentHandlers(true);
			}
			catch (FileNotFoundException e)
			{
				
			}
		}
		return logger;
	}
	
	/**
	 * Call isLoggingEnabled before allocating memory for Log messages or 
	 * for class filter check after Logger has been obtained
	 * 
	 * @param className the name of the Class that the logger will be used for
	 * @return true if TraceEnabled is set and the given className is matching the classFilter
	 */
	public static boolean isLoggingEnabled(String className)
	{
		refreshState();
		return loggingEnabled && relmdClassFilter.matcher(className).matches();
	}
	
	
	public static void flush(Logger logger)
	{
		for (Handler h : logger.getHandlers())
		{
			h.flush();
		}
	}
	
	public static void close(Logger logger)
	{
		for (Handler h : logger.getHandlers())
		{
			h.close();
		}
	}
	
	public static String connectionLogText(Connection connection)
	{
		// Produces Connection URL: 'url' as 'user', substituting fallback text for whichever
		// metadata call throws.
		StringBuffer text = new StringBuffer();
		text.append("Connection URL: '");
		
		try
		{
			text.append(connection.getMetaData().getURL());
		}
		catch (Exception e2)
		{
			text.append("Could not get URL.");
		}
		
		text.append("' as '");
		
		try
		{
			text.append(connection.getMetaData().getUserName());
		}
		catch (Exception e2)
		{
			text.append("could not get user name");
		}
		text.append("'");
		return text.toString();
	}	
}

package com.norbevia.xqe.runtree.olap.mdx.rolapprovider;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.OperationEnum;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.util.List;

/**
 * Static helpers that route ROLAP messages through the XQE logger for a named event group.
 */
public class ROLAPLog
{
    /**
     * The platform line separator is used so multi-line cube dumps match the host's line endings.
     */
    private static final String NEWLINE = System.getProperty("line.separator");
    private static final String CUBE_EQUALS = "Cube=";
    private static final String STATE_EQUALS = "State=";
       
    // Log level used by the methods of ROLAPLog that take no explicit level
    private static final LogLevel DEFAULT_LOG_LEVEL = LogLevel.INFO;
    
    /**
     * Is there a logger enabled for this logging group, using the DEFAULT_LOG_LEVEL
     * @param eventGroup
     * @return true if a logger exists for this group and it's log level exceeds the DEFAULT_LOG_LEVEL
     */
    public static boolean isOn(String eventGroup)
    {
        // A logger is fetched on every call, so callers wrap costly message building in isOn, as
        // in the filler trace.
        XQELogger logger = getLogger(eventGroup);
        return logger.isOn(DEFAULT_LOG_LEVEL);
    }
    
    /**
     * Is there a logger enabled for this logging group, with this log level.
     * @param eventGroup
     * @param logLevel
     * @return true if a logger exists for this group and it's log level exceeds logLevel
     */
    public static boolean isOn(String eventGroup, LogLevel logLevel)
    {
      return getLogger(eventGroup).isOn(logLevel);
    }

    /**
     * Get the xqeLogger specified by the event group (using the DEFAULT_LOG_LEVEL) 
     * @param eventGroup 
     * @return The logger for this group.
     */
    public static XQELogger getLogger(String eventGroup)
    {
      // Every group is fetched under the XQE service with the fixed "XQE" name; only the group and
      // level vary.
      return XQELog.getLogger(ServiceEnumeration.XQE, "XQE",
          eventGroup, DEFAULT_LOG_LEVEL);
    }
    
    /**
     * Get the xqeLogger specified by the event group and level.
     * @param eventGroup
     * @param logLevel
     * @return The logger for this group and level.
     */
    public static XQELogger getLogger(String eventGroup, LogLevel logLevel)
    {
      return XQELog.getLogger(ServiceEnumeration.XQE, "XQE",
          eventGroup, logLevel);
    }
    
    /**
     * Logs the message at the DEFAULT_LOG_LEVEL, for this logging group
     * @param eventGroup
     * @param message
     */
    public static void log(String eventGroup, String message)
    {
      getLogger(eventGroup).log(DEFAULT_LOG_LEVEL, message);
    }
    
    
    
    /**
     * Logs the given error, message at the ErrorLogLevel
     * @param eventGroup
     * @param message
     * @param error
     */
    public static void logError(String eventGroup, String message, Throwable error)
    {
      getLogger(eventGroup).log(LogLevel.ERROR, message, error);
    }

    /**
     * Logs the given message at the ErrorLogLevel
     * @param eventGroup
     * @param message
     */
    public static void logError(String eventGroup, String message)
    {
      getLogger(eventGroup).log(LogLevel.ERROR, message);
    }
    
    /**
     * Logs the message at the WarnLogLevel, for this logging group
     * @param eventGroup
     * @param message
     */
    public static void logWarn(String eventGroup, String message)
    {
      getLogger(eventGroup).log(LogLevel.WARN, message);
    }
    
    /**
     * Log the message at TraceLogLevel, for this logging group
     * @param eventGroup
     * @param message
     */
    public static void logTrace(String eventGroup, String message)
    {
      getLogger(eventGroup).log(LogLevel.TRACE, message);
    }
    
    /**
     * Log that we completed this task, and the milliseconds it took.
     * @param eventGroup
     * @param message
     * @param milliseconds
     */
    public static void logTimed(String eventGroup, String message, long milliseconds)
    {
      // The elapsed milliseconds go to the logger separately, not as part of the message text.
      getLogger(eventGroup).log(DEFAULT_LOG_LEVEL, OperationEnum.DEFAULT, message,
          milliseconds);
    }
    
    /**
     * Logs that this task has started
     * @param level 
     * @param eventGroup
     * @param message
     */
    public static void logOpStart(LogLevel level, String eventGroup, String message)
    {
      // Start and end use the caller's level, not the default, so both should be given the same
      // level to pair up.
      getLogger(eventGroup).log(level, OperationEnum.START, message);
    }
    
    /**
     * Logs that this task has ended
     * @param level
     * @param eventGroup
     * @param message
     */
    public static void logOpEnd(LogLevel level, String eventGroup, String message)
    {
      getLogger(eventGroup).log(level, OperationEnum.END, message);
    }
    
    /**
     * Dumps the cube states for the following cubes.
     * @param eventGroup - Only runs if this is on.
     * @param cubes
     */
    public static void logCubeStates(String eventGroup, List<ROLAPCube> cubes)
    {
      // Returning early avoids building the dump when the group is off at INFO.
      if (!isOn(eventGroup, DEFAULT_LOG_LEVEL))
      {
        return;
      }
      StringBuilder buffer = new StringBuilder();
      buffer.append("Cube states.");
      buffer.append(NEWLINE);
      // Each cube gives one "Cube=name, State=state" line; an empty list logs just the header.
      for (ROLAPCube cube : cubes)
      {
        buffer.append(CUBE_EQUALS);
        buffer.append(cube.getName());
        buffer.append(", ");
        buffer.append(STATE_EQUALS);
        buffer.append(cube.getStateStr());
        buffer.append(NEWLINE);
      }
      getLogger(eventGroup).log(DEFAULT_LOG_LEVEL, buffer.toString()); 
      
    }
    
    /**
     * Dumps the name of the following cubes.
     * @param eventGroup - Only runs if this is on.
     * @param message
     * @param cubes
     */
    public static void logCubeNames(String eventGroup, String message, List<String> cubes)
    {
      if(!isOn(eventGroup, DEFAULT_LOG_LEVEL))
      {
        return;
      }
      StringBuilder buffer = new StringBuilder();
      buffer.append(message);
      buffer.append(NEWLINE);
      // Each name gets its own "Cube=" line; an empty list logs only the message.
      for (String cubeName : cubes)
      {
        buffer.append(CUBE_EQUALS);
        buffer.append(cubeName);
        buffer.append(NEWLINE);
      }
      getLogger(eventGroup).log(DEFAULT_LOG_LEVEL, buffer.toString());
    }
}

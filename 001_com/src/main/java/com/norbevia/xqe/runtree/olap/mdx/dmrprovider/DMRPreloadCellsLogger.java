/*
 * Provides static helpers over two XQE loggers in the PreLoadCells category, one created at INFO
 * level and one at ERROR level. Preload code can log progress text and failures without holding
 * logger instances. Callers can ask isPreloadLoggerOnAtInfoLevel before building costly INFO
 * messages.
 */
package com.norbevia.xqe.runtree.olap.mdx.dmrprovider;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

public class DMRPreloadCellsLogger {

  private static final XQELogger TRACE_LOGGER = 
    XQELog.getLogger(
        ServiceEnumeration.XQE,
        "XQE",
        "PreLoadCells",
        LogLevel.INFO);
  
  private static final XQELogger TRACE_LOGGER_ERROR = 
    XQELog.getLogger(
        ServiceEnumeration.XQE,
        "XQE",
        "PreLoadCells",
        LogLevel.ERROR);
      
  public static void logToXQELog(String text) {
    TRACE_LOGGER.log(LogLevel.INFO, text);

  }
  
  public static void logERRORToXQELog(String text, Throwable throwable) {
    TRACE_LOGGER_ERROR.log(LogLevel.ERROR, text, throwable);
  }
  
  /**
   * Logs only the throwable, with no message text, through the ERROR-level logger.
   */
  public static void logERRORToXQELog(Throwable throwable) {
    TRACE_LOGGER_ERROR.log(LogLevel.ERROR, throwable);
  }
  
  public static boolean isPreloadLoggerOnAtInfoLevel() {
    
    return TRACE_LOGGER.isOn(LogLevel.INFO);
  }
}

/*
 * Dumps the configuration of known loggers to standard output, for log4j or JDK logging depending
 * on what DWELogger detects behind the commons-logging Log passed in. printRepository names the
 * repository and then calls printAllCurrentLoggers, which walks the loggers of the detected
 * framework and hands each to one of the two printLogProp2Con overloads. Most lines are also
 * written through the logger being described, but only when that logger has appenders or handlers
 * attached directly, so the dump reaches existing log output as well as the console. A non-null
 * Log that is neither log4j nor JDK prints nothing.
 */
package com.ibm.datatools.dwe.log.util;

import com.ibm.datatools.dwe.log.impl.DWELogger;

import java.util.Enumeration;
import java.util.logging.ErrorManager;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;

import org.apache.commons.logging.Log;
import org.apache.log4j.Appender;
import org.apache.log4j.HTMLLayout;
import org.apache.log4j.Layout;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.TTCCLayout;
import org.apache.log4j.helpers.DateLayout;
import org.apache.log4j.spi.ErrorHandler;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggerRepository;

/**
 * Helper class implementation for printing log4j and JDK log properties
 * 
 */
public class PrintLog {

    //helper method for printing log4j and JDK log properties
    public static void printRepository(Log log) {
    	if(DWELogger.isLog4JLogger(log)) {
        LoggerRepository lr = LogManager.getLoggerRepository();
        // The threshold belongs to the log4j repository as a whole, separate from any one logger's
        // level.
        System.out.println("Logger repository class = " + lr.getClass().getName() + "; threshold = "
                + lr.getThreshold().toString());
    	}
    	else if(DWELogger.isJDK14Logger(log)){
      	  System.out.println("Logger repository class = " + java.util.logging.LogManager.getLogManager().getClass().getName() );
    	}
        // Passes true so the log4j root logger is listed as well.
        printAllCurrentLoggers(log, true);
    }

    public static void printAllCurrentLoggers(Log log, boolean printRoot) {

        if (log == null) {
            System.out.println("logger cannot be null....");
            return;
        }

        // printRoot is consulted only in this log4j branch; the JDK branch lists whatever names
        // the JDK LogManager reports.
        if (DWELogger.isLog4JLogger(log)) {
            if (printRoot)
                printLogProp2Con(Logger.getRootLogger());

            Enumeration lmList = LogManager.getCurrentLoggers();
            // Only null selects the else branch; an empty enumeration still prints the heading
            // with no loggers after it.
            if (lmList != null) {
                System.out.println("Non-root loggers found....");
                // The heading is sent to the log only when the passed Log's log4j logger has
                // appenders, as reported by DWELogger.
                if (DWELogger.getLog4JAppenders(log).hasMoreElements())
                    log.info("Non-root loggers found....");

                while (lmList.hasMoreElements()) {
                    Logger mylog = (Logger) lmList.nextElement();
                    printLogProp2Con(mylog);
                }
            } else {
                System.out.println("No non-root logger found.");
                return;
            }
        } else if (DWELogger.isJDK14Logger(log)) {
            Enumeration<String> lmList = java.util.logging.LogManager.getLogManager().getLoggerNames();
            if (lmList != null) {
                java.util.logging.Logger sign_logger = DWELogger.getJDK14Logger(log);
            	// getHandlers returns only handlers attached directly to that logger, not its
            	// parents', so a logger relying on inherited handlers skips this announcement.
            	if(sign_logger.getHandlers().length>0) log.info("Printing all known JDK logger information....");                
                while (lmList.hasMoreElements()) {
                    // the enumeration holds logger names, not loggers
                    java.util.logging.Logger mylog = java.util.logging.Logger.getLogger(lmList
                            .nextElement());
                    printLogProp2Con(mylog);
                }

            }

        }
    }

    /**
     * Describes one log4j logger: its name, its own level, then each appender with filter and
     * layout; a null level means the logger sets none of its own.
     */
    public static void printLogProp2Con(Logger log) {
        if (log == null) {
            System.out.println("logger cannot be null....");
            return;
        }

        System.out.println("Logger name = " + log.getName());

        if (log.getLevel() != null)
            System.out.println("log level = " + log.getLevel().toString());
        else
            System.out.println("log level is null");

        //now printing appenders
        if (log.getAllAppenders().hasMoreElements())
            log.info("Logger name = " + log.getName());

        // A fresh enumeration is taken because the check above used its own; the log.info calls in
        // this loop go through the logger being described.
        Enumeration moreApp = log.getAllAppenders();
        if (!moreApp.hasMoreElements()) {
            System.out.println("\tNo appender found...");
        } else {
            while (moreApp.hasMoreElements()) {
                Appender app = (Appender) moreApp.nextElement();
                Filter filter = app.getFilter();
                Layout layout = app.getLayout();
                ErrorHandler eh = app.getErrorHandler();
                System.out
                        .println("\t\tAppender Name = " + app.getName() + ";" + " Class = "
                                + app.getClass().getName() + ";" + " ErrHandler class = "
                                + eh.getClass().getName() + ";");
                // The logged copy repeats the console line, while filter details below go to the
                // console only.
                log.info("\t\tAppender Name = " + app.getName() + ";" + " Class = "
                        + app.getClass().getName() + ";" + " ErrHandler class = "
                        + eh.getClass().getName() + ";");
                if (filter != null) {
                    System.out.println("\t\t\tFilter class = " + filter.getClass().getName() + ";"
                            + filter.toString());
                }

                if (layout != null) {
                    System.out.println("\t\t\tLayout class = " + layout.getClass().getName() + ";"
                            + " content type = " + layout.getContentType() + " header = "
                            + layout.getHeader() + " footer = " + layout.getFooter());
                    log.info("\t\t\tLayout class = " + layout.getClass().getName() + ";"
                            + " content type = " + layout.getContentType() + " header = "
                            + layout.getHeader() + " footer = " + layout.getFooter());

                    // TTCCLayout extends DateLayout in log4j, so it has to be tested before the
                    // DateLayout branch or its own message would never be chosen.
                    if (layout instanceof PatternLayout) {
                        System.out.println("\t\t\tpattern conversion = "
                                + ((PatternLayout) layout).getConversionPattern());
                        log.info("\t\t\tpattern conversion = "
                                + ((PatternLayout) layout).getConversionPattern());
                    } else if (layout instanceof TTCCLayout) {
                        System.out.println("\t\t\tTTCCLayout datetime format = "
                                + ((DateLayout) layout).getDateFormat() + "; timezone = "
                                + ((DateLayout) layout).getTimeZone());
                        log.info("\t\t\tTTCCLayout datetime format = "
                                + ((DateLayout) layout).getDateFormat() + "; timezone = "
                                + ((DateLayout) layout).getTimeZone());

                    } else if (layout instanceof DateLayout) {
                        System.out.println("\t\t\tDatetime format = "
                                + ((DateLayout) layout).getDateFormat() + "; timezone = "
                                + ((DateLayout) layout).getTimeZone());
                        log.info("\t\t\tDatetime format = " + ((DateLayout) layout).getDateFormat()
                                + "; timezone = " + ((DateLayout) layout).getTimeZone());
                    } else if (layout instanceof HTMLLayout) {
                        System.out.println("\t\t\tHTML layout = " + ((HTMLLayout) layout).getTitle());
                        log.info("\t\t\tHTML layout = " + ((HTMLLayout) layout).getTitle());

                    }

                }
            }
        }

    }

    //print out all logging related parameter 
    public static void printLogProp2Con(java.util.logging.Logger log) {
        // JDK counterpart: prints the name and, for each directly attached handler, its class,
        // error manager, level, filter and formatter head and tail; the logger's own level is not
        // printed.
        if (log == null) {
            System.out.println("logger cannot be null....");
            return;
        }

        System.out.println("Logger name = " + log.getName());

        //Print logger handler information
        Handler[] handlers = log.getHandlers();
        // Mirroring to the log happens only when this logger has its own handlers; without them
        // everything goes to the console only.
        if (handlers.length > 0)
            log.info("Logger name = " + log.getName());

        for (int i = 0; i < handlers.length; i++) {

            java.util.logging.Filter filter = handlers[i].getFilter();
            Formatter layout = handlers[i].getFormatter();

            ErrorManager errmgr = handlers[i].getErrorManager();
            String enc = handlers[i].getEncoding();
            Level level = handlers[i].getLevel();
            // The console line includes the handler level, but the logged copy below leaves it
            // out.
            System.out.println("\t\tHandler[" + i + "]" + ": Class = "
                    + handlers[i].getClass().getName() + ";" + " ErrHandler class = "
                    + errmgr.getClass().getName() + "; " + "log level = " + level);
            log.info("\t\tHandler[" + i + "]" + ": Class = " + handlers[i].getClass().getName()
                    + ";" + " ErrHandler class = " + errmgr.getClass().getName() + ";");

            if (filter != null) {
                System.out.println("\t\t\tFilter class = " + filter.getClass().getName() + ";"
                        + filter.toString());
            }

            if (layout != null) {
                // getHead and getTail take the handler as their argument, as the JDK Formatter API
                // requires.
                System.out.println("\t\t\tLayout class = " + layout.getClass().getName() + ";"
                        + " header = " + layout.getHead(handlers[i]) + " footer = "
                        + layout.getTail(handlers[i]));
                log.info("\t\t\tLayout class = " + layout.getClass().getName() + ";" + " header = "
                        + layout.getHead(handlers[i]) + " footer = " + layout.getTail(handlers[i]));

            }

        }

    }

}

package com.ibm.bi.qs.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static-only facade over SLF4J that prefixes every message with LOG_MSG_PREFIX. Each logging call
 * checks its level first and writes only if that level is enabled. Every method resolves the
 * logger from obj on each call and holds no state of its own.
 */
public final class QueryServiceLogger {

    /**
     * Top level prefix for all log messages.
     */
    final static String LOG_MSG_PREFIX = "QueryService: ";

    /**
     * Retrieves a Logger Instance for the given Object.  The
     * class name of this parameter is used in the instrumentation
     * of the logged messages.
     * @param obj either a Class object or an Object.  If an Object
     *            then the Object's class name is sent to the
     *            Logging instrumentation
     * @return instance of Logger
     */
    public static Logger getLoggerInst(Object obj) {
        // obj must not be null: the non-Class branch calls obj.getClass() and would throw
        // NullPointerException.
        Logger logger;
        // A Class argument names the logger directly. Any other object, including an instance of a
        // subclass, names it by its runtime class. So a subclass instance logs under the subclass
        // name, not the name of the class that declares the calling code.
        if (obj instanceof Class) {
            logger = LoggerFactory.getLogger((Class) obj);
        } else {
            logger = LoggerFactory.getLogger(obj.getClass());
        }

        return logger;
    }

    /**
     * Internal helper to add a prefix identifying this class to the log message
     * being written.
     *
     * @param msg passed in message string
     * @return message modified with the prefix
     */
    private static String formatMsg(String msg) {
        // The prefix goes on the format string before SLF4J substitutes arguments. Because the
        // prefix holds no "{}" placeholder, argument positions are unchanged. For example, "row {}
        // missing" with arg 5 becomes "QueryService: row 5 missing". A null msg becomes
        // "QueryService: null" through string concatenation.
        return LOG_MSG_PREFIX + msg;
    }

    /**
     * @param obj either a Class object, or an Object
     * <br/> See {getLoggerInst()}
     * @return true if Logger instance is Error level or higher
     */
    public static boolean isErrorEnabled(Object obj) {
        // Reports the level of the logger resolved for obj, so two objects of different classes
        // can give different answers.
        return getLoggerInst(obj).isErrorEnabled();
    }

    /**
     * @param obj either a Class object, or an Object
     * <br/> See {getLoggerInst()}
     * @return true if Logger instance is Warn level or higher
     */
    public static boolean isWarnEnabled(Object obj) {
        return getLoggerInst(obj).isWarnEnabled();
    }

    /**
     * @param obj either a Class object, or an Object
     * <br/> See {getLoggerInst()}
     * @return true if Logger instance is Info level or higher
     */
    public static boolean isInfoEnabled(Object obj) {
        return getLoggerInst(obj).isInfoEnabled();
    }

    /**
     * @param obj either a Class object, or an Object
     * <br/> See {getLoggerInst()}
     * @return true if Logger instance is Debug level or higher
     */
    public static boolean isDebugEnabled(Object obj) {
        return getLoggerInst(obj).isDebugEnabled();
    }

    /**
     * @param obj either a Class object, or an Object
     * <br/> See {getLoggerInst()}
     * @return true if Logger instance is Trace level or higher
     */
    public static boolean isTraceEnabled(Object obj) {
        return getLoggerInst(obj).isTraceEnabled();
    }

    /**
     * Check if Error logging level is set.  If set then the requested log
     * message is written to the log.
     * <br/> See Logger.error(String msg)
     *
     * @param obj either a Class object, or an Object
     * <br/> See {getLoggerInst()}
     * @param msg the message accompanying the logger instance
     */
    public static void error(Object obj, String msg) {
        if (isErrorEnabled(obj)) {
            getLoggerInst(obj).error(formatMsg(msg));
        }
    }

    /**
     * Check if Error logging level is set.  If set then the requested log
     * message is written to the log.
     * <br/> See Logger.error(String format, Object arg)
     *
     * @param obj either a Class object, or an Object
     * <br/> See {getLoggerInst()}
     * @param format the message accompanying the logger instance
     * @param arg a parameter to attach to the passed in message
     */
    public static void error(Object obj, String format, Object arg) {
        if (isErrorEnabled(obj)) {
            getLoggerInst(obj).error(formatMsg(format), arg);
        }
    }

    /**
     * Check if Error logging level is set.  If set then the requested log
     * message is written to the log.
     * <br/> See Logger.error(String format, Object arg)
     *
     * @param obj either a Class object, or an Object
     * <br/> See {getLoggerInst()}
     * @param format the message accompanying the logger instance
     * @param arg1 a parameter to attach to the passed in message
     * @param arg2 a parameter to attach to the passed in message
     */
    public static void error(Object obj, String format, Object arg1, Object arg2) {
        if (isErrorEnabled(obj)) {
            getLoggerInst(obj).error(formatMsg(format), arg1, arg2);
        }
    }

    /**
     * Check if Error logging level is set.  If set then the requested log
     * message is written to the log.
     * <br/> See Logger.error(String format, Object arg)
     *
     * @param obj either a Class object, or an Object
     * <br/> See {getLoggerInst()}
     * @param format the message accompanying the logger instance
     * @param argArray a list of parameters attach to the passed in message
     */
    public static void error(Object obj, String format, Object[] argArray) {
        if (isErrorEnabled(obj)) {
            getLoggerInst(obj).error(formatMsg(format), argArray);
        }
    }

    /**
     * Check if Error logging level is set.  If set then the requested log
     * message is written to the log.
     * <br/> See Logger.error(String msg, Throwable t)
     *
     * @param obj either a Class object, or an Object
     * <br/> See {getLoggerInst()}
     * @param msg the message accompanying the logger instance
     * @param t the exception to log, including its stack trace
     */
    public static void error(Object obj, String msg, Throwable t) {
        if (isErrorEnabled(obj)) {
            getLoggerInst(obj).error(formatMsg(msg), t);
        }
    }

    /**
     * Check if Warn logging level is set.  If set then the requested log
     * message is written to the log.
     * <br/> See Logger.warn(String msg)
     *
     * @param obj either a Class object, or an Object
     * <br/> See {getLoggerInst()}
     * @param msg the message accompanying the logger instance
     */
    public static void warn(Object obj, String msg) {
        if (isWarnEnabled(obj)) {
            getLoggerInst(obj).warn(formatMsg(msg));
        }
    }

    /**
     * Check if Warn logging level is set.  If set then the requested log
     * message is written to the log.
     * <br/> See Logger.warn(String format, Object arg)
     *
     * @param obj either a Class object, or an Object
     * <br/> See {getLoggerInst()}
     * @param format the message accompanying the logger instance
     * @param arg a parameter to attach to the passed in message
     */
    public static void warn(Object obj, String format, Object arg) {
        if (isWarnEnabled(obj)) {
            getLoggerInst(obj).warn(formatMsg(format), arg);
        }
    }

    /**
     * Check if Warn logging level is set.  If set then the requested log
     * message is written to the log.
     * <br/> See Logger.warn(String format, Object arg)
     *
     * @param obj either a Class object, or an Object
     * <br/> See {getLoggerInst()}
     * @param format the message accompanying the logger instance
     * @param argArray a list of parameters attach to the passed in message
     */
    public static void warn(Object obj, String format, Object[] argArray) {
        if (isWarnEnabled(obj)) {
            getLoggerInst(obj).warn(formatMsg(format), argArray);
        }
    }

    /**
     * Check if Warn logging level is set.  If set then the requested log
     * message is written to the log.
     * <br/> See Logger.warn(String format, Object arg)
     *
     * @param obj either a Class object, or an Object
     * <br/> See {getLoggerInst()}
     * @param format the message accompanying the logger instance
     * @param arg1 a parameter to attach to the passed in message
     * @param arg2 a parameter to attach to the passed in message
     */
    public static void warn(Object obj, String format, Object arg1, Object arg2) {
        if (isWarnEnabled(obj)) {
            getLoggerInst(obj).warn(formatMsg(format), arg1, arg2);
        }
    }

    /**
     * Check if Warn logging level is set.  If set then the requested log
     * message is written to the log.
     * <br/> See Logger.warn(String msg, Throwable t)
     *
     * @param obj either a Class object, or an Object
     * <br/> See {getLoggerInst()}
     * @param msg the message accompanying the logger instance
     * @param t the exception to log, including its stack trace
     */
    public static void warn(Object obj, String msg, Throwable t) {
        if (isWarnEnabled(obj)) {
            getLoggerInst(obj).warn(formatMsg(msg), t);
        }
    }

    /**
     * Check if Trace logging level is set.  If set then the requested log
     * message is written to the log.
     * <br/> See Logger.trace(String msg)
     *
     * @param obj either a Class object, or an Object
     * <br/> See {getLoggerInst()}
     * @param msg the message accompanying the logger instance
     */
    public static void trace(Object obj, String msg) {
        if (isTraceEnabled(obj)) {
            getLoggerInst(obj).trace(formatMsg(msg));
        }
    }

    /**
     * Check if Trace logging level is set.  If set then the requested log
     * message is written to the log.
     * <br/> See Logger.trace(String format, Object arg)
     *
     * @param obj either a Class object, or an Object
     * <br/> See {getLoggerInst()}
     * @param format the message accompanying the logger instance
     * @param arg a parameter to attach to the passed in message
     */
    public static void trace(Object obj, String format, Object arg) {
        if (isTraceEnabled(obj)) {
            getLoggerInst(obj).trace(formatMsg(format), arg);
        }
    }

    /**
     * Check if Trace logging level is set.  If set then the requested log
     * message is written to the log.
     * <br/> See Logger.trace(String format, Object arg)
     *
     * @param obj either a Class object, or an Object
     * <br/> See {getLoggerInst()}
     * @param format the message accompanying the logger instance
     * @param argArray a list of parameters attach to the passed in message
     */
    public static void trace(Object obj, String format, Object[] argArray) {
        if (isTraceEnabled(obj)) {
            getLoggerInst(obj).trace(formatMsg(format), argArray);
        }
    }

    /**
     * Check if Trace logging level is set.  If set then the requested log
     * message is written to the log.
     * <br/> See Logger.trace(String format, Object arg)
     *
     * @param obj either a Class object, or an Object
     * <br/> See {getLoggerInst()}
     * @param format the message accompanying the logger instance
     * @param arg1 a parameter to attach to the passed in message
     * @param arg2 a parameter to attach to the passed in message
     */
    public static void trace(Object obj, String format, Object arg1, Object arg2) {
        if (isTraceEnabled(obj)) {
            getLoggerInst(obj).trace(formatMsg(format), arg1, arg2);
        }
    }

    /**
     * Check if Trace logging level is set.  If set then the requested log
     * message is written to the log.
     * <br/> See Logger.trace(String msg, Throwable t)
     *
     * @param obj either a Class object, or an Object
     * <br/> See {getLoggerInst()}
     * @param msg the message accompanying the logger instance
     * @param t the exception to log, including its stack trace
     */
    public static void trace(Object obj, String msg, Throwable t) {
        if (isTraceEnabled(obj)) {
            getLoggerInst(obj).trace(formatMsg(msg), t);
        }
    }

    /**
     * Check if Debug logging level is set.  If set then the requested log
     * message is written to the log.
     * <br/> See Logger.debug(String msg)
     *
     * @param obj either a Class object, or an Object
     * <br/> See {getLoggerInst()}
     * @param msg the message accompanying the logger instance
     */
    public static void debug(Object obj, String msg) {
        if (isDebugEnabled(obj)) {
            getLoggerInst(obj).debug(formatMsg(msg));
        }
    }

    /**
     * Check if Debug logging level is set.  If set then the requested log
     * message is written to the log.
     * <br/> See Logger.debug(String format, Object arg)
     *
     * @param obj either a Class object, or an Object
     * <br/> See {getLoggerInst()}
     * @param format the message accompanying the logger instance
     * @param arg a parameter to attach to the passed in message
     */
    public static void debug(Object obj, String format, Object arg) {
        if (isDebugEnabled(obj)) {
            getLoggerInst(obj).debug(formatMsg(format), arg);
        }
    }

    /**
     * Check if Debug logging level is set.  If set then the requested log
     * message is written to the log.
     * <br/> See Logger.debug(String format, Object arg)
     *
     * @param obj either a Class object, or an Object
     * <br/> See {getLoggerInst()}
     * @param format the message accompanying the logger instance
     * @param arg1 a parameter to attach to the passed in message
     * @param arg2 a parameter to attach to the passed in message
     */
    public static void debug(Object obj, String format, Object arg1, Object arg2) {
        if (isDebugEnabled(obj)) {
            getLoggerInst(obj).debug(formatMsg(format), arg1, arg2);
        }
    }

    /**
     * Check if Debug logging level is set.  If set then the requested log
     * message is written to the log.
     * <br/> See Logger.debug(String format, Object arg)
     *
     * @param obj either a Class object, or an Object
     * <br/> See {getLoggerInst()}
     * @param format the message accompanying the logger instance
     * @param argArray a list of parameters attach to the passed in message
     */
    public static void debug(Object obj, String format, Object[] argArray) {
        if (isDebugEnabled(obj)) {
            getLoggerInst(obj).debug(formatMsg(format), argArray);
        }
    }

    /**
     * Check if Debug logging level is set.  If set then the requested log
     * message is written to the log.
     * <br/> See Logger.debug(String msg, Throwable t)
     *
     * @param obj either a Class object, or an Object
     * <br/> See {getLoggerInst()}
     * @param msg the message accompanying the logger instance
     * @param t the exception to log, including its stack trace
     */
    public static void debug(Object obj, String msg, Throwable t) {
        if (isDebugEnabled(obj)) {
            getLoggerInst(obj).debug(formatMsg(msg), t);
        }
    }

    /**
     * Check if Info logging level is set.  If set then the requested log
     * message is written to the log.
     * <br/> See Logger.info(String msg)
     *
     * @param obj either a Class object, or an Object
     * <br/> See {getLoggerInst()}
     * @param msg the message accompanying the logger instance
     */
    public static void info(Object obj, String msg) {
        if (isInfoEnabled(obj)) {
            getLoggerInst(obj).info(formatMsg(msg));
        }
    }

    /**
     * Check if Info logging level is set.  If set then the requested log
     * message is written to the log.
     * <br/> See Logger.info(String format, Object arg)
     *
     * @param obj either a Class object, or an Object
     * <br/> See {getLoggerInst()}
     * @param format the message accompanying the logger instance
     * @param arg a parameter to attach to the passed in message
     */
    public static void info(Object obj, String format, Object arg) {
        if (isInfoEnabled(obj)) {
            getLoggerInst(obj).info(formatMsg(format), arg);
        }
    }

    /**
     * Check if Info logging level is set.  If set then the requested log
     * message is written to the log.
     * <br/> See Logger.info(String format, Object arg)
     *
     * @param obj either a Class object, or an Object
     * <br/> See {getLoggerInst()}
     * @param format the message accompanying the logger instance
     * @param arg1 a parameter to attach to the passed in message
     * @param arg2 a parameter to attach to the passed in message
     */
    public static void info(Object obj, String format, Object arg1, Object arg2) {
        if (isInfoEnabled(obj)) {
            getLoggerInst(obj).info(formatMsg(format), arg1, arg2);
        }
    }

    /**
     * Check if Info logging level is set.  If set then the requested log
     * message is written to the log.
     * <br/> See Logger.info(String format, Object arg)
     *
     * @param obj either a Class object, or an Object
     * <br/> See {getLoggerInst()}
     * @param format the message accompanying the logger instance
     * @param argArray a list of parameters attach to the passed in message
     */
    public static void info(Object obj, String format, Object[] argArray) {
        if (isInfoEnabled(obj)) {
            getLoggerInst(obj).info(formatMsg(format), argArray);
        }
    }

    /**
     * Check if Info logging level is set.  If set then the requested log
     * message is written to the log.
     * <br/> See Logger.info(String msg, Throwable t)
     *
     * @param obj either a Class object, or an Object
     * <br/> See {getLoggerInst()}
     * @param msg the message accompanying the logger instance
     * @param t the exception to log, including its stack trace
     */
    public static void info(Object obj, String msg, Throwable t) {
        if (isInfoEnabled(obj)) {
            getLoggerInst(obj).info(formatMsg(msg), t);
        }
    }

}

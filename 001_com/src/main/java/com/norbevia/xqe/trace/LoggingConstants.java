/*
 * Holds shared constants for the trace and logging code: common strings, a timestamp format, the
 * default configuration file name and path, log entry type names, small counts, and the element
 * and attribute names of the XML logging configuration. All members are public static finals, and
 * the class has no methods.
 */
package com.norbevia.xqe.trace;

import com.norbevia.mfw4j.utilities.ThreadSafeDateFormat;

import java.io.File;

public class LoggingConstants {

    // Strings
    public static final String  EMPTY_STRING          = "";

    public static final String  FALSE_STRING          = "false";
    public static final String  TRUE_STRING           = "true";

    public static final String  NEWLINE               = "\n";

    public static final String  QUOTE                 = "\"";                //$NON-NLS-1$
    public static final String  DOT_STRING            = ".";
    /**
     * Dividing a nanosecond count by this gives milliseconds; e.g. 2,500,000 ns divided by
     * 1,000,000.0 gives 2.5 ms.
     */
    public static final double  NS_TO_MS_RATIO        = 1000000.0;
    public static final String  NULL                  = "null";
    /**
     * One instance shared by every user of the constant; the pattern gives a 24-hour clock with
     * millisecond precision.
     */
    public static final ThreadSafeDateFormat TIMESTAMP_FORMAT = new ThreadSafeDateFormat(
                                                  "yyyy-MM-dd HH:mm:ss.SSS");//$NON-NLS-1$

    // logging config files
    public static final String  DEFAULT_CONFIG_FILE   = "xqe.config.xml"; //$NON-NLS-1$ 
    /**
     * Relative to the working directory and built with the platform separator, so on a
     * slash-separated system it reads ../configuration/xqe.config.xml; the file name is the same
     * as DEFAULT_CONFIG_FILE.
     */
    public static final String  DEFAULT_CONFIG        = "../configuration" + File.separator + "xqe.config.xml";

    // log type
    public static final String  SUCCESS               = "Success";
    public static final String  FAILURE               = "Failure";
    public static final String  STARTSERVICE          = "StartService";
    public static final String  STOPSERVICE           = "StopService";
    public static final String  REQUEST               = "Request";
    public static final String  RESPONSE              = "Response";

    // simple counts
    public static final int     NUM10                 = 10;
    public static final int     NUM9                  = 9;
    public static final int     NUM8                  = 8;
    public static final int     NUM7                  = 7;
    public static final int     NUM6                  = 6;
    public static final int     NUM5                  = 5;
    public static final int     NUM4                  = 4;
    public static final int     NUM3                  = 3;

    // XML well-known strings
    public static final String  XML_NAMESPACE         = EMPTY_STRING;
    /**
     * Element names expected in the logging configuration file, from the root diagnostics element
     * down to appenders, components, event groups and params.
     */
    public static final String  XML_EMT_DIAG          = "diagnostics";       //$NON-NLS-1$
    public static final String  XML_EMT_APPDS         = "appenders";         //$NON-NLS-1$
    public static final String  XML_EMT_COMPS         = "components";        //$NON-NLS-1$
    public static final String  XML_EMT_COMP          = "component";         //$NON-NLS-1$
    public static final String  XML_EMT_EVGP          = "eventGroup";        //$NON-NLS-1$
    public static final String  XML_EMT_PARAM         = "param";             //$NON-NLS-1$

    // XML well-known attribute/element names from config file
    public static final String  XML_ATTR_ENBD         = "enabled";           //$NON-NLS-1$
    public static final String  XML_ATTR_NAME         = "name";              //$NON-NLS-1$
    public static final String  XML_ATTR_VALUE        = "value";             //$NON-NLS-1$
    public static final String  XML_ATTR_CLASS        = "class";             //$NON-NLS-1$
    public static final String  XML_ATTR_LEVEL        = "level";             //$NON-NLS-1$
    public static final String  XML_ATTR_APPD         = "appender";          //$NON-NLS-1$

}

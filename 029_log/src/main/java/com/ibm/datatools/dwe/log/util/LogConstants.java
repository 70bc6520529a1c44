/*
 * Holds the shared integer codes and strings the logging utilities switch on: levels, logger
 * kinds, run environments, handler kinds, content types, application and component tags,
 * frameworks and level comparisons. Each group is its own number space starting at 0 or 1, so a
 * value only means something within the group it is read against. LoggerUtilities uses the content
 * type codes to choose a log file extension and the component strings to build message signatures.
 */
package com.ibm.datatools.dwe.log.util;

/**
 * LogConstants contains commonly used logging constants.
 * 
 */
public class LogConstants {

    //Log levels
    public static final int LOG_OFF = 0;
    /**
     * Codes run from 0 for OFF to 17 for ALL, each level one above the previous; FATAL, ERROR and
     * SEVERE take 1, 2 and 3, so a numeric comparison places ERROR below SEVERE.
     */
    public static final int LOG_FATAL = 1;
    public static final int LOG_ERROR = 2;
    public static final int LOG_SEVERE = 3;
    public static final int LOG_WARNING = 4;
    public static final int LOG_AUDIT = 5;
    public static final int LOG_INFO = 6;
    public static final int LOG_CONFIG = 7;
    public static final int LOG_DETAIL = 8;
    public static final int LOG_FINE = 9;
    public static final int LOG_FINER = 10;
    public static final int LOG_FINEST = 11;
    public static final int LOG_DEBUG = 12;
    public static final int LOG_TRACE = 13;
    public static final int LOG_TRACE_METHOD = 14;
    public static final int LOG_TRACE_CONTENT = 15;
    public static final int LOG_TRACE_BOTH = 16;
    public static final int LOG_ALL = 17;

    //Log level names
    public static final String LOG_OFF_LITERAL = "OFF";
    /**
     * Every level code has a name here, but the order differs from the codes (ALL comes second,
     * SEVERE before ERROR), so pair code and name by the shared suffix, not by position.
     */
    public static final String LOG_ALL_LITERAL = "ALL";
    public static final String LOG_FATAL_LITERAL = "FATAL";
    public static final String LOG_SEVERE_LITERAL = "SEVERE";
    public static final String LOG_ERROR_LITERAL = "ERROR";
    public static final String LOG_WARNING_LITERAL = "WARNING";
    public static final String LOG_AUDIT_LITERAL = "AUDIT";
    public static final String LOG_INFO_LITERAL = "INFO";
    public static final String LOG_CONFIG_LITERAL = "CONFIG";
    public static final String LOG_DETAIL_LITERAL = "DETAIL";
    public static final String LOG_FINE_LITERAL = "FINE";
    public static final String LOG_FINER_LITERAL = "FINER";
    public static final String LOG_FINEST_LITERAL = "FINEST";
    public static final String LOG_DEBUG_LITERAL = "DEBUG";
    public static final String LOG_TRACE_LITERAL = "TRACE";
    public static final String LOG_TRACE_METHOD_LITERAL = "TRACE_METHOD";
    public static final String LOG_TRACE_CONTENT_LITERAL = "TRACE_CONTENT";
    public static final String LOG_TRACE_BOTH_LITERAL = "TRACE_BOTH";

    //Logger type
    public static final int LOGGER_NONE = 0;
    /**
     * Logger kinds run from 0 for none to 7, each with a description string of the same suffix
     * below.
     */
    public static final int LOGGER_SQW_DS = 1;
    public static final int LOGGER_SQW_WAS = 2;
    public static final int LOGGER_DWEADMIN = 3;
    public static final int LOGGER_CMDLINE = 4;
    public static final int LOGGER_SIMPLE = 5;
    public static final int LOGGER_COMMONS = 6;
    public static final int LOGGER_MDX_SRVSA = 7;
    

    //String for the logger type
    public static final String LOGGER_NONE_LITERAL = "Null logger";
    public static final String LOGGER_SQW_DS_LITERAL = "Design Studio Runtime logger";
    public static final String LOGGER_SQW_WAS_LITERAL = "DWE Admin Console Runtime logger";
    public static final String LOGGER_DWEADMIN_LITERAL = "DWE Admin logger";
    public static final String LOGGER_CMDLINE_LITERAL = "DWE Command Line Interface logger";
    public static final String LOGGER_SIMPLE_LITERAL = "Simple logger";
    public static final String LOGGER_COMMONS_LITERAL = "Common logger";
    public static final String LOGGER_MDX_SRVSA_LITERAL = "Standalone Cube Server";
    
    public static final int RUN_ENV_NONE = 0;
    public static final int RUN_ENV_DESIGNSTUDIO = 1;
    public static final int RUN_ENV_WAS = 2;
    public static final int RUN_ENV_CMDLINE = 3;
    public static final int RUN_ENV_STANDALONE = 4;

    //Log handler type
    public static final int LOG_HANDLER_CONSOLE_NONE = 0;
    /**
     * Codes 0 to 5 cover console and file outputs, and the Eclipse codes below continue the same
     * range at 6 to 8, so a new handler kind needs a value above 8 to avoid a clash.
     */
    public static final int LOG_HANDLER_CONSOLE_OUT = 1;
    public static final int LOG_HANDLER_CONSOLE_ERR = 2;
    public static final int LOG_HANDLER_FILE = 3;
    public static final int LOG_HANDLER_FILE_ROLLING = 4;
    public static final int LOG_HANDLER_FILE_ROLLING_DAILY = 5;

    //Eclipse Design Studio specific type
    public static final int LOG_HANDLER_ECLIPSE_PROBLEMS_VIEW = 6;
    public static final int LOG_HANDLER_ECLIPSE_ERROR_LOG = 7;
    public static final int LOG_HANDLER_ECLIPSE_WORKBENCH_CONSOLE= 8;


    //Log content type
    public static final int LOG_CONTENT_TYPE_NONE = 0;
    /**
     * LoggerUtilities.getLogFileName maps these to an extension: HTML (1) gives html, XML (2)
     * gives xml, and TEXT (3), NONE (0) or any other value gives txt. For example location /logs,
     * prefix sqw, name run and code 2 yield /logs/sqwrun.xml where the separator is /.
     */
    public static final int LOG_CONTENT_TYPE_HTML = 1;
    public static final int LOG_CONTENT_TYPE_XML = 2;
    public static final int LOG_CONTENT_TYPE_TEXT = 3;
    
    //the string for the content type
    public static final String LOG_CONTENT_TYPE_TEXT_NONE = "";
    public static final String LOG_CONTENT_TYPE_HTML_LITERAL = "html";
    public static final String LOG_CONTENT_TYPE_XML_LITERAL = "xml";
    /**
     * getLogFileName does not append these strings; this one is the MIME type text/plain, while
     * text log files get the extension txt.
     */
    public static final String LOG_CONTENT_TYPE_TEXT_LITERAL = "text/plain";
    
    
    //Log specific message types
    public static final int LOG_MSG_TYPE_NONE = 0;
    public static final int LOG_MSG_TYPE_SQW_SPECIAL = 1;
    
    //Application identifiers used by dwe log facility 
    public static final int LOG_APP_NONE = 0;      //Unknown component
    public static final int LOG_APP_CO = 1;    //Dwe ConfigOutsideSQW
    public static final int LOG_APP_CE = 2;    //Control Engine
    public static final int LOG_APP_FA = 3;    //File Agent
    public static final int LOG_APP_RF = 4;    //Remote Facility
    public static final int LOG_APP_NE = 5;    //Node Engine
 
    //components and subcomponents used by dwe log facility 
    public static final String LOG_COMP_DWE = "DBW";
    public static final String LOG_SUBCOMP_SQWRUNTIME = "SQWR";
    public static final String LOG_SUBCOMP_MNGRUNTIME = "MNGR";
    public static final String LOG_SUBCOMP_CMDLINE = "CMD";
    public static final String LOG_SUBCOMP_DWEADM = "DBWADM";
    
    public static final String LOG_SUBCOMP_DWEADM_SQW = "SQW";
    public static final String LOG_SUBCOMP_DWEADM_OLAP = "Olap";
    public static final String LOG_SUBCOMP_DWEADM_MINING = "Mining";
    public static final String LOG_SUBCOMP_DWEADM_ZALNENEX = "Zalnenex";
    // OLAP Server related
    public static final String LOG_SUBCOMP_DWESRV = "SRV";
    public static final String LOG_SUBCOMP_DWESRV_SUFF= "MDX";

    //Logging Framework used by dwe 
    public static final int LOG_FRAMEWORK_SIMPLE = 0;
    /**
     * Unlike most groups here, 0 is not a none value: it selects the simple framework.
     */
    public static final int LOG_FRAMEWORK_LOG4J = 1;
    public static final int LOG_FRAMEWORK_JDK14 = 2;
    
    //Basic log comparison
    public static final int LOG_LEVEL_GT = 1;
    public static final int LOG_LEVEL_LT = 2;
    public static final int LOG_LEVEL_EQ = 3; 
    public static final int LOG_LEVEL_NE = 4;
    public static final int LOG_LEVEL_LE = 5;
    public static final int LOG_LEVEL_GE = 6;
    
    
}

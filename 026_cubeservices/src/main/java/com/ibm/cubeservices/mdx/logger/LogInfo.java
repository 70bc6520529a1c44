package com.ibm.cubeservices.mdx.logger;

import com.ibm.datatools.dwe.log.util.LogConstants;

/**
 * This class contains administrative information about the Logging System.
 */
public class LogInfo {


    //------------------------------------------------------------------------------
    // ADJUSTABLE Constants:
    //------------------------------------------------------------------------------

    // * Prefix part of a completed coded Logging message:

    public static final String LOG_MSG_PREFIX = "MDX";


    // * Number code length of a completed Logging message:

    public static final int LOG_MSG_PREFIX_LEN = 3;  //  Defines, where the actual code begins.

    /**
     * Together with one prefix character this gives the 6-character IDs that correctMsgId()
     * accepts.
     */
    public static final int LOG_MSG_CODE_LEN = 5;


    // * Name of local Logging sub-directory:

    public static final String LOGS_DIR_NAME = "Logs";


    // * Error values possibly returned by Logging system initialization:

    public static final int LOGSYS_OK                  =  0;  // Request succeeded.
    /**
     * Codes 7 to 48 come in blocks of six, ordered FFDC, Trace, Perf, Info, MDX, SQL, so a code's
     * block and position identify both the failure and the Logger. XMLA codes were placed after 63
     * rather than inside the blocks, and 49 is not assigned.
     */
    public static final int LOGSYS_NO_LDAP             =  1;
    public static final int LOGSYS_NO_HOME             =  2;
    public static final int LOGSYS_NOT_DIRECTORY       =  3;  // Intended Local Directory is a File.
    public static final int LOGSYS_NOT_CREATED         =  4;  // Failure while creating a Local Directory.
    public static final int LOGSYS_ACCESS_PERMIT       =  5;  // Unable to change a Local File.
    public static final int LOGSYS_NO_NAME             =  6;

    public static final int LOGSYS_FFDC_FAILED         =  7;  // Failures obtaining parameters for a particular Logger.
    public static final int LOGSYS_TRACE_FAILED        =  8;
    public static final int LOGSYS_PERF_FAILED         =  9;
    public static final int LOGSYS_INFO_FAILED         = 10;
    public static final int LOGSYS_MDX_FAILED          = 11;
    public static final int LOGSYS_SQL_FAILED          = 12;
    
    public static final int LOGSYS_FFDC_SIZE_FAILED    = 13;
    public static final int LOGSYS_TRACE_SIZE_FAILED   = 14;
    public static final int LOGSYS_PERF_SIZE_FAILED    = 15;
    public static final int LOGSYS_INFO_SIZE_FAILED    = 16;
    public static final int LOGSYS_MDX_SIZE_FAILED     = 17;
    public static final int LOGSYS_SQL_SIZE_FAILED     = 18;
    
    public static final int LOGSYS_FFDC_ROLL_FAILED    = 19;
    public static final int LOGSYS_TRACE_ROLL_FAILED   = 20;
    public static final int LOGSYS_PERF_ROLL_FAILED    = 21;
    public static final int LOGSYS_INFO_ROLL_FAILED    = 22;
    public static final int LOGSYS_MDX_ROLL_FAILED     = 23;
    public static final int LOGSYS_SQL_ROLL_FAILED     = 24;
    
    public static final int LOGSYS_FFDC_BACK_FAILED    = 25;
    public static final int LOGSYS_TRACE_BACK_FAILED   = 26;
    public static final int LOGSYS_PERF_BACK_FAILED    = 27;
    public static final int LOGSYS_INFO_BACK_FAILED    = 28;
    public static final int LOGSYS_MDX_BACK_FAILED     = 29;
    public static final int LOGSYS_SQL_BACK_FAILED     = 30;
    
    public static final int LOGSYS_FFDC_CONSOLE_FAILED = 31;
    public static final int LOGSYS_TRACE_CONSOLE_FAILED= 32;
    public static final int LOGSYS_PERF_CONSOLE_FAILED = 33;
    public static final int LOGSYS_INFO_CONSOLE_FAILED = 34;
    public static final int LOGSYS_MDX_CONSOLE_FAILED  = 35;
    public static final int LOGSYS_SQL_CONSOLE_FAILED  = 36;
    
    public static final int LOGSYS_FFDC_FORMAT_FAILED  = 37;
    public static final int LOGSYS_TRACE_FORMAT_FAILED = 38;
    public static final int LOGSYS_PERF_FORMAT_FAILED  = 39;
    public static final int LOGSYS_INFO_FORMAT_FAILED  = 40;
    public static final int LOGSYS_MDX_FORMAT_FAILED   = 41;
    public static final int LOGSYS_SQL_FORMAT_FAILED   = 42;
    
    public static final int LOGSYS_FFDC_LEVEL_FAILED   = 43;
    public static final int LOGSYS_TRACE_LEVEL_FAILED  = 44;
    public static final int LOGSYS_PERF_LEVEL_FAILED   = 45;
    public static final int LOGSYS_INFO_LEVEL_FAILED   = 46;
    public static final int LOGSYS_MDX_LEVEL_FAILED    = 47;
    public static final int LOGSYS_SQL_LEVEL_FAILED    = 48;
    
    public static final int LOGSYS_NO_CONSOLE          = 50;
    public static final int LOGSYS_NO_FFDC             = 51;
    public static final int LOGSYS_NO_TRACE            = 52;
    public static final int LOGSYS_NO_PERF             = 53;
    public static final int LOGSYS_NO_INFO             = 54;
    public static final int LOGSYS_NO_MDX              = 55;
    public static final int LOGSYS_NO_SQL              = 56;

    public static final int LOGSYS_NO_BASE_MESSAGES    = 57;
    public static final int LOGSYS_NO_LOCAL_MESSAGES   = 58;
    public static final int LOGSYS_NO_PROPERTIES       = 59;
    public static final int LOGSYS_NO_SAVED_PROPERTIES = 60;

    public static final int LOGSYS_SRVC_START_FAILED   = 61;

    public static final int LOGSYS_INVALID_LOGGER_TYPE = 62;

    public static final int LOGSYS_INVALID_PARAMETER   = 63;

    public static final int LOGSYS_XMLA_FAILED         = 64;
    
    public static final int LOGSYS_XMLA_SIZE_FAILED    = 65;
    
    public static final int LOGSYS_XMLA_ROLL_FAILED    = 66;
    
    public static final int LOGSYS_XMLA_BACK_FAILED    = 67;
    
    public static final int LOGSYS_XMLA_CONSOLE_FAILED = 68;
    
    public static final int LOGSYS_XMLA_FORMAT_FAILED  = 69;
    
    public static final int LOGSYS_XMLA_LEVEL_FAILED   = 70;

    public static final int LOGSYS_NO_XMLA               = 71;


    // * Error values possibly returned by RXA Subsystem initialization:

    public static final int RXASYS_OK                  =  0;  // Request succeeded.
    
    /**
     * Codes 5 and 6 are not assigned in this series.
     */
    public static final int RXA_FAILED                 =  1;
    
    public static final int RXA_SIZE_FAILED            =  2;
    
    public static final int RXA_ROLL_FAILED            =  3;
    
    public static final int RXA_BACK_FAILED            =  4;
    
    public static final int RXA_LEVEL_FAILED           =  7;


    // * Defaults for individual Logging file parameters:

    public static final int LOG_FILE_SIZE          = 1000;
    /**
     * Editions range from this default of 1 up to LOG_FILE_MAX_EDITIONS.
     */
    public static final int LOG_FILE_EDITIONS      =    1;
    public static final int LOG_FILE_MAX_EDITIONS  =   99;


    // * Prefixes of Logging message IDs:

    public static final char LOG_MSG_TRANSLATE_PREFIX     = 'X';
    public static final char LOG_MSG_NON_TRANSLATE_PREFIX = 'N';

    public static final char LOG_MSG_OLD_PREFIX = 'U';

    /**
     * correctMsgId() rejects any ID whose number part equals this value.
     */
    public static final String LOG_UNUSED_MSG_NUM = "99999"; //  Number marking a message ID as unused.


    //------------------------------------------------------------------------------
    // More Constants:
    //------------------------------------------------------------------------------

    // * Constants for the various Log file Destinations.

    public static final int LDEST_NONE      =  0;  // no destination available yet.
    public static final int LDEST_CONSOLE   =  1;  // Console.
    public static final int LDEST_EXCEPT    =  2;
    public static final int LDEST_TRACE     =  3;
    public static final int LDEST_PERF      =  4;
    public static final int LDEST_INFO      =  5;
    public static final int LDEST_TEMP      =  6;
    public static final int LDEST_MDX       =  7;
    public static final int LDEST_SQL       =  8;
    public static final int LDEST_XMLA      =  9;
    public static final int LDEST_RXA       = 10;

    public static final String LNAME_SUFF_EXCEPT   = ".Except";  // Added to a local Exception Log name.
    
    public static final String LNAME_SUFF_TRACE    = ".Trace";   // Added to a local Trace Log name.
    
    public static final String LNAME_SUFF_PERF     = ".Perf";    // Added to a local Performance Log name.
    
    public static final String LNAME_SUFF_INFO     = ".Info";    // Added to a local Information Log name.
    
    public static final String LNAME_SUFF_MDX      = ".MDX";     // Added to a local MDX Log name.
    
    public static final String LNAME_SUFF_SQL      = ".SQL";     // Added to a local SQL Log name.
    
    public static final String LNAME_SUFF_RXA      = ".RXA";     // Added to a local RXA Log name.
    
    public static final String LNAME_SUFF_TEMP     = ".Temp";
    
    public static final String LNAME_SUFF_ALT      = "Alt";      // Appended to an alternate Log name.
    
    public static final String LNAME_SUFF_XMLA     = ".XMLA";    // Added to a local XMLA Log name.

    public static final String DFN_NONE_SUFF       = "";         // Added to a default Log folder name.

    public static final String DFN_EXCEPT_SUFF     = ".ExceptionLog";  // ditto "Except"
    
    public static final String DFN_TRACE_SUFF      = ".TraceLog";      // ditto "Trace"
    
    public static final String DFN_PERF_SUFF       = ".PerformanceLog";// ditto "Perf"
    
    public static final String DFN_INFO_SUFF       = ".InfoLog";       // ditto "Info"
    
    public static final String DFN_MDX_SUFF        = ".MDXLog";        // ditto "MDX";
    
    public static final String DFN_SQL_SUFF        = ".SQLLog";        // ditto "SQL";
    
    public static final String DFN_RXA_SUFF        = ".RXALog";        // ditto "RXA";
    
    public static final String DFN_TEMP_SUFF       = ".TempLog";       // ditto "Temp";
    
    public static final String DFN_XMLA_SUFF       = ".XMLALog";       // ditto "XMLA";


    //   Single-letter Destination identifiers.
    
    public static final char LDESTI_NONE    = 'U';  // same as CBEI_UNKNOWN below.
    public static final char LDESTI_CONSOLE = 'C';
    public static final char LDESTI_EXCEPT  = 'E';
    public static final char LDESTI_TRACE   = 'T';
    public static final char LDESTI_PERF    = 'P';
    public static final char LDESTI_INFO    = 'I';
    public static final char LDESTI_MDX     = 'M';
    public static final char LDESTI_SQL     = 'S';
    /**
     * Lower-case 't' keeps Temp apart from Trace's 'T'; the identifiers are case-sensitive.
     */
    public static final char LDESTI_TEMP    = 't';
    public static final char LDESTI_XMLA    = 'X';
    
    
    //   Log file name suffixes.

    public static final String DFN_SUFF_NONE = "";

    public static final String DFN_SUFF_TXT  = ".txt";
    
    public static final String DFN_SUFF_XML  = ".xml";
    
    public static final String DFN_SUFF_HTML = ".html";
    

    //------------------------------------------------------------------------------
    // Destinations and Severities:
    //------------------------------------------------------------------------------

    // * Codes for the various Performance Destinations:

    public static final char PDESTI_NONE   = ' ';
    public static final char PDESTI_CO     = 'C';  // Console.
    public static final char PDESTI_CE     = 'c';  // Console Error.
    public static final char PDESTI_FA     = 'F';  // added to existing File.
    public static final char PDESTI_RF     = 'f';  // added to a fresh File.
    public static final char PDESTI_NE     = 'S';  // no echo.

    
    //   Same sort of thing, but as Bits:
    
    public static final int FDESTI_CO = 0x01;
    public static final int FDESTI_CE = 0x02;
    public static final int FDESTI_FA = 0x04;
    public static final int FDESTI_RF = 0x08;
    public static final int FDESTI_NE = 0x10;


    // * Codes for Severities:

    public static final char SEVI_UNKNOWN = 'U';
    public static final char SEVI_OFF     = 'O';
    public static final char SEVI_ALL     = 'Z';
    public static final char SEVI_FATAL   = 'F';
    public static final char SEVI_ERROR   = 'E';
    public static final char SEVI_WARNING = 'W';
    public static final char SEVI_AUDIT   = 'A';
    public static final char SEVI_INFO    = 'I';
    public static final char SEVI_CONFIG  = 'C';
    public static final char SEVI_DETAIL  = 'D';
    public static final char SEVI_FINE    = 'Q';
    public static final char SEVI_FINER   = 'X';
    public static final char SEVI_FINEST  = 'Y';
    public static final char SEVI_DEBUG   = 'G';

    public static final char SEVI_TRACE         = 'T';
    public static final char SEVI_TRACE_METHOD  = 'M';
    public static final char SEVI_TRACE_CONTENT = 'N';
    public static final char SEVI_TRACE_BOTH    = 'B';

    public static final char SEVI_HOLD = 'H';

    
    //   Extended Severities applicable to Performance type Loggers.
    
    public static final char SEVI_PERF_DB      = 'd';
    public static final char SEVI_PERF_JDBC    = 'j';
    public static final char SEVI_PERF_MDX     = 'm';
    public static final char SEVI_PERF_SQL     = 's';
    public static final char SEVI_PERF_CACHELOC= 'l';
    public static final char SEVI_PERF_CACHEGLB= 'g';


    //------------------------------------------------------------------------------
    
    // Levels of Logging corresponding to the Severities above and accessed as <int>:
    
    public static final int COMMON_LEVEL_NONE  = -1;

    /**
     * The levels rise from 0 to 7 in order of seriousness, so code can compare them numerically;
     * keep them contiguous and in this order.
     */
    public static final int COMMON_LEVEL_ALL   = 0;
    public static final int COMMON_LEVEL_TRACE = 1;
    public static final int COMMON_LEVEL_DEBUG = 2;
    public static final int COMMON_LEVEL_INFO  = 3;
    public static final int COMMON_LEVEL_WARN  = 4;
    public static final int COMMON_LEVEL_ERROR = 5;
    public static final int COMMON_LEVEL_FATAL = 6;
    public static final int COMMON_LEVEL_OFF   = 7;
    
    //   Levels that apply to Performance only and are explicitly flagged as bits.
    
    public static final int FLAG_LEVEL_OFF  = 0;
    /**
     * Each value must stay a distinct single bit, because includePerfRec() tests them with a
     * bitwise AND.
     */
    public static final int FLAG_LEVEL_DB   = 0x01;
    public static final int FLAG_LEVEL_JDBC = 0x02;
    public static final int FLAG_LEVEL_MDX  = 0x04;
    public static final int FLAG_LEVEL_SQL  = 0x08;
    public static final int FLAG_LEVEL_CACHE_LOCAL  = 0x10;
    public static final int FLAG_LEVEL_CACHE_GLOBAL = 0x20;
    /**
     * -1 has every bit set, so it also enables any flag bit added later; FLAG_LEVEL_OFF (0)
     * enables none.
     */
    public static final int FLAG_LEVEL_ALL  = -1;


    //------------------------------------------------------------------------------
    // CBE Severity identifiers:
    //------------------------------------------------------------------------------

    public static final char CBEI_UNKNOWN     = 'U';
    public static final char CBEI_INFORMATION = 'I';
    public static final char CBEI_HARMLESS    = 'H';
    public static final char CBEI_WARNING     = 'W';
    public static final char CBEI_MINOR       = 'M';
    public static final char CBEI_CRITICAL    = 'C';
    public static final char CBEI_FATAL       = 'F';
    
    
    //------------------------------------------------------------------------------
    // CBE Severity Strings:
    //------------------------------------------------------------------------------
    
    public static final String CBE_UNKNOWN     = "____";
    public static final String CBE_INFORMATION = "INFO";
    public static final String CBE_HARMLESS    = "IGNORE";
    public static final String CBE_WARNING     = "WARNING";
    public static final String CBE_MINOR       = "CAUTION";
    public static final String CBE_CRITICAL    = "CRITICAL";
    public static final String CBE_FATAL       = "FATAL";


    //------------------------------------------------------------------------------
    // Methods:
    //------------------------------------------------------------------------------

    /** This Method will determine if a String may be associated with a Message
        from a coded Logging context.  It will not, however, determine whether
        the message is indeed a valid part of the message data.  It is up to
        the calling program to match the msg_id against what is in the DB file.
      @param  msgId  Possible 6-character Message ID: <prefix> + <5-digit number>.
      @return <boolean> true, iff data has the right format.                                
    */
    public static boolean correctMsgId( String msgId ) {
        // The literal 6 is one leading prefix character plus LOG_MSG_CODE_LEN digits; only the
        // length and the unused marker are checked, so neither the prefix letter nor the digits
        // are checked. A null msgId throws a NullPointerException here.
        if (msgId.length() != 6) {
            return false;
        }
        // Everything after the first character is compared against LOG_UNUSED_MSG_NUM, so "X99999"
        // and "N99999" are both rejected, while "X12345" and even "Xabcde" pass.
        return (msgId.substring(1).equals(LOG_UNUSED_MSG_NUM) ? false : true);
    }
    

    /** This Method returns a String suffix, which is to be appended to a Name that
        specifies a File to be stored within the Logging system.  The idea is to
        know a File's format without having to scan its internals.
      @param  recType  Intended Record Type for the File.
      @return <String> Suffix such as ".xml"; maybe empty.
    */
    public static String getFileSuffix( final int recType ) {
        // The cases are the Record Types 0 to 3; any other value gets the empty suffix, the
        // same as type 0.
        switch (recType) {
        case LogConstants.LOG_CONTENT_TYPE_NONE :
             return LogInfo.DFN_NONE_SUFF;
        case LogConstants.LOG_CONTENT_TYPE_HTML :
             return LogInfo.DFN_SUFF_HTML;
        case LogConstants.LOG_CONTENT_TYPE_XML :
             return LogInfo.DFN_SUFF_XML;
        case LogConstants.LOG_CONTENT_TYPE_TEXT :
             return LogInfo.DFN_SUFF_TXT;
        }
        return LogInfo.DFN_NONE_SUFF;
    }


    /** This Method maps a Common Level to its Severity character.
      @param   commonLevel <int>  one of the COMMON_LEVEL_xxx values.
      @return  <char>             Severity for this Level; SEVI_OFF if unknown.   */

    public static char mapCommonSeverity( int commonLevel ) {
        // COMMON_LEVEL_NONE (-1) and any other value fall to the default branch, which throws when
        // assertions are enabled and otherwise yields SEVI_OFF.
        switch (commonLevel) {
        case LogInfo.COMMON_LEVEL_ALL   :  return LogInfo.SEVI_ALL;
        case LogInfo.COMMON_LEVEL_TRACE :  return LogInfo.SEVI_TRACE;
        case LogInfo.COMMON_LEVEL_DEBUG :  return LogInfo.SEVI_DEBUG;
        case LogInfo.COMMON_LEVEL_INFO  :  return LogInfo.SEVI_INFO;
        case LogInfo.COMMON_LEVEL_WARN  :  return LogInfo.SEVI_WARNING;
        case LogInfo.COMMON_LEVEL_ERROR :  return LogInfo.SEVI_ERROR;
        case LogInfo.COMMON_LEVEL_FATAL :  return LogInfo.SEVI_FATAL;
        case LogInfo.COMMON_LEVEL_OFF   :  return LogInfo.SEVI_OFF;
        default :
            assert false;
            return LogInfo.SEVI_OFF;
        }
    }


    /** This Method decides whether a Performance record of the given Severity
        is enabled by the FLAG_LEVEL_xxx bits; other Severities are always included.
      @param   severity  <char>  Severity of the record.
      @param   flags     <int>   Combination of FLAG_LEVEL_xxx bits.
      @return  <boolean> true, iff the record is to be included.   */

    public static boolean includePerfRec( char severity, int flags ) {
        // Only the six Performance Severities are filtered here. For example, flags 0x05 enable
        // SEVI_PERF_DB and SEVI_PERF_MDX but drop SEVI_PERF_SQL.
        switch (severity) {
        case LogInfo.SEVI_PERF_DB       :  return (flags & LogInfo.FLAG_LEVEL_DB) != 0;
        case LogInfo.SEVI_PERF_CACHEGLB :  return (flags & LogInfo.FLAG_LEVEL_CACHE_GLOBAL) != 0;
        case LogInfo.SEVI_PERF_JDBC     :  return (flags & LogInfo.FLAG_LEVEL_JDBC) != 0;
        case LogInfo.SEVI_PERF_CACHELOC :  return (flags & LogInfo.FLAG_LEVEL_CACHE_LOCAL) != 0;
        case LogInfo.SEVI_PERF_MDX      :  return (flags & LogInfo.FLAG_LEVEL_MDX) != 0;
        case LogInfo.SEVI_PERF_SQL      :  return (flags & LogInfo.FLAG_LEVEL_SQL) != 0;
        }
        // Any other Severity passes even when flags is FLAG_LEVEL_OFF, so an OFF flag set never
        // silences ordinary records.
        return true;
    }

    
    /** The following mapXxxSevToLvl() methods map a Severity character to the
        Common Level used by the respective Logger type.
    */
    public static int mapConSevToLvl( char severity ) {
        return mapExcSevToLvl( severity );
    }

    
    /**
     * Every Severity except SEVI_OFF, including any character not listed, maps to
     * COMMON_LEVEL_ALL. The Exception and Console Loggers therefore cannot be narrowed below
     * "everything" or "nothing".
     */
    public static int mapExcSevToLvl( char severity ) {
        switch (severity) {
        case LogInfo.SEVI_ALL     :  return LogInfo.COMMON_LEVEL_ALL;
        case LogInfo.SEVI_CONFIG  :  return LogInfo.COMMON_LEVEL_ALL;
        case LogInfo.SEVI_DEBUG   :  return LogInfo.COMMON_LEVEL_ALL;
        case LogInfo.SEVI_DETAIL  :  return LogInfo.COMMON_LEVEL_ALL;
        case LogInfo.SEVI_ERROR   :  return LogInfo.COMMON_LEVEL_ALL;
        case LogInfo.SEVI_FATAL   :  return LogInfo.COMMON_LEVEL_ALL;
        case LogInfo.SEVI_FINE    :  return LogInfo.COMMON_LEVEL_ALL;
        case LogInfo.SEVI_FINER   :  return LogInfo.COMMON_LEVEL_ALL;
        case LogInfo.SEVI_FINEST  :  return LogInfo.COMMON_LEVEL_ALL;
        case LogInfo.SEVI_INFO    :  return LogInfo.COMMON_LEVEL_ALL;
        case LogInfo.SEVI_OFF     :  return LogInfo.COMMON_LEVEL_OFF;
        case LogInfo.SEVI_TRACE   :  return LogInfo.COMMON_LEVEL_ALL;
        case LogInfo.SEVI_WARNING :  return LogInfo.COMMON_LEVEL_ALL;
                   
        case LogInfo.SEVI_AUDIT          :  return LogInfo.COMMON_LEVEL_ALL;
        case LogInfo.SEVI_TRACE_BOTH     :  return LogInfo.COMMON_LEVEL_ALL;
        case LogInfo.SEVI_TRACE_CONTENT  :  return LogInfo.COMMON_LEVEL_ALL;
        case LogInfo.SEVI_TRACE_METHOD   :  return LogInfo.COMMON_LEVEL_ALL;
        case LogInfo.SEVI_PERF_CACHEGLB  :  return LogInfo.COMMON_LEVEL_ALL;
        case LogInfo.SEVI_PERF_CACHELOC  :  return LogInfo.COMMON_LEVEL_ALL;
        case LogInfo.SEVI_PERF_DB        :  return LogInfo.COMMON_LEVEL_ALL;
        case LogInfo.SEVI_PERF_JDBC      :  return LogInfo.COMMON_LEVEL_ALL;
        case LogInfo.SEVI_PERF_MDX       :  return LogInfo.COMMON_LEVEL_ALL;
        case LogInfo.SEVI_PERF_SQL       :  return LogInfo.COMMON_LEVEL_ALL;
        
        case LogInfo.SEVI_HOLD  :  return LogInfo.COMMON_LEVEL_ALL;
        case LogInfo.SEVI_UNKNOWN : return LogInfo.COMMON_LEVEL_ALL;
        }
        // Unlike the Trace and Performance mappings, an unknown character here enables logging
        // instead of turning it off.
        return LogInfo.COMMON_LEVEL_ALL;
    }

    
    public static int mapTrcSevToLvl( char severity ) {
        switch (severity) {
        case LogInfo.SEVI_ALL     :  return LogInfo.COMMON_LEVEL_ALL;
        case LogInfo.SEVI_AUDIT   :  return LogInfo.COMMON_LEVEL_INFO;
        case LogInfo.SEVI_CONFIG  :  return LogInfo.COMMON_LEVEL_INFO;
        case LogInfo.SEVI_DEBUG   :  return LogInfo.COMMON_LEVEL_DEBUG;
        case LogInfo.SEVI_DETAIL  :  return LogInfo.COMMON_LEVEL_TRACE;
        case LogInfo.SEVI_ERROR   :  return LogInfo.COMMON_LEVEL_ERROR;
        case LogInfo.SEVI_FATAL   :  return LogInfo.COMMON_LEVEL_FATAL;
        case LogInfo.SEVI_FINE    :  return LogInfo.COMMON_LEVEL_INFO;
        case LogInfo.SEVI_FINER   :  return LogInfo.COMMON_LEVEL_DEBUG;
        case LogInfo.SEVI_FINEST  :  return LogInfo.COMMON_LEVEL_TRACE;
        case LogInfo.SEVI_INFO    :  return LogInfo.COMMON_LEVEL_INFO;
        case LogInfo.SEVI_OFF     :  return LogInfo.COMMON_LEVEL_OFF;
        case LogInfo.SEVI_TRACE   :  return LogInfo.COMMON_LEVEL_TRACE;
        case LogInfo.SEVI_WARNING :  return LogInfo.COMMON_LEVEL_WARN;

        case LogInfo.SEVI_TRACE_BOTH     :  return LogInfo.COMMON_LEVEL_TRACE;
        case LogInfo.SEVI_TRACE_CONTENT  :  return LogInfo.COMMON_LEVEL_TRACE;
        case LogInfo.SEVI_TRACE_METHOD   :  return LogInfo.COMMON_LEVEL_TRACE;
        case LogInfo.SEVI_PERF_CACHEGLB  :  return LogInfo.COMMON_LEVEL_ALL;
        case LogInfo.SEVI_PERF_CACHELOC  :  return LogInfo.COMMON_LEVEL_ALL;
        case LogInfo.SEVI_PERF_DB        :  return LogInfo.COMMON_LEVEL_ALL;
        case LogInfo.SEVI_PERF_JDBC      :  return LogInfo.COMMON_LEVEL_ALL;
        case LogInfo.SEVI_PERF_MDX       :  return LogInfo.COMMON_LEVEL_ALL;
        case LogInfo.SEVI_PERF_SQL       :  return LogInfo.COMMON_LEVEL_ALL;
        case LogInfo.SEVI_HOLD  :  return LogInfo.COMMON_LEVEL_ALL;
        case LogInfo.SEVI_UNKNOWN : return LogInfo.COMMON_LEVEL_ALL;
        }
        // A character outside the cases turns this Logger type off, while SEVI_UNKNOWN and
        // SEVI_HOLD map to COMMON_LEVEL_ALL.
        return LogInfo.COMMON_LEVEL_OFF;
    }

    
    public static int mapPerfSevToLvl( char severity ) {
        switch (severity) {
        case LogInfo.SEVI_ALL     :  return LogInfo.COMMON_LEVEL_ALL;
        case LogInfo.SEVI_AUDIT   :  return LogInfo.COMMON_LEVEL_ALL;
        case LogInfo.SEVI_CONFIG  :  return LogInfo.COMMON_LEVEL_ALL;
        case LogInfo.SEVI_DEBUG   :  return LogInfo.COMMON_LEVEL_ALL;
        case LogInfo.SEVI_DETAIL  :  return LogInfo.COMMON_LEVEL_ALL;
        case LogInfo.SEVI_ERROR   :  return LogInfo.COMMON_LEVEL_ALL;
        case LogInfo.SEVI_FATAL   :  return LogInfo.COMMON_LEVEL_ALL;
        case LogInfo.SEVI_FINE    :  return LogInfo.COMMON_LEVEL_ALL;
        case LogInfo.SEVI_FINER   :  return LogInfo.COMMON_LEVEL_ALL;
        case LogInfo.SEVI_FINEST  :  return LogInfo.COMMON_LEVEL_ALL;
        case LogInfo.SEVI_INFO    :  return LogInfo.COMMON_LEVEL_ALL;
        case LogInfo.SEVI_OFF     :  return LogInfo.COMMON_LEVEL_OFF;
        case LogInfo.SEVI_TRACE   :  return LogInfo.COMMON_LEVEL_ALL;
        case LogInfo.SEVI_WARNING :  return LogInfo.COMMON_LEVEL_ALL;

        case LogInfo.SEVI_TRACE_BOTH     :  return LogInfo.COMMON_LEVEL_ALL;
        case LogInfo.SEVI_TRACE_CONTENT  :  return LogInfo.COMMON_LEVEL_ALL;
        case LogInfo.SEVI_TRACE_METHOD   :  return LogInfo.COMMON_LEVEL_ALL;
        case LogInfo.SEVI_PERF_CACHEGLB  :  return LogInfo.COMMON_LEVEL_ALL;
        case LogInfo.SEVI_PERF_CACHELOC  :  return LogInfo.COMMON_LEVEL_ALL;
        case LogInfo.SEVI_PERF_DB        :  return LogInfo.COMMON_LEVEL_ALL;
        case LogInfo.SEVI_PERF_JDBC      :  return LogInfo.COMMON_LEVEL_ALL;
        case LogInfo.SEVI_PERF_MDX       :  return LogInfo.COMMON_LEVEL_ALL;
        case LogInfo.SEVI_PERF_SQL       :  return LogInfo.COMMON_LEVEL_ALL;

        case LogInfo.SEVI_HOLD  :  return LogInfo.COMMON_LEVEL_ALL;
        case LogInfo.SEVI_UNKNOWN : return LogInfo.COMMON_LEVEL_ALL;
        }
        // As with Trace, only an unlisted character or SEVI_OFF gives COMMON_LEVEL_OFF; every
        // listed Severity enables everything.
        return LogInfo.COMMON_LEVEL_OFF;
    }
    
    
    /**
     * Information Loggers share the Trace mapping, so changing mapTrcSevToLvl() changes both.
     */
    public static int mapInfoSevToLvl( char severity ) { return mapTrcSevToLvl(severity); }
    
    public static int mapMdxSevToLvl ( char severity ) { return mapPerfSevToLvl(severity); }
    
    /**
     * This goes through mapMdxSevToLvl() to mapPerfSevToLvl(); an edit to either one also changes
     * the SQL and XMLA mappings.
     */
    public static int mapSqlSevToLvl ( char severity ) { return mapMdxSevToLvl(severity); }
    
    public static int mapXmlaSevToLvl( char severity ) { return mapMdxSevToLvl(severity); }
    
    
    /** This Method maps an embedded Level, which is stored in an int value, to a
        Severity, which is stored in a char value.  It is the counterpart of
        mapToEmbededSeverity().
      @param   embeddedLevel <int> which is the embedded Level.
      @return  <char>        Severity for this Level; SEVI_ALL if unknown.   */
    
    public static char mapToStandAloneSeverity( int embeddedLevel ) {
        // The cases are the raw values 1 to 6 that mapToEmbededSeverity() produces, not the
        // COMMON_LEVEL_xxx names. Any other value, including 0 and 7, returns SEVI_ALL.
        switch (embeddedLevel) {
        case 1 :  return SEVI_DEBUG;
        case 2 :  return SEVI_TRACE;
        case 3 :  return SEVI_FINEST;
        case 4 :  return SEVI_INFO;
        case 5 :  return SEVI_WARNING;
        case 6 :  return SEVI_ERROR;
        } 
        return LogInfo.SEVI_ALL;
    }

    
    /** This Method maps a character Severity, which has a range of coding characters,
        to the <int> embedded Levels.
      @param   severity      <char>     Severity for Destinations that are intrinsically char[1].
      @return  embeddedLevel <int>      Equivalent embedded Level.   */
    
    public static int mapToEmbededSeverity( char severity ) {
        switch (severity) {
        case LogInfo.SEVI_ALL     :  return LogInfo.COMMON_LEVEL_WARN;
        case LogInfo.SEVI_AUDIT   :  return LogInfo.COMMON_LEVEL_WARN;
        // With assertions disabled, SEVI_OFF falls through to the SEVI_UNKNOWN and SEVI_HOLD cases
        // and yields COMMON_LEVEL_WARN; with assertions enabled it throws AssertionError instead.
        case LogInfo.SEVI_OFF     :  assert false;
        case LogInfo.SEVI_UNKNOWN :
        case LogInfo.SEVI_HOLD    :  return LogInfo.COMMON_LEVEL_WARN;

        case LogInfo.SEVI_TRACE_BOTH   :
        case LogInfo.SEVI_TRACE_CONTENT:
        case LogInfo.SEVI_TRACE_METHOD :
        case LogInfo.SEVI_TRACE   :
        case LogInfo.SEVI_FINE    :
        case LogInfo.SEVI_DEBUG   :
        case LogInfo.SEVI_FINER   :
        case LogInfo.SEVI_FINEST  :  return LogInfo.COMMON_LEVEL_TRACE;

        case LogInfo.SEVI_PERF_DB       :
        case LogInfo.SEVI_PERF_JDBC     :
        case LogInfo.SEVI_PERF_MDX      :
        case LogInfo.SEVI_PERF_SQL      :
        case LogInfo.SEVI_PERF_CACHEGLB :
        case LogInfo.SEVI_PERF_CACHELOC :
        case LogInfo.SEVI_CONFIG  :
        case LogInfo.SEVI_DETAIL  :  return LogInfo.COMMON_LEVEL_DEBUG;

        // SEVI_INFO shares COMMON_LEVEL_WARN (4) with SEVI_ALL, SEVI_AUDIT and unknown characters;
        // 4 maps back to SEVI_INFO, so the round trip is exact only for SEVI_INFO.
        case LogInfo.SEVI_INFO    :  return LogInfo.COMMON_LEVEL_WARN;

        // Embedded Levels sit one step above the Common Level of the same name: SEVI_ERROR maps to
        // COMMON_LEVEL_FATAL (6) and SEVI_WARNING to COMMON_LEVEL_ERROR (5).
        // mapToStandAloneSeverity() reverses this, e.g. 6 back to SEVI_ERROR, and 5 back to
        // SEVI_WARNING.
        case LogInfo.SEVI_FATAL   :
        case LogInfo.SEVI_ERROR   :  return LogInfo.COMMON_LEVEL_FATAL;
        case LogInfo.SEVI_WARNING :  return LogInfo.COMMON_LEVEL_ERROR;
        } 
        return LogInfo.COMMON_LEVEL_WARN;
    }
    
    
    /**
     * Uses the scale 0 to 8, which differs from the COMMON_LEVEL_xxx scale: here 4 is SEVI_CONFIG
     * and 8 is SEVI_OFF. Keep it in step with mapToJNDISeverity().
     */
    public static char mapFromJNDISeverity( int severity ) {
        switch (severity) {
        case 0 :  return SEVI_ALL;
        case 1 :  return SEVI_TRACE;
        case 2 :  return SEVI_DEBUG;
        case 3 :  return SEVI_INFO;
        case 4 :  return SEVI_CONFIG;
        case 5 :  return SEVI_WARNING;
        case 6 :  return SEVI_ERROR;
        case 7 :  return SEVI_FATAL;
        case 8 :  return SEVI_OFF;
        }
        return SEVI_ALL;
    }

    
    /**
     * Several Severities share one number, so a round trip is lossy: SEVI_FINEST gives 0, which
     * mapFromJNDISeverity() turns into SEVI_ALL, and SEVI_FINE gives 2, which comes back as
     * SEVI_DEBUG.
     */
    public static int mapToJNDISeverity( char severity ) {
        switch (severity) {
        case SEVI_ALL :
        case SEVI_AUDIT :
        case SEVI_UNKNOWN :
        case SEVI_FINEST :  return 0;
        case SEVI_TRACE :
        case SEVI_TRACE_BOTH :
        case SEVI_TRACE_CONTENT :
        case SEVI_TRACE_METHOD :
        case SEVI_FINER :   return 1;
        case SEVI_DEBUG :
        case SEVI_DETAIL :
        case SEVI_FINE :
        case SEVI_PERF_DB :
        case SEVI_PERF_JDBC :
        case SEVI_PERF_MDX :
        case SEVI_PERF_SQL :
        case SEVI_PERF_CACHELOC :
        case SEVI_PERF_CACHEGLB :  return 2;
        case SEVI_INFO :    return 3;
        case SEVI_CONFIG :  return 4;
        case SEVI_WARNING : return 5;
        case SEVI_ERROR :   return 6;
        case SEVI_FATAL :   return 7;
        case SEVI_OFF :     return 8;
        // An unrecognised character counts as SEVI_INFO (3). mapFromJNDISeverity() instead turns
        // an unknown number into SEVI_ALL.
        default :           return 3;
        }
    }

    
    //------------------------------------------------------------------------------
    
    // suppress creation, must not instantiate this class
    private LogInfo() {}

}

/*
 * Holds the settings of a server's log outputs (ffdc, trace, perf, info, mdx, sql, xmla and, when
 * switched on, rxa) as text entries in a PropertyMap. Each key is the logger type joined to an
 * attribute name, for example "tracesize". Constructors fill defaults through public setters,
 * which validate or clamp each value and record failures in a shared status code and localized
 * message. initialize swaps in a saved map, fills gaps from a fresh default instance and writes
 * the result back through the JNDIProvider. Getters turn stored text back into numbers, level
 * numbers, bit masks and qualified file names, and static helpers compare or copy settings between
 * two property sets. The status, provider, server name, log directory and rxa switch are static,
 * so all instances share them and each constructor overwrites them.
 */
package com.ibm.cubeservices.mdx.logger;

import com.zalnenex.util.PropertyMap;
import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.common.ServerInfo;
import com.ibm.cubeservices.repository.api.JNDIProvider;
import com.ibm.datatools.dwe.log.util.LogConstants;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * An instance owns only its property map. Setters report success as a boolean, and the reason for
 * a failure is read afterwards through getErrCode or getStatus and getErrMsg or getStatusText.
 */
public class LoggerProperties
{

    
    // logger types
    public final static String CONSOLE_LOGGER = "console";
    /**
     * Logger type names. Each one is also the prefix of every property key for that logger, so
     * changing a value here changes which stored keys are read and written.
     */
    public final static String FFDC_LOGGER    = "ffdc";
    public final static String TRACE_LOGGER   = "trace";
    public final static String PERF_LOGGER    = "perf";
    public final static String INFO_LOGGER    = "info";
    public final static String MDX_LOGGER     = "mdx";
    public final static String SQL_LOGGER     = "sql";
    /**
     * Accepted by validLoggerType and the level, name, size, roll and back setters only while the
     * shared useRXA switch is on. The defaults never give rxa a format or console entry.
     */
    public final static String RXA_LOGGER     = "rxa";
    public final static String XMLA_LOGGER     = "xmla";

    final static public String FFDC_DIR = "directory";

    /**
     * Returned by getFileSize, getFileBack, getFormat and getLevelNumber when the logger type is
     * not valid, and by getMappedLevel for a type none of its branches handle, so callers must
     * test for it before using the number.
     */
    public static final int ERROR_VALUE = 0xfefefefe; // -16843010

    public final static String FILE      = "file";
    
    /**
     * Attribute suffixes joined to a logger type with no separator to form map keys: "perf" +
     * FILE_NAME gives "perfname", and "xmla" + FILE_BACK gives "xmlaback".
     */
    public final static String FILE_NAME    = "name";
    public final static String FILE_SIZE    = "size";

    /**
     * setFileRollInternal compares roll values ignoring case but stores them as passed, while
     * getFileRoll compares them exactly.
     */
    public final static String FILE_ROLL    = "roll";
    public final static String FILE_ROLL_ON = "on";
    public final static String FILE_ROLL_OFF= "off";
    
    public final static String FILE_BACK    = "back";
    
    /**
     * Same text as CONSOLE_LOGGER. As a suffix it forms keys such as "ffdcconsole", which
     * setConsoleInternal fills only with the exact strings on or off.
     */
    public final static String FILE_CONSOLE = "console";
    public final static String FILE_CONSOLE_ON = "on";
    public final static String FILE_CONSOLE_OFF = "off";
    
    /**
     * getRecType maps each format name to a LogConstants content type, and LogInfo turns that type
     * into the file suffix used by getFileName and checkFileName.
     */
    public final static String FORMAT      = "format";
    public final static String FORMAT_TXT  = "txt";
    public final static String FORMAT_XML  = "xml";
    public final static String FORMAT_HTML = "html";
    
    public final static String LEVEL                = "level";
    
    /**
     * Info logger scale in getMappedLevel: all is 0, info 3, warn 4, error 5, fatal 6 and off 7.
     * Trace, mdx, sql and xmla also use all and off, with the same 0 and 7.
     */
    public final static String LEVEL_ALL            = "all";
    public final static String LEVEL_INFO           = "info";
    public final static String LEVEL_WARN           = "warn";
    public final static String LEVEL_ERROR          = "error";
    public final static String LEVEL_FATAL          = "fatal";
    public final static String LEVEL_OFF            = "off";
    public final static String LEVEL_ON             = "on";
    
    /**
     * Trace and rxa level names, mapped to 1, 2 and 3 by getMappedLevel, between all at 0 and off
     * at 7.
     */
    public final static String LEVEL_FINEST         = "finest";
    public final static String LEVEL_FINER          = "finer";
    public final static String LEVEL_FINE           = "fine";
    
    /**
     * Perf flag names, each one bit of the perf mask built by getLevelAsMask: db 0x01, jdbc 0x02,
     * mdx 0x04 and sql 0x08.
     */
    public final static String LEVEL_DB             = "db";
    public final static String LEVEL_JDBC           = "jdbc";
    public final static String LEVEL_MDX            = "mdx";
    public final static String LEVEL_SQL            = "sql";
    
    /**
     * The two cache flags take bits 0x10 and 0x20 of the perf mask. Neither name is a prefix of
     * the other, so both can be matched at the front of a list.
     */
    public final static String LEVEL_CACHE_LOCAL    = "member_cache_local";
    public final static String LEVEL_CACHE_GLOBAL   = "member_cache_global";
    
    
    /**
     * Change bits returned by rtCompare. Each logger has a console bit and an other-settings bit,
     * and perf has an extra bit for its level flags. Because the values are distinct powers of
     * two, several can be ORed into one int and tested separately with &.
     */
    public final static int FLAG_CONSOLE_CHANGE     = 0x0000;    
    public final static int FLAG_FFDC_CONSOLE_CHANGE= 0x0001;    
    public final static int FLAG_FFDC_OTHER_CHANGE = 0x0002;
    public final static int FLAG_TRACE_CONSOLE_CHANGE= 0x0004;    
    public final static int FLAG_TRACE_OTHER_CHANGE = 0x0008;
    public final static int FLAG_PERF_CONSOLE_CHANGE= 0x0010;    
    public final static int FLAG_PERF_OTHER_CHANGE = 0x0020;
    public final static int FLAG_INFO_CONSOLE_CHANGE= 0x0040;    
    public final static int FLAG_INFO_OTHER_CHANGE = 0x0080;
    public final static int FLAG_MDX_CONSOLE_CHANGE= 0x0100;
    public final static int FLAG_MDX_OTHER_CHANGE = 0x0200;
    public final static int FLAG_SQL_CONSOLE_CHANGE= 0x0400;    
    public final static int FLAG_SQL_OTHER_CHANGE = 0x0800;
    public final static int FLAG_PERF_FLAGS_CHANGE = 0x1000;
    public final static int FLAG_XMLA_CONSOLE_CHANGE= 0x2000;    
    public final static int FLAG_XMLA_OTHER_CHANGE = 0x4000;
    
    // fields
    private PropertyMap pMap;          // logger properties
    /**
     * Static like the fields below, so each constructor replaces the provider and server name for
     * every instance. initialize falls back to Common only while a field is still null.
     */
    private static JNDIProvider ldap;  // LDAP connection
    private static String serverName;
    /**
     * Optional directory put in front of default file names. When it is null, the defaults stay
     * relative and getBaseFileName resolves them under the server home. initialize also fills
     * missing properties only when it is set.
     */
    private static String logDir;

    
    /**
     * Status of the last failed setter, shared by all instances. A later successful setter does
     * not clear it. Only a constructor resets it, including the temporary instance that
     * setMissingPropeties builds.
     */
    private static int statusCode = 0;
    private static String statusText = "";
    public PropertyMap getMap() {return pMap;}
    /**
     * Read after a setter returns false. The code stays at its value until a constructor resets
     * it, so an old failure can still show here after later successes.
     */
    public int getErrCode() {return statusCode;}
    public String getErrMsg() {return statusText;}
    private void setErrCode(int p_statusCode) {statusCode=p_statusCode;}
    /**
     * Looks up message msgNum and formats it in the server locale with the current statusCode as
     * the only argument. setErrCode must therefore run first, or the message shows the previous
     * code.
     */
    private void setErrMsg(int msgNum)
    {
       String msgId = LogCommon.getId (msgNum);
       String fmt = getMsgTemplate (msgId);
       statusText = LogCommon.formatMessage
          (msgId, fmt, com.ibm.cubeservices.mdx.common.Common.getInstance().getServerLocale(), 
           new Object[] {new Integer (statusCode)});
    } 
    
    /**
     * Same as above with one text argument placed before the status code. setFileSize and
     * setFileBack pass the logger type here.
     */
    private void setErrMsg (int msgNum, String p) 
    {
       String msgId = LogCommon.getId (msgNum);
       String fmt = getMsgTemplate (msgId);
       statusText = LogCommon.formatMessage 
          (msgId, fmt, com.ibm.cubeservices.mdx.common.Common.getInstance().getServerLocale(), 
           new Object[] {p, new Integer (statusCode)});
    }

    /**
     * Two text arguments, then the status code. The setters pass the rejected value first and the
     * logger type second.
     */
    private void setErrMsg (int msgNum, String p0, String p1) 
    {
       String msgId = LogCommon.getId (msgNum);
       String fmt = getMsgTemplate (msgId);
       statusText = LogCommon.formatMessage 
          (msgId, fmt, com.ibm.cubeservices.mdx.common.Common.getInstance().getServerLocale(), 
           new Object[] {p0, p1, new Integer (statusCode)});
    }
   
      /**
       * Fetches the template for a message id in the server locale. The two asserts check the id
       * and the result only when assertions are enabled; otherwise a null template is passed on to
       * formatMessage.
       */
      private String getMsgTemplate (String msgId)
      {
          assert LogInfo.correctMsgId (msgId);
          String fmt = LogCommon.getMessage 
             (msgId, com.ibm.cubeservices.mdx.common.Common.getInstance().getServerLocale());
          assert fmt != null;
          return fmt;
      }
    


    // LoggerProperties constructor
    public LoggerProperties(JNDIProvider p_ldap, String p_serverName)
    {
        // Clearing the shared status first lets setDefaults run, because each of its steps
        // proceeds only while statusCode is 0.
        statusCode = 0;
        statusText = "";
        assert p_ldap != null;
        assert p_serverName != null;
            
        // initialize instance variables, set local variables
        ldap = p_ldap;
        serverName = p_serverName;
        // A new empty map for this instance. The static fields above are shared, but each instance
        // keeps its own settings.
        pMap = new PropertyMap(new HashMap());
            
        // This constructor takes no directory, so the static logDir keeps any value an earlier
        // constructor stored, and the default names may still carry that directory.
        setDefaults();

        return;
    }
    
    
    // LoggerProperties constructor with log directory, enables the rxa logger
    private static boolean useRXA = false;
    /**
     * Turns on the shared rxa switch before filling defaults, so the defaults also include rxa
     * name, size, roll, back and level entries. Nothing shown turns the switch off again, so rxa
     * then stays a valid type for every instance.
     */
    public LoggerProperties(JNDIProvider p_ldap, String p_serverName, String p_ldir, boolean rxaLogger)
    {
        useRXA = true;        
        statusCode = 0;
        statusText = "";
        assert p_ldap != null;
        assert p_serverName != null;
            
        // initialize instance variables, set local variables
        ldap = p_ldap;
        serverName = p_serverName;
        pMap = new PropertyMap(new HashMap());
        // Stored unconditionally. A null directory here clears any earlier one, and the defaults
        // become relative names.
        logDir = p_ldir;
 
        setDefaults();
        return;
    }


    
    // LoggerProperties constructor
    public LoggerProperties(JNDIProvider p_ldap, String p_serverName, String p_ldir)
    {
        statusCode = 0;
        statusText = "";
        assert p_ldap != null;
        assert p_serverName != null;
            
        // initialize instance variables, set local variables
        ldap = p_ldap;
        serverName = p_serverName;
        pMap = new PropertyMap(new HashMap());
        // With a null directory, the map stays empty and setDefaults is not called. The static
        // logDir also keeps its previous value, which matters to getBaseFileName and initialize.
        if (p_ldir != null) 
        {
            logDir = p_ldir;
            setDefaults();
        }

        return;
    }
    

        
    // set this instance to default parameter values
    public void setDefaults()
    {
        // Example: logDir "/logs" and serverName "S1" give "/logs/S1.TraceLog" where the separator
        // is "/". With no logDir, the name is just "S1.TraceLog".
        String logDirWithSeparator = "";
        if (logDir != null) logDirWithSeparator = logDir + File.separator;

        // Formats are set before file names because checkFileName reads the logger's format entry
        // to build the suffix, and getRecType cannot handle a missing one. Each step runs only
        // while statusCode is still 0, so the first failure leaves every later attribute unset.
        if (statusCode == 0) setFormat (FFDC_LOGGER, FORMAT_TXT);
        if (statusCode == 0) setFormat (TRACE_LOGGER, FORMAT_TXT);
        if (statusCode == 0) setFormat (PERF_LOGGER, FORMAT_TXT);
        if (statusCode == 0) setFormat (INFO_LOGGER, FORMAT_TXT);
        if (statusCode == 0) setFormat (MDX_LOGGER, FORMAT_TXT);
        if (statusCode == 0) setFormat (SQL_LOGGER, FORMAT_TXT);
        if (statusCode == 0) setFormat (XMLA_LOGGER, FORMAT_TXT);

        // The ffdc name is set here first and is locked from then on by setFileNameInternal. When
        // a name is absolute, the check behind setFileName may create an empty file.
        if (statusCode == 0) setFileName (FFDC_LOGGER, logDirWithSeparator + serverName + ".ExceptionLog");
        if (statusCode == 0) setFileName (TRACE_LOGGER, logDirWithSeparator + serverName + ".TraceLog");
        if (statusCode == 0) setFileName (PERF_LOGGER, logDirWithSeparator + serverName + ".PerformanceLog");
        if (statusCode == 0) setFileName (INFO_LOGGER, logDirWithSeparator + serverName + ".InfoLog");
        if (statusCode == 0) setFileName (MDX_LOGGER, logDirWithSeparator + serverName + ".MDXLog");
        if (statusCode == 0) setFileName (SQL_LOGGER, logDirWithSeparator + serverName + ".SQLLog");
        if (statusCode == 0) setFileName (XMLA_LOGGER, logDirWithSeparator + serverName + ".XMLALog");
        // rxa has no format entry. Its name check and getFileName use the text type directly
        // instead.
        if (useRXA && statusCode == 0) setFileName (RXA_LOGGER, logDirWithSeparator + serverName + ".RXALog");
        
        // 1000 is also the lowest size setFileSizeInternal will store, so any smaller value later
        // set is raised to this default.
        if (statusCode == 0) setFileSize (FFDC_LOGGER, 1000);
        if (statusCode == 0) setFileSize (TRACE_LOGGER, 1000);
        if (statusCode == 0) setFileSize (PERF_LOGGER, 1000);
        if (statusCode == 0) setFileSize (INFO_LOGGER, 1000);
        if (statusCode == 0) setFileSize (MDX_LOGGER, 1000);
        if (statusCode == 0) setFileSize (SQL_LOGGER, 1000);
        if (statusCode == 0) setFileSize (XMLA_LOGGER, 1000);
        if (useRXA && statusCode == 0) setFileSize (RXA_LOGGER, 1000);
        
        if (statusCode == 0) setFileRoll (FFDC_LOGGER, FILE_ROLL_ON);
        if (statusCode == 0) setFileRoll (TRACE_LOGGER, FILE_ROLL_ON);
        if (statusCode == 0) setFileRoll (PERF_LOGGER, FILE_ROLL_ON);
        if (statusCode == 0) setFileRoll (INFO_LOGGER, FILE_ROLL_ON);
        if (statusCode == 0) setFileRoll (MDX_LOGGER, FILE_ROLL_ON);
        if (statusCode == 0) setFileRoll (SQL_LOGGER, FILE_ROLL_ON);
        if (statusCode == 0) setFileRoll (XMLA_LOGGER, FILE_ROLL_ON);
        if (useRXA && statusCode == 0) setFileRoll (RXA_LOGGER, FILE_ROLL_ON);
        
        // One backup edition is the lowest count setFileBackInternal allows.
        if (statusCode == 0) setFileBack (FFDC_LOGGER, 1);
        if (statusCode == 0) setFileBack (TRACE_LOGGER, 1);
        if (statusCode == 0) setFileBack (PERF_LOGGER, 1);
        if (statusCode == 0) setFileBack (INFO_LOGGER, 1);
        if (statusCode == 0) setFileBack (MDX_LOGGER, 1);
        if (statusCode == 0) setFileBack (SQL_LOGGER, 1);
        if (statusCode == 0) setFileBack (XMLA_LOGGER, 1);
        if (useRXA && statusCode == 0) setFileBack (RXA_LOGGER, 1);

        // Only ffdc writes to the console by default. rxa gets no console entry, so getConsole and
        // rtCompare have nothing to read for it.
        if (statusCode == 0) setConsole (FFDC_LOGGER, FILE_CONSOLE_ON);
        if (statusCode == 0) setConsole (TRACE_LOGGER, FILE_CONSOLE_OFF);
        if (statusCode == 0) setConsole (PERF_LOGGER, FILE_CONSOLE_OFF);
        if (statusCode == 0) setConsole (INFO_LOGGER, FILE_CONSOLE_OFF);
        if (statusCode == 0) setConsole (MDX_LOGGER, FILE_CONSOLE_OFF);
        if (statusCode == 0) setConsole (SQL_LOGGER, FILE_CONSOLE_OFF);
        if (statusCode == 0) setConsole (XMLA_LOGGER, FILE_CONSOLE_OFF);
        
        // For perf, all is stored as the single word, which getMappedLevel turns into mask -1,
        // meaning every flag.
        if (statusCode == 0) setLevelName (FFDC_LOGGER, LEVEL_ALL);
        if (statusCode == 0) setLevelName (TRACE_LOGGER, LEVEL_ALL);
        if (statusCode == 0) setLevelName (PERF_LOGGER, LEVEL_ALL);
        if (statusCode == 0) setLevelName (INFO_LOGGER, LEVEL_ALL);
        if (statusCode == 0) setLevelName (MDX_LOGGER, LEVEL_ALL);
        if (statusCode == 0) setLevelName (SQL_LOGGER, LEVEL_ALL);
        if (statusCode == 0) setLevelName (XMLA_LOGGER, LEVEL_ALL);
        if (useRXA && statusCode == 0) setLevelName (RXA_LOGGER, LEVEL_ALL);

        return;        
    }


    // get the status code
    public int getStatus()
    {
        return statusCode;       
    }
    
    
    // get the text status message
    public String getStatusText()
    {
        return statusText;       
    }
    
    
    // initialize this instance
    public boolean initialize (Map savedMap)
    {
        // Check global variables are initialized if not use the default ones
        if (ldap == null) 
        {
           // get LDAP connection from common
           ldap = Common.getInstance().getLDAP();
        }
        
        // Falls back to the server name held by Common only when the shared field is still null.
        if (serverName == null)
        {
            // get the serverName from common
            serverName = Common.getInstance().getServerName();

        }
        
        // The saved map replaces this instance's map outright and is then edited in place. It must
        // be a PropertyMap, or the cast throws ClassCastException.
        pMap =  (PropertyMap)savedMap;
        
        
        // check if there is property value missing and update property map
        if (logDir != null)
        {
            // Gaps are filled only when logDir is set. Otherwise the saved map keeps whatever keys
            // it had, and getters that parse values may meet missing entries.
            boolean updated = setMissingPropeties();
            // Writes back to the repository only when at least one key was added. initialize
            // returns true whatever the save result.
            if (updated) this.saveProperties(serverName);
        }
        return true;
    }

     // save parameters into the LDAP repository
    public boolean saveProperties(String serverName)
    {
  
        // The parameter shadows the static serverName, so the entry written is the one the caller
        // names. The result is the provider's own success flag.
        boolean rc = ldap.rebindServerLogParams(pMap, serverName);
        
        return rc;       
    }
    
    
    // set log format (txt, xml, html)
    // set any errors in current status text only, a failure should
    // not halt a sequence of attribute sets
    public boolean setFormat
        (String loggerType, String format)
    {
        // The internal call fails on an invalid logger type or a format other than txt, xml or
        // html. The chain below then picks a per-logger error code and formats the message with
        // the bad format and the logger type.
        boolean rc = setFormatInternal (loggerType, format);
        if (!rc) {
            if (loggerType.equals(FFDC_LOGGER)) {
                setErrCode (LogInfo.LOGSYS_FFDC_FORMAT_FAILED);
            } else if (loggerType.equals(TRACE_LOGGER)) {
                setErrCode (LogInfo.LOGSYS_TRACE_FORMAT_FAILED);
            } else if (loggerType.equals(PERF_LOGGER)) {
                setErrCode (LogInfo.LOGSYS_PERF_FORMAT_FAILED);
            } else if (loggerType.equals(INFO_LOGGER)) {
                setErrCode (LogInfo.LOGSYS_INFO_FORMAT_FAILED);
            } else if (loggerType.equals(MDX_LOGGER)) {
                setErrCode (LogInfo.LOGSYS_MDX_FORMAT_FAILED);
            } else if (loggerType.equals(SQL_LOGGER)) {
                setErrCode (LogInfo.LOGSYS_SQL_FORMAT_FAILED);
            } else if (loggerType.equals(XMLA_LOGGER)) {
                setErrCode (LogInfo.LOGSYS_XMLA_FORMAT_FAILED);
            } else {
                assert false;
            }
            // One message number serves every logger. The code set just above tells them apart,
            // and it is appended as the last message argument.
            setErrMsg (90045, format, loggerType);
        }
        return rc;
    }



    // Set log file name.
    // set any errors in current status text only, a failure should 
    // not halt a sequence of attribute sets
    public boolean setFileName
        (String loggerType, String name)
    {
        // Fails on an invalid type, on any change to an ffdc name already set, or when an absolute
        // path cannot be created, is a directory or is not writable.
        boolean rc = setFileNameInternal (loggerType, name);
        if (!rc) {
            if (loggerType.equals(FFDC_LOGGER)) {
                setErrCode (LogInfo.LOGSYS_FFDC_FAILED);
                setErrMsg (90040, name, FFDC_LOGGER);
            } else if (loggerType.equals(TRACE_LOGGER)) {
                setErrCode (LogInfo.LOGSYS_TRACE_FAILED);
                setErrMsg (90040, name, TRACE_LOGGER);
            } else if (loggerType.equals(PERF_LOGGER)) {
                setErrCode (LogInfo.LOGSYS_PERF_FAILED);
                setErrMsg (90040, name, PERF_LOGGER);
            } else if (loggerType.equals(INFO_LOGGER)) {
                setErrCode (LogInfo.LOGSYS_INFO_FAILED);
                setErrMsg (90040, name, INFO_LOGGER);
            } else if (loggerType.equals(MDX_LOGGER)) {
                setErrCode (LogInfo.LOGSYS_MDX_FAILED);
                setErrMsg (90040, name, MDX_LOGGER);
            } else if (loggerType.equals(SQL_LOGGER)) {
                setErrCode (LogInfo.LOGSYS_SQL_FAILED);
                setErrMsg (90040, name, SQL_LOGGER);
            } else if (loggerType.equals(XMLA_LOGGER)) {
                setErrCode (LogInfo.LOGSYS_XMLA_FAILED);
                setErrMsg (90040, name, XMLA_LOGGER);
            } else if (useRXA && loggerType.equals(RXA_LOGGER)) {
                // The rxa branch sets its code but prints to standard output instead of updating
                // statusText, so getErrMsg still holds the message from the previous failure.
                setErrCode (LogInfo.RXA_FAILED);
                System.out.println("Error setting file: " + name 
                        + " for " + RXA_LOGGER + " log output, rc: "
                        + statusCode + ".");
            }else {
                assert false;
            }
        }
        return rc;
    }



    // Set log file maximum size.
    // set any errors in current status text only, a failure should
    // not halt a sequence of attribute sets
    public boolean setFileSize
        (String loggerType, int size)
    {
        // Only an invalid logger type can make this fail, because the internal method raises small
        // sizes instead of rejecting them.
        boolean rc = setFileSizeInternal (loggerType, size);
        if (!rc) {
            if (loggerType.equals(FFDC_LOGGER)) {
                setErrCode (LogInfo.LOGSYS_FFDC_SIZE_FAILED);
                setErrMsg (90041, FFDC_LOGGER);
            } else if (loggerType.equals(TRACE_LOGGER)) {
                setErrCode (LogInfo.LOGSYS_TRACE_SIZE_FAILED);
                setErrMsg (90041, TRACE_LOGGER);
            } else if (loggerType.equals(PERF_LOGGER)) {
                setErrCode (LogInfo.LOGSYS_PERF_SIZE_FAILED);
                setErrMsg (90041, PERF_LOGGER);
            } else if (loggerType.equals(INFO_LOGGER)) {
                setErrCode (LogInfo.LOGSYS_INFO_SIZE_FAILED);
                setErrMsg (90041, INFO_LOGGER);
            } else if (loggerType.equals(MDX_LOGGER)) {
                setErrCode (LogInfo.LOGSYS_MDX_SIZE_FAILED);
                setErrMsg (90041, MDX_LOGGER);
            } else if (loggerType.equals(SQL_LOGGER)) {
                setErrCode (LogInfo.LOGSYS_SQL_SIZE_FAILED);
                setErrMsg (90041, SQL_LOGGER);
            } else if (loggerType.equals(XMLA_LOGGER)) {
                setErrCode (LogInfo.LOGSYS_XMLA_SIZE_FAILED);
                setErrMsg (90041, XMLA_LOGGER);
            } else if (useRXA && loggerType.equals(RXA_LOGGER)) {
                // As with names, an rxa failure sets only the code and prints a line to standard
                // output.
                setErrCode (LogInfo.RXA_SIZE_FAILED);
                System.out.println("Error setting maximum file size for " 
                        + RXA_LOGGER + " log output, rc: " + statusCode + ".");
            } else {
                assert false;
            }
        }
        return rc;
    }



    // Set log file rolling on/off.
    // set any errors in current status text only, a failure should 
    // not halt a sequence of attribute sets
    public boolean setFileRoll
        (String loggerType, String onOff)
    {
        // Fails on an invalid type, or on any value other than on or off compared ignoring case.
        boolean rc = setFileRollInternal (loggerType, onOff);
        if (!rc) {
            if (loggerType.equals(FFDC_LOGGER)) {
                setErrCode (LogInfo.LOGSYS_FFDC_ROLL_FAILED);
                setErrMsg (90042, onOff, FFDC_LOGGER);
            } else if (loggerType.equals(TRACE_LOGGER)) {
                setErrCode (LogInfo.LOGSYS_TRACE_ROLL_FAILED);
                setErrMsg (90042, onOff, TRACE_LOGGER);
            } else if (loggerType.equals(PERF_LOGGER)) {
                setErrCode (LogInfo.LOGSYS_PERF_ROLL_FAILED);
                setErrMsg (90042, onOff, PERF_LOGGER);
            } else if (loggerType.equals(INFO_LOGGER)) {
                setErrCode (LogInfo.LOGSYS_INFO_ROLL_FAILED);
                setErrMsg (90042, onOff, INFO_LOGGER);
            } else if (loggerType.equals(MDX_LOGGER)) {
                setErrCode (LogInfo.LOGSYS_MDX_ROLL_FAILED);
                setErrMsg (90042, onOff, MDX_LOGGER);
            } else if (loggerType.equals(SQL_LOGGER)) {
                setErrCode (LogInfo.LOGSYS_SQL_ROLL_FAILED);
                setErrMsg (90042, onOff, SQL_LOGGER);
            } else if (loggerType.equals(XMLA_LOGGER)) {
                setErrCode (LogInfo.LOGSYS_XMLA_ROLL_FAILED);
                setErrMsg (90042, onOff, XMLA_LOGGER);
            } else if (useRXA && loggerType.equals(RXA_LOGGER)) {
                setErrCode (LogInfo.RXA_ROLL_FAILED);
                System.out.println("Error setting log file rolling " + onOff + " for "
                        + RXA_LOGGER + " log output, rc: " + statusCode + ".");
            } else{
                assert false;
            }
        }
        return rc;
    }



    // Set number of backup editions.
    // set any errors in current status text only, a failure should 
    // not halt a sequence of attribute sets
    public boolean setFileBack
        (String loggerType, int back)
    {
        // Never fails for a valid logger type, because the internal method clamps the count to
        // 1..99.
        boolean rc = setFileBackInternal (loggerType, back);
        if (!rc) {
            if (loggerType.equals(FFDC_LOGGER)) {
                setErrCode (LogInfo.LOGSYS_FFDC_BACK_FAILED);
                setErrMsg (90043, FFDC_LOGGER);
            } else if (loggerType.equals(TRACE_LOGGER)) {
                setErrCode (LogInfo.LOGSYS_TRACE_BACK_FAILED);
                setErrMsg (90043, TRACE_LOGGER);
            } else if (loggerType.equals(PERF_LOGGER)) {
                setErrCode (LogInfo.LOGSYS_PERF_BACK_FAILED);
                setErrMsg (90043, PERF_LOGGER);
            } else if (loggerType.equals(INFO_LOGGER)) {
                setErrCode (LogInfo.LOGSYS_INFO_BACK_FAILED);
                setErrMsg (90043, INFO_LOGGER);
            } else if (loggerType.equals(MDX_LOGGER)) {
                setErrCode (LogInfo.LOGSYS_MDX_BACK_FAILED);
                setErrMsg (90043, MDX_LOGGER);
            } else if (loggerType.equals(SQL_LOGGER)) {
                setErrCode (LogInfo.LOGSYS_SQL_BACK_FAILED);
                setErrMsg (90043, SQL_LOGGER);
            } else if (loggerType.equals(XMLA_LOGGER)) {
                setErrCode (LogInfo.LOGSYS_XMLA_BACK_FAILED);
                setErrMsg (90043, XMLA_LOGGER);
            } else if (useRXA && loggerType.equals(RXA_LOGGER)) {
                setErrCode (LogInfo.RXA_BACK_FAILED);
                System.out.println("Error setting number of backup editions for " + RXA_LOGGER + " log output, rc: " + statusCode + ".");
            } else {
                assert false;
            }
        }
        return rc;
    }



    // Set log console on/off
    // set any errors in current status text only, a failure should 
    // not halt a sequence of attribute sets
    public boolean setConsole
        (String loggerType, String onOff)
    {
        // Only the exact lower-case strings on and off pass, so "ON" fails here even though
        // setFileRoll would accept it.
        boolean rc = setConsoleInternal (loggerType, onOff);
        if (!rc) {
            if (loggerType.equals(FFDC_LOGGER)) {
                setErrCode (LogInfo.LOGSYS_FFDC_CONSOLE_FAILED);
                setErrMsg (90044, onOff, FFDC_LOGGER);
            } else if (loggerType.equals(TRACE_LOGGER)) {
                setErrCode (LogInfo.LOGSYS_TRACE_CONSOLE_FAILED);
                setErrMsg (90044, onOff, TRACE_LOGGER);
            } else if (loggerType.equals(PERF_LOGGER)) {
                setErrCode (LogInfo.LOGSYS_PERF_CONSOLE_FAILED);
                setErrMsg (90044, onOff, PERF_LOGGER);
            } else if (loggerType.equals(INFO_LOGGER)) {
                setErrCode (LogInfo.LOGSYS_INFO_CONSOLE_FAILED);
                setErrMsg (90044, onOff, INFO_LOGGER);
            } else if (loggerType.equals(MDX_LOGGER)) {
                setErrCode (LogInfo.LOGSYS_MDX_CONSOLE_FAILED);
                setErrMsg (90044, onOff, MDX_LOGGER);
            } else if (loggerType.equals(SQL_LOGGER)) {
                setErrCode (LogInfo.LOGSYS_SQL_CONSOLE_FAILED);
                setErrMsg (90044, onOff, SQL_LOGGER);
            } else if (loggerType.equals(XMLA_LOGGER)) {
                setErrCode (LogInfo.LOGSYS_XMLA_CONSOLE_FAILED);
                setErrMsg (90044, onOff, XMLA_LOGGER);
            } else {
                assert false;
            }
        }
        return rc;
    }



    // set log filter level
    // set any errors in current status text only, a failure should 
    // not halt a sequence of attribute sets
    public boolean setLevelName
        (String loggerType, String levelName)
    {
        // Allowed names depend on the logger: ffdc takes only all. Info takes all, info, warn,
        // error, fatal and off. Trace and rxa take all, finest, finer, fine and off. Perf takes
        // all, off or one flag name to add. Mdx, sql and xmla take only all or off.
        boolean rc = setLevelNameInternal (loggerType, levelName);
        if (!rc) {
            if (loggerType.equals(FFDC_LOGGER)) {
                setErrCode (LogInfo.LOGSYS_FFDC_LEVEL_FAILED);
                setErrMsg (90046, levelName, FFDC_LOGGER);
            } else if (loggerType.equals(TRACE_LOGGER)) {
                setErrCode (LogInfo.LOGSYS_TRACE_LEVEL_FAILED);
                setErrMsg (90046, levelName, TRACE_LOGGER);
            } else if (loggerType.equals(PERF_LOGGER)) {
                setErrCode (LogInfo.LOGSYS_PERF_LEVEL_FAILED);
                setErrMsg (90046, levelName, PERF_LOGGER);
            } else if (loggerType.equals(INFO_LOGGER)) {
                setErrCode (LogInfo.LOGSYS_INFO_LEVEL_FAILED);
                setErrMsg (90046, levelName, INFO_LOGGER);
            } else if (loggerType.equals(MDX_LOGGER)) {
                setErrCode (LogInfo.LOGSYS_MDX_LEVEL_FAILED);
                setErrMsg (90046, levelName, MDX_LOGGER);
            } else if (loggerType.equals(SQL_LOGGER)) {
                setErrCode (LogInfo.LOGSYS_SQL_LEVEL_FAILED);
                setErrMsg (90046, levelName, SQL_LOGGER);
            } else if (loggerType.equals(XMLA_LOGGER)) {
                setErrCode (LogInfo.LOGSYS_XMLA_LEVEL_FAILED);
                setErrMsg (90046, levelName, XMLA_LOGGER);
            } else if (useRXA && loggerType.equals(RXA_LOGGER)) {
                setErrCode (LogInfo.RXA_LEVEL_FAILED);
                System.out.println("Error setting log filter level to " + levelName + " for " + RXA_LOGGER + " log output, rc: " + statusCode + ".");
            } else {
                assert false;
            }
        }
        return rc;
    }


    
    // get fully qualified log file base name, excluding format suffix.
    public String getBaseFileName (String loggerType)
    {
        // local variables for method  
        String baseNameKey;// property key for base file name
        String baseName;   // base file name      
        
        
        // check parameter
        if (!validLoggerType (loggerType)) return null;
        // With a log directory, the ffdc path is rebuilt from that directory and the server name,
        // ignoring the stored entry. This gives the same path setDefaults stores for ffdc.
        if (loggerType.equals(FFDC_LOGGER) && logDir != null)        
            return logDir + File.separator + serverName + ".ExceptionLog";

        // get base name property
        baseNameKey = loggerType + FILE_NAME;
        // Expects the name entry to be present, as setDefaults or setMissingPropeties leave it.
        // The stored name never includes the format suffix.
        baseName = pMap.get (baseNameKey);

        // A relative name is placed under <server home>/<serverName>/Logs. For example, home
        // "/opt/cs", server "S1" and name "S1.SQLLog" give "/opt/cs/S1/Logs/S1.SQLLog". Absolute
        // names, and every name when no server home is known, are returned as stored.
        File baseFile = new File(baseName);

        // qualify file name with server home directory if necessary
        if (!baseFile.isAbsolute() && ServerInfo.getCubeServerHome() != null)
            baseName = ServerInfo.getCubeServerHome() + File.separator +
                       serverName + File.separator + "Logs" +
                       File.separator + baseName;
        return baseName;
    }                    
    
    
    // get fully qualified name of log file including format suffix
    public String getFileName (String loggerType)
    {
        // Returns null for an invalid type, because getBaseFileName does.
        String baseName = getBaseFileName (loggerType);
        if (baseName == null) return baseName;
        // rxa always ends in ".txt", which agrees with checkFileName treating rxa as text without
        // reading a format.
        if (loggerType.equals(RXA_LOGGER)) return baseName + ".txt";
            
        String suffix = loggerType + FORMAT ;
        int recType = getRecType (pMap.getProperty(suffix));

        // The suffix is the one LogInfo gives for the content type that getRecType derives from
        // the stored format, the same suffix checkFileName tested.
        return baseName + LogInfo.getFileSuffix(recType);
        
    }


    /**
     * Only the exact lower-case names match. A null strType throws NullPointerException on the
     * first equals, and any other text reaches the assert and then returns 0.
     */
    private int getRecType (String strType)
    {
        if (strType.equals(FORMAT_TXT)) return LogConstants.LOG_CONTENT_TYPE_TEXT; 
        if (strType.equals(FORMAT_XML)) return LogConstants.LOG_CONTENT_TYPE_XML;
        if (strType.equals(FORMAT_HTML)) return LogConstants.LOG_CONTENT_TYPE_HTML;
        assert false;
        return 0;        
    }

    
    // check that we can create a new file with the suggested name
    private boolean checkFileName (String loggerType, String name)
    {
        String suffix; // property key for format suffix
        String fileName;
        int    recType;
 
        // Other loggers take the suffix from their stored format, which must already exist. rxa
        // has none, so its type is fixed to text.
        if (!loggerType.equals(RXA_LOGGER))
        {
            suffix = loggerType + FORMAT;
            recType = getRecType (pMap.getProperty(suffix));
        }
        else recType = LogConstants.LOG_CONTENT_TYPE_TEXT;

        // The check is made on the full file name, including the suffix, that getFileName would
        // later build.
        fileName = name + LogInfo.getFileSuffix (recType);
        
        boolean created = true;
        // A relative name passes here without any file-system check. getBaseFileName resolves it
        // under the server home later.
        File fd = new File (fileName);

        // relative paths are not checked here
        if (!fd.isAbsolute()) return (created);
        
        try
        {
            // A missing file is created empty now, so a successful check leaves that file on disk.
            // An existing directory fails, and an existing plain file is kept.
            if (!fd.exists())
            {
                created = fd.createNewFile();
            }
            else 
            {
                if (fd.isDirectory()) created = false;
            }

        }
        catch (IOException e) {created = false;}
        catch (SecurityException e) {created = false;}

        // Writability is tested only once the file is known to exist and not be a directory. A
        // SecurityException here also counts as failure.
        if (created)
        {
           try
           {
                created = fd.canWrite(); 
           }
           catch (SecurityException e) {created = false;}
        }
        
        return (created);
    }
    
    // set log file name
    private boolean setFileNameInternal 
        (String loggerType, String name)
    {
        // local variables for method  
        String baseNameKey;// property key for base file name
               
        
        // check parameter
        if (!validLoggerType (loggerType)) return false;

        // do not allow name to be changed for ffdc log
        baseNameKey = loggerType + FILE_NAME;        
        // Once an ffdc name exists, setting the same name succeeds without change or file check,
        // and any other name fails. Only the first assignment, normally from setDefaults, can
        // choose it.
        if (loggerType.equals(FFDC_LOGGER) && pMap.getProperty(baseNameKey) != null)
        {
            if (name.equals(pMap.getProperty(baseNameKey))) return true; 
            return false;
        }
        
        // verify that a file with the specified name can exist
        if (!checkFileName(loggerType, name)) return false;

        // set base name property
        pMap.remove(baseNameKey);
        // Stores the base name without a suffix. getFileName adds the suffix for the current
        // format when the name is read.
        pMap.put(baseNameKey, name);              
        

        return true;
    }                    



    // get maximum size of the log file 
    public int getFileSize (String loggerType)
    {
        Integer size;
        String sizeKey;    // property key for size
        
        
        // check parameter
        if (!validLoggerType (loggerType)) return ERROR_VALUE;

        
        // get size property
        sizeKey = loggerType + FILE_SIZE;
        // Throws NumberFormatException when the size entry is missing or not a number. The Integer
        // is unboxed on return.
        size = new Integer (pMap.getProperty(sizeKey));
        
        return size;
        
    }


    // set maximum size of the log file 
    private boolean setFileSizeInternal 
        (String loggerType, int size)
    {
        // local variables for method  
        String sizeKey;    // property key for size
               
        
        // check parameter
        if (!validLoggerType (loggerType)) return false;

        // Sizes below 1000 become 1000; for example, 250 is stored as "1000". There is no upper
        // bound, and the value is kept as decimal text.
        if (size < 1000) size = 1000;
        
        // set size property
        sizeKey = loggerType + FILE_SIZE;
        pMap.remove(sizeKey);
        pMap.put(sizeKey, String.valueOf(size));
        
        return true;
    }


    // get log file rolling - on/off
    public boolean getFileRoll (String loggerType)
    {
        // local variables for method  
        String rollKey;    // property key for roll
        
        // check parameter
        if (!validLoggerType (loggerType)) return false;

        // get roll property
        String rollStr;
        rollKey = loggerType + FILE_ROLL;

        // Only the exact strings on and off are recognised. Anything else reaches the assert and
        // then reads as false.
        rollStr = pMap.getProperty(rollKey);
        
        if (rollStr.equals(FILE_ROLL_ON)) return true;
        if (rollStr.equals(FILE_ROLL_OFF)) return false;

        assert false;
        return false;
    }
    

    // set log file rolling on/off for this logger type
    private boolean setFileRollInternal 
        (String loggerType, String onOff)
    {
        // local variables for method  
        String rollKey;    // property key for roll
               
        
        // check parameter
        if (!validLoggerType (loggerType)) return false;

        // Case is ignored when checking, but the value is stored exactly as passed, such as "On".
        if (!onOff.equalsIgnoreCase(FILE_ROLL_ON) &&
            !onOff.equalsIgnoreCase(FILE_ROLL_OFF)) return false; 
            
        // set roll property
        rollKey = loggerType + FILE_ROLL;
        pMap.remove(rollKey);
        pMap.put(rollKey, onOff);
        
        return true;
    }


    // get number of backup editions per log file
    public int getFileBack (String loggerType)
    {
        int back;
        String backKey;    // property key for backup editions
        
        
        // check parameter
        if (!validLoggerType (loggerType)) return ERROR_VALUE;

        
        // get back property
        backKey = loggerType + FILE_BACK;
        // Integer.parseInt throws NumberFormatException when the entry is missing or not a number.
        back = Integer.parseInt (pMap.getProperty(backKey));
        
        return back;
    }
    
    
    // set number of backup editions per log file
    private boolean setFileBackInternal 
        (String loggerType, int back)
    {
        // local variables for method  
        String backKey;    // property key for backup editions
               
        
        // check parameter
        if (!validLoggerType (loggerType)) return false;

        // Clamps to 1..99: 0 or -5 become 1, and 150 becomes 99. The result is stored as decimal
        // text.
        if (back < 1) back = 1;
        else if (back > 99) back = 99;
        
        // set back property
        backKey = loggerType + FILE_BACK;
        pMap.remove(backKey);
        pMap.put(backKey, String.valueOf(back));
        
        return true;
    }


    // get console output on/off
    public boolean getConsole (String loggerType)
    {
        String conKey;    // property key for console
        
        // check parameter
        if (!validLoggerType (loggerType)) return false;

        // get con property
        String conStr;
        conKey = loggerType + FILE_CONSOLE;

        // Only the exact strings on and off are recognised. Anything else reaches the assert and
        // then reads as false.
        conStr = pMap.getProperty(conKey);
        
        if (conStr.equals(FILE_CONSOLE_ON)) return true;
        if (conStr.equals(FILE_CONSOLE_OFF)) return false;

        assert false;
        return false;
    }

    
    // set console output on/off for this logger type
    private boolean setConsoleInternal 
        (String loggerType, String onOff)
    {
        String conKey;    // property key for console
               
        
        // check parameter
        if (!validLoggerType (loggerType)) return false;

        // Exact, case-sensitive match, unlike the roll check.
        if (!onOff.equals(FILE_CONSOLE_ON) && !onOff.equals(FILE_CONSOLE_OFF)) return false; 
            
        // set console property
        conKey = loggerType + FILE_CONSOLE;
        pMap.remove(conKey);
        pMap.put(conKey, onOff);
        
        return true;
    }

   
    // get log format
    public int getFormat (String loggerType)
    {
        // local variables for method 
        String formatKey;  // property key for format
               
        // check parameter
        if (!validLoggerType (loggerType)) return ERROR_VALUE;        
            
        formatKey = loggerType + FORMAT;        
        // Returns the LogConstants content type derived from the stored text, not the text itself,
        // and the format entry must already be present.
        return getRecType (pMap.getProperty(formatKey));
    }

    
    // set log format for this logger type
    private boolean setFormatInternal 
        (String loggerType, String format)
    {
        String formatKey;    // property key for format
               
        
        // check parameter
        if (!validLoggerType (loggerType)) return false;

        // Exact lower-case names only. updateProperty does not lower-case values, so "TXT" is
        // rejected here.
        if (!format.equals(FORMAT_TXT) && !format.equals(FORMAT_XML) && !format.equals(FORMAT_HTML)) return false; 
            
        // set format property
        formatKey = loggerType + FORMAT;
        pMap.remove(formatKey);
        pMap.put(formatKey, format);
        
        return true;
    }
    

    // get all levels for the given logger
    public String getLevelName (String loggerType)
    {
        // local variables for method 
        String lvlKey;   // property key for level
        String lvlStr;   // level name
        int    lvlMask;  // level mask
        Integer lvlMaskI; // level mask integer value

        // check parameter
        if (!validLoggerType (loggerType)) return null;        
            
        // ffdc reports all regardless of what is stored for it.
        if (loggerType.equals(FFDC_LOGGER))
        {
           return LEVEL_ALL;
        } 
        else if (loggerType.equals(PERF_LOGGER))
        {
            lvlKey = loggerType + LEVEL;
            // Perf levels are normalised: the stored list becomes a mask and is rebuilt in fixed
            // bit order. For example, "sql,db" (mask 0x09) is returned as "db,sql".
            lvlStr = pMap.getProperty(lvlKey);
        
            try
            {
                lvlMaskI = new Integer(getMappedLevel(loggerType, lvlStr));
            }
            catch (NumberFormatException e)
            {
                return null;
            }
            
            lvlMask = lvlMaskI.intValue();

            lvlStr = "";

            // Mask 0 means off and -1 means all. An empty stored list also gives mask 0 and
            // therefore reads as off.
            if (lvlMask == 0) return LEVEL_OFF;
            if (lvlMask == -1) return LEVEL_ALL;
            
            if ((lvlMask & 0x0001) != 0) // LEVEL_DB
                lvlStr = lvlStr + LEVEL_DB;
            
            if ((lvlMask & 0x0002) != 0) // LEVEL_JDBC
            {
                if (!lvlStr.equals("")) lvlStr = lvlStr + ",";
                lvlStr = lvlStr + LEVEL_JDBC;
            }
            
            if ((lvlMask & 0x0004) != 0) // LEVEL_MDX
            {
                if (!lvlStr.equals("")) lvlStr = lvlStr + ",";
                lvlStr = lvlStr + LEVEL_MDX;
            }
            
            if ((lvlMask & 0x0008) != 0) // LEVEL_SQL
            {
                if (!lvlStr.equals("")) lvlStr = lvlStr + ",";
                lvlStr = lvlStr + LEVEL_SQL;
            }
            
            if ((lvlMask & 0x0010) != 0) // LEVEL_CACHE_LOCAL
            {
                if (!lvlStr.equals("")) lvlStr = lvlStr + ",";
                lvlStr = lvlStr + LEVEL_CACHE_LOCAL;
            }
            
            if ((lvlMask & 0x0020) != 0) // LEVEL_CACHE_GLOBAL
            {
                if (!lvlStr.equals("")) lvlStr = lvlStr + ",";
                lvlStr = lvlStr + LEVEL_CACHE_GLOBAL;
            }
            
            return lvlStr;
        }

        // Other loggers return the stored text as is, with no mapping.
        lvlKey = loggerType + LEVEL;
        return pMap.getProperty(lvlKey);
    }
    


    // get numeric level for the given logger
    public int getLevelNumber (String loggerType)
    {
        // local variables for method 
        String lvlStr;   // level string
               
        // check parameter
        if (!validLoggerType (loggerType)) return ERROR_VALUE;        
            
        if (loggerType.equals(FFDC_LOGGER))
        {
           // ffdc has no level scale and always reports 0.
           return 0;
        } 

        // For perf, this reparses the normalised list from getLevelName, so the result is the bit
        // mask: -1 for all and 0 for off.
        lvlStr = getLevelName (loggerType);
        return getMappedLevel(loggerType, lvlStr);
    }
    

    // get minimum info level for the metrics logging
    public int getInfoLevelNumber (String loggerType)
    {
        // local variables for method 
        String lvlStr;   // level string
               
        // check parameter
        if (!loggerType.equals(PERF_LOGGER)) return getLevelNumber (loggerType);
        
        // For perf, only on versus off matters here: 7 when the level is off and 0 otherwise, the
        // same numbers the info scale uses for off and all.
        lvlStr = getLevelName (loggerType);
        if (lvlStr.equals(LEVEL_OFF)) return 7;
        return 0;
    }
    

    // get the log level number (internal representation)
    private static int getMappedLevel
        (String loggerType, String lvlStr)
    {

        // Static, so it reads the shared useRXA switch to decide whether rxa is treated like
        // trace.
        if (loggerType.equals(FFDC_LOGGER))
        {
           return 0;
        } 

        // Info scale: all 0, info 3, warn 4, error 5, fatal 6 and off 7. An unknown name reaches
        // the assert and then counts as off.
        if (loggerType.equals(INFO_LOGGER))
        {
           if (lvlStr.equals(LEVEL_ALL)) return 0;
           if (lvlStr.equals(LEVEL_INFO)) return 3;
           if (lvlStr.equals(LEVEL_WARN)) return 4;
           if (lvlStr.equals(LEVEL_ERROR)) return 5;
           if (lvlStr.equals(LEVEL_FATAL)) return 6;
           if (lvlStr.equals(LEVEL_OFF)) return 7;
           assert false;
           return 7;
        } 
        else if (loggerType.equals(TRACE_LOGGER) || 
                 (useRXA && loggerType.equals(RXA_LOGGER))) 
        {
           // The trace scale shares 0 and 7 with info but uses 1 to 3 for finest, finer and fine.
           if (lvlStr.equals(LEVEL_ALL)) return 0;
           if (lvlStr.equals(LEVEL_FINEST)) return 1;
           if (lvlStr.equals(LEVEL_FINER)) return 2;
           if (lvlStr.equals(LEVEL_FINE)) return 3;
           if (lvlStr.equals(LEVEL_OFF)) return 7;
           assert false;
           return 7;
        }
        else if (loggerType.equals(PERF_LOGGER)) 
        {
           // Perf returns a bit mask instead of a level: 0 for off, all bits set for all, and
           // otherwise the OR of the named flags.
           if (lvlStr.equals(LEVEL_OFF)) return 0;
           if (lvlStr.equals(LEVEL_ALL)) return -1;  // 0xffffffff

           return getLevelAsMask (lvlStr);

        } 
        else if (loggerType.equals(MDX_LOGGER) || 
                 loggerType.equals(SQL_LOGGER) || 
                 loggerType.equals(XMLA_LOGGER)) 
        {
           // These three loggers only switch between all and off, which map to 0 and 7.
           if (lvlStr.equals(LEVEL_ALL)) return 0;
           if (lvlStr.equals(LEVEL_OFF)) return 7;
           assert false;
           return 7;
        }    
            
        assert false;
        // Reached only for a type none of the branches handle, such as rxa while the switch is
        // off.
        return ERROR_VALUE;
    }   


    private static int getLevelAsMask(String lvlStr)
    {
      if (lvlStr.equals(LEVEL_OFF)) return 0;      // 0x0
      if (lvlStr.equals(LEVEL_ALL)) return -1;  // 0xffffffff

      // Consumes known names from the front of the string, each followed by an optional comma.
      // Each pass tries the names in fixed order until at most one character is left. Example:
      // "mdx,member_cache_global" sets 0x04 and then 0x20, giving 0x24.
      int l = 0x0;
      String s = lvlStr;

      while (s.length()>1)
      {
        // db is tried before jdbc. "jdbc" does not start with "db", so the two never clash at the
        // front of the string.
        if (s.startsWith(LEVEL_DB))
        {
           l |= 0x0001;
           s = s.substring(LEVEL_DB.length());
           if (s.startsWith(",")) s = s.substring(1);
        }

        if (s.startsWith(LEVEL_JDBC))
        {
           l |= 0x0002;
           s = s.substring(LEVEL_JDBC.length());
           if (s.startsWith(",")) s = s.substring(1);
        }

        if (s.startsWith(LEVEL_MDX))
        {
           l |= 0x0004;
           s = s.substring(LEVEL_MDX.length());
           if (s.startsWith(",")) s = s.substring(1);
        }

        if (s.startsWith(LEVEL_SQL))
        {
           l |= 0x0008;
           s = s.substring(LEVEL_SQL.length());
           if (s.startsWith(",")) s = s.substring(1);
        }

        if (s.startsWith(LEVEL_CACHE_LOCAL))
        {
           l |= 0x0010;
           s = s.substring(LEVEL_CACHE_LOCAL.length());
           if (s.startsWith(",")) s = s.substring(1);
        }

        if (s.startsWith(LEVEL_CACHE_GLOBAL))
        {
           l |= 0x0020;
           s = s.substring(LEVEL_CACHE_GLOBAL.length());
           if (s.startsWith(",")) s = s.substring(1);
        }

      }

      return l; 
    }

    /**
     * Tells setLevelNameInternal whether a flag name is already in the stored perf list, so the
     * flag is not appended twice.
     */
    private boolean havePerfLevel(String lStr, String lvl)
    {
       // Looks only at the first occurrence of the name in the list.
       int idx = lStr.indexOf(lvl);
       if (idx<0) return false;

       // A db match inside jdbc is recognised by the j before it and the c after it. In "jdbc,mdx"
       // the hit at index 1 is rejected, while in "mdx,db" the hit at index 4 counts.
       if (lvl.equals(LEVEL_DB) && idx != 0) // the string may contain "jdbc" as well
       {
           if (lStr.charAt(idx-1) == LEVEL_JDBC.charAt(0) &&
               lStr.charAt(idx+LEVEL_DB.length()) == LEVEL_JDBC.charAt(LEVEL_DB.length()+1))
           return false;
           else return true;
       }

       return true;
    }

    // set log filter level
    private boolean setLevelNameInternal
        (String loggerType, String levelName)
    {
        // local variables for method 
        String lvlKey;   // property key for level
        String lvlStr;  // level names present
               

        // Unlike the other internal setters, this one does not call validLoggerType. An unknown
        // type falls through every branch to the final false.
        lvlKey = loggerType + LEVEL;

        if (loggerType.equals(FFDC_LOGGER))
        {
           if (levelName.equals(LEVEL_ALL))
           {
              pMap.remove(lvlKey);
              pMap.put(lvlKey, levelName);
              return true;
           }
           return false;          
        } 
        else if (loggerType.equals(INFO_LOGGER))
        {
           if (levelName.equals(LEVEL_ALL) || 
               levelName.equals(LEVEL_INFO) || 
               levelName.equals(LEVEL_WARN) || 
               levelName.equals(LEVEL_ERROR) ||
               levelName.equals(LEVEL_FATAL) || 
               levelName.equals(LEVEL_OFF)) 
           {
              pMap.remove(lvlKey);
              pMap.put(lvlKey, levelName);
              return true;
           }
           return false;          
        } 
        else if (loggerType.equals(TRACE_LOGGER) || 
                 (useRXA && loggerType.equals(RXA_LOGGER))) 
        {
           if (levelName.equals(LEVEL_ALL) || 
               levelName.equals(LEVEL_FINEST) || 
               levelName.equals(LEVEL_FINER) || 
               levelName.equals(LEVEL_FINE) || 
               levelName.equals(LEVEL_OFF))
           {
              pMap.remove(lvlKey);
              pMap.put(lvlKey, levelName);
              return true;
           }

           return false;          
        } 
        else if (loggerType.equals(PERF_LOGGER)) 
        {
           // removed records that the key is already gone, so the final put is not preceded by a
           // second remove.
           boolean removed = false;

           if (levelName.equals(LEVEL_ALL) || 
               levelName.equals(LEVEL_DB) || 
               levelName.equals(LEVEL_JDBC) || 
               levelName.equals(LEVEL_MDX) || 
               levelName.equals(LEVEL_SQL) || 
               levelName.equals(LEVEL_CACHE_LOCAL) || 
               levelName.equals(LEVEL_CACHE_GLOBAL) || 
               levelName.equals(LEVEL_OFF)) 
           {
             lvlStr = pMap.getProperty(lvlKey);

             // With no stored value, the new name becomes the whole list, whatever it is,
             // including all or off.
             if (lvlStr == null) // uninitialized property
             {
                removed = true;
                lvlStr = "";
             }
             else
             {
               // all and off replace the current list outright.
               if (levelName.equals(LEVEL_ALL) || 
                   levelName.equals(LEVEL_OFF))
               {
                  pMap.remove(lvlKey);
                  pMap.put(lvlKey, levelName);
                  return true;
               }
               // Adding one flag while all is stored changes nothing, because all already covers
               // every flag.
               if (lvlStr.equals(LEVEL_ALL)) return true;

               // Adding a flag to off starts a new list holding only that flag. Otherwise a flag
               // already present is left alone.
               if (lvlStr.equals(LEVEL_OFF)) 
               {
                 lvlStr = "";
                 pMap.remove(lvlKey);
                 removed = true;
               }
               else if (havePerfLevel(lvlStr, levelName)) return true;
             }

             // Appends with a comma: stored "db" plus "sql" gives "db,sql". Names stay in the
             // order they were added, and getLevelName reorders them when read.
             if (lvlStr.length() == 0)
                 lvlStr = levelName;
             else 
             {
                 lvlStr = lvlStr + ",";
                 lvlStr = lvlStr + levelName;
                 levelName = lvlStr;
             }

             if (!removed) pMap.remove(lvlKey);
             pMap.put(lvlKey, levelName);
             return true;
           }
           return false;          
        } 
        else if (loggerType.equals(MDX_LOGGER) || 
                 loggerType.equals(SQL_LOGGER) || 
                 loggerType.equals(XMLA_LOGGER))
        {
           if (levelName.equals(LEVEL_ALL) || 
               levelName.equals(LEVEL_OFF))
           {
              pMap.remove(lvlKey);
              pMap.put(lvlKey, levelName);
              return true;
           }
           return false;          
        }    
            
        return false;          
    }   




    // returns true if the specified level is present in the perf logger's level list
    public boolean resetLevelName
        (String loggerType, String levelName)
    {
        String lvlKey;   // property key for level
        String lvlStr;  // level names present
        int idx;            

        // check parameter
        if (!loggerType.equals(PERF_LOGGER)) return false;

        // Only perf keeps a list, so every other type returns false with no change.
        lvlKey = loggerType + LEVEL;
        lvlStr = pMap.getProperty(lvlKey);  
        
        // Removes the first occurrence of levelName and tidies the commas around it. "db,mdx,sql"
        // minus "mdx" gives "db,sql". "db,sql" minus "sql" gives "db". "db" minus "db" leaves an
        // empty string, which getLevelName then reads as off.
        idx = lvlStr.indexOf(levelName);
        if (idx >= 0) 
        {
          if (idx > 0) 
          {
            String s1 = lvlStr.substring(0,idx);
            String s2 = lvlStr.substring(idx+levelName.length());
            if (s1.endsWith(",") && s2.startsWith(","))
                s2 = s2.substring(1);
            lvlStr = s1+s2;
            if (lvlStr.endsWith(",")) lvlStr = lvlStr.substring(0,lvlStr.length()-1);
          }
          else 
            lvlStr = lvlStr.substring(idx+levelName.length());
          if (lvlStr.startsWith(",")) lvlStr = lvlStr.substring(1);
          pMap.remove(lvlKey);
          pMap.put(lvlKey, lvlStr);
          return true;
        }

        return false;
    }

  
    // check if the logger type specified is valid
    private boolean validLoggerType (String loggerType)
    {
        // rxa counts only while the shared switch is on. A null type throws NullPointerException
        // on the first equals.
        if (loggerType.equals(FFDC_LOGGER) || 
            loggerType.equals(TRACE_LOGGER) ||
            loggerType.equals(PERF_LOGGER) ||
            loggerType.equals(INFO_LOGGER) ||
            loggerType.equals(MDX_LOGGER) ||
            loggerType.equals(SQL_LOGGER) ||
            loggerType.equals(XMLA_LOGGER) ||
            (useRXA && loggerType.equals(RXA_LOGGER)))
            return true;
        else return false; 
    }


    // Update logger's property information.
    // Check the validation of the parameters before updating.
    public boolean updateProperty(String loggerType, String key, String paramName, String value)
    {
        boolean returnValue = false;
        // Only the logger type is lower-cased. Key and parameter name are compared ignoring case,
        // while values reach the setters unchanged.
        loggerType = loggerType.toLowerCase();
        // An invalid type records an error but does not return, so the dispatch below still runs
        // and the chosen setter then rejects the type itself.
        if (!validLoggerType (loggerType)) 
        {
            returnValue = false; 
            setErrCode (LogInfo.LOGSYS_INVALID_LOGGER_TYPE);
            setErrMsg (90038, serverName);
        }
        
        // Under the file key, an unrecognised parameter name leaves the result false without
        // setting any status.
        if ("file".equalsIgnoreCase(key))
        {
            if (paramName.equalsIgnoreCase("name"))
            {
                returnValue = setFileName(loggerType, value);       
            } 
            else if (paramName.equalsIgnoreCase("size"))
            {
                // An unparsable size falls back to 1000; for example, "abc" stores "1000". Any
                // parsed number is then clamped by setFileSizeInternal.
                int fileSize = 1000;
                try
                { 
                    fileSize = (new Integer(value)).intValue(); 
                }
                catch (NumberFormatException ne)
                {}
                returnValue = setFileSize(loggerType, fileSize);
            } 
            else if (paramName.equalsIgnoreCase("roll"))
            {
                returnValue = setFileRoll (loggerType, value);      
            }
            else if (paramName.equalsIgnoreCase("back"))
            { 
                // An unparsable count falls back to 1 before setFileBackInternal clamps it to
                // 1..99.
                int numEditions = 1;
                try
                { 
                    numEditions = (new Integer(value)).intValue(); 
                }
                catch (NumberFormatException ne)
                {}
                returnValue = setFileBack(loggerType, numEditions);
             }
        }
        else if ("format".equalsIgnoreCase(key))
        {
            returnValue = setFormat(loggerType, value);                        
        }
        else if ("console".equalsIgnoreCase(key))
        {
            returnValue = setConsole(loggerType, value);            
        }
        else if ("level".equalsIgnoreCase(key))
        {
            returnValue = setLevelName (loggerType, value);            
        }
        else 
        {
            // Unknown keys set the invalid-parameter code and use the same message number as an
            // invalid type, with the server name as its argument.
            returnValue = false; 
            setErrCode (LogInfo.LOGSYS_INVALID_PARAMETER);
            setErrMsg (90038, serverName);
        }
        
        return returnValue;
    }



    // fill in properties missing from the map with default values
    public boolean setMissingPropeties()
    {
        String key;            
        boolean updated = false;
        // Defaults come from a temporary instance built with the same provider, server and
        // directory. Building it resets the shared status code and message, and its constructor
        // fills defaults only when logDir is not null.
        LoggerProperties lp = new LoggerProperties(ldap, serverName, logDir);
        PropertyMap dfltMap = lp.pMap;


        // ffdc
        key = FFDC_LOGGER + FILE_CONSOLE;        
        // Each check copies the default only when the key is absent, and notes that the map
        // changed. Keys already present keep their values, valid or not.
        if (setPropertyIfMissing(dfltMap, pMap, key)) updated = true;

        key = FFDC_LOGGER + FILE_SIZE;            
        if (setPropertyIfMissing(dfltMap, pMap, key)) updated = true;

        key = FFDC_LOGGER + FILE_BACK;            
        if (setPropertyIfMissing(dfltMap, pMap, key)) updated = true;

        // trace        
        key = TRACE_LOGGER + FILE_CONSOLE;            
        if (setPropertyIfMissing(dfltMap, pMap, key)) updated = true;

        key = TRACE_LOGGER + LEVEL;        
        if (setPropertyIfMissing(dfltMap, pMap, key)) updated = true;

        key = TRACE_LOGGER + FORMAT;            
        if (setPropertyIfMissing(dfltMap, pMap, key)) updated = true;

        key = TRACE_LOGGER + FILE_NAME;   
        // Names are filled through setFileName as relative names without logDir, after the format
        // key has been ensured, because checkFileName reads that format. Relative names skip the
        // file check and are placed under the server home by getBaseFileName.
        if (pMap.get(key) == null) 
        {
            setFileName(TRACE_LOGGER, serverName+".TraceLog");
            updated = true;
        }
        
        key = TRACE_LOGGER + FILE_SIZE;            
        if (setPropertyIfMissing(dfltMap, pMap, key)) updated = true;

        key = TRACE_LOGGER + FILE_BACK;            
        if (setPropertyIfMissing(dfltMap, pMap, key)) updated = true;

        key = TRACE_LOGGER + FILE_ROLL;            
        if (setPropertyIfMissing(dfltMap, pMap, key)) updated = true;

        // performance logging        
        key = PERF_LOGGER + FILE_CONSOLE;                 
        if (setPropertyIfMissing(dfltMap, pMap, key)) updated = true;

        key = PERF_LOGGER + FORMAT;            
        if (setPropertyIfMissing(dfltMap, pMap, key)) updated = true;

        key = PERF_LOGGER + FILE_NAME;  
        if (pMap.get(key) == null) 
        {
            setFileName(PERF_LOGGER, serverName+".PerformanceLog");
            updated = true;
        }
        
        key = PERF_LOGGER + FILE_SIZE;            
        if (setPropertyIfMissing(dfltMap, pMap, key)) updated = true;

        key = PERF_LOGGER + FILE_BACK;            
        if (setPropertyIfMissing(dfltMap, pMap, key)) updated = true;

        key = PERF_LOGGER + FILE_ROLL;            
        if (setPropertyIfMissing(dfltMap, pMap, key)) updated = true;

        key = PERF_LOGGER + LEVEL;            
        if (setPropertyIfMissing(dfltMap, pMap, key)) updated = true;

        // information logging
        key = INFO_LOGGER + FILE_CONSOLE;                 
        if (setPropertyIfMissing(dfltMap, pMap, key)) updated = true;

        key = INFO_LOGGER + LEVEL;            
        if (setPropertyIfMissing(dfltMap, pMap, key)) updated = true;

        key = INFO_LOGGER + FORMAT;            
        if (setPropertyIfMissing(dfltMap, pMap, key)) updated = true;

        key = INFO_LOGGER + FILE_NAME; 
        if (pMap.get(key) == null) 
        {
            setFileName(INFO_LOGGER, serverName+".InfoLog");
            updated = true;
        }
        
        key = INFO_LOGGER + FILE_SIZE;            
        if (setPropertyIfMissing(dfltMap, pMap, key)) updated = true;

        key = INFO_LOGGER + FILE_BACK;            
        if (setPropertyIfMissing(dfltMap, pMap, key)) updated = true;

        key = INFO_LOGGER + FILE_ROLL;            
        if (setPropertyIfMissing(dfltMap, pMap, key)) updated = true;

        // mdx logging
        key = MDX_LOGGER + FILE_CONSOLE;            
        if (setPropertyIfMissing(dfltMap, pMap, key)) updated = true;

        key = MDX_LOGGER + LEVEL;            
        if (setPropertyIfMissing(dfltMap, pMap, key)) updated = true;

        key = MDX_LOGGER + FORMAT;            
        if (setPropertyIfMissing(dfltMap, pMap, key)) updated = true;

        key = MDX_LOGGER + FILE_NAME;   
        if (pMap.get(key) == null) 
        {
            setFileName(MDX_LOGGER, serverName+".MDXLog");
            updated = true;
        }
        
        key = MDX_LOGGER + FILE_SIZE;            
        if (setPropertyIfMissing(dfltMap, pMap, key)) updated = true;

        key = MDX_LOGGER + FILE_BACK;            
        if (setPropertyIfMissing(dfltMap, pMap, key)) updated = true;

        key = MDX_LOGGER + FILE_ROLL;            
        if (setPropertyIfMissing(dfltMap, pMap, key)) updated = true;

        // sql logging
        key = SQL_LOGGER + FILE_CONSOLE;            
        if (setPropertyIfMissing(dfltMap, pMap, key)) updated = true;

        key = SQL_LOGGER + LEVEL;            
        if (setPropertyIfMissing(dfltMap, pMap, key)) updated = true;

        key = SQL_LOGGER + FORMAT;            
        if (setPropertyIfMissing(dfltMap, pMap, key)) updated = true;

        key = SQL_LOGGER + FILE_NAME;            
        if (pMap.get(key) == null) 
        {
            setFileName(SQL_LOGGER, serverName+".SQLLog");
            updated = true;
        }
        
        key = SQL_LOGGER + FILE_SIZE;            
        if (setPropertyIfMissing(dfltMap, pMap, key)) updated = true;

        key = SQL_LOGGER + FILE_BACK;            
        if (setPropertyIfMissing(dfltMap, pMap, key)) updated = true;

        key = SQL_LOGGER + FILE_ROLL;            
        if (setPropertyIfMissing(dfltMap, pMap, key)) updated = true;

        // xmla logging
        key = XMLA_LOGGER + FILE_CONSOLE;            
        if (setPropertyIfMissing(dfltMap, pMap, key)) updated = true;

        key = XMLA_LOGGER + LEVEL;            
        if (setPropertyIfMissing(dfltMap, pMap, key)) updated = true;

        key = XMLA_LOGGER + FORMAT;            
        if (setPropertyIfMissing(dfltMap, pMap, key)) updated = true;

        key = XMLA_LOGGER + FILE_NAME;            
        if (pMap.get(key) == null) 
        {
            setFileName(XMLA_LOGGER, serverName+".XMLALog");
            updated = true;
        }

        key = XMLA_LOGGER + FILE_SIZE;            
        if (setPropertyIfMissing(dfltMap, pMap, key)) updated = true;

        key = XMLA_LOGGER + FILE_BACK;            
        if (setPropertyIfMissing(dfltMap, pMap, key)) updated = true;

        key = XMLA_LOGGER + FILE_ROLL;            
        if (setPropertyIfMissing(dfltMap, pMap, key)) updated = true;

        // rxa keys are filled only while the shared switch is on, and rxa has no console or format
        // entry to copy.
        if (useRXA)
        {
            // rxa
            key = RXA_LOGGER + LEVEL;            
            if (setPropertyIfMissing(dfltMap, pMap, key)) updated = true;

            key = RXA_LOGGER + FILE_NAME;            
            if (pMap.get(key) == null) 
            {
                setFileName(RXA_LOGGER, serverName+".RXALog");
                updated = true;
            }

            key = RXA_LOGGER + FILE_SIZE;            
            if (setPropertyIfMissing(dfltMap, pMap, key)) updated = true;

            key = RXA_LOGGER + FILE_BACK;            
            if (setPropertyIfMissing(dfltMap, pMap, key)) updated = true;

            key = RXA_LOGGER + FILE_ROLL;            
            if (setPropertyIfMissing(dfltMap, pMap, key)) updated = true;
        }

        // True means the map gained keys and should be saved; initialize does this through
        // saveProperties.
        return updated;
    }

    // Compares two sets of log properties and reports changes giving values for
    // following constants:
    // mask_console_changes=0
    // mask_ffdc_console_change=1
    // mask_ffdc_other_changes=2
    // mask_trace_console_changes=4
    // mask_trace_other_changes=8
    // mask_perf_console_changes=16
    // mask_perf_other_changes=32
    // mask_info_console_changes=64
    // mask_info_other_changes=128
    // mask_mdx_console_changes=256
    // mask_mdx_other_changes=512
    // mask_sql_console_changes=1024
    // mask_sql_other_changes=2048
    // mask_perf_flags_changes=4096
    // mask_xmla_console_changes=8192
    // mask_xmla_other_changes=16384

    public static int rtCompare(PropertyMap first, PropertyMap second)

    {
       // Values are compared as text, except perf levels, which are compared as masks so that
       // "db,sql" and "sql,db" count as equal. Every key read must be present in first, since
       // equals is called on its value. rxa is not compared. Example: trace console off versus on,
       // plus info level all versus warn, gives 0x0004 | 0x0080 = 0x0084.
       int flags = 0x0000;
       
       String conKey;
       String conStr0; 
       String conStr1; 

       String lvlKey;
       String l0; 
       String l1; 

       String formatKey;
       String f0; 
       String f1; 

       String baseNameKey;
       String n0; 
       String n1; 
          
       String sizeKey;
       String size0; 
       String size1;
       
       String backKey;
       String back0; 
       String back1; 

       String rollKey;
       String rollStr0; 
       String rollStr1;

       // ffdc - console, size, and backup editions
       conKey = FFDC_LOGGER + FILE_CONSOLE;
       conStr0 = first.getProperty(conKey);
       conStr1 = second.getProperty(conKey);
       // For ffdc, only console, size and backup count are compared; its level, format and name
       // are not.
       if (!conStr0.equals(conStr1)) flags |= FLAG_FFDC_CONSOLE_CHANGE;
       
       sizeKey = FFDC_LOGGER + FILE_SIZE;
       size0 = first.getProperty(sizeKey);
       size1 = second.getProperty(sizeKey);

       backKey = FFDC_LOGGER + FILE_BACK;
       back0 = first.getProperty(backKey);
       back1 = second.getProperty(backKey);
            
       if (!size0.equals(size1) || !back0.equals(back1)) 
           flags |= FLAG_FFDC_OTHER_CHANGE;
            
       // trace - console and other params
       conKey = TRACE_LOGGER + FILE_CONSOLE;
       conStr0 = first.getProperty(conKey);
       conStr1 = second.getProperty(conKey);
       if (!conStr0.equals(conStr1)) 
          flags |= FLAG_TRACE_CONSOLE_CHANGE;
       
       lvlKey = TRACE_LOGGER + LEVEL;
       l0 = first.getProperty(lvlKey);
       l1 = second.getProperty(lvlKey);

       formatKey = TRACE_LOGGER + FORMAT;
       f0 = first.getProperty(formatKey);
       f1 = second.getProperty(formatKey);

       baseNameKey = TRACE_LOGGER + FILE_NAME;
       // Names are read with get, as getBaseFileName and setMissingPropeties do, rather than
       // getProperty.
       n0 = first.get(baseNameKey);
       n1 = second.get(baseNameKey);
          
       sizeKey = TRACE_LOGGER + FILE_SIZE;
       size0 = first.getProperty(sizeKey);
       size1 = second.getProperty(sizeKey);

       backKey = TRACE_LOGGER + FILE_BACK;
       back0 = first.getProperty(backKey);
       back1 = second.getProperty(backKey);

       rollKey = TRACE_LOGGER + FILE_ROLL;
       rollStr0 = first.getProperty(rollKey);
       rollStr1 = second.getProperty(rollKey);

       if (!l0.equals(l1) || !f0.equals(f1) || !n0.equals(n1) ||
           !size0.equals(size1) || !back0.equals(back1) || !rollStr0.equals(rollStr1)) 
           flags |= FLAG_TRACE_OTHER_CHANGE;
            
       // perf - console and other params
       conKey = PERF_LOGGER + FILE_CONSOLE;
       conStr0 = first.getProperty(conKey);
       conStr1 = second.getProperty(conKey);
       if (!conStr0.equals(conStr1)) 
          flags |= FLAG_PERF_CONSOLE_CHANGE;
       
       formatKey = PERF_LOGGER + FORMAT;
       f0 = first.getProperty(formatKey);
       f1 = second.getProperty(formatKey);

       baseNameKey = PERF_LOGGER + FILE_NAME;
       n0 = first.get(baseNameKey);
       n1 = second.get(baseNameKey);
          
       sizeKey = PERF_LOGGER + FILE_SIZE;
       size0 = first.getProperty(sizeKey);
       size1 = second.getProperty(sizeKey);

       backKey = PERF_LOGGER + FILE_BACK;
       back0 = first.getProperty(backKey);
       back1 = second.getProperty(backKey);

       rollKey = PERF_LOGGER + FILE_ROLL;
       rollStr0 = first.getProperty(rollKey);
       rollStr1 = second.getProperty(rollKey);

       // The perf other-settings test leaves out the level, which has its own flag just below.
       if (!f0.equals(f1) || !n0.equals(n1) ||
           !size0.equals(size1) || !back0.equals(back1) || !rollStr0.equals(rollStr1)) 
           flags |= FLAG_PERF_OTHER_CHANGE;
            
       // perf - flags
       lvlKey = PERF_LOGGER + LEVEL;
       // getLevelAsMask maps off and the empty list both to 0, so changing between them sets no
       // flag. all maps to -1.
       l0 = first.getProperty(lvlKey);
       l1 = second.getProperty(lvlKey);

       // compare as level masks
       if (getLevelAsMask(l0) != getLevelAsMask(l1))
          flags |= FLAG_PERF_FLAGS_CHANGE;
            
       // info - console and other params
       conKey = INFO_LOGGER + FILE_CONSOLE;
       conStr0 = first.getProperty(conKey);
       conStr1 = second.getProperty(conKey);
       if (!conStr0.equals(conStr1)) 
          flags |= FLAG_INFO_CONSOLE_CHANGE;
       
       lvlKey = INFO_LOGGER + LEVEL;
       l0 = first.getProperty(lvlKey);
       l1 = second.getProperty(lvlKey);

       formatKey = INFO_LOGGER + FORMAT;
       f0 = first.getProperty(formatKey);
       f1 = second.getProperty(formatKey);

       baseNameKey = INFO_LOGGER + FILE_NAME;
       n0 = first.get(baseNameKey);
       n1 = second.get(baseNameKey);
          
       sizeKey = INFO_LOGGER + FILE_SIZE;
       size0 = first.getProperty(sizeKey);
       size1 = second.getProperty(sizeKey);

       backKey = INFO_LOGGER + FILE_BACK;
       back0 = first.getProperty(backKey);
       back1 = second.getProperty(backKey);

       rollKey = INFO_LOGGER + FILE_ROLL;
       rollStr0 = first.getProperty(rollKey);
       rollStr1 = second.getProperty(rollKey);

       if (!l0.equals(l1) || !f0.equals(f1) || !n0.equals(n1) ||
           !size0.equals(size1) || !back0.equals(back1) || !rollStr0.equals(rollStr1)) 
           flags |= FLAG_INFO_OTHER_CHANGE;
            
       // mdx - console and other params
       conKey = MDX_LOGGER + FILE_CONSOLE;
       conStr0 = first.getProperty(conKey);
       conStr1 = second.getProperty(conKey);
       if (!conStr0.equals(conStr1)) 
          flags |= FLAG_MDX_CONSOLE_CHANGE;
       
       lvlKey = MDX_LOGGER + LEVEL;
       l0 = first.getProperty(lvlKey);
       l1 = second.getProperty(lvlKey);

       formatKey = MDX_LOGGER + FORMAT;
       f0 = first.getProperty(formatKey);
       f1 = second.getProperty(formatKey);

       baseNameKey = MDX_LOGGER + FILE_NAME;
       n0 = first.get(baseNameKey);
       n1 = second.get(baseNameKey);
          
       sizeKey = MDX_LOGGER + FILE_SIZE;
       size0 = first.getProperty(sizeKey);
       size1 = second.getProperty(sizeKey);

       backKey = MDX_LOGGER + FILE_BACK;
       back0 = first.getProperty(backKey);
       back1 = second.getProperty(backKey);

       rollKey = MDX_LOGGER + FILE_ROLL;
       rollStr0 = first.getProperty(rollKey);
       rollStr1 = second.getProperty(rollKey);

       if (!l0.equals(l1) || !f0.equals(f1) || !n0.equals(n1) ||
           !size0.equals(size1) || !back0.equals(back1) || !rollStr0.equals(rollStr1)) 
           flags |= FLAG_MDX_OTHER_CHANGE;
            
       // sql - console and other params
       conKey = SQL_LOGGER + FILE_CONSOLE;
       conStr0 = first.getProperty(conKey);
       conStr1 = second.getProperty(conKey);
       if (!conStr0.equals(conStr1)) 
          flags |= FLAG_SQL_CONSOLE_CHANGE;
       
       lvlKey = SQL_LOGGER + LEVEL;
       l0 = first.getProperty(lvlKey);
       l1 = second.getProperty(lvlKey);

       formatKey = SQL_LOGGER + FORMAT;
       f0 = first.getProperty(formatKey);
       f1 = second.getProperty(formatKey);

       baseNameKey = SQL_LOGGER + FILE_NAME;
       n0 = first.get(baseNameKey);
       n1 = second.get(baseNameKey);
          
       sizeKey = SQL_LOGGER + FILE_SIZE;
       size0 = first.getProperty(sizeKey);
       size1 = second.getProperty(sizeKey);

       backKey = SQL_LOGGER + FILE_BACK;
       back0 = first.getProperty(backKey);
       back1 = second.getProperty(backKey);

       rollKey = SQL_LOGGER + FILE_ROLL;
       rollStr0 = first.getProperty(rollKey);
       rollStr1 = second.getProperty(rollKey);

       if (!l0.equals(l1) || !f0.equals(f1) || !n0.equals(n1) ||
           !size0.equals(size1) || !back0.equals(back1) || !rollStr0.equals(rollStr1)) 
           flags |= FLAG_SQL_OTHER_CHANGE;
            
       // xmla - console and other params
       conKey = XMLA_LOGGER + FILE_CONSOLE;
       conStr0 = first.getProperty(conKey);
       conStr1 = second.getProperty(conKey);
       if (!conStr0.equals(conStr1)) 
          flags |= FLAG_XMLA_CONSOLE_CHANGE;
       
       lvlKey = XMLA_LOGGER + LEVEL;
       l0 = first.getProperty(lvlKey);
       l1 = second.getProperty(lvlKey);

       formatKey = XMLA_LOGGER + FORMAT;
       f0 = first.getProperty(formatKey);
       f1 = second.getProperty(formatKey);

       baseNameKey = XMLA_LOGGER + FILE_NAME;
       n0 = first.get(baseNameKey);
       n1 = second.get(baseNameKey);
          
       sizeKey = XMLA_LOGGER + FILE_SIZE;
       size0 = first.getProperty(sizeKey);
       size1 = second.getProperty(sizeKey);

       backKey = XMLA_LOGGER + FILE_BACK;
       back0 = first.getProperty(backKey);
       back1 = second.getProperty(backKey);

       rollKey = XMLA_LOGGER + FILE_ROLL;
       rollStr0 = first.getProperty(rollKey);
       rollStr1 = second.getProperty(rollKey);

       if (!l0.equals(l1) || !f0.equals(f1) || !n0.equals(n1) ||
           !size0.equals(size1) || !back0.equals(back1) || !rollStr0.equals(rollStr1)) 
           flags |= FLAG_XMLA_OTHER_CHANGE;
            
       return flags;
    }


    private static boolean setPropertyIfMissing(PropertyMap dfltMap, PropertyMap pMap, String key)
    {
        // Adds the default only for an absent key and reports whether it did. An existing key is
        // never overwritten, even by a different default.
        if (pMap.get(key) == null)
        {
            pMap.put(key, dfltMap.getProperty(key));
            return true;
        } 
        return false;
    } 
    

    private static void replaceProperty(PropertyMap pMap, PropertyMap newPMap, String key)
    {
        // Overwrites the key in pMap with newPMap's value, whether or not pMap already had it.
        pMap.remove(key);
        pMap.put(key, newPMap.getProperty(key)); 
        return;
    } 

    
    /**
     * Copies one logger's file name from newLp into lp's map directly, without the ffdc name lock
     * or file check that setFileName applies.
     */
    public static void replaceFileName(String loggerType, LoggerProperties lp, LoggerProperties newLp)
    {
        String baseNameKey = loggerType + FILE_NAME;
        replaceProperty (lp.getMap(), newLp.getMap(), baseNameKey);
        return;
    }                    

    /**
     * Copies the stored size text as is; this path applies no clamping or parsing.
     */
    public static void replaceFileSize(String loggerType, LoggerProperties lp, LoggerProperties newLp)
    {
        String sizeKey = loggerType + FILE_SIZE;
        replaceProperty (lp.getMap(), newLp.getMap(), sizeKey);
        return;
    }
    
    /**
     * Copies the roll text exactly, so its case is kept as newLp stored it.
     */
    public static void replaceFileRoll(String loggerType, LoggerProperties lp, LoggerProperties newLp)
    {
        String rollKey = loggerType + FILE_ROLL;
        replaceProperty (lp.getMap(), newLp.getMap(), rollKey);
        return;
    }

    /**
     * Copies the backup count text as is, without the 1..99 clamp of setFileBackInternal.
     */
    public static void replaceFileBack(String loggerType, LoggerProperties lp, LoggerProperties newLp)
    {
        String backKey = loggerType + FILE_BACK;
        replaceProperty (lp.getMap(), newLp.getMap(), backKey);
        return;
    }
    
    /**
     * Copies the format text. Later getFileName and getFormat calls on lp use it to pick the
     * suffix and content type.
     */
    public static void replaceFormat(String loggerType, LoggerProperties lp, LoggerProperties newLp)
    {
        String formatKey = loggerType + FORMAT;
        replaceProperty (lp.getMap(), newLp.getMap(), formatKey);
        return;
    }
    
    /**
     * Copies the whole level entry, so for perf the new flag list replaces the old one instead of
     * being merged as setLevelNameInternal would.
     */
    public static void replaceLevelName(String loggerType, LoggerProperties lp, LoggerProperties newLp)
    {
        String lvlKey = loggerType + LEVEL;
        replaceProperty (lp.getMap(), newLp.getMap(), lvlKey);
        return;
    }

}

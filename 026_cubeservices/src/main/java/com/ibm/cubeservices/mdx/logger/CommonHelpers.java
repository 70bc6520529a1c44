/*
 * Starts, reconfigures and stops the server's loggers: a console logger and file loggers keyed
 * ffdc, trace, perf, info, mdx, sql and xmla, all kept in the LogCommon registry returned by
 * Common.getLog(). loggersInitialized fills one shared LogProperties, starts the console logger,
 * then for each file logger overwrites that object from the current LoggerProperties and
 * constructs, registers, activates and greets the logger, stopping at the first failure.
 * updateLoggers uses a bit mask to toggle console echo or to reopen and swap files, rolling
 * settings back through restoreProperties on failure. shutdown closes active loggers in reverse
 * start order, each after a goodbye.
 */
package com.ibm.cubeservices.mdx.logger;

import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.common.ServerInfo;
import com.ibm.cubeservices.repository.api.MessageListener;
import com.ibm.datatools.dwe.log.core.LogProperties;
import com.ibm.datatools.dwe.log.util.LogConstants;

/**
 * Helper methods for 'Common' to initialize, update and shut down the loggers.
 */
public class CommonHelpers {

    /**
     * Placeholder passed as the first argument of message 90040 when a logger's file name comes
     * back null, so the message still has a value where the name would go.
     */
    private static final String UNKNOWN_FILE_NAME = "UNKNOWN";

    /**
     * Placeholder passed with message 90045 when a logger's format reads as the -16843010 value
     * that the code treats as a failed read.
     */
    private static final String UNKNOWN_FILE_FORMAT = "UNKNOWN";

    /**
     * Placeholder passed with message 90046 when a logger's level reads as -16843010.
     */
    private static final String UNKNOWN_LOG_LEVEL = "UNKNOWN";

    /**
     * Initialize the loggers.
     *
     * @return  'true' if all loggers were successfully started.
     */
    protected static boolean loggersInitialized(Common commonIn)
    {
        final Common common = commonIn;
        // Registry that each started logger is handed to through setLogger; shutdown and
        // updateLoggers later look the loggers up in the same registry by destination id.
        LogCommon    lc = Common.getLog();
        String      srvName = Common.getServerName();

        //
        // Get logger properties in effect now
        //
        LoggerProperties lProps = LogCommon.getLoggerProperties();

        // A single LogProperties instance is reused for every logger started below. Each file
        // logger overwrites the name, file, size, roll, edition and format fields, so fields set
        // only here (component names, PID, append mode, run environment, parent logging, the
        // Eclipse switches) are shared by all eight loggers. Any field a later section stops
        // setting would silently keep the previous logger's value.
        LogProperties p = new LogProperties();

        // The console logger runs at LOG_ALL; file loggers get their level afterwards through
        // setLogLevel instead of through this field.
        p.setLevel(LogConstants.LOG_ALL);

        // Component, subcomponent and suffix are fixed here and never changed for later loggers;
        // the empty root path, prefix and file names are left empty for the console logger, and
        // the file names are filled per file logger further down.
        p.setCompName("DBW");
        p.setSubcompName("SRV");
        p.setSubcompSuffix("");
        p.setLogRootPath("");
        // Logger names come from MDXLogger.getLoggerName with the destination id, so each section
        // sets the name before constructing its logger; otherwise it would reuse the previous
        // logger's name.
        p.setLogName(MDXLogger.getLoggerName(LogInfo.LDEST_CONSOLE,false));
        p.setLogPrefix("");
        p.setMainLogFileName("");
        p.setRollingFilebase("");
        // Starting size and edition values used only by the console logger; every file logger
        // replaces them with its configured size and backup count.
        p.setMaxFileSize(1000L);
        p.setMaxEdition(1);
        // Log4j is chosen once as the backing framework for all loggers built from p.
        p.setLoggerType(LogConstants.LOG_FRAMEWORK_LOG4J);

        // Text content is only the console logger's format; each file logger replaces it with its
        // configured format. The standalone run environment is kept for all loggers.
        p.setLogFormatType(LogConstants.LOG_CONTENT_TYPE_TEXT);
        p.setRunEnv(LogConstants.RUN_ENV_STANDALONE);

        Common.getServerInfo();
        // The process id is looked up once and stays on p, so every logger built below carries the
        // same PID.
        String pid  = ServerInfo.lookupProcessID();
        p.setPID(pid);
        // Handler switches for the first logger: console output only, with no file or rolling
        // file. They are flipped after the console logger starts so that the remaining loggers
        // write to files.
        p.setFileHandler(false);
        p.setFileAppend(true);

        p.setRollingFileHandler(false);
        p.setConsoleHandler(true);
        p.setConsoleErrHandler(false);
        p.setEclipseErrorLog(false);
        p.setEclipseProblemsView(false);
        p.setEclipseTargetConsoleLog(false);
        p.setEnableParentLogging(true);
        p.setKeepLoggerConfig(false);
        // Called on the class rather than on p, so this setting is class-wide and not limited to
        // the loggers built here.
        LogProperties.setAutoSupport(false);

        //
        // START THE CONSOLE LOGGER
        //
        MDXLogger consoleLog = new MDXLogger(p, LogInfo.LDEST_CONSOLE,false, true);

        // When consoleLog is null, this branch records LOGSYS_NO_CONSOLE and message 90039 with
        // the uppercased name CONSOLE and the server name, then returns false before any file
        // logger is started.
        if(consoleLog == null) {
            String lName = "console";
            final int xerr = LogInfo.LOGSYS_NO_CONSOLE;
            LogCommon.setErrCode(xerr);
            LogCommon.setErrMsg(90039,
                    lName.toUpperCase(
                            Common.getUtilBaseLocale()),
                    srvName);
            return false;
        }else {
            // The logger is registered and marked active before the greeting, so later lookups
            // through isActive and getLogger, as in shutdown, find it; shutdown and updateLoggers
            // skip any destination that was never marked active.
            lc.setLogger(consoleLog);
            LogCommon.setActive(LogInfo.LDEST_CONSOLE, true);
            sendGreeting(common,LogInfo.LDEST_CONSOLE);

            // DONE.
            // Set Tracer properties for the next logger.

            p.setConsoleHandler(false);
            // From here on p describes a file logger, with console output off and file output on.
            // Each file logger's own console echo is passed to the MDXLogger constructor instead,
            // from lProps.getConsole.
            p.setFileHandler(true);

            //
            // START THE FFDC LOGGER
            //
            p.setLogName(MDXLogger.getLoggerName(LogInfo.LDEST_EXCEPT,false));

            // Each file logger section reads its settings from lProps by key and stops at the
            // first missing value. A null file name gives LOGSYS_FFDC_FAILED and message 90040.
            // Loggers already started (here the console) stay registered and active after the
            // false return, so the caller still has them to shut down.
            String fileName = lProps.getFileName("ffdc");

            if(fileName == null) {
                final int xerr = LogInfo.LOGSYS_FFDC_FAILED;
                LogCommon.setErrCode(xerr);
                LogCommon.setErrMsg(90040,
                        UNKNOWN_FILE_NAME,
                        "ffdc");
                return false;
            }

            // The same configured name serves as the main log file and as the base name of rolled
            // files.
            p.setMainLogFileName(fileName);
            p.setRollingFilebase(fileName);

            int fileSize = lProps.getFileSize("ffdc");

            // The code treats -16843010 returned by a getter as a failed read; each int setting in
            // these sections is compared with it, and a match aborts initialization with that
            // setting's own error code and message.
            if(fileSize == -16843010) {
                final int xerr = LogInfo.LOGSYS_FFDC_SIZE_FAILED;
                LogCommon.setErrCode( xerr);
                LogCommon.setErrMsg(90041, "ffdc");
                return false;
            }

            p.setMaxFileSize(fileSize);

            // Rolling is a boolean setting with no failure value, so it is applied without a
            // check.
            p.setRollingFileHandler(lProps.getFileRoll("ffdc"));

            int back = lProps.getFileBack("ffdc");

            if(back == -16843010) {
                final int xerr = LogInfo.LOGSYS_FFDC_BACK_FAILED;
                LogCommon.setErrCode(xerr);
                LogCommon.setErrMsg( 90043, "ffdc");
                return false;
            }

            // The backup count becomes the maximum number of editions kept for this logger.
            p.setMaxEdition(back);

            // The format number goes into the log content type, replacing the text type that was
            // set for the console logger.
            int fmt = lProps.getFormat("ffdc");

            if(fmt == -16843010) {
                final int xerr = LogInfo.LOGSYS_FFDC_FORMAT_FAILED;
                LogCommon.setErrCode(xerr);
                LogCommon.setErrMsg(90045,
                        UNKNOWN_FILE_FORMAT,
                        "ffdc");
                return false;
            }

            p.setLogFormatType(fmt);

            // The level is not put on p; it is kept in lvl and applied with setLogLevel once the
            // logger has been constructed.
            int lvl = lProps.getInfoLevelNumber("ffdc");

            if(lvl == -16843010) {
                final int xerr = LogInfo.LOGSYS_FFDC_LEVEL_FAILED;
                LogCommon.setErrCode(xerr);
                LogCommon.setErrMsg(90046,
                        UNKNOWN_LOG_LEVEL,
                        "ffdc");
                return false;
            }

            else {
                //
                // PHYSICALLY START THE LOGGER
                //
                MDXLogger exceptLog =
                        new MDXLogger(
                                p,
                                LogInfo.LDEST_EXCEPT,
                                false,
                                lProps.getConsole("ffdc")
                        );
                // When exceptLog is null, this branch records LOGSYS_NO_FFDC and message 90039
                // with FFDC and the server name, then returns false with the console logger still
                // active.
                if(exceptLog == null) {
                    String lName = "ffdc";
                    final int xerr = LogInfo.LOGSYS_NO_FFDC;
                    LogCommon.setErrCode(xerr);
                    LogCommon.setErrMsg(90039,
                            lName.toUpperCase(
                                    Common.getUtilBaseLocale()),
                            srvName);
                    return false;
                }
                else {
                    // Level first, then registration, activation and greeting, in the same order
                    // as for the console logger.
                    exceptLog.setLogLevel(lvl);
                    lc.setLogger(exceptLog);
                    LogCommon.setActive(LogInfo.LDEST_EXCEPT, true);
                    sendGreeting(common,LogInfo.LDEST_EXCEPT);
                }
            }

            //
            // START THE TRACE LOGGER
            //
            p.setLogName(MDXLogger.getLoggerName(LogInfo.LDEST_TRACE,false));

            // The trace section repeats the FFDC steps with the trace key and the LOGSYS_TRACE_*
            // codes. Because p still holds the FFDC values, each field is set again here, and
            // fileSize, back, fmt and lvl are reassigned before use.
            fileName = lProps.getFileName("trace");

            if(fileName == null) {
                final int xerr = LogInfo.LOGSYS_TRACE_FAILED;
                LogCommon.setErrCode( xerr);
                LogCommon.setErrMsg(90040,
                        UNKNOWN_FILE_NAME,
                        "trace");
                return false;
            }

            p.setMainLogFileName(fileName);
            p.setRollingFilebase(fileName);

            fileSize = lProps.getFileSize("trace");

            if(fileSize == -16843010) {
                final int xerr = LogInfo.LOGSYS_TRACE_SIZE_FAILED;
                LogCommon.setErrCode(xerr);
                LogCommon.setErrMsg(90041, "trace");
                return false;
            }

            p.setMaxFileSize(fileSize);

            p.setRollingFileHandler(lProps.getFileRoll("trace"));

            back = lProps.getFileBack("trace");

            if(back == -16843010) {
                final int xerr = LogInfo.LOGSYS_TRACE_BACK_FAILED;
                LogCommon.setErrCode(xerr);
                LogCommon.setErrMsg(90043, "trace");
                return false;
            }

            p.setMaxEdition(back);

            fmt = lProps.getFormat("trace");

            if(fmt == -16843010) {
                final int xerr = LogInfo.LOGSYS_TRACE_FORMAT_FAILED;
                LogCommon.setErrCode( xerr);
                LogCommon.setErrMsg(90045,
                        UNKNOWN_FILE_FORMAT,
                        "trace");
                return false;
            }

            p.setLogFormatType(fmt);

            // Trace reads its level with getInfoLevelNumber, as do the ffdc, info, mdx, sql and
            // xmla sections.
            lvl = lProps.getInfoLevelNumber("trace");

            if(lvl == -16843010) {
                final int xerr = LogInfo.LOGSYS_TRACE_LEVEL_FAILED;
                LogCommon.setErrCode(xerr);
                LogCommon.setErrMsg( 90046, UNKNOWN_LOG_LEVEL, "trace");
                return false;
            }

            else {
                //
                // PHYSICALLY START THE LOGGER
                //
                MDXLogger traceLog =
                        new MDXLogger(
                                p,
                                LogInfo.LDEST_TRACE,
                                false,
                                lProps.getConsole("trace")
                        );
                if(traceLog == null) {
                    String lName = "trace";
                    final int xerr = LogInfo.LOGSYS_NO_TRACE;
                    LogCommon.setErrCode(xerr);
                    LogCommon.setErrMsg(90039,
                            lName.toUpperCase(
                                    Common.getUtilBaseLocale()),
                            srvName);
                    return false;
                }
                else {
                    traceLog.setLogLevel(lvl);
                    lc.setLogger(traceLog);
                    LogCommon.setActive(LogInfo.LDEST_TRACE, true);
                    sendGreeting(common,LogInfo.LDEST_TRACE);
                }
            }

            //
            // START THE PERF LOGGER
            //
            p.setLogName(MDXLogger.getLoggerName(LogInfo.LDEST_PERF, false));

            // Perf follows the same steps with the perf key and the LOGSYS_PERF_* codes.
            fileName = lProps.getFileName("perf");

            if(fileName == null) {
                final int xerr = LogInfo.LOGSYS_PERF_FAILED;
                LogCommon.setErrCode( xerr);
                LogCommon.setErrMsg(90040,
                        UNKNOWN_FILE_NAME,
                        "perf");
                return false;
            }

            p.setMainLogFileName(fileName);
            p.setRollingFilebase(fileName);

            fileSize = lProps.getFileSize("perf");

            if(fileSize == -16843010) {
                final int xerr = LogInfo.LOGSYS_PERF_SIZE_FAILED;
                LogCommon.setErrCode( xerr);
                LogCommon.setErrMsg(90041, "perf");
                return false;
            }

            p.setMaxFileSize(fileSize);

            p.setRollingFileHandler(lProps.getFileRoll("perf"));

            back = lProps.getFileBack("perf");

            if(back == -16843010) {
                final int xerr = LogInfo.LOGSYS_PERF_BACK_FAILED;
                LogCommon.setErrCode(xerr);
                LogCommon.setErrMsg( 90043, "perf");
                return false;
            }

            p.setMaxEdition(back);

            fmt = lProps.getFormat("perf");

            if(fmt == -16843010) {
                final int xerr = LogInfo.LOGSYS_PERF_FORMAT_FAILED;
                LogCommon.setErrCode( xerr);
                LogCommon.setErrMsg(90045,
                        UNKNOWN_FILE_FORMAT,
                        "perf");
                return false;
            }

            p.setLogFormatType(fmt);

            // Unlike the other file loggers, perf reads its level with getLevelNumber rather than
            // getInfoLevelNumber; updateLoggers also uses getLevelNumber for perf when bit 0x1000
            // is set, so both paths read the same setting.
            lvl = lProps.getLevelNumber("perf");

            if(lvl == -16843010) {
                final int xerr = LogInfo.LOGSYS_PERF_LEVEL_FAILED;
                LogCommon.setErrCode(xerr);
                LogCommon.setErrMsg( 90046, UNKNOWN_LOG_LEVEL, "perf");
                return false;
            }

            else {
                //
                // PHYSICALLY START THE LOGGER
                //
                MDXLogger perfLog =
                        new MDXLogger(
                                p,
                                LogInfo.LDEST_PERF,
                                false,
                                lProps.getConsole("perf")
                        );
                if(perfLog == null) {
                    String lName = "perf";
                    final int xerr = LogInfo.LOGSYS_NO_PERF;
                    LogCommon.setErrCode(xerr);
                    LogCommon.setErrMsg(90039,
                            lName.toUpperCase(
                                    Common.getUtilBaseLocale()),
                            srvName);
                    return false;
                }
                else {
                    perfLog.setLogLevel(lvl);
                    lc.setLogger(perfLog);
                    LogCommon.setActive(LogInfo.LDEST_PERF, true);
                    sendGreeting(common,LogInfo.LDEST_PERF);
                }
            }

            //
            // START THE INFO CHANNEL
            //
            p.setLogName(MDXLogger.getLoggerName(LogInfo.LDEST_INFO, false));

            // Info follows the same steps with the info key and the LOGSYS_INFO_* codes; later, in
            // updateLoggers, its level also drives the LDAP notifier level.
            fileName = lProps.getFileName("info");

            if(fileName == null) {
                final int xerr = LogInfo.LOGSYS_INFO_FAILED;
                LogCommon.setErrCode(xerr);
                LogCommon.setErrMsg( 90040, UNKNOWN_FILE_NAME, "info");
                return false;
            }

            p.setMainLogFileName(fileName);
            p.setRollingFilebase(fileName);

            fileSize = lProps.getFileSize("info");

            if(fileSize == -16843010) {
                final int xerr = LogInfo.LOGSYS_INFO_SIZE_FAILED;
                LogCommon.setErrCode( xerr);
                LogCommon.setErrMsg(90041, "info");
                return false;
            }

            p.setMaxFileSize(fileSize);

            p.setRollingFileHandler(lProps.getFileRoll("info"));

            back = lProps.getFileBack("info");

            if(back == -16843010) {
                final int xerr = LogInfo.LOGSYS_INFO_BACK_FAILED;
                LogCommon.setErrCode( xerr);
                LogCommon.setErrMsg( 90043, "info");
                return false;
            }

            p.setMaxEdition(back);

            fmt = lProps.getFormat("info");

            if(fmt == -16843010) {
                final int xerr = LogInfo.LOGSYS_INFO_FORMAT_FAILED;
                LogCommon.setErrCode( xerr);
                LogCommon.setErrMsg(90045,
                        UNKNOWN_FILE_FORMAT,
                        "info");
                return false;
            }

            p.setLogFormatType(fmt);

            lvl = lProps.getInfoLevelNumber("info");

            if(lvl == -16843010) {
                final int xerr = LogInfo.LOGSYS_INFO_LEVEL_FAILED;
                LogCommon.setErrCode(xerr);
                LogCommon.setErrMsg( 90046, UNKNOWN_LOG_LEVEL, "info");
                return false;
            }

            else {
                //
                // PHYSICALLY START THE LOGGER
                //
                MDXLogger infoLog =
                        new MDXLogger(
                                p,
                                LogInfo.LDEST_INFO,
                                false,
                                lProps.getConsole("info")
                        );
                if(infoLog == null) {
                    String lName = "info";
                    final int xerr = LogInfo.LOGSYS_NO_INFO;
                    LogCommon.setErrCode(xerr);
                    LogCommon.setErrMsg(90039,
                            lName.toUpperCase(
                                    Common.getUtilBaseLocale()),
                            srvName);
                    return false;
                }
                else {
                    infoLog.setLogLevel(lvl);
                    lc.setLogger(infoLog);
                    LogCommon.setActive(LogInfo.LDEST_INFO, true);
                    sendGreeting(common,LogInfo.LDEST_INFO);
                }
            }

            //
            // START THE MDX QUERY LOGGER
            //
            p.setLogName(MDXLogger.getLoggerName(LogInfo.LDEST_MDX, false));

            // MDX query logger, with the same steps, the mdx key and the LOGSYS_MDX_* codes; its
            // greeting reports ON or OFF derived from its level rather than a level name.
            fileName = lProps.getFileName("mdx");

            if(fileName == null) {
                final int xerr = LogInfo.LOGSYS_MDX_FAILED;
                LogCommon.setErrCode(xerr);
                LogCommon.setErrMsg( 90040, UNKNOWN_FILE_NAME, "mdx");
                return false;
            }

            p.setMainLogFileName(fileName);
            p.setRollingFilebase(fileName);

            fileSize = lProps.getFileSize("mdx");

            if(fileSize == -16843010) {
                final int xerr = LogInfo.LOGSYS_MDX_SIZE_FAILED;
                LogCommon.setErrCode( xerr);
                LogCommon.setErrMsg(90041, "mdx");
                return false;
            }

            p.setMaxFileSize(fileSize);

            p.setRollingFileHandler(lProps.getFileRoll("mdx"));

            back = lProps.getFileBack("mdx");

            if(back == -16843010) {
                final int xerr = LogInfo.LOGSYS_MDX_BACK_FAILED;
                LogCommon.setErrCode( xerr);
                LogCommon.setErrMsg(90043, "mdx");
                return false;
            }

            p.setMaxEdition(back);

            fmt = lProps.getFormat("mdx");

            if(fmt == -16843010) {
                final int xerr = LogInfo.LOGSYS_MDX_FORMAT_FAILED;
                LogCommon.setErrCode(xerr);
                LogCommon.setErrMsg( 90045,
                        UNKNOWN_FILE_FORMAT,
                        "mdx");
                return false;
            }

            p.setLogFormatType(fmt);

            lvl = lProps.getInfoLevelNumber("mdx");

            if(lvl == -16843010) {
                final int xerr = LogInfo.LOGSYS_MDX_LEVEL_FAILED;
                LogCommon.setErrCode(xerr);
                LogCommon.setErrMsg( 90046, UNKNOWN_LOG_LEVEL, "mdx");
                return false;
            }

            else {
                //
                // PHYSICALLY START THE LOGGER
                //
                MDXLogger mdxLog =
                        new MDXLogger(
                                p,
                                LogInfo.LDEST_MDX,
                                false,
                                lProps.getConsole("mdx"));
                if(mdxLog == null) {
                    String lName = "mdx";
                    final int xerr = LogInfo.LOGSYS_NO_MDX;
                    LogCommon.setErrCode(xerr);
                    LogCommon.setErrMsg(90039,
                            lName.toUpperCase(
                                    Common.getUtilBaseLocale()),
                            srvName);
                    return false;
                }
                else {
                    mdxLog.setLogLevel(lvl);
                    lc.setLogger(mdxLog);
                    LogCommon.setActive(LogInfo.LDEST_MDX, true);
                    sendGreeting(common,LogInfo.LDEST_MDX);
                }
            }

            //
            // START THE SQL QUERY LOGGER
            //
            p.setLogName(MDXLogger.getLoggerName(LogInfo.LDEST_SQL, false));

            // SQL query logger, with the same steps, the sql key and the LOGSYS_SQL_* codes.
            fileName = lProps.getFileName("sql");

            if(fileName == null) {
                final int xerr = LogInfo.LOGSYS_SQL_FAILED;
                LogCommon.setErrCode( xerr);
                LogCommon.setErrMsg(90040, UNKNOWN_FILE_NAME, "sql");
                return false;
            }

            p.setMainLogFileName(fileName);
            p.setRollingFilebase(fileName);

            fileSize = lProps.getFileSize("sql");

            if(fileSize == -16843010) {
                final int xerr = LogInfo.LOGSYS_SQL_SIZE_FAILED;
                LogCommon.setErrCode( xerr);
                LogCommon.setErrMsg( 90041, "sql");
                return false;
            }

            p.setMaxFileSize(fileSize);

            p.setRollingFileHandler(lProps.getFileRoll("sql"));

            back = lProps.getFileBack("sql");

            if(back == -16843010) {
                final int xerr = LogInfo.LOGSYS_SQL_BACK_FAILED;
                LogCommon.setErrCode( xerr);
                LogCommon.setErrMsg(90043, "sql");
                return false;
            }

            p.setMaxEdition(back);

            fmt = lProps.getFormat("sql");

            if(fmt == -16843010) {
                final int xerr = LogInfo.LOGSYS_SQL_FORMAT_FAILED;
                LogCommon.setErrCode(xerr);
                LogCommon.setErrMsg( 90045,
                        UNKNOWN_FILE_FORMAT,
                        "sql");
                return false;
            }

            p.setLogFormatType(fmt);

            lvl = lProps.getInfoLevelNumber("sql");

            if(lvl == -16843010) {
                final int xerr = LogInfo.LOGSYS_SQL_LEVEL_FAILED;
                LogCommon.setErrCode( xerr);
                LogCommon.setErrMsg( 90046, UNKNOWN_LOG_LEVEL, "sql");
                return false;
            }

            else {
                //
                // PHYSICALLY START THE LOGGER
                //
                MDXLogger sqlLog =
                        new MDXLogger(
                                p,
                                LogInfo.LDEST_SQL,
                                false,
                                lProps.getConsole("sql"));
                if(sqlLog == null) {
                    String lName = "sql";
                    final int xerr = LogInfo.LOGSYS_NO_SQL;
                    LogCommon.setErrCode( xerr);
                    LogCommon.setErrMsg(90039,
                            lName.toUpperCase(
                                    Common.getUtilBaseLocale()),
                            srvName);
                    return false;
                }
                else {
                    sqlLog.setLogLevel(lvl);
                    lc.setLogger(sqlLog);
                    LogCommon.setActive(LogInfo.LDEST_SQL, true);
                    sendGreeting(common,LogInfo.LDEST_SQL);
                }
            }

            /*
               START THE XMLA LOGGER
            */
            p.setLogName(MDXLogger.getLoggerName(LogInfo.LDEST_XMLA, false));

            // XMLA logger: the last one started, and therefore the first one closed by shutdown.
            fileName = lProps.getFileName("xmla");

            if(fileName == null) {
                final int xerr = LogInfo.LOGSYS_XMLA_FAILED;
                LogCommon.setErrCode(xerr);
                LogCommon.setErrMsg( 90040, UNKNOWN_FILE_NAME, "xmla");
                return false;
            }

            p.setMainLogFileName(fileName);
            p.setRollingFilebase(fileName);

            fileSize = lProps.getFileSize("xmla");

            if(fileSize == -16843010) {
                final int xerr = LogInfo.LOGSYS_XMLA_SIZE_FAILED;
                LogCommon.setErrCode( xerr);
                LogCommon.setErrMsg(90041, "xmla");
                return false;
            }

            p.setMaxFileSize(fileSize);

            p.setRollingFileHandler(lProps.getFileRoll("xmla"));

            back = lProps.getFileBack("xmla");

            if(back == -16843010) {
                final int xerr = LogInfo.LOGSYS_XMLA_BACK_FAILED;
                LogCommon.setErrCode( xerr);
                LogCommon.setErrMsg(90043, "xmla");
                return false;
            }

            p.setMaxEdition(back);

            fmt = lProps.getFormat("xmla");

            if(fmt == -16843010) {
                final int xerr = LogInfo.LOGSYS_XMLA_FORMAT_FAILED;
                LogCommon.setErrCode(xerr);
                LogCommon.setErrMsg( 90045, UNKNOWN_FILE_FORMAT, "xmla");
                return false;
            }

            p.setLogFormatType(fmt);

            lvl = lProps.getInfoLevelNumber("xmla");

            if(lvl == -16843010) {
                final int xerr = LogInfo.LOGSYS_XMLA_LEVEL_FAILED;
                LogCommon.setErrCode( xerr);
                LogCommon.setErrMsg( 90046, UNKNOWN_LOG_LEVEL, "xmla");
                return false;
            }

            else {
                //
                // PHYSICALLY START THE LOGGER
                //
                MDXLogger xmlaLog =
                        new MDXLogger(
                                p,
                                LogInfo.LDEST_XMLA,
                                false,
                                lProps.getConsole("xmla"));
                // Same failure handling as the earlier sections; at this point all seven earlier
                // loggers remain registered and active.
                if(xmlaLog == null) {
                    String lName = "xmla";
                    final int xerr = LogInfo.LOGSYS_NO_XMLA;
                    LogCommon.setErrCode( xerr);
                    LogCommon.setErrMsg(90039,
                            lName.toUpperCase(Common.getUtilBaseLocale()),
                            srvName);
                    return false;
                }
                else {
                    xmlaLog.setLogLevel(lvl);
                    lc.setLogger(xmlaLog);
                    LogCommon.setActive(LogInfo.LDEST_XMLA, true);
                    sendGreeting(common,LogInfo.LDEST_XMLA);
                }

            }

            /*
               SUCCESSFULLY INITIALIZED ALL LOGGERS
             */
            return true;
        }
    }

    /**
     * Closes the loggers and release resources associated with loggers infra-
     * structure.
     */
    protected static void shutdown(Common commonIn) {

        final Common common = commonIn;
        // Registry from which each logger is fetched before any of them is reset.
        LogCommon    lc   = Common.getLog();

        // Holds the logger most recently closed below. Because the checks run from XMLA back to
        // console, it ends as the console logger when that one is active, otherwise as the
        // earliest-started logger still active, or null when none is.
        MDXLogger lastActive = null;

        // All eight references are taken before the first resetLogger call, while each registry
        // entry is still in place.
        MDXLogger consoleLog = lc.getLogger(LogInfo.LDEST_CONSOLE);
        MDXLogger exceptLog  = lc.getLogger(LogInfo.LDEST_EXCEPT);
        MDXLogger traceLog   = lc.getLogger(LogInfo.LDEST_TRACE);
        MDXLogger perfLog    = lc.getLogger(LogInfo.LDEST_PERF);
        MDXLogger infoLog    = lc.getLogger(LogInfo.LDEST_INFO);
        MDXLogger mdxLog     = lc.getLogger(LogInfo.LDEST_MDX);
        MDXLogger sqlLog     = lc.getLogger(LogInfo.LDEST_SQL);
        MDXLogger xmlaLog    = lc.getLogger(LogInfo.LDEST_XMLA);

       // Loggers are closed in the reverse of their start order. For each active one the goodbye
       // is sent first, while its file is still open; then endLogFile ends the file and
       // resetLogger unregisters it. Inactive loggers are skipped, for example those never started
       // because initialization returned false early.
       if(LogCommon.isActive(LogInfo.LDEST_XMLA)) {
           sendGoodbye(common, LogInfo.LDEST_XMLA);
           lastActive = xmlaLog;
           lastActive.endLogFile();
           LogCommon.resetLogger(LogInfo.LDEST_XMLA);
       }

       if(LogCommon.isActive(LogInfo.LDEST_SQL)) {
           sendGoodbye(common,LogInfo.LDEST_SQL);
           lastActive = sqlLog;
           lastActive.endLogFile();
           LogCommon.resetLogger(LogInfo.LDEST_SQL);
       }
       if(LogCommon.isActive(LogInfo.LDEST_MDX)) {
           // Last log message outputs
           sendGoodbye(common,LogInfo.LDEST_MDX);
           lastActive = mdxLog;
           // End log file operation and unregister
           lastActive.endLogFile();
           LogCommon.resetLogger(LogInfo.LDEST_MDX);
       }
       if(LogCommon.isActive(LogInfo.LDEST_INFO)) {
           // Last log message outputs
           sendGoodbye(common,LogInfo.LDEST_INFO);
           lastActive = infoLog;
           // End log file operation and unregister
           lastActive.endLogFile();
           LogCommon.resetLogger(LogInfo.LDEST_INFO);
       }
       if(LogCommon.isActive(LogInfo.LDEST_PERF)) {
           // Last log message outputs
           sendGoodbye(common,LogInfo.LDEST_PERF);
           lastActive = perfLog;
           // End log file operation and unregister
           lastActive.endLogFile();
           LogCommon.resetLogger(LogInfo.LDEST_PERF);
       }
       if(LogCommon.isActive(LogInfo.LDEST_TRACE)) {
           // Last log message outputs
           sendGoodbye(common,LogInfo.LDEST_TRACE);
           lastActive = traceLog;
           // End log file operation and unregister
           lastActive.endLogFile();
           LogCommon.resetLogger(LogInfo.LDEST_TRACE);
       }
       if(LogCommon.isActive(LogInfo.LDEST_EXCEPT)) {
           // Last log message outputs
           sendGoodbye(common,LogInfo.LDEST_EXCEPT);
           lastActive = exceptLog;
           // End log file operation and unregister
           lastActive.endLogFile();
           LogCommon.resetLogger(LogInfo.LDEST_EXCEPT);
       }
       // The console logger has no file, so it only gets a goodbye and a reset, but it is still
       // recorded in lastActive.
       if(LogCommon.isActive(LogInfo.LDEST_CONSOLE)) {
           // Last log message outputs
           lastActive   = consoleLog;
           sendGoodbye(common,LogInfo.LDEST_CONSOLE);
           // Unregister
           LogCommon.resetLogger(LogInfo.LDEST_CONSOLE);
       }

       // terminate is called once, on a single logger, after all the others have been ended; with
       // every logger active, that logger is the console one. When none was active, nothing is
       // terminated.
       if(lastActive != null)
            lastActive.terminate();
    }
    /**
     * Updates the loggers from updated properties file.
     *
     * @param flagsIn    Id's of loggers to update.
     * @param propsIn    Latest properties file.
     */
    protected static void updateLoggers(
            Common commonIn,
            int flagsIn,
            LoggerProperties propsIn
    ) {
        final Common common = commonIn;
        final int flags = flagsIn;
        final LoggerProperties props = propsIn;

        // Bits in flags select the work. Bits 1, 4, 0x10, 0x40, 0x100, 0x400 and 0x2000 toggle
        // console echo for ffdc, trace, perf, info, mdx, sql and xmla; bits 2, 8, 0x20, 0x80,
        // 0x200, 0x800 and 0x4000 reopen those loggers with new file settings; 0x1000 forces a
        // perf level update. Example: flags 0x0C toggles trace console echo and then reopens the
        // trace file.
        LogCommon       lc     = Common.getLog();
        // lProps holds the settings currently in effect and props the newly read ones; each file
        // section below copies onto the logger's open LogProperties only the settings that differ
        // between the two.
        LoggerProperties lProps = LogCommon.getLoggerProperties();

        lc.getLogger(LogInfo.LDEST_CONSOLE);
        // References are fetched even for inactive loggers, but each is dereferenced only inside
        // an isActive check.
        MDXLogger exceptLog  = lc.getLogger(LogInfo.LDEST_EXCEPT);
        MDXLogger traceLog   = lc.getLogger(LogInfo.LDEST_TRACE);
        MDXLogger perfLog    = lc.getLogger(LogInfo.LDEST_PERF);
        MDXLogger infoLog    = lc.getLogger(LogInfo.LDEST_INFO);
        MDXLogger mdxLog     = lc.getLogger(LogInfo.LDEST_MDX);
        MDXLogger sqlLog     = lc.getLogger(LogInfo.LDEST_SQL);
        MDXLogger xmlaLog    = lc.getLogger(LogInfo.LDEST_XMLA);

        //
        // UPDATE CONSOLE LOGGERS ON OFF SETTINGS
        //
        if((flags & 1) != 0) {
            // Console changes apply only to active loggers. The new switch comes from props, and
            // echo is turned on or off directly, without reopening the log file.
            if(LogCommon.isActive(LogInfo.LDEST_EXCEPT)) {
                if(props.getConsole("ffdc"))
                    exceptLog.consoleOn();
                else
                    exceptLog.consoleOff();
            }
        }
        if((flags & 4) != 0) {
            if(LogCommon.isActive(LogInfo.LDEST_TRACE)) {
                if(props.getConsole("trace"))
                    traceLog.consoleOn();
                else
                    traceLog.consoleOff();
            }
        }
        if((flags & 0x10) != 0) {
            if(LogCommon.isActive(LogInfo.LDEST_PERF)) {
                if(props.getConsole("perf"))
                    perfLog.consoleOn();
                else
                    perfLog.consoleOff();
            }
        }
        if((flags & 0x40) != 0) {
            if(LogCommon.isActive(LogInfo.LDEST_INFO)) {
                if(props.getConsole("info"))
                    infoLog.consoleOn();
                else
                    infoLog.consoleOff();
            }
        }
        if((flags & 0x100) != 0) {
            if(LogCommon.isActive(LogInfo.LDEST_MDX)) {
                if(props.getConsole("mdx"))
                    mdxLog.consoleOn();
                else
                    mdxLog.consoleOff();
            }
        }
        if((flags & 0x400) != 0) {
            if(LogCommon.isActive(LogInfo.LDEST_SQL)) {
                if(props.getConsole("sql"))
                    sqlLog.consoleOn();
                else
                    sqlLog.consoleOff();
            }
        }
        // The XMLA console bit is 0x2000 because 0x800 and 0x1000 are used below for the SQL file
        // bit and the perf level bit.
        if((flags & 0x2000) != 0) {
            if(LogCommon.isActive(LogInfo.LDEST_XMLA)) {
                if(props.getConsole("xmla"))
                    xmlaLog.consoleOn();
                else
                    xmlaLog.consoleOff();
            }
        }


        // FFDC reconfiguration handles only file size and backup count. Its level, format, name
        // and roll setting are not compared, and update gets -1, so the level stays unchanged.
        if((flags & 2) != 0) {

            if(LogCommon.isActive(LogInfo.LDEST_EXCEPT)) {
                // open returns the logger's LogProperties to edit, or null; on null nothing is
                // changed on the logger and restoreProperties is called instead.
                LogProperties p = exceptLog.open();

                if(p != null) {
                    //
                    // Update changed FFDC properties
                    //
                    if(props.getFileSize("ffdc")
                            != lProps.getFileSize("ffdc"))
                        p.setMaxFileSize(props.getFileSize("ffdc"));
                    if(props.getFileBack("ffdc")
                            != lProps.getFileBack("ffdc"))
                        p.setMaxEdition(props.getFileBack("ffdc"));

                    // Update properties on logger

                    if(exceptLog.update(-1 /*No log level change*/)) {

                        // Close/open FFDC lifetime file.

                        exceptLog.swap();
                        // swap runs only after update succeeds, and the greeting then announces
                        // the reopened log.
                        sendGreeting(common,LogInfo.LDEST_EXCEPT);
                    }else
                        // Failure: Log appropriate error message
                        // and restore old values.
                        restoreProperties("ffdc", props, lProps);
                }else
                    restoreProperties("ffdc", props, lProps);
            }
        }
        if((flags & 8) != 0) {
            if(LogCommon.isActive(LogInfo.LDEST_TRACE)) {

                // -1 means the level is unchanged; it is replaced only when the new trace level
                // number differs from the current one. Example: current 3 and new 5 give
                // update(5), while current and new both 3 keep update(-1).
                int lvl = -1;
                LogProperties p = traceLog.open();
                if(p != null) {
                    //
                    // Update changed TRACE properties
                    //
                    if(props.getInfoLevelNumber("trace")
                               != lProps.getInfoLevelNumber("trace"))
                        lvl  = props.getInfoLevelNumber("trace");
                    if(props.getFormat("trace")
                               != lProps.getFormat("trace"))
                        p.setLogFormatType(props.getFormat("trace"));

                    // File names are compared with equals, so props must return a non-null trace
                    // file name here or the call throws; the main and rolling names are always set
                    // together.
                    if(!props.getFileName("trace").equals(
                            lProps.getFileName("trace"))) {
                        p.setMainLogFileName(props.getFileName("trace"));
                        p.setRollingFilebase(props.getFileName("trace"));
                    }
                    if(props.getFileSize("trace")
                               != lProps.getFileSize("trace"))
                        p.setMaxFileSize(props.getFileSize("trace"));
                    if(props.getFileBack("trace")
                               != lProps.getFileBack("trace"))
                        p.setMaxEdition(props.getFileBack("trace"));
                    // The roll setting is a boolean and is compared with != directly.
                    if(props.getFileRoll("trace")
                               != lProps.getFileRoll("trace"))
                        p.setRollingFileHandler(
                            props.getFileRoll("trace")
                        );

                    // update applies p and the level. Only on success is the file swapped and the
                    // greeting sent; otherwise the change is reported and restoreProperties is
                    // called.
                    if(traceLog.update(lvl)) {
                        traceLog.swap();
                        sendGreeting(common,LogInfo.LDEST_TRACE);
                    }
                    else
                        restoreProperties("trace", props, lProps);
                }
                else
                    restoreProperties("trace", props, lProps);
            }
        }
        // Perf is reopened when either its file bit 0x20 or its level bit 0x1000 is set, so a
        // level-only change still goes through open, update and swap.
        if(((flags & 0x20) != 0) ||
                ((flags & 0x1000) != 0)) {
            if(LogCommon.isActive(LogInfo.LDEST_PERF)) {

                int lvl = -1;
                LogProperties p = perfLog.open();
                // With bit 0x1000 set, the perf level is taken from getLevelNumber without
                // comparing it to the current value, unlike the other loggers; without that bit,
                // lvl stays -1 even if the level differs.
                if(p != null) {
                    //
                    // Update changed PERF properties
                    //
                    if((flags & 0x1000) != 0)
                        lvl = props.getLevelNumber("perf");
                    if(props.getFormat("perf")
                               != lProps.getFormat("perf"))
                        p.setLogFormatType(props.getFormat("perf"));

                    // The same non-null file name precondition on props applies here as for trace.
                    if(!props.getFileName("perf").equals(
                            lProps.getFileName("perf"))) {
                        p.setMainLogFileName(props.getFileName("perf"));
                        p.setRollingFilebase(props.getFileName("perf"));
                    }
                    if(props.getFileSize("perf")
                               != lProps.getFileSize("perf"))
                        p.setMaxFileSize(props.getFileSize("perf"));
                    if(props.getFileBack("perf")
                               != lProps.getFileBack("perf"))
                        p.setMaxEdition(props.getFileBack("perf"));
                    if(props.getFileRoll("perf")
                               != lProps.getFileRoll("perf"))
                        p.setRollingFileHandler(
                            props.getFileRoll("perf"));

                    if(perfLog.update(lvl)) {
                        perfLog.swap();
                        sendGreeting(common,LogInfo.LDEST_PERF);
                    }
                    else
                        restoreProperties("perf", props, lProps);
                }
                else
                    restoreProperties("perf", props, lProps);
            }
        }
        // Info follows the trace pattern and, on success, also pushes its new level to the LDAP
        // message listener.
        if((flags & 0x80) != 0) {
            if(LogCommon.isActive(LogInfo.LDEST_INFO)) {

                int lvl = -1;
                LogProperties p = infoLog.open();
                if(p != null) {
                    //
                    // Update changed INFO properties
                    //
                    if(props.getInfoLevelNumber("info")
                               != lProps.getInfoLevelNumber("info"))
                        lvl  = props.getInfoLevelNumber("info");
                    if(props.getFormat("info")
                               != lProps.getFormat("info"))
                        p.setLogFormatType(props.getFormat("info"));

                    if(!props.getFileName("info").equals(
                            lProps.getFileName("info"))) {
                        p.setMainLogFileName(props.getFileName("info"));
                        p.setRollingFilebase(props.getFileName("info"));
                    }
                    if(props.getFileSize("info")
                               != lProps.getFileSize("info"))
                        p.setMaxFileSize(props.getFileSize("info"));
                    if(props.getFileBack("info")
                               != lProps.getFileBack("info"))
                        p.setMaxEdition(props.getFileBack("info"));
                    if(props.getFileRoll("info")
                               != lProps.getFileRoll("info"))
                        p.setRollingFileHandler(
                            props.getFileRoll("info"));

                    if(infoLog.update(lvl)) {
                        infoLog.swap();
                        sendGreeting(common,LogInfo.LDEST_INFO);

                        //
                        // Update LDAP notifier from log level change.
                        //
                        int myLvl = infoLog.getLevel();
                        // Common.getLDAP() and its listener are used on every successful info
                        // update, even when only file settings changed.
                        MessageListener ldapLog =
                            Common.getLDAP().getMessageListener();

                        // The level read back from infoLog after update is mapped first to a
                        // common severity and then to a JNDI severity before it is passed to the
                        // LDAP listener.
                        int newLdaplevel =
                            LogInfo.mapToJNDISeverity(
                                    LogInfo.mapCommonSeverity(myLvl));

                        // changeLevel returns a level, and that returned value, not the computed
                        // one, is what message 90211 prints.
                        newLdaplevel = ldapLog.changeLevel(newLdaplevel);

                        LogCommon.print(90211, newLdaplevel);
                    }
                    else
                        restoreProperties("info", props, lProps);
                }else
                    restoreProperties("info", props, lProps);
            }
        }
        // MDX logger, reopened on bit 0x200 with the same compare, update and swap steps as trace.
        if((flags & 0x200) != 0) {
            if(LogCommon.isActive(LogInfo.LDEST_MDX)) {

                int lvl = -1;
                LogProperties p = mdxLog.open();
                if(p != null) {
                    //
                    // Update changed MDXLOG properties
                    //
                    if(props.getInfoLevelNumber("mdx")
                               != lProps.getInfoLevelNumber("mdx"))
                        lvl = props.getInfoLevelNumber("mdx");
                    if(props.getFormat("mdx")
                               != lProps.getFormat("mdx"))
                        p.setLogFormatType(props.getFormat("mdx"));

                    if(!props.getFileName("mdx").equals(
                            lProps.getFileName("mdx"))) {
                        p.setMainLogFileName(props.getFileName("mdx"));
                        p.setRollingFilebase(props.getFileName("mdx"));
                    }
                    if(props.getFileSize("mdx")
                               != lProps.getFileSize("mdx"))
                        p.setMaxFileSize(props.getFileSize("mdx"));
                    if(props.getFileBack("mdx")
                               != lProps.getFileBack("mdx"))
                        p.setMaxEdition(props.getFileBack("mdx"));
                    if(props.getFileRoll("mdx")
                               != lProps.getFileRoll("mdx"))
                        p.setRollingFileHandler(
                            props.getFileRoll("mdx"));

                    if(mdxLog.update(lvl)) {
                        mdxLog.swap();
                        sendGreeting(common,LogInfo.LDEST_MDX);
                    }
                    else
                        restoreProperties("mdx", props, lProps);
                }
                else
                    restoreProperties("mdx", props, lProps);
            }
        }
        // SQL logger, reopened on bit 0x800 with the same steps.
        if((flags & 0x800) != 0) {

            if(LogCommon.isActive(LogInfo.LDEST_SQL)) {

                int lvl = -1;
                LogProperties p = sqlLog.open();
                if(p != null) {
                    //
                    // Update changed SQL_LOG properties
                    //
                    if(props.getInfoLevelNumber("sql")
                               != lProps.getInfoLevelNumber("sql"))
                        lvl = props.getInfoLevelNumber("sql");
                    if(props.getFormat("sql")
                               != lProps.getFormat("sql"))
                        p.setLogFormatType(props.getFormat("sql"));

                    if(!props.getFileName("sql").equals(
                            lProps.getFileName("sql"))) {
                        p.setMainLogFileName(props.getFileName("sql"));
                        p.setRollingFilebase(props.getFileName("sql"));
                    }
                    if(props.getFileSize("sql")
                               != lProps.getFileSize("sql"))
                        p.setMaxFileSize(props.getFileSize("sql"));
                    if(props.getFileBack("sql")
                               != lProps.getFileBack("sql"))
                        p.setMaxEdition(props.getFileBack("sql"));
                    if(props.getFileRoll("sql")
                               != lProps.getFileRoll("sql"))
                        p.setRollingFileHandler(
                            props.getFileRoll("sql"));

                    if(sqlLog.update(lvl)) {
                        sqlLog.swap();
                        sendGreeting(common,LogInfo.LDEST_SQL);
                    }
                    else
                        restoreProperties("sql", props, lProps);
                }
                else
                    restoreProperties("sql", props, lProps);
            }
        }
        // XMLA logger, reopened on bit 0x4000 with the same steps.
        if((flags & 0x4000) != 0) {
            if(LogCommon.isActive(LogInfo.LDEST_XMLA)) {

                int lvl = -1;
                LogProperties p = xmlaLog.open();
                if(p != null) {
                    //
                    // Update changed XMLA properties
                    //
                    if(props.getInfoLevelNumber("xmla")
                               != lProps.getInfoLevelNumber("xmla"))
                        lvl = props.getInfoLevelNumber("xmla");
                    if(props.getFormat("xmla")
                               != lProps.getFormat("xmla"))
                        p.setLogFormatType(props.getFormat("xmla"));

                    if(!props.getFileName("xmla").equals(
                            lProps.getFileName("xmla"))) {
                        p.setMainLogFileName(props.getFileName("xmla"));
                        p.setRollingFilebase(props.getFileName("xmla"));
                    }
                    if(props.getFileSize("xmla")
                               != lProps.getFileSize("xmla"))
                        p.setMaxFileSize(props.getFileSize("xmla"));
                    if(props.getFileBack("xmla")
                               != lProps.getFileBack("xmla"))
                        p.setMaxEdition(props.getFileBack("xmla"));
                    if(props.getFileRoll("xmla")
                               != lProps.getFileRoll("xmla"))
                        p.setRollingFileHandler(
                            props.getFileRoll("xmla"));

                    if(xmlaLog.update(lvl)) {
                        xmlaLog.swap();
                        sendGreeting(common,LogInfo.LDEST_XMLA);
                    }
                    else
                        restoreProperties("xmla", props, lProps);
                }
                else
                    restoreProperties("xmla", props, lProps);
            }
        }
    }

    /**
     * Reports a failed reconfiguration with message 90047, the server name and the uppercased
     * logger key, then calls a LoggerProperties replace method with the key, the new and the old
     * properties for each setting that updateLoggers may have changed. FFDC gets only size and
     * backup count, matching what its update compares; the other keys get name, size, roll,
     * backup, format and level name. An unlisted key gets the message and no replacement.
     */
    private static void restoreProperties(
            String loggerType,
            LoggerProperties newP,
            LoggerProperties old
            ) {

        //
        // Uppercase the logger type for printing to the user.
        //
        Common.getInstance();
        // Uppercased with the utility base locale, so 'trace' becomes 'TRACE' regardless of the
        // JVM default locale.
        String name  =
            loggerType.toUpperCase(Common.getUtilBaseLocale());
        String serverName = Common.getServerName();

        Common.getLog();
        LogCommon.send(90047, serverName, name);

        //
        // Restore old values for a struggling logger.
        //
        if(loggerType.equals("ffdc")) {
            LoggerProperties.replaceFileSize("ffdc", newP, old);
            LoggerProperties.replaceFileBack("ffdc", newP, old);
        }else if(loggerType.equals("trace")) {
            LoggerProperties.replaceFileName("trace", newP, old);
            LoggerProperties.replaceFileSize("trace", newP, old);
            LoggerProperties.replaceFileRoll("trace", newP, old);
            LoggerProperties.replaceFileBack("trace", newP, old);
            LoggerProperties.replaceFormat("trace", newP, old);
            // The level is restored by name here, while updateLoggers compared level numbers.
            LoggerProperties.replaceLevelName("trace", newP, old);
        }
        else if(loggerType.equals("perf")) {
            LoggerProperties.replaceFileName("perf", newP, old);
            LoggerProperties.replaceFileSize("perf", newP, old);
            LoggerProperties.replaceFileRoll("perf", newP, old);
            LoggerProperties.replaceFileBack("perf", newP, old);
            LoggerProperties.replaceFormat("perf", newP, old);
            LoggerProperties.replaceLevelName("perf", newP, old);
        }
        else if(loggerType.equals("info")) {
            LoggerProperties.replaceFileName("info", newP, old);
            LoggerProperties.replaceFileSize("info", newP, old);
            LoggerProperties.replaceFileRoll("info", newP, old);
            LoggerProperties.replaceFileBack("info", newP, old);
            LoggerProperties.replaceFormat("info", newP, old);
            LoggerProperties.replaceLevelName("info", newP, old);
        }
        else if(loggerType.equals("mdx")) {
            LoggerProperties.replaceFileName("mdx", newP, old);
            LoggerProperties.replaceFileSize("mdx", newP, old);
            LoggerProperties.replaceFileRoll("mdx", newP, old);
            LoggerProperties.replaceFileBack("mdx", newP, old);
            LoggerProperties.replaceFormat("mdx", newP, old);
            LoggerProperties.replaceLevelName("mdx", newP, old);
        }else if(loggerType.equals("sql")) {
            LoggerProperties.replaceFileName("sql", newP, old);
            LoggerProperties.replaceFileSize("sql", newP, old);
            LoggerProperties.replaceFileRoll("sql", newP, old);
            LoggerProperties.replaceFileBack("sql", newP, old);
            LoggerProperties.replaceFormat("sql", newP, old);
            LoggerProperties.replaceLevelName("sql", newP, old);
        }else if(loggerType.equals("xmla")) {
            LoggerProperties.replaceFileName("xmla", newP, old);
            LoggerProperties.replaceFileSize("xmla", newP, old);
            LoggerProperties.replaceFileRoll("xmla", newP, old);
            LoggerProperties.replaceFileBack("xmla", newP, old);
            LoggerProperties.replaceFormat("xmla", newP, old);
            LoggerProperties.replaceLevelName("xmla", newP, old);
        }
    }

    /**
     * Sends the start message for one destination through LogCommon.send. Message ids are 0 for
     * console and 1 to 7 for ffdc, trace, perf, info, mdx, sql and xmla. Values come from
     * LogCommon.getLoggerProperties at call time, not from the LogProperties used to build the
     * logger, so after an update they show whatever LogCommon holds then.
     */
    private static void sendGreeting(Common commonIn, int dest) {

        final Common common = commonIn;
        Common.getLog();
        LoggerProperties lProps = LogCommon.getLoggerProperties();

        String loggerName = null;
        String lvlName    = null;
        int lvlNum = 0;
        String cnName = null;
        int size = -1;
        Integer maxSize = null;
        String rollMode = null;
        Integer editions = null;
        String fn = null;

        // Argument lists differ by destination: console sends only its name; ffdc adds file name,
        // size, roll mode and editions; trace, perf and info add a level name; mdx, sql and xmla
        // add ON or OFF instead.
        switch(dest) {
            case LogInfo.LDEST_CONSOLE:
                loggerName = "console";
                cnName     =
                    loggerName.toUpperCase(Common.getUtilBaseLocale());
                LogCommon.send(0, cnName);
                break;
            case LogInfo.LDEST_EXCEPT:
                loggerName = "ffdc";
                cnName     =
                    loggerName.toUpperCase(Common.getUtilBaseLocale());
                size     = lProps.getFileSize("ffdc");
                // Size and backup count are boxed into Integer objects before being passed as
                // message arguments.
                maxSize  = new Integer(size);
                // The roll boolean becomes the text roll-on or roll-off for the message.
                if(lProps.getFileRoll("ffdc"))
                    rollMode = "roll-on";
                else
                    rollMode = "roll-off";
                int backEdit = lProps.getFileBack("ffdc");
                editions = new Integer(backEdit);
                fn       = lProps.getFileName("ffdc");

                LogCommon.send(1, cnName, fn, maxSize, rollMode, editions);
                break;
            case LogInfo.LDEST_TRACE:
                loggerName = "trace";
                cnName     =
                    loggerName.toUpperCase(Common.getUtilBaseLocale());
                size     = lProps.getFileSize("trace");
                maxSize  = new Integer(size);
                if(lProps.getFileRoll("trace"))
                    rollMode = "roll-on";
                else
                    rollMode = "roll-off";
                backEdit = lProps.getFileBack("trace");
                editions = new Integer(backEdit);
                // Trace, perf and info report their level by name through getLevelName.
                lvlName  = lProps.getLevelName("trace");
                fn       = lProps.getFileName("trace");

                LogCommon.send(2, cnName, fn, maxSize, rollMode, editions,
                               lvlName);
                break;
            case LogInfo.LDEST_PERF:
                loggerName = "perf";
                cnName     =
                    loggerName.toUpperCase(Common.getUtilBaseLocale());
                size     = lProps.getFileSize("perf");
                maxSize  = new Integer(size);
                if(lProps.getFileRoll("perf"))
                    rollMode = "roll-on";
                else
                    rollMode = "roll-off";
                backEdit = lProps.getFileBack("perf");
                editions = new Integer(backEdit);
                lvlName  = lProps.getLevelName("perf");
                fn       = lProps.getFileName("perf");

                LogCommon.send(3, cnName, fn, maxSize, rollMode, editions,
                               lvlName);
                break;
            case LogInfo.LDEST_INFO:
                loggerName = "info";
                cnName     =
                    loggerName.toUpperCase(Common.getUtilBaseLocale());
                size     = lProps.getFileSize("info");
                maxSize  = new Integer(size);
                if(lProps.getFileRoll("info"))
                    rollMode = "roll-on";
                else
                    rollMode = "roll-off";
                backEdit = lProps.getFileBack("info");
                editions = new Integer(backEdit);
                lvlName  = lProps.getLevelName("info");
                fn       = lProps.getFileName("info");

                LogCommon.send(4, cnName, fn, maxSize, rollMode, editions,
                               lvlName);
                break;
            case LogInfo.LDEST_MDX:
                loggerName = "mdx";
                cnName     =
                    loggerName.toUpperCase(Common.getUtilBaseLocale());
                size     = lProps.getFileSize("mdx");
                maxSize  = new Integer(size);
                if(lProps.getFileRoll("mdx"))
                    rollMode = "roll-on";
                else
                    rollMode = "roll-off";
                backEdit = lProps.getFileBack("mdx");
                editions = new Integer(backEdit);
                // For mdx, sql and xmla the message reports only whether the level equals
                // COMMON_LEVEL_OFF; any other level number prints ON.
                lvlNum   = lProps.getInfoLevelNumber("mdx");
                fn       = lProps.getFileName("mdx");

                // Note Header 5
                // is tied to MDX query logging informational
                // message.

                if(lvlNum != LogInfo.COMMON_LEVEL_OFF)
                    LogCommon.send(5, cnName, fn, maxSize, rollMode, editions,
                    "on".toUpperCase(Common.getUtilBaseLocale()));
                else
                    LogCommon.send(5, cnName, fn, maxSize, rollMode, editions,
                    "off".toUpperCase(Common.getUtilBaseLocale()));
                break;
            case LogInfo.LDEST_SQL:
                loggerName = "sql";
                cnName     =
                    loggerName.toUpperCase(Common.getUtilBaseLocale());
                size     = lProps.getFileSize("sql");
                maxSize  = new Integer(size);
                if(lProps.getFileRoll("sql"))
                    rollMode = "roll-on";
                else
                    rollMode = "roll-off";
                backEdit = lProps.getFileBack("sql");
                editions = new Integer(backEdit);
                lvlNum   = lProps.getInfoLevelNumber("sql");
                fn       = lProps.getFileName("sql");

                // Note Header 6
                // is tied to SQL query logging informational
                // message.

              if(lvlNum != LogInfo.COMMON_LEVEL_OFF)
                  LogCommon.send(6, cnName, fn, maxSize, rollMode, editions,
                  "on".toUpperCase(Common.getUtilBaseLocale()));
              else
                  LogCommon.send(6, cnName, fn, maxSize, rollMode, editions,
                  "off".toUpperCase(Common.getUtilBaseLocale()));
              break;
            case LogInfo.LDEST_XMLA:
                loggerName = "xmla";
                cnName     =
                    loggerName.toUpperCase(Common.getUtilBaseLocale());
                size     = lProps.getFileSize("xmla");
                maxSize  = new Integer(size);
                if(lProps.getFileRoll("xmla"))
                    rollMode = "roll-on";
                else
                    rollMode = "roll-off";
                backEdit = lProps.getFileBack("xmla");
                editions = new Integer(backEdit);
                lvlNum   = lProps.getInfoLevelNumber("xmla");
                fn       = lProps.getFileName("xmla");

                // Note Header 7
                // is tied to XML/A query logging informational
                // message.

              if(lvlNum != LogInfo.COMMON_LEVEL_OFF)
                  LogCommon.send(7, cnName, fn, maxSize, rollMode, editions,
                  "on".toUpperCase(Common.getUtilBaseLocale()));
              else
                  LogCommon.send(7, cnName, fn, maxSize, rollMode, editions,
                  "off".toUpperCase(Common.getUtilBaseLocale()));
                break;
            default:
                // An unknown destination sends nothing; the assert fails only when assertions are
                // enabled in the JVM.
                assert(false);
                break;
        }
    }

    /**
     * Mirror of sendGreeting for shutdown, with message ids in the 20 to 26 range and the same
     * argument layout per destination, read from the current LoggerProperties.
     */
    private static void sendGoodbye(Common commonIn, int dest) {

        final Common common = commonIn;
        Common.getLog();
        LoggerProperties lProps = LogCommon.getLoggerProperties();

        String loggerName = null;
        String cnName = null;
        String lvlName    = null;
        int lvlNum = 0;
        int size = -1;
        Integer maxSize = null;
        String rollMode = null;
        Integer editions = null;
        String fn = null;

        switch(dest) {
            case LogInfo.LDEST_CONSOLE:
                loggerName = "console";
                cnName     =
                    loggerName.toUpperCase(Common.getUtilBaseLocale());
                // The console goodbye carries only the uppercased name, as its greeting does.
                LogCommon.send(20, cnName);
                break;
            case LogInfo.LDEST_EXCEPT:
                loggerName = "ffdc";
                cnName     =
                    loggerName.toUpperCase(Common.getUtilBaseLocale());
                size     = lProps.getFileSize("ffdc");
                maxSize  = new Integer(size);
                if(lProps.getFileRoll("ffdc"))
                    rollMode = "roll-on";
                else
                    rollMode = "roll-off";
                int backEdit = lProps.getFileBack("ffdc");
                editions = new Integer(backEdit);
                fn       = lProps.getFileName("ffdc");

                LogCommon.send(21, cnName, fn, maxSize, rollMode, editions);
                break;
            case LogInfo.LDEST_TRACE:
                loggerName = "trace";
                cnName     =
                    loggerName.toUpperCase(Common.getUtilBaseLocale());
                size     = lProps.getFileSize("trace");
                maxSize  = new Integer(size);
                if(lProps.getFileRoll("trace"))
                    rollMode = "roll-on";
                else
                    rollMode = "roll-off";
                backEdit = lProps.getFileBack("trace");
                editions = new Integer(backEdit);
                // Level names are read for trace, perf and info just as in the greeting.
                lvlName  = lProps.getLevelName("trace");
                fn       = lProps.getFileName("trace");

                LogCommon.send(22, cnName, fn, maxSize, rollMode, editions,
                               lvlName);
                break;
            case LogInfo.LDEST_PERF:
                loggerName = "perf";
                cnName     =
                    loggerName.toUpperCase(Common.getUtilBaseLocale());
                size     = lProps.getFileSize("perf");
                maxSize  = new Integer(size);
                if(lProps.getFileRoll("perf"))
                    rollMode = "roll-on";
                else
                    rollMode = "roll-off";
                backEdit = lProps.getFileBack("perf");
                editions = new Integer(backEdit);
                lvlName  = lProps.getLevelName("perf");
                fn       = lProps.getFileName("perf");

                LogCommon.send(23, cnName, fn, maxSize, rollMode, editions, lvlName);
                break;
            case LogInfo.LDEST_INFO:
                loggerName = "info";
                cnName     =
                    loggerName.toUpperCase(Common.getUtilBaseLocale());
                size     = lProps.getFileSize("info");
                maxSize  = new Integer(size);
                if(lProps.getFileRoll("info"))
                    rollMode = "roll-on";
                else
                    rollMode = "roll-off";
                backEdit = lProps.getFileBack("info");
                editions = new Integer(backEdit);
                lvlName  = lProps.getLevelName("info");
                fn       = lProps.getFileName("info");

                LogCommon.send(24, cnName, fn, maxSize, rollMode,
                               editions, lvlName);
                break;
            case LogInfo.LDEST_MDX:
                loggerName = "mdx";
                cnName     =
                    loggerName.toUpperCase(Common.getUtilBaseLocale());
                size     = lProps.getFileSize("mdx");
                maxSize  = new Integer(size);
                if(lProps.getFileRoll("mdx"))
                    rollMode = "roll-on";
                else
                    rollMode = "roll-off";
                backEdit = lProps.getFileBack("mdx");
                editions = new Integer(backEdit);
                lvlNum   = lProps.getInfoLevelNumber("mdx");
                fn       = lProps.getFileName("mdx");

                // ON or OFF is chosen the same way as in the greeting: only COMMON_LEVEL_OFF
                // yields OFF.
                if(lvlNum != LogInfo.COMMON_LEVEL_OFF)
                    LogCommon.send(25, cnName, fn, maxSize, rollMode, editions,
                    "on".toUpperCase(Common.getUtilBaseLocale()));
                else
                    LogCommon.send(25, cnName, fn, maxSize, rollMode, editions,
                    "off".toUpperCase(Common.getUtilBaseLocale()));
                break;
            case LogInfo.LDEST_SQL:
                loggerName = "sql";
                cnName     =
                    loggerName.toUpperCase(Common.getUtilBaseLocale());
                size     = lProps.getFileSize("sql");
                maxSize  = new Integer(size);
                if(lProps.getFileRoll("sql"))
                    rollMode = "roll-on";
                else
                    rollMode = "roll-off";
                backEdit = lProps.getFileBack("sql");
                editions = new Integer(backEdit);
                lvlNum   = lProps.getInfoLevelNumber("sql");
                fn       = lProps.getFileName("sql");

                if(lvlNum != LogInfo.COMMON_LEVEL_OFF)
                    LogCommon.send(26, cnName, fn, maxSize, rollMode, editions,
                    "on".toUpperCase(Common.getUtilBaseLocale()));
                else
                    LogCommon.send(26, cnName, fn, maxSize, rollMode, editions,
                    "off".toUpperCase(Common.getUtilBaseLocale()));
                break;
            case LogInfo.LDEST_XMLA:
                loggerName = "xmla";
                cnName     =
                    loggerName.toUpperCase(Common.getUtilBaseLocale());
                size     = lProps.getFileSize("xmla");
                maxSize  = new Integer(size);
                if(lProps.getFileRoll("xmla"))
                    rollMode = "roll-on";
                else
                    rollMode = "roll-off";
                backEdit = lProps.getFileBack("xmla");
                editions = new Integer(backEdit);
                lvlNum   = lProps.getInfoLevelNumber("xmla");
                fn       = lProps.getFileName("xmla");

                if(lvlNum != LogInfo.COMMON_LEVEL_OFF)
                    LogCommon.send(26, cnName, fn, maxSize, rollMode, editions,
                    "on".toUpperCase(Common.getUtilBaseLocale()));
                else
                    LogCommon.send(26, cnName, fn, maxSize, rollMode, editions,
                    "off".toUpperCase(Common.getUtilBaseLocale()));
                break;
            default:
                // Unknown destinations send nothing here, as in sendGreeting.
                assert(false);
                break;
        }
    }
}

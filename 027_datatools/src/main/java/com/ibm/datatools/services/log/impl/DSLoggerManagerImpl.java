/*
 * Creates and hands out DSLogger wrappers around java.util.logging Loggers, letting every caller
 * that names the same log file share one JDK Logger and its handlers. logFileMap maps each file's
 * canonical path to a LogTracker that holds the shared Logger, the first caller's properties and a
 * reference count. getLogger raises that count, while shutdownLogger and failed requests lower it,
 * and the release that brings it to zero closes and removes the handlers. Construction runs init,
 * which builds the system logger from System_log.properties or falls back to a console-only
 * logger. It then rebuilds a history file of log records, stored as seven lines per record.
 */
package com.ibm.datatools.services.log.impl;

import com.ibm.datatools.services.log.DSLogFormatType;
import com.ibm.datatools.services.log.DSLogProperties;
import com.ibm.datatools.services.log.DSLogger;
import com.ibm.datatools.services.log.DSLoggerManager;
import com.ibm.datatools.services.log.LogException;
import com.ibm.datatools.services.log.LogMessages;
import com.ibm.datatools.services.log.configurer.LogConfig;
import com.ibm.datatools.services.logViewer.LogFileRecord;
import com.ibm.datatools.services.logViewer.LogViewerUtils;
import com.ibm.datatools.services.logViewer.impl.LogFileRecordImpl;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Logger;

/**
 * Implementation of DSLoggerManager Interface
 */

public class DSLoggerManagerImpl implements DSLoggerManager {
    /**
     * Keyed by the canonical path that getLogFileKey returns, with LogTracker values. It is
     * created in init, and the tracker helpers lock on this map while getLogger also holds the
     * manager's monitor.
     */
    private HashMap logFileMap = null;

    /* initialized flag */
    private boolean isInited = false;

    /** the System logger */
    private DSLogger systemLogger = null;

    /* Character encoding used for JDK Logger */
    private final String FILE_ENCODING = "UTF-8";

    /** System Log path */
    private String sysLogLoc = null;

    /**
     * The SystemLogProperties
     */
    private DSLogProperties systemLogProperties = null;

    /** The configuration path */
    private String configDir = null;

    /** log configuration */
    private LogConfig systemLogConfig = null;

    /**
     * Constructor for Logger Manager.
     */
    public DSLoggerManagerImpl() {
        // Field initializers run before the constructor body, so logConfigAdapter, although
        // declared further down, already exists when init uses it.
        init();
    }

    /**
     * Initializes the Logger Manager
     */
    protected synchronized void init() {
        // isInited is set only after all steps have run, and the method is synchronized, so a
        // second call does nothing once initialization has completed.
        if (!isInited) {
            logFileMap = new HashMap();

            // The adapter must be initialized before configDir is read, because initLogHistory
            // builds both the history and temp file paths by appending names directly to
            // configDir, with no separator inserted.
            logConfigAdapter.init();
            this.configDir = logConfigAdapter.getDsConfigDir();
            // The system logger must be set up before the history is built, because
            // addCurrentLogRecord reads the systemLogProperties assigned during this call.
            setupSystemLoggerNew(); // worst case a console logger will be setup.
            try {
                // Any failure while building the history is printed and swallowed, so the manager
                // is still marked initialized and usable. In that case logHistoryRecords may stay
                // null.
                initLogHistory();
            } catch (Exception e) {
                // ignore...
                System.err.println("Can't init log history.");
            }
            isInited = true;
        }
    }

    /**
     * Return a Logger from this Manager
     */
    public synchronized DSLogger getLogger(String loggerName, DSLogProperties logProperties)
                                                                                            throws LogException {
        // A new DSLoggerImpl is returned on every call, even when the underlying JDK Logger is
        // shared with earlier callers of the same file.
        DSLoggerImpl dsLogger = new DSLoggerImpl();
        dsLogger.setCurrentProps(logProperties);
        
        // With an empty or null file name, the request gets its own untracked Logger and
        // logFileKey stays "". A later shutdownLogger then finds no tracker entry under "" and
        // changes no count.
        boolean createNewLogger = false;
        boolean addTracker = true;
        String logFileName = logProperties.getLogFileName();
        String logFileKey = "";
        
        if ((logFileName == null) || (logFileName.length() == 0)) {
            createNewLogger = true;
            addTracker = false;
        } else {
            // Using the canonical path makes different spellings of one file share a tracker. For
            // example, "logs/a.log" and "./logs/a.log" both resolve to the same absolute path.
            logFileKey = getLogFileKey(logFileName);
            if (logFileMap.containsKey(logFileKey)) {
                
                // The count is raised before the compatibility checks, so each rejection below
                // lowers it again. For example, a count of 2 becomes 3 and then returns to 2 on a
                // mismatch, which never reaches zero, so the shared handlers stay open.
                incrementTrackerCount(logFileKey);
                LogTracker logTracker = (LogTracker) logFileMap.get(logFileKey);
                // The properties given by the first caller of a file fix its component name,
                // subcomponent name and format type, and every later caller must match all three.
                // The level is not checked here; it is applied below instead.
                if (!logTracker.getInitialLogProps().getCompName().equals(logProperties.getCompName())) {
                    decrementTrackerCount(logFileKey);
                    String args[] = new String[1];
                    args[0] = logFileKey;
                    String errMsg = LogMessages.getFormattedMessage("ERROR.DIFF_COMP_NAME", args);
                    throw new LogException(errMsg, new Exception());
                }
                if (!logTracker.getInitialLogProps().getSubcompName().equals(logProperties.getSubcompName())) {
                    decrementTrackerCount(logFileKey);
                    String args[] = new String[1];
                    args[0] = logFileKey;
                    String errMsg = LogMessages.getFormattedMessage("ERROR.DIFF_SUBCOMP_NAME", args);
                    throw new LogException(errMsg, new Exception());
                }
                if (logTracker.getInitialLogProps().getLogFormatType() != logProperties.getLogFormatType()) {
                    decrementTrackerCount(logFileKey);
                    String args[] = new String[1];
                    args[0] = logFileKey;
                    String errMsg = LogMessages.getFormattedMessage("ERROR.DIFF_FORMAT", args);
                    throw new LogException(errMsg, new Exception());
                }
                
                Logger existingLogger = logTracker.getLogger();
                
                // The new caller's initial level is set on every handler of the shared Logger.
                // This changes what all other DSLoggers writing to the same file emit.
                Handler[] hs = existingLogger.getHandlers(); // apply the new level to the existing handlers
                        
                if (hs.length > 0) {
                    for (int i = 0; i < hs.length; i++) {
                        hs[i].setLevel(LogLevelMapper.mapDSLevelToNative(logProperties.getInitialLevel()));                    
                    }
                }
                
                dsLogger.setLogger(existingLogger);
                
            } else {
                createNewLogger = true;
            }
        }
        
        if (createNewLogger) {
            // A fresh generated name makes Logger.getLogger return a new JDK Logger instead of one
            // already registered under a caller-chosen name.
            String unqName = generateUniqueInternalName();
            Logger logger = Logger.getLogger(unqName);
            if (addTracker) {
                logFileKey = getLogFileKey(logFileName);
                // The tracker is registered with a count of 1 before any handler is attached. If
                // the file handler then fails, the decrement below reaches zero and removes the
                // entry again.
                addToTracker(logFileKey, logger, logProperties);
            }
            dsLogger.setLogger(logger);

            // add file handler
            try {
                if (logProperties.isFileHandler()) {
                    // If a tracked file's handler cannot be created, the entry is released and a
                    // LogException is thrown. For an untracked request the error is only printed,
                    // and the logger is returned without a file handler.
                    addFileHandler(logger, logProperties);
                }
            } catch (Exception e) {
                System.err.println("Can't add file handler with the error, " + e.getLocalizedMessage());
                if (addTracker){
                    decrementTrackerCount(logFileKey);
                    String args[] = new String[1];
                    args[0] = logFileKey;
                    String errMsg = LogMessages.getFormattedMessage("ERROR.ADD_FILEHANDLER_FAIL", args);
                    throw new LogException(errMsg, new Exception());
                }
            }

            // add console handler
            if (logProperties.isConsoleHandler()) {
                // The console handler is attached after the file handler, so a logger can write to
                // both when both flags are set.
                addConsoleHandler(logger, logProperties);
            }

        }

        // The JDK Logger's own level is also reset, so on a shared Logger the most recent
        // getLogger call decides the logger-level threshold for every holder.
        dsLogger.setLoggerHandlerKey(logFileKey);
        dsLogger.setLogName(loggerName);
        dsLogger.getLogger().setLevel(LogLevelMapper.mapDSLevelToNative(logProperties.getInitialLevel()));
        dsLogger.setCurrentLogLevel(logProperties.getInitialLevel());

        return dsLogger;
    }

    /**
     * @param logProperties
     */
    private void checkPropertiesForSanity(DSLogProperties logProperties)
                                                                        throws Exception {
        if (logProperties.getCompName() != null) {
            String compName = logProperties.getCompName();
        }

        if (logProperties.getSubcompName() != null) {
            String subcompName = logProperties.getSubcompName();
        }

        if (logProperties.isConsoleHandler()) {
            boolean consoleHandler = logProperties.isFileHandler();
        }

        if (logProperties.isFileHandler()) {
            if (logProperties.getLogFileName() != null) {
                String logFileName = logProperties.getLogFileName();
            }
        }

        if (logProperties.isFileHandler()) {
            if (logProperties.isRollingFiles()) {
                int maxFileSizeInM = logProperties.getMaxFileSizeInM();
                int maxEdition = logProperties.getMaxEdition();
            }
        }
    }

    /**
     * Chooses the formatter matching the configured log format type.
     * @param logProperties
     * @return
     */
    private Formatter getFormatter(DSLogProperties logProperties) {
        // Chooses HTML, TEXT or XML by the configured format type. Any other value, including
        // null, falls back to the text formatter and prints a notice.
        Formatter formatter = null;
        if (logProperties.getLogFormatType() == DSLogFormatType.HTML) {

            formatter = new JDKHTMLFormatter(logProperties);

        } else if (logProperties.getLogFormatType() == DSLogFormatType.TEXT) {
            formatter = new JDKTextFormatter(logProperties);
            
        } else if (logProperties.getLogFormatType() == DSLogFormatType.XML) {

            formatter = new NewXMLFormatter();
            // For XML, the file name is used only to check whether the file already has content.
            // New files get the XML head, and files with existing content are appended to without
            // it.
            String fileName = logProperties.getLogFileName();
            File f = new File(fileName);
            // an existing, non-empty file already has the XML head
            if (f.exists() && f.length() > 0) {
                ((NewXMLFormatter)formatter).setDoHead(false);
            }
        } else {
            System.out.println("**** Invalid formatter type, Setting to TEXT format");
            formatter = new JDKTextFormatter(logProperties);
        }
        return formatter;
    }

    /**
     * Increment the count of the tracked logger.
     * 
     * @param logFileKey - the handler key for the logger.
     */
    private void incrementTrackerCount(String logFileKey) {
        // A key with no tracker is ignored. Otherwise the count goes up by one and the new value
        // is printed to standard output.
        synchronized (logFileMap) {
            LogTracker logTracker = (LogTracker) logFileMap.get(logFileKey);

            if (logTracker != null) {
                int trackerCount = logTracker.getCount();
                trackerCount++;
                logTracker.setCount(trackerCount);
                System.out.println(">>>>>>>> IncrementTrackCount " + logFileKey + ", Tracker Count = "
                                   + trackerCount);
            }
        }
    }

    /**
     * Decrement the count for a tracked Logger.
     * if zero, remove the handlers, tracker entry etc.
     * 
     * @param logFileKey - the handler key for the logger.
     */
    private void decrementTrackerCount(String logFileKey) {
        // The count is lowered in one locked block and then re-read in a second block. Only an
        // exact value of zero triggers cleanup.
        synchronized (logFileMap) {
            LogTracker logTracker = (LogTracker) logFileMap.get(logFileKey);

            if (logTracker != null) {
                int trackerCount = logTracker.getCount();
                trackerCount--;
                logTracker.setCount(trackerCount);
                System.out.println(">>>>>>>> DecrementTrackCount " + logFileKey + ", Tracker Count = "
                                   + trackerCount);
            }
        }
        
        synchronized (logFileMap) {
            LogTracker logTracker = (LogTracker) logFileMap.get(logFileKey);
            if (logTracker != null) {

                // At zero, each handler is flushed, closed and detached, and then the entry is
                // dropped. A later getLogger for the same file therefore builds a new Logger and
                // opens new handlers.
                if (logTracker.getCount() == 0) {
                    // Remove all the jdk Handlers
                    Handler[] handlers = logTracker.getLogger().getHandlers();
                    for (int i=0; i<handlers.length; i++) {
                        handlers[i].flush();
                        handlers[i].close();
                        logTracker.getLogger().removeHandler(handlers[i]);
                    }

                    // remove the tracker entry
                    logFileMap.remove(logFileKey);
                }
            }
        }
    }

    /**
     * Stores a fresh tracker with a count of 1 for the calling holder, replacing any entry already
     * under the key. getLogger calls it only when the key is absent.
     */
    private void addToTracker(String logFileKey, Logger logger, DSLogProperties loggerProperties) {
        LogTracker logTracker = new LogTracker();
        logTracker.setCount(1);
        logTracker.setLogger(logger);
        logTracker.setInitialLogProps(loggerProperties);

        synchronized (logFileMap) {
            logFileMap.put(logFileKey, logTracker);
        }
    }

    /**
     * Get a new instance of LoggerProperties
     */
    public DSLogProperties getNewLogProperties() {
        // Returns a new, unpopulated properties object. The caller must fill it in before passing
        // it to getLogger.
        DSLogPropertiesImpl logProperties = new DSLogPropertiesImpl();
        return logProperties;
    }

    /**
     * The name depends only on System.nanoTime rendered in hex after a "DSLog-" prefix. Being
     * static and synchronized, it serializes calls from all manager instances.
     */
    private static synchronized String generateUniqueInternalName() {
        String name = "DSLog-" + Long.toHexString(System.nanoTime());
        return name;
    }
    
	@Override
	public void shutdownLogger(DSLogger logger) {
        // Compared by reference, so the system logger is never released through this method and
        // its handlers stay open.
        if (logger == systemLogger) {
            return;
        }
		// The cast requires a DSLogger produced by this manager. The shared count is lowered
		// before the wrapper closes, so the last holder's call also closes the JDK handlers.
		DSLoggerImpl loggerImpl = (DSLoggerImpl) logger;
		String logFileKey = loggerImpl.getLoggerHandlerKey();
		decrementTrackerCount(logFileKey);
		loggerImpl.close();
		logger = null;
	}

    /**
     * Returns the canonical path of the log file, or the given name if it can't be resolved.
     * @param logFileName
     * @return
     */
    private String getLogFileKey(String logFileName) {
        // Falls back to the raw name if canonical resolution throws IOException. The same file may
        // then be tracked under two different keys.
        String logFileKey = logFileName;

        File file = new File(logFileName);
        try {
            String keyStr = file.getCanonicalPath();
            logFileKey = keyStr;
        } catch (IOException e) {
            // keep the logFileKey
        }
        return logFileKey;
    }

    /**
     * Creates a FileHandler and adds it to the logger.
     * 
     * @param logger
     * @param logProperties
     * @throws Exception
     */
    private void addFileHandler(Logger logger, DSLogProperties logProperties)
                                                                             throws Exception {
        FileHandler fileHandle = null;
        boolean append = logProperties.isFileAppend();
        // A limit of 0 tells FileHandler not to rotate by size, and a count of 1 keeps a single
        // file.
        int limit = 0; // zero - no limit
        int count = 1; // default value
        final int unit = 1024 * 1024; // 1 MB
        String logFileName = logProperties.getLogFileName();

        if (logProperties.isRollingFiles()) {
            // For rolling files the size is given in megabytes. For example, a maximum file size
            // of 10 gives a limit of 10 × 1048576 = 10485760 bytes, and MaxEdition sets how many
            // generation files FileHandler cycles through.
            limit = logProperties.getMaxFileSizeInM() * unit;
            count = logProperties.getMaxEdition();
        }

        // Only the logger named "DS-SYS-LOG" has its files created through the adapter before
        // FileHandler opens them. The adapter supplies the list of paths to create.
        if (logProperties.getLoggerName().equals("DS-SYS-LOG")) {
            ArrayList<String> logFileList = logConfigAdapter.getLogFileList(logFileName, logProperties);
            Iterator iter = logFileList.iterator();
            while (iter.hasNext()) {
                String logFileLocation = (String) iter.next();
                // touch the log file for system logger.
                logConfigAdapter.createPublicFile(logFileLocation);
            }
        }

        // The file name is used as a JDK FileHandler pattern. When count is above 1 and the
        // pattern has no %g, FileHandler appends ".0", ".1" and so on, which is the naming
        // addCurrentLogRecord and getCurrentSystemLogFileRecords rebuild.
        fileHandle = new FileHandler(logFileName, limit, count, append);
        // The encoding must be set before any record is published so the whole file is written as
        // UTF-8.
        fileHandle.setEncoding(FILE_ENCODING);
        fileHandle.setLevel(LogLevelMapper.mapDSLevelToNative(logProperties.getInitialLevel()));
        Formatter formatter = getFormatter(logProperties);
        fileHandle.setFormatter(formatter);
        logger.addHandler(fileHandle);
    }

    /**
     * Creates a ConsoleHandler and adds it to the logger.
     * 
     * @param logger
     * @param logProperties
     */
    private void addConsoleHandler(Logger logger, DSLogProperties logProperties) {
        // Console output always uses the text formatter, whatever format type the file uses. The
        // JDK ConsoleHandler writes to System.err.
        ConsoleHandler consoleHandler = new ConsoleHandler();
        consoleHandler.setLevel(LogLevelMapper.mapDSLevelToNative(logProperties.getInitialLevel()));
        Formatter formatter = new JDKTextFormatter(logProperties);
        consoleHandler.setFormatter(formatter);
        logger.addHandler(consoleHandler);
    }

    /**
     * Setup the System logger with the expected configuration.
     */
    private void setupSystemLoggerNew() {
    	
    	 // try to get the sys log configuration by the config file
        systemLogProperties = getSystemLogConfigProp();
        
        boolean createConsolerSystemLogger = false;
    	if(systemLogProperties != null){
    		// set up the system logger property by the property file
            String sysLogName = systemLogProperties.getLoggerName();
            try {
                // The configured system logger goes through getLogger, so its file is tracked like
                // any other. Any exception switches to the console fallback.
                systemLogger = getLogger(sysLogName, systemLogProperties);
                systemLogger.logInfo("System Logger Initialized. ");
                systemLogger.logInfo("System Logger Properties - " + systemLogProperties.toString());
            } catch (Exception e) {
            	// If the getting the system logger has runtime error. We will generate the console logger instead.
            	createConsolerSystemLogger = true;
            }	            
    	}else{        	
        	createConsolerSystemLogger = true;
        }
        
        // If need to create the console logger
        if(createConsolerSystemLogger == true){
        	
        	// The fallback replaces systemLogProperties as well, so history and current-record
        	// lookups afterwards see properties with no file handler.
        	System.out.println("Init LogConfig: " + "Generate the system logger with the consoler handler.");
        	
	        
	        // generate the system log properties for  the consol.
	        systemLogProperties = genConsolerSystemLogProerpties();
	        
	        // generate the system log with the consol handler 
	        systemLogger = getConsolerLogger(systemLogProperties.getLoggerName(), systemLogProperties);
	        
	        systemLogger.logInfo("System Logger Initialized. ");
	        systemLogger.logInfo("System Logger Properties - " + systemLogProperties.toString());                    
        }
    }
    
    /**
     * Setup the System logger with the expected configuration.
     */
    private void setupSystemLogger() {
    	
        // The log directory comes from sysLogLoc when it is set, and otherwise from a platform
        // default chosen by the path separator. A trailing slash is then added if missing, so the
        // file name can be appended directly.
        String logFilePrefix = null;
        if (sysLogLoc == null) {
            if (File.separatorChar == '/') {
                // we are running unix/linux
                logFilePrefix = "/tmp/";
            } else {
                logFilePrefix = "C:/temp/Syslog/";
            }
        } else {
            logFilePrefix = sysLogLoc;
        }
        if (!logFilePrefix.endsWith("/") && !logFilePrefix.endsWith(File.separator)) {
            logFilePrefix = logFilePrefix + "/";
        }

        // If the directory can neither be found nor created, no system logger is created here and
        // systemLogger is left null.
        if (!verifyLogDir(logFilePrefix)) {
            systemLogger = null;
        } else {
            String user = System.getProperty("user.name", "DSUser");
            if (user == null) {
                user = "DSUser";
            }
            // Holds the decimal text of currentTimeMillis. This makes the name prefix +
            // "DS_System_" + user + "_" + millis + ".log", which differs between runs.
            String hexTime = "" + System.currentTimeMillis();
            String logFilePostfix = "_" + user + "_" + hexTime;

            String finalLogFileName = logFilePrefix + "DS_System" + logFilePostfix + ".log";
            // system has permission to write on the log file?
            File lgFile = new File(finalLogFileName);
            boolean readyToLog = false;
            try {
                // Checks writability before building the logger. A file that is absent is created
                // only to test write permission and then deleted again, and any exception leaves
                // readyToLog false.
                if (lgFile.exists()) {
                    if (lgFile.canWrite()) {
                        readyToLog = true;
                    }
                } else {
                    lgFile.createNewFile();
                    if (lgFile.canWrite()) {
                        readyToLog = true;
                    }
                    lgFile.delete();
                }
            } catch (Exception e) {

            }
            if (readyToLog) {
                // Fixed settings for the system log: text format, file output only, overwrite
                // instead of append, and rolling at 10 MB with one edition. That gives FileHandler
                // a limit of 10485760 bytes and a count of 1.
                DSLogProperties logProps = getNewLogProperties();
                String loggerName = "DS-SYS-LOG";
                logProps.setLoggerName(loggerName);
                logProps.setCompName("COM-SRVS");
                logProps.setSubcompName("SYS-LOG");
                logProps.setSubcompSuffix("SYS-LOG");
                logProps.setLogFormatType(DSLogFormatType.TEXT);
                logProps.setConsoleHandler(false);
                logProps.setFileHandler(true);
                logProps.setFileAppend(false);
                logProps.setLogFileName(finalLogFileName);
                logProps.setRollingFiles(true);
                logProps.setMaxFileSizeInM(10);
                logProps.setMaxEdition(1);
                logProps.setInitialLogLevel(17);
                try {
                    systemLogger = getLogger(loggerName, logProps);
                    systemLogger.logInfo("System Logger Initialized. ");
                    systemLogger.logInfo("System Logger Properties - " + logProps.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    systemLogger = null;
                    System.out.println(">>>> ERROR Setting SYSTEM LOGGER : Exception: " + e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * @see com.ibm.datatools.services.log.DSLoggerManager#getSystemLogger()
     */
    public DSLogger getSystemLogger() {
        // Returns whichever logger init installed, which may be the console-only fallback.
        return systemLogger;
    }

    /**
     * @see com.ibm.datatools.services.log.DSLoggerManager#setSysLogLoc(java.lang.String)
     */
    public synchronized void setSysLogLoc(String syslog) {
        // sysLogLoc is read only by setupSystemLogger, so it affects only a system logger built
        // after this call.
        this.sysLogLoc = syslog;
    }

    /**
     * Checks that the log location is a directory, creating it if missing.
     * @param logLocation
     */
    private boolean verifyLogDir(String logLocation) {
        // Returns true for an existing directory or one that mkdirs manages to create, including
        // missing parents. An existing regular file at the path gives false.
        File logFileLocation = new File(logLocation);
        boolean result = false;

        if (logFileLocation.exists()) {
            if (logFileLocation.isDirectory()) {
                result = true;
            } else {
                result = false;
            }
        } else {
            if (logFileLocation.mkdirs()) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    /** log configuration adapter */
    private LogConfigAdapter logConfigAdapter = new LogConfigAdapter();

    /**
     * 
     * Get the System Log Config Properties via System_log.properties
     * 
     * @return
     */
    private DSLogProperties getSystemLogConfigProp() {
        String fileName = "System_log.properties";

        try {
            // On success the loaded config is also kept in systemLogConfig for getSystemLogConfig.
            // A LogException or a null config yields null properties.
            systemLogConfig = logConfigAdapter.loadLogConfig(fileName, true, 1);
        } catch (LogException e) {
            return null;
        }
        if (systemLogConfig == null) {
            return null;
        } else {
            return systemLogConfig.getLogProps();
        }
    }

    /**
     * Set the system log Config
     * @param systemLogConfig the system log Configuration
     */
    public void setSystemLogConfig(LogConfig systemLogConfig) {
        this.systemLogConfig = systemLogConfig;
    }

    /**
     * Get the system log Configuration
     * @return the system log configuration
     */
    public LogConfig getSystemLogConfig() {
        return systemLogConfig;
    }

    private String logHistoryFileName = "logHistory.txt";

    private File logHistoryFile;

    /** the maintain log record */
    private HashMap<String, LogFileRecordImpl> logHistoryRecords = null;

    private int MAXLOGRECORD = 100;

    /** the maximum length to describe the log file record */
    private int LOGRECORDITEM = 7;

    /**
     * Get the log history from disk
     * @throws Exception runtime exception
     */
    private void initLogHistory()
                                 throws Exception {
        // 1st, try to get the log history config
        String historyFileLoc = configDir + logHistoryFileName;
        try {
            // If the history file cannot be obtained, the whole history step is skipped and
            // logHistoryRecords stays null.
            logHistoryFile = logConfigAdapter.createPublicFile(historyFileLoc);
        } catch (Exception e) {
            System.err.println("Can not get the log history file.");
            System.err.println("Error: " + e.getMessage());
            logHistoryFile = null;
            // ignore the excpetion here, just print out the error
        }
        if (logHistoryFile != null) {
            logHistoryRecords = new HashMap();
            // One buffer is reused for every record, and addLogRecord reads its key from the first
            // element as soon as it is called.
            String readRecord[] = new String[LOGRECORDITEM];

            // 2nd, read the log history from disk, to see if the log file is existed.
            BufferedReader input = null;
            int historyNumber = 0;
            try {
                input = new BufferedReader(new FileReader(logHistoryFile));
                String line = null;
                int recordNumber = 0;
                // Every seven lines form one record. Lines left over at the end are dropped, so a
                // file with 16 lines yields two records and ignores the last two lines.
                while ((line = input.readLine()) != null) {
                    readRecord[recordNumber] = line;
                    recordNumber++;
                    if (recordNumber == LOGRECORDITEM) {
                        addLogRecord(readRecord);
                        recordNumber = 0;
                        historyNumber++;
                    }
                }
            } catch (Exception ex) {
                // A read error stops parsing but keeps the records already loaded, and processing
                // continues.
                System.err.println("Error: " + ex.getMessage());
            } finally {
                if (input != null) {
                    // An IOException from close propagates out of initLogHistory, where init
                    // catches it.
                    input.close();
                }
            }

            // 3rd, put the current log into the history record.
            addCurrentLogRecord();

            // 4th, write the list to history file
            String tempFileName = "temp_log_history" + System.currentTimeMillis();
            // The merged records are written to a temp file first, then the old history file is
            // deleted and the temp file renamed in its place. A failed write therefore does not
            // affect the old file before the swap.
            String tempFileLoc = configDir + tempFileName;
            File tempFile = logConfigAdapter.createPublicFile(tempFileLoc);
            BufferedWriter output = null;
            try {
                output = new BufferedWriter(new FileWriter(tempFile));
                Iterator<LogFileRecordImpl> iter = logHistoryRecords.values().iterator();
                while (iter.hasNext()) {
                    LogFileRecordImpl lfr = iter.next();
                    // Each converted record is written as exactly seven lines, the same layout the
                    // reader above expects.
                    String writeRecord[] = LogViewerUtils.convertLogFileRecord(lfr);
                    for (int i = 0; i < LOGRECORDITEM; i++) {
                        output.write(writeRecord[i]);
                        output.newLine();
                    }
                }
            } catch (Exception ex) {
                System.err.println("Can't write the log history file");
                System.err.println("Error: " + ex.getMessage());
            } finally {
                if (output != null) {
                    output.close();
                }
            }

            // move the temp file to the old one.
            logHistoryFile.delete();
            tempFile.renameTo(logHistoryFile);
        }
    }

    private void addLogRecord(String[] record) {
        // Records are keyed by their first line, so a later record with the same first line
        // replaces an earlier one.
        LogFileRecordImpl lfr = LogViewerUtils.getSystemLogFileRecord(record);
        logHistoryRecords.put(record[0], lfr);
    }

    /**
     * Set the current log file into history records.
     */
    private void addCurrentLogRecord() {
        // Nothing is added when no system properties exist.
        if (systemLogProperties == null) {
            return;
        }
        String filePath = systemLogProperties.getLogFileName();
        boolean isRolling = systemLogProperties.isRollingFiles();
        LogFileRecordImpl lfr = null;
        // A non-rolling log is recorded once under its configured file name.
        if (!isRolling) {
            lfr = LogViewerUtils.getLogFileRecord(systemLogProperties,
                                                  LogFileRecord.LogFileStatus.ACTIVE);
            logHistoryRecords.put(systemLogProperties.getLogFileName(), lfr);
        } else {
            // For rolling logs with n editions other than 1, the file name is temporarily set to
            // each generation name and then restored. For example, with 3 editions "sys.log"
            // yields sys.log.0, sys.log.1 and sys.log.2. An edition count of 0 adds nothing.
            int maxEditionNum = systemLogProperties.getMaxEdition();
            if (maxEditionNum != 1) {
                String fileRollingPath = null;
                for (int i = 0; i < maxEditionNum; i++) {
                    Integer extend = new Integer(i);
                    fileRollingPath = filePath + "." + extend.toString();
                    systemLogProperties.setLogFileName(fileRollingPath);
                    lfr = LogViewerUtils.getLogFileRecord(systemLogProperties,
                                                          LogFileRecord.LogFileStatus.ACTIVE);
                    logHistoryRecords.put(systemLogProperties.getLogFileName(), lfr);
                }
                // reset the log file name
                systemLogProperties.setLogFileName(filePath);
            } else {
                // single page
                lfr = LogViewerUtils.getLogFileRecord(systemLogProperties,
                                                      LogFileRecord.LogFileStatus.ACTIVE);
                // With one edition FileHandler adds no generation suffix, so the record uses the
                // plain file name.
                logHistoryRecords.put(systemLogProperties.getLogFileName(), lfr);
            }
        }
    }

    /**
     * Get all of the history LogFileRecord. Including active and inactive one.
     */
    public List<LogFileRecord> getSystemLogFileRecords() {
        // Returns null when history initialization failed. Otherwise it returns a new list in
        // HashMap iteration order, which follows no particular order.
        if (logHistoryRecords == null) {
            return null;
        }
        Iterator<LogFileRecordImpl> iter = logHistoryRecords.values().iterator();
        List<LogFileRecord> result = new ArrayList<LogFileRecord>();
        while (iter.hasNext()) {
            LogFileRecordImpl lfr = iter.next();
            result.add(lfr);
        }
        return result;
    }

    /**
     * Get the Current log which is running.
     */
    public List<LogFileRecord> getCurrentSystemLogFileRecords() {
        // Builds the list from the current properties and the file system on each call, separate
        // from the stored history. Every record is given the TEXT format type.
        if (systemLogProperties == null) {
            return null;
        }
        String filePath = systemLogProperties.getLogFileName();
        boolean isRolling = systemLogProperties.isRollingFiles();
        ArrayList<LogFileRecord> fileRecords = new ArrayList<LogFileRecord>();
        LogFileRecord lfr = null;
        if (!isRolling) {
            lfr = LogViewerUtils.getLogFileRecord(filePath, DSLogFormatType.TEXT,
                                                  LogFileRecord.LogFileStatus.ACTIVE);
            fileRecords.add(lfr);
        } else {
            // The edition count is taken from the system logger's own properties. Only generation
            // files that exist and are non-empty are listed, such as sys.log.0 and sys.log.1 when
            // sys.log.2 was never written.
            int maxEditionNum = systemLogger.getLogProperties().getMaxEdition();
            if (maxEditionNum != 1) {
                String fileRollingPath = null;
                for (int i = 0; i < maxEditionNum; i++) {
                    Integer extend = new Integer(i);
                    fileRollingPath = filePath + "." + extend.toString();
                    if (checkLogFileExist(fileRollingPath)) {
                        lfr = LogViewerUtils.getLogFileRecord(fileRollingPath, DSLogFormatType.TEXT,
                                                              LogFileRecord.LogFileStatus.ACTIVE);
                        fileRecords.add(lfr);
                    }
                }

            } else {
                // single page
                lfr = LogViewerUtils.getLogFileRecord(filePath, DSLogFormatType.TEXT,
                                                      LogFileRecord.LogFileStatus.ACTIVE);
                // Single-file cases are added without checking that the file exists.
                fileRecords.add(lfr);
            }
        }
        return fileRecords;
    }

    /**
     * Check if the log file existes
     * @param filePath - Fully qualified log file path
     * @return true if log file existes and has size>0 false in all error conditions
     */
    private boolean checkLogFileExist(String filePath) {
        // Returns false both for a missing file and for a zero-length file.
        File logFile = new File(filePath);
        if (logFile.exists()) {
            if (logFile.length() > 0) {
                return true;
            }
            return false;
        }
        return false;
    }
    
    /**
     * Console-only properties for the fallback system logger. No file name is set, and the format
     * comes from the DSLogProperties default.
     */
    private DSLogProperties genConsolerSystemLogProerpties(){
        DSLogProperties logProps = new DSLogPropertiesImpl();
        logProps.setInitialLogLevel(6);
        logProps.setCompName("COM-SRVS"); 
        logProps.setSubcompName("SYS-LOG");
        logProps.setSubcompSuffix("SYS-LOG");
        logProps.setLoggerName("DS-SYS-LOG");		
        logProps.setLogFormatType(DSLogProperties.Default_DSLogFormatType);
        logProps.setFileHandler(false);
        logProps.setConsoleHandler(true);
    	return logProps;
    }
        
    /**
     * Repeats getLogger's creation path without a tracker or file handler. The empty handler key
     * means shutdownLogger's count lookup would find no entry, although the system logger is
     * skipped there anyway.
     */
    private DSLogger getConsolerLogger(String loggerName, DSLogProperties logProperties) {
		DSLoggerImpl dsLogger = new DSLoggerImpl();
		dsLogger.setCurrentProps(logProperties);
		
		String unqName = generateUniqueInternalName();
		Logger logger = Logger.getLogger(unqName);
		dsLogger.setLogger(logger);

		if(logProperties.isConsoleHandler()){
			addConsoleHandler(logger, logProperties);
		}

		dsLogger.setLoggerHandlerKey("");
		dsLogger.setLogName(loggerName);
		dsLogger.getLogger().setLevel(
				LogLevelMapper.mapDSLevelToNative(logProperties
						.getInitialLevel()));
		dsLogger.setCurrentLogLevel(logProperties.getInitialLevel());
		return dsLogger;
	}
    
}

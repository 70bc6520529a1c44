package com.ibm.datatools.services.log.impl;

import com.ibm.datatools.common.services.util.OSGiServicesUtil;
import com.ibm.datatools.services.log.DSLogFormatType;
import com.ibm.datatools.services.log.DSLogProperties;
import com.ibm.datatools.services.log.LogException;
import com.ibm.datatools.services.log.LogMessages;
import com.ibm.datatools.services.log.configurer.LogConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Class LogConfigAdapter is mainly used to manage the log configuration information.
 * The functions include
 * 1. accept and set log configuration file directory;
 * 2. load log configuration information from the associated log configuration file;
 * 3. save log configuration information into the associated log configuration file.
 * and some other private methods for internal implementation.
 */
public class LogConfigAdapter {
  public static final String AUTO_USER_NAME = "Default";
  public static final String DEFAULT_CONFIG_FILE_DIR = "logConfigFiles";
  public static final String DEFAULT_SYSTEM_LOG_FILE_NAME = "DS_System.log";
  public static final String DEFAULT_SYSTEM_LOG_FILE_DIR_WINDOWS = "C:/temp/Syslog/";
  public static final String DEFAULT_SYSTEM_LOG_FILE_DIR_UNIX = "/tmp/Syslog/";
  public static final String SYSTEM_LOG_PREFIX = "DS_System";
  public static final String DEFAULT_SYSTEM_LOG_CONFIG_DIR_WINDOWS = "C:/temp/";
  public static final String DEFAULT_SYSTEM_LOG_CONFIG_DIR_UNIX = "/tmp/";
  public static final int Caller_DSLoggerManager = 1;
  public static final int Caller_LogConfigurer = 2;
  public static final String UNIX_PATH_SEPARATOR = "/";
  
  public static final int MAXFILESIZE_UPPERBOUND = 20;
  public static final int MAXEDITION_UPPERBOUND = 15;
  
  public static final String LOCK_FILE_EXTENSION = ".lck";
  
  public static final String MSG_PREFIX = "Init LogConfig: ";
  
  private String dsConfigDir = null;
  /**
   * Static, so every instance, setLogConfigDir and init share one location. dsConfigDir below is
   * per instance and is filled only by the instance whose init found this still null.
   */
  private static String configFileLoc = null;
  /**
   * Set the directory to save the log configuration properties file.
   * @param dir 
   * @throws LogException - throw exception if it can't set the given directory.
   */
  public void setLogConfigDir(String dir) throws LogException {
    boolean checkDir = createPublicDirectory(dir);
    // Stored exactly as given. File names are appended without a separator, so the value must end
    // with one, e.g. "/data/cfg/". On failure the previous location is kept.
    if(checkDir)
      LogConfigAdapter.configFileLoc = dir;
    else {
      String[] args = new String[1];
      args[0] = dir;
      String errMsg = LogMessages.getFormattedMessage("ERROR.LOG_CONFIG_DIR_FAIL", args);
      throw new LogException(errMsg, new Exception());  
    }    
  }
  
  /**
   * Get the log configuration directory
   * @return the log configuration directory.
   */
  public String getLogConfigDir() {
    return LogConfigAdapter.configFileLoc;
  }
  
  /**
   * Get the DS_CONFIG_DIR defined in the system.
   * @return
   */
  public String getDsConfigDir() {
    return this.dsConfigDir;
  }  
  
  /**
   * Initialize the default log configuration directory.
   */
  public void init() {
    // Runs at most once per process. Once any instance or setLogConfigDir has set the shared
    // location, later calls do nothing, and this instance's dsConfigDir stays null.
    if(LogConfigAdapter.configFileLoc == null) {
      boolean success = false;
      dsConfigDir = OSGiServicesUtil.getDSConfigDir();    
      if(dsConfigDir != null) {
        //verify the path of the dsConfigDir
        if(!dsConfigDir.endsWith(UNIX_PATH_SEPARATOR) && !dsConfigDir.endsWith(File.separator)) {
          this.dsConfigDir += (System.getProperty("file.separator"));
        }  
        //Save the logConfigFiles to the sub-directory under the directory, DS_CONFIG_DIR.
        configFileLoc = dsConfigDir + DEFAULT_CONFIG_FILE_DIR + File.separator;
        success = createPublicDirectory(configFileLoc);
      }
      if(!success) {
        System.out.println(MSG_PREFIX + "Can't save the log configuration file in the DS_CONFIG_DIR directory, " + configFileLoc);
        //Save the configuration file in the default temp directory.
        if(File.separator.equals(UNIX_PATH_SEPARATOR)) {
          dsConfigDir = DEFAULT_SYSTEM_LOG_CONFIG_DIR_UNIX;
        } else {
          dsConfigDir = DEFAULT_SYSTEM_LOG_CONFIG_DIR_WINDOWS;
        }
        configFileLoc = dsConfigDir + DEFAULT_CONFIG_FILE_DIR + File.separator;
        success = createPublicDirectory(configFileLoc);
      } else
        System.out.println(MSG_PREFIX + "Save the log configuration file in the DS_CONFIG_DIR directory, " + configFileLoc);
      // Reached only when the temp fallback also failed. dsConfigDir is then "/tmp/" or
      // "C:/temp/", and the configuration files go straight into that directory.
      if(!success) {
        System.out.println(MSG_PREFIX + "Can't save the log configuration file in directory, " + configFileLoc);
        //Fall back to the configuration directory itself.
        configFileLoc = dsConfigDir;
        success = createPublicDirectory(configFileLoc);
        if(!success) {
          System.err.println(MSG_PREFIX + "Can not create the log configuration directory.");
          // Left null so that loadLogConfig reports the directory as undefined and saveLogConfig
          // throws.
          LogConfigAdapter.configFileLoc = null;
        } else {
          System.out.println(MSG_PREFIX + "Save the log configuration file in directory, " + configFileLoc);
        }  
      } else {
        System.out.println(MSG_PREFIX + "Save the log configuration file in directory, " + configFileLoc);
      }
    }
  }
  
  /**
   * Load log configuration from a properties file. Save the log configuration
   * info into a LogConfig instance.
   * Return the log configuration instance.
   * If it can't find the file or it can't load the log configuration properties from
   * the file, it generates the default system log configuration for a DSLoggerManager instance.
   * @param fileName
   * @param isSysLog
   * @param caller
   * @return the loaded log configuration.
   * @throws LogException
   */
  public synchronized LogConfig loadLogConfig(String fileName, boolean isSysLog, int caller) throws LogException {
    boolean fileExist = true;
    boolean dirExist = true;
    LogConfig memSystemLogConfig = null;
    String configFilePath = LogConfigAdapter.configFileLoc + fileName;
    //check whether the configFileLoc is valid or not.
    if(LogConfigAdapter.configFileLoc == null) {
      System.err.println("Init LogConfig: The directory to store log configuration files is not defined.");
      dirExist = false;
      fileExist = false;
    } else {    
      File file = new File(configFilePath);
      if(!file.exists())
        fileExist = false;
    }  
    //If the file exists.
    if(fileExist)
      memSystemLogConfig = loadLogProps(configFilePath, true, caller);
    else if(caller != LogConfigAdapter.Caller_DSLoggerManager) {
      String[] args = new String[1];
      args[0] = configFilePath;
      String errMsg = LogMessages.getFormattedMessage("ERROR.NO_LOG_CONFIG_FILE", args);
      throw new LogException(errMsg, new Exception());
    }
    // Reached for DSLoggerManager both when the file is missing and when loadLogProps returned
    // null because the file could not be read. In either case a generated default takes its place.
    if(memSystemLogConfig==null && caller == Caller_DSLoggerManager) {
      memSystemLogConfig = this.genDefaultSystemLogConfig(caller);
      // Only a missing file is written. An existing file that failed to load is left untouched,
      // and nothing is written when no config directory is known.
      if(!fileExist && dirExist && memSystemLogConfig != null) {
        //Save the default config into a configuration properties file.
        try {
          this.saveLogConfig(fileName, memSystemLogConfig, true, caller);
        } catch(LogException e) {
          System.err.println("Init LogConfig: Can't save the default log configuration into a properties file.");
        }
      }
    }    
    return memSystemLogConfig;
  }
  
  /**
   * Load the log configuration properties from a given file.
   * @param configFilePath
   * @return
   * @throws LogException
   */
  private LogConfig loadLogProps(String configFilePath, boolean isSystemLog, int caller) throws LogException{
    File file = new File(configFilePath);
    //1. load and the log configuration properties in a properties instance.
    Properties properties = new Properties();
    FileInputStream fstream = null;
    try {
      fstream = new FileInputStream(configFilePath);
      properties.load(fstream);
    } catch(IOException e) {     
      // Other callers get the IOException wrapped. DSLoggerManager gets null instead, so
      // loadLogConfig can substitute the default configuration.
      if(caller != Caller_DSLoggerManager) {
        String[] args = new String[1]; 
        args[0] = configFilePath;
        String errMsg = LogMessages.getFormattedMessage("ERROR.LOAD_LOG_CONFIG_FAIL", args);
        throw new LogException(errMsg, e);
      } else {
        System.err.println("Init LogConfig: Can't load the log configuration properties from " + configFilePath);
        if(fstream != null) {
          try {
            fstream.close();
          } catch(Exception e1) {
            System.err.println("Init LogConfig: Can't close the FileInputStream for " + configFilePath);
          }
        }
        return null;
      }      
    } finally {
      if(fstream !=null) {
        try {
          fstream.close();
        } catch(Exception e) {
          System.out.println("Init LogConfig: Can't close the FileInputStream for " + configFilePath);
        }
      }
    }
    //2. convert the properties to DSLogProperties.
    DSLogProperties logProps = this.convert2DSLogProps(properties);    
    // Only the system log read by DSLoggerManager is corrected in place. This may rewrite names,
    // handlers and the log file path, and testing the path may create directories.
    if(isSystemLog && caller == Caller_DSLoggerManager) {      
      //4. check whether the proerties are correct or not
      // If it's not correct, redefine them as default values.
      this.checkResetSystemLogProps(logProps);    
    }
    //3. organize the properties into a LogConfig instance.
    LogConfig logCfg = new LogConfig();
    logCfg.setLogProps(logProps);
    logCfg.setModifyTime(file.lastModified());
    // Null when the file has no LastModifyUser entry.
    logCfg.setModifyUser(properties.getProperty("LastModifyUser"));    
    return logCfg;    
  }
  
  /**
   * Get the default log file path. It first tries to find the from local system's temp directory.
   * If it fails, it tries to find it from the default directory.
   * @param caller
   * @return
   * @throws LogException 
   */
  private String getDefaultLogFilePath(int caller, DSLogProperties logProp) throws LogException {
    // Three candidates are tried in order: <tmpdir>/DS_System.log, the fixed Syslog directory,
    // then <tmpdir>/DS_System_<millis>.log. DSLoggerManager creates missing directories on the
    // way; other callers only verify. The log file itself is not created here; only its directory
    // and any existing log or lock files are checked.
    String tempDir = null;
    String defaultDir = null;
    //1. tries to find the log file instance from local system's temp directory.
 
    tempDir = System.getProperty("java.io.tmpdir");
    // Makes tmpdir end in a separator so the file name can be appended, e.g. "/var/tmp" becomes
    // "/var/tmp/".
    if(!tempDir.endsWith(UNIX_PATH_SEPARATOR) && !tempDir.endsWith(File.separator)) {
      tempDir = tempDir + System.getProperty("file.separator");
    }
    String logFilePath1 = tempDir+DEFAULT_SYSTEM_LOG_FILE_NAME;
    int result;
    if(caller == Caller_DSLoggerManager) {
      result = creationLogFile(logFilePath1, logProp);
    } else {
      result = verifyLogFile(logFilePath1, logProp);
    }
    if(result == 0) {
      System.out.println("Init LogConfig: The log file, DS_System.log, is created in the system temp directory, " + tempDir);
      return logFilePath1;
    }    
    System.out.println("Init LogConfig: Failed to create the log file at " + logFilePath1);
    //Try the default log directory.
    if(File.separator.equals(UNIX_PATH_SEPARATOR)) {
      defaultDir = DEFAULT_SYSTEM_LOG_FILE_DIR_UNIX;
    } else { 
      defaultDir = DEFAULT_SYSTEM_LOG_FILE_DIR_WINDOWS;
    }
    String logFilePath2 = defaultDir+DEFAULT_SYSTEM_LOG_FILE_NAME;
    if(caller == Caller_DSLoggerManager) {
      result = creationLogFile(logFilePath2, logProp);
    } else {
      result = verifyLogFile(logFilePath2, logProp);
    }
    if(result == 0) {
      System.out.println("Init LogConfig: The log file, DS_System.log, is created in the directory " + defaultDir);
      return logFilePath2;
    }
    System.out.println("Init LogConfig: Failed to create the log file at " + logFilePath2);
    //At this point, we can't find a place to save the log file.
    //Then we create a new file in the tempDir, whose name is in the format DS_System_time.log.
    String hexTime = ""+System.currentTimeMillis();
    String logFilePostfix = "_"+hexTime;
    String newLogFileName = SYSTEM_LOG_PREFIX+logFilePostfix+".log";
    String finalLogFileName = tempDir+newLogFileName;
    if(caller == Caller_DSLoggerManager) {
      result = creationLogFile(finalLogFileName, logProp);
    } else {
      result = verifyLogFile(finalLogFileName, logProp);
    }
    if(result == 0) {
      System.out.println("Init LogConfig: The log file, " + newLogFileName + ", is created in the system temp directory, " + tempDir);
      return finalLogFileName;
    }
    System.out.println("Init LogConfig: Failed to create the log file at " + finalLogFileName);
    //At this point, we don't have a way to create or find a log file instance.
    System.out.println("Init LogConfig: The system logger can't create a file handler. It will use a Consoler handler instead.");
    String[] args = new String[1];
    args[0] = logFilePath1 + ", " + logFilePath2 + ", " + finalLogFileName;
    String errMsg = LogMessages.getFormattedMessage("ERROR.DEFAULT_LOG_FILE_PATH_FAIL", args);
    // Reached only after all three paths fail. The message lists all three, and both
    // genDefaultSystemLogConfig and checkResetSystemLogProps pass this exception on.
    throw new LogException(errMsg, new Exception());
  }
  
  /**
   * Generate a log configuration instance for the system's logger in the DSLoggerManager.
   * @param caller
   * @return
   */
  public LogConfig genDefaultSystemLogConfig(int caller) throws LogException {
    //1. Set parameters in a DSLogProperties class.
    DSLogProperties logProps = new DSLogPropertiesImpl();
    // These values are the ones checkResetSystemLogProps forces (COM-SRVS, SYS-LOG, DS-SYS-LOG,
    // default format, file handler only). Level 6 is also the default in checkSystemLogProps, so
    // change them together.
    logProps.setInitialLogLevel(6);
    logProps.setCompName("COM-SRVS");
    logProps.setSubcompName("SYS-LOG");
    logProps.setSubcompSuffix("SYS-LOG");
    logProps.setLoggerName("DS-SYS-LOG");
    // A size of 15 lies inside the accepted 1..20 range. With rolling off, edition 1 means a
    // single file plus its lock file.
    logProps.setMaxFileSizeInM(15);
    logProps.setMaxEdition(1);
    logProps.setLogFormatType(DSLogProperties.Default_DSLogFormatType);
    logProps.setFileHandler(true);
    logProps.setFileAppend(true);
    logProps.setConsoleHandler(false);
    logProps.setRollingFiles(false);
    // Resolved after the rolling flag and edition are set, because getLogFileList uses them to
    // decide which files to check.
    String fileName = getDefaultLogFilePath(caller, logProps);
    logProps.setLogFileName(fileName);
    //2. Generate the LogConfig instance.
    LogConfig logCfg = new LogConfig();
    logCfg.setLogProps(logProps);
    long time = System.currentTimeMillis();
    logCfg.setModifyTime(time);
    logCfg.setModifyUser(AUTO_USER_NAME); 
    return logCfg;
  }
  
  /**
   * Check whether the log properties defined in the properties instance are correct or not.
   * @param props the log properties defined in the properties object
   * @return true if everything is fine.
   * @throws LogException if the properties are incorrect.
   */
  public boolean checkSystemLogProps(Properties props) throws LogException {
    //1. check CompName.
    if(props.getProperty("CompName") == null) {
      String errMsg = LogMessages.getFormattedMessage("ERROR.LOGCONFIG_COMPNAME");
      throw new LogException(errMsg, new Exception());
    }
    //2. Check SubcompName
    if(props.getProperty("SubcompName") == null) {
      String errMsg = LogMessages.getFormattedMessage("ERROR.LOGCONFIG_SUBCOMPNAME");
      throw new LogException(errMsg, new Exception());
    }
    //3 check the handler. 
    if(!props.getProperty("isConsoleHandler").trim().equals("false")
        && !props.getProperty("isFileHandler").trim().equals("true")) {
      String errMsg = LogMessages.getFormattedMessage("ERROR.SYSTEM_LOGCONFIG_HANDLER");
      throw new LogException(errMsg, new Exception());
    }
    if(props.getProperty("isRollingFiles") == null) {
      String errMsg = LogMessages.getFormattedMessage("ERROR.LOGCONFIG_ROLLING");
      throw new LogException(errMsg, new Exception());
    } else {
      if(props.getProperty("isRollingFiles").trim().equals("true")) {
        // The bounds 1..20 and 1..15 are inclusive and match MAXFILESIZE_UPPERBOUND and
        // MAXEDITION_UPPERBOUND. A non-numeric value throws NumberFormatException, not
        // LogException.
        int maxFileSize = Integer.parseInt(props.getProperty("MaxFileSizeInM"));
        if(maxFileSize < 1 || maxFileSize > 20) {
          String errMsg = LogMessages.getFormattedMessage("ERROR.LOGCONFIG_MAXFILESIZE");
          throw new LogException(errMsg, new Exception());
        }
        int maxEdition = Integer.parseInt(props.getProperty("MaxEdition"));
        if(maxEdition < 1 || maxEdition > 15) {
          String errMsg = LogMessages.getFormattedMessage("ERROR.LOGCONFIG_MAXEDITION");
          throw new LogException(errMsg, new Exception());
        }
      }
    }
    //check LogInitialLevel
    if(props.getProperty("LogInitialLevel") == null) {
      // An absent or out-of-range level (valid 0..17) is repaired in the caller's Properties
      // rather than rejected, so saveLogConfig writes 6.
      props.setProperty("LogInitialLevel", Integer.toString(6));
      System.out.println("Don't find the logLevel in the logger configuration, set it to default value.");
    } else {
      int logLevel = Integer.parseInt(props.getProperty("LogInitialLevel"));
      if(logLevel < 0 || logLevel > 17) {
        props.setProperty("LogInitialLevel", Integer.toString(6));
        System.out.println("The logLevel at the logger configuration is invalid, set it to default value.");
      }
    }
    //4. check the log file name
    
    if(props.getProperty("LogFileName") == null) {
      String errMsg = LogMessages.getFormattedMessage("ERROR.LOGCONFIG_LOGFILENAME");
      throw new LogException(errMsg, new Exception());
    }    
    String fileName = props.getProperty("LogFileName");
    DSLogProperties logProps = this.convert2DSLogProps(props);
    // Only verifies: no directory is created, so the log directory or its existing parents must
    // already be writable.
    int checkResult = this.verifyLogFile(fileName, logProps);
    if(checkResult == 1) {
      String errMsg = LogMessages.getFormattedMessage("ERROR.LOGCONFIG_LOGFILENAME_NOTFILE");
      throw new LogException(errMsg, new Exception());
    } else if(checkResult == 2) {
      String errMsg = LogMessages.getFormattedMessage("ERROR.LOGCONFIG_LOGFILENAME_NOTWRITABLE");
      throw new LogException(errMsg, new Exception());
    } else if(checkResult == 3) {
      String errMsg = LogMessages.getFormattedMessage("ERROR.LOGCONFIG_LOGFILENAME_DIR_NOTEXIST");
      throw new LogException(errMsg, new Exception());
    } else if(checkResult == 4) {
      String errMsg = LogMessages.getFormattedMessage("ERROR.LOGCONFIG_LOGFILENAME_DIR_NOTWRITE");
      throw new LogException(errMsg, new Exception());
    } else if(checkResult == 5) {
      String[] args = new String[1];
      args[0] = fileName;
      String errMsg 
        = LogMessages.getFormattedMessage("ERROR."+"LOGCONFIG_LOGFILE_PERMISSION"+args);
      throw new LogException(errMsg, new Exception());
    }
    return true;
  }
  
  /**
   * Check whether the system log properties are correct or not. If they are not correct,
   * reset them as default values.
   * @param logProps
   * @return
   */
  private boolean checkResetSystemLogProps(DSLogProperties logProps) throws LogException {
    // Bad values never cause a throw here. Each one is replaced by the default from
    // genDefaultSystemLogConfig, and the result becomes false. Only the log file step can throw,
    // when getDefaultLogFilePath finds no location.
    boolean result = true;
    //1. check the CompName
    String compName = logProps.getCompName();    
    if(compName == null || compName.length() == 0) {
      System.err.println("The component name can't be empty, set it as default value.");
      logProps.setCompName("COM-SRVS");
      result = false;
    } else if(!compName.equals("COM-SRVS")) {
      System.err.println("The component name, " + compName
               + " is not correct, re-set it as default value.");
      logProps.setCompName("COM-SRVS");
      result = false;
    }
    //2. check the SubcompName
    String subCompName = logProps.getSubcompName();
    if(subCompName == null || subCompName.length() == 0) {
      System.err.println("The sub-component name can't be empty, set it as default value.");
      logProps.setSubcompName("SYS-LOG"); 
      result = false;
    } else if(!subCompName.equals("SYS-LOG")) {
      System.err.println("The sub-component name, " + subCompName
             +" is not correct, re-set it as default value.");
      logProps.setSubcompName("SYS-LOG");
      result = false;
    }
    //3. check the handler.
    if(logProps.isConsoleHandler() || !logProps.isFileHandler()) {
      System.err.println("The System logger must be file handler, not consoler handler.");
      logProps.setConsoleHandler(false);
      logProps.setFileHandler(true);
      result = false;
    }
    //4. check the rolling files.
    if(logProps.isRollingFiles()) {
      // Checked only when rolling is on, with an inclusive range of 1..20. An out-of-range size is
      // reset to 15 and an out-of-range edition to 1.
      if(logProps.getMaxFileSizeInM() < 1 || logProps.getMaxFileSizeInM() > MAXFILESIZE_UPPERBOUND) {
        System.err.println ("The maximal file size must be greater than 1 and less than " + MAXFILESIZE_UPPERBOUND);
        logProps.setMaxFileSizeInM(15);
        result = false;
      }
      if(logProps.getMaxEdition() < 1 || logProps.getMaxEdition() > MAXEDITION_UPPERBOUND) {
        System.err.println("The maximal edition number must be greater than 1 and less than " + MAXEDITION_UPPERBOUND + ".");
        logProps.setMaxEdition(1);
        result = false;
      }
    }
    //5. check the format type.
    if(logProps.getLogFormatType() != DSLogProperties.Default_DSLogFormatType) {
      System.err.println("The system logger would be in TEXT format.");
      logProps.setLogFormatType(DSLogProperties.Default_DSLogFormatType);
      result = false;
    }
    //6. check the logger name.
    String loggerName = logProps.getLoggerName();
    if(loggerName == null || loggerName.length() == 0) {
      System.err.println("The logger name can't be empty, set it as default value.");
      logProps.setLoggerName("DS-SYS-LOG");
      result = false;
    } else if(!loggerName.equals("DS-SYS-LOG")) {
      System.err.println("The logger name " + loggerName
               + " is not correct, re-set it to default value");
      logProps.setLoggerName("DS-SYS-LOG");
      result = false;
    }
    //7. verify the file name
    String logFileName = logProps.getLogFileName();
    if(logFileName == null || logFileName.length() == 0) {
      logFileName = getDefaultLogFilePath(Caller_DSLoggerManager, logProps);
      logProps.setLogFileName(logFileName);
      System.err.println("The log file name can't be empty, set it as default value, " + logFileName);
      result = false;
    } else {      
      //Test the correctness of logFileName.
      int checkResult = creationLogFile(logFileName, logProps);
      if(checkResult != 0) {
        String newLogFileName = getDefaultLogFilePath(Caller_DSLoggerManager, logProps);
        logProps.setLogFileName(newLogFileName);
        System.err.println("The log file name, " +logFileName+ " is invalid, re-set it to " + newLogFileName);
        result = false;
      }
    }
    return result;
  }
 
  /**
   * Check a log file location, creating the directory of the log file if needed.
   * The admin must make sure the caller of this function can access and create the directory.
   * @param logLocation
   * @return 0: success 1: the file exists, but is a directory. 2: can't write into the file. 3: the directory is not available.
   */
  private int creationLogFile(String logLocation, DSLogProperties logProp) {
    //intercept the directory path
    //the file separator under windows could be "\" or "/", and the file separator in Unix platform is "/"
    int start = logLocation.lastIndexOf(UNIX_PATH_SEPARATOR);
    if(start == -1)
      start = logLocation.lastIndexOf(File.separator);
    // A bare file name leaves logDir empty. createPublicDirectory then finds no segments and
    // reports success, so the file resolves against the working directory.
    String logDir = "";
    if(start != -1) {
      logDir = logLocation.substring(0, start);
    }
    //check the directory of the log file.
    boolean success = createPublicDirectory(logDir);
    if(!success) {
      System.err.println("The directory, " + logDir + ", for the log file is not available.");
      return 3;
    }
    //check the file.
    ArrayList<String> logFileLists = getLogFileList(logLocation, logProp);
    Iterator iter = logFileLists.iterator();
    while(iter.hasNext()) {
      String logFileLocation = (String)iter.next();
      File logFile = new File(logFileLocation);
      int result = 0;
      if(logFile.exists()) {
        result = this.testExistFile(logFile, logFileLocation);
      }
      if(result != 0)
        return result;
    }
    return 0;
  }
  
  
  /**
   * Verify the validation of a log file.
   * @param logLocation
   * @return 0: success 1: the file exists, but is a directory. 2: can't write into the file. 3: the directory is not available. 4: the directory is not writable.
   */
  private int verifyLogFile(String logLocation, DSLogProperties logProps) {
    //intercept the directory path
    int start = logLocation.lastIndexOf(UNIX_PATH_SEPARATOR);
    if(start == -1)
      start = logLocation.lastIndexOf(File.separator);
    String logDir = "";
    if(start != -1) {
      logDir = logLocation.substring(0, start);
    }
    // Nothing is created here. Codes 3 and 4 from verifyDirectory are returned as they are.
    int result = verifyDirectory(logDir);
    if(result != 0)
      return result;
    //check the file.
    ArrayList<String> logFileLists = getLogFileList(logLocation, logProps);
    Iterator iter = logFileLists.iterator();
    while(iter.hasNext()) {
      String logFileLocation = (String)iter.next();
      File logFile = new File(logFileLocation);
      result = 0;
      if(logFile.exists()) {
        result = this.testExistFile(logFile, logFileLocation);
      }
      if(result != 0)
        return result;
    }
    return 0;
  }
  
  /**
   * Test whether a file is correct or not.
   * @param file
   * @param fileName
   * @return 0: success; 1: it's a directory instead; 2. non-authorized to write the file.
   */
  public int testExistFile(File file, String fileName) {
    // The directory test comes first, so a directory yields 1 even when it is also not writable.
    if(file.isDirectory()) {
      System.err.println(fileName + " is not a file, but an existing directory.");
      return 1;
    }
    if(!file.canWrite()) {
      System.err.println(fileName+" is not a writable file.");
      return 2;
    }
    return 0;
  }
  
  /**
   * check whether the given log configuration properties are correct or not.
   * @param props
   * @return true: the configuration info is correct
   * @throws LogException if the configuration info is not correct
   */
  private boolean checkLogProps(Properties props) throws LogException {
    //1. check CompName.
    if(props.getProperty("CompName") == null) {
      String errMsg = LogMessages.getFormattedMessage("ERROR.LOGCONFIG_COMPNAME");
      throw new LogException(errMsg, new Exception());
    }
    //2. Check SubcompName
    if(props.getProperty("SubcompName") == null) {
      String errMsg = LogMessages.getFormattedMessage("ERROR.LOGCONFIG_SUBCOMPNAME");
      throw new LogException(errMsg, new Exception());
    }
    //3 check the handler. 
    int handlerCheck = 0;
    // Exactly one handler must be chosen. Console false with file true gives 1; console true with
    // file false gives 2; both on, both off, or any other text is rejected.
    if(props.getProperty("isConsoleHandler").trim().equals("false")
        && props.getProperty("isFileHandler").trim().equals("true"))
      handlerCheck = 1;
    if(props.getProperty("isConsoleHandler").trim().equals("true")
            && props.getProperty("isFileHandler").trim().equals("false"))
      handlerCheck = 2;
    if(handlerCheck == 0) {
      String errMsg = LogMessages.getFormattedMessage("ERROR.LOGCONFIG_HANDLER");
      throw new LogException(errMsg, new Exception());
    } else if(handlerCheck == 1) {
      // Only file-handler configurations need LogFileName. Rolling sizes have a lower bound of 1
      // here but no upper bound, unlike the system checks.
      if(props.getProperty("LogFileName") == null) {
        String errMsg = LogMessages.getFormattedMessage("ERROR.LOGCONFIG_LOGFILENAME");
        throw new LogException(errMsg, new Exception());
      }
      if(props.getProperty("isRollingFiles") != null)
        if(props.getProperty("isRollingFiles").trim().equals("true")) {
          if(Integer.parseInt(props.getProperty("MaxFileSizeInM")) < 1) {
            String errMsg = LogMessages.getFormattedMessage("ERROR.LOGCONFIG_MAXFILESIZE");
            throw new LogException(errMsg, new Exception());
          }
          if(Integer.parseInt(props.getProperty("MaxEdition")) < 1) {
            String errMsg = LogMessages.getFormattedMessage("ERROR.LOGCONFIG_MAXEDITION");
            throw new LogException(errMsg, new Exception());
          }
        }
    }
    return true;
  }
  
  /**
   * Save the log configuration info into one configuration file. It first verifies the correctness of
   * the configuration info. If all of them are valid, store them in a property file; other wise, throws
   * LogException.
   * @param fileName
   * @param syslogProps
   * @throws LogException - throws LogException if the configuration info is not correct or it can't store the configuration info.
   */
  public synchronized String saveLogConfig(String fileName, LogConfig syslogProps, boolean isSystem, int caller) throws LogException {
    if(syslogProps == null) {
      String errMsg = LogMessages.getFormattedMessage("ERROR.SAVE_NO_LOGCONFIG");
      throw new LogException(errMsg, new Exception());
    }
    if(LogConfigAdapter.configFileLoc == null) {
      String errMsg = LogMessages.getFormattedMessage("ERROR.NO_LOG_CONFIG_FILE");
      throw new LogException(errMsg, new Exception());
    }       
    Properties logProps = this.convert2LogProps(syslogProps.getLogProps());
    boolean legal = false;
    // The system check may rewrite LogInitialLevel in these Properties, so the stored file can
    // differ from the LogConfig passed in.
    if(isSystem)
      legal = checkSystemLogProps(logProps);
    else
      legal = checkLogProps(logProps);
    if(legal) {
      if(syslogProps.getModifyUser() != null) {
        logProps.setProperty("LastModifyUser", syslogProps.getModifyUser());
      } else {
        // Falls back to "DSUser" when user.name is unset.
        String user = System.getProperty("user.name", "DSUser");
        if(user == null)
          user = "DSUser";
        logProps.setProperty("LastModifyUser", user);
      }      
      String configFilePath = LogConfigAdapter.configFileLoc + fileName;
      File cfgFile = null;
      FileOutputStream fstream = null;
      try {
        fstream = new FileOutputStream(configFilePath);
        logProps.store(fstream, "");  
        //change the access model of the file:
        cfgFile = new File(configFilePath);
        try {
          if(File.separator.equals(UNIX_PATH_SEPARATOR)) {
            //user_model/group_model/public_model, 6: r && w
            String[] cmd = {"chmod", "666", configFilePath};
            Runtime rt = Runtime.getRuntime();
            rt.exec(cmd);
          }
        } catch(Exception e) {
          System.err.println("The file, " + configFilePath +", may not be accessed by other users." +
              " Please change the file permission manually.");
          System.err.println("Error: " + e.getLocalizedMessage());
        }
      } catch(Exception e) {
        String[] args = new String[1]; 
        args[0] = configFilePath;
        String errMsg = LogMessages.getFormattedMessage("ERROR.SAVE_LOGCONFIG_FAIL", args);
        throw new LogException(errMsg, e);
      } finally {
        if(fstream != null) {
          try {
            fstream.close();
          } catch(Exception e) {
            System.out.println("Can't close the file output stream.");
          }
        }
      }
      // Read after finally has closed the stream, so the time matches the written file. cfgFile is
      // always set by this point, because any failure in the try has already thrown.
      long time = cfgFile.lastModified();
      syslogProps.setModifyTime(time);
      return configFilePath;
    } else {
      return null;
    }    
  }
 
  /**
   * Create the given directory if it doesn't exist. Return true if the directory exists or was created
   * and is writable, otherwise return false.
   * @param dirPath
   * @return
   */
  public boolean createPublicDirectory(String dirPath) {
    String[] segments = (String[])null;
    if(dirPath == null) {
      System.out.println("The directory path is empty.");
      return false;
    }
    //intercept the path
    File dir = new File(dirPath);
    // An existing path is accepted only if it is a writable directory; nothing is created or
    // chmod-ed in that case.
    if(dir.exists()) {
      if(!dir.isDirectory())
        return false;
      if(!dir.canWrite())
        return false;
      return true;
    }
    try {
      IPath path = new Path(dirPath);
      segments = path.segments();
    } catch(Exception e) {
      String aname = new String(dirPath);
      if(!File.separator.equals(UNIX_PATH_SEPARATOR))
        aname.replaceAll(File.separator, UNIX_PATH_SEPARATOR);
      segments = aname.split(UNIX_PATH_SEPARATOR);
    }
    if(segments != null) {
      String head = null;
      String loc = ""; 

      File newfile = null;
      int maxlen = segments.length;
      try {
        // On Unix the path is rebuilt from the root one segment at a time, e.g. "/tmp/Syslog/"
        // checks "/tmp" and then creates "/tmp/Syslog". Every existing ancestor must be writable,
        // so a path under a read-only parent fails even if the deeper directory could be created.
        if(File.separator.equals(UNIX_PATH_SEPARATOR)) {
          for(int i=0; i<maxlen; i++) {
            loc += File.separator;
            loc += segments[i];
            newfile = new File(loc);
            if(!newfile.exists()) {
              //Create the directory
              boolean success = newfile.mkdir();
              if(!success) {
                System.out.println("Can't create the directory, " + loc);
                return false;
              } else {
                //add the read, execute and write access of the directory.
                //user_model/group_model/public_model, 7: r && w && x
                String[] cmd = {"chmod", "777", loc};
                Runtime rt = Runtime.getRuntime();
                try {
                  rt.exec(cmd);
                } catch(IOException e) {
                  System.out.println("Can not change the access permision of " + loc);
                  System.out.println("Error: " + e.getLocalizedMessage());
                }
              }
            } else {
              //Check whether it's a directory and it's writable.
              if(!newfile.isDirectory())
                return false;
              if(!newfile.canWrite())
                return false;      
            }      
          }
          return true;
        } else {
          //intercept the path
          int start = dirPath.indexOf(File.separator);
          if(start==-1)
            start = dirPath.indexOf(UNIX_PATH_SEPARATOR);
          if(start != -1) {
            head = dirPath.substring(0, start);
            loc = head;
          }
          for(int i=0; i<maxlen; i++) {
            loc += File.separator;
            loc += segments[i];
            newfile = new File(loc);
            if(!newfile.exists()) {
              //Create the directory
              boolean success = newfile.mkdir();
              if(!success) {
                System.out.println("Can't create the directory, " + loc);
                return false;
              }
            } else {
              //Check whether it's a directory and it's writable.
              if(!newfile.isDirectory())
                return false;
              if(!newfile.canWrite())
                return false;      
            }      
          }
          return true; 
        }
      } catch(Exception ex) {
        System.out.println("Can't create the direcotry.");
        System.out.println("Error: " + ex.getLocalizedMessage());
        return false;
      }
    }
    // Reached only if segments is null, which is treated as success.
    return true;
  }
    
  /**
   * Properties rejects null values, so the log file name, component names, logger name and format
   * type must all be set. Otherwise a NullPointerException escapes saveLogConfig.
   */
  public Properties convert2LogProps(DSLogProperties DSlogProps) {
    Properties logProps = new Properties();
    logProps.setProperty("LogFileName", DSlogProps.getLogFileName());
    int level = DSlogProps.getInitialLevel();
    logProps.setProperty("LogInitialLevel", String.valueOf(level));
    logProps.setProperty("CompName", DSlogProps.getCompName());
    logProps.setProperty("SubcompName", DSlogProps.getSubcompName());
    logProps.setProperty("SubcompSuffix", DSlogProps.getSubcompSuffix());
    logProps.setProperty("loggerName", DSlogProps.getLoggerName());
    int maxFileSize = DSlogProps.getMaxFileSizeInM();
    logProps.setProperty("MaxFileSizeInM", String.valueOf(maxFileSize));
    int maxEdition = DSlogProps.getMaxEdition();
    logProps.setProperty("MaxEdition", String.valueOf(maxEdition));
    logProps.setProperty("DSLogFormatType", DSlogProps.getLogFormatType().toString());
    logProps.setProperty("isFileHandler", String.valueOf(DSlogProps.isFileHandler()));
    logProps.setProperty("isFileAppend", String.valueOf(DSlogProps.isFileAppend()));
    logProps.setProperty("isConsoleHandler", String.valueOf(DSlogProps.isConsoleHandler()));
    logProps.setProperty("isRollingFiles", String.valueOf(DSlogProps.isRollingFiles()));
    return logProps;
  }
  
  /**
   * Convert a log properties instance to a DSLogProperties instance
   * @param properties
   * @return
   */
  public DSLogProperties convert2DSLogProps(Properties properties) {
    // Missing required keys are only reported on stderr. A numeric key that is not an integer
    // throws NumberFormatException. Fields with no key keep the defaults of DSLogPropertiesImpl.
    DSLogProperties logProps = new DSLogPropertiesImpl();
    String prop = null;
    prop = properties.getProperty("LogFileName");
    if(prop != null){
      logProps.setLogFileName(prop);
    }
    else {
      System.err.println("The configuration file doesn't include log file name");
    }
    prop = properties.getProperty("LogInitialLevel");
    if(prop != null) {
      int level = Integer.parseInt(prop);
      logProps.setInitialLogLevel(level);
    }
    prop = properties.getProperty("CompName");
    if(prop != null)
      logProps.setCompName(prop);
    else
      System.err.println("The configuration file doesn't include component name");
    prop = properties.getProperty("SubcompName");
    if(prop != null)
      logProps.setSubcompName(prop);
    else
      System.err.println("The configuration file doesn't include sub-component name");
    
    prop = properties.getProperty("SubcompSuffix");
    if(prop!=null)
      logProps.setSubcompSuffix(prop);
    prop = properties.getProperty("loggerName");
    if(prop != null)
      logProps.setLoggerName(prop);
    else
      System.err.println("The configuration file doesn't include logger name");
    // Matched case-insensitively. Any other text becomes TEXT, while an absent key leaves the
    // default in place.
    prop = properties.getProperty("DSLogFormatType");
    if(prop != null) {
      if(prop.equalsIgnoreCase("HTML")) {
        logProps.setLogFormatType(DSLogFormatType.HTML);
      } else if(prop.equalsIgnoreCase("XML")) {
        logProps.setLogFormatType(DSLogFormatType.XML);
      } else if(prop.equalsIgnoreCase("TEXT")) {
        logProps.setLogFormatType(DSLogFormatType.TEXT);
      } else {
        System.err.println("The log format type is not recognized.");
        System.err.println("Set the log format type as TEXT.");
        logProps.setLogFormatType(DSLogFormatType.TEXT);
      }
    }
    prop = properties.getProperty("isFileHandler");
    // A missing isFileHandler counts as true, and a missing isConsoleHandler counts as false in
    // the check below, so a file without handler keys still yields a file-handler setup.
    boolean isFileHandler = true;
    if(prop != null) 
      isFileHandler = Boolean.parseBoolean(prop); 
    logProps.setFileHandler(isFileHandler);
    prop = properties.getProperty("isFileAppend");
    if(prop != null) {
      boolean isFileAppend = Boolean.parseBoolean(prop);
      logProps.setFileAppend(isFileAppend);
    }   
    prop = properties.getProperty("isConsoleHandler");
    boolean isConsoleHandler = false;
    if(prop != null) {
      isConsoleHandler = Boolean.parseBoolean(prop);
      logProps.setConsoleHandler(isConsoleHandler);
    }
    if(!isConsoleHandler && !isFileHandler)
      System.err.println("Either console handler or file handler");
    prop = properties.getProperty("isRollingFiles");
    if(prop != null) {
      boolean rollingFiles = Boolean.parseBoolean(prop); 
      logProps.setRollingFiles(rollingFiles);
      // MaxFileSizeInM and MaxEdition are read only when the value is exactly "true".
      // Boolean.parseBoolean above accepts any case.
      if(prop.equals("true")) {
        prop = properties.getProperty("MaxFileSizeInM");
        if(prop != null) {
          int maxFileSize = Integer.parseInt(prop);
          logProps.setMaxFileSizeInM(maxFileSize);
        } else {
          System.err.println("The configuration file doesn't include maximal file size");
        }    
        prop = properties.getProperty("MaxEdition");
        if(prop != null) {
          int maxEdition = Integer.parseInt(prop);
          logProps.setMaxEdition(maxEdition);
        } else {
          System.err.println("The configuration file doesn't include maxiaml edition");
        }
      }
    }
    return logProps; 
  }
  
  /**
   * Return the file list svaing log content fro a specified log file name. If the rolling files enable is false, the list only contain
   * the log file name. If the rolling files enable is true, then the list contains the maxEdition files.
   * Each log file is followed by its lock file.
   * @param logFileName
   * @param logProps
   * @return
   */
  public ArrayList<String> getLogFileList(String logFileName, DSLogProperties logProps) {
    ArrayList<String> logFileList = null;
    if(logFileName != null) {
      logFileList = new ArrayList<String>();
      // With rolling and MaxEdition 3, "a.log" gives a.log.0, a.log.0.lck, a.log.1, a.log.1.lck,
      // a.log.2 and a.log.2.lck. Without rolling it gives a.log and a.log.lck. An edition of 0 or
      // less gives an empty list, so callers check nothing.
      int count = 1;  
      if(logProps.isRollingFiles())
        count = logProps.getMaxEdition();
      boolean lockFile = true;
      if(count == 1) {
        logFileList.add(logFileName);
        if(lockFile) {
          String lckFileName = logFileName+LOCK_FILE_EXTENSION;
          logFileList.add(lckFileName);
        }
        return logFileList;
      }
      for(int i=0;i<count;i++) {
        String extendedLogFileName = logFileName + "." + new Integer(i).toString();
        logFileList.add(extendedLogFileName);
        if(lockFile) {
          String lckFileName = extendedLogFileName+LOCK_FILE_EXTENSION;
          logFileList.add(lckFileName);
        }        
      }
      return logFileList;
    }
    // A null name returns null, not an empty list.
    return null;
  }
  
  /**
   * Create a file at the specified location. The file has a public writable access perssion.
   * @param fileLoc 
   * @return the file instance. If the file doesn't exist, it will create a new one. If the file exists, it will check
   * whether the file is writable or not, and it will make sure the access permission of the file is public writable.
   * @throws Exception - throws the exception if it can't create a new file when the file doesn't exist.
   */
  public File createPublicFile(String fileLoc) throws Exception {
    boolean makeNewFile = true;
    String errMsg = null;
    File file = new File(fileLoc);
    boolean success = true;
    if(file.exists()) {
      makeNewFile  = false;
    }
    if(makeNewFile) {
      success = file.createNewFile();
      if(!success)
        errMsg = "Can't create the file " + fileLoc;
    } else {
      // Both checks run. For a directory that is also read-only, the write message is the one
      // reported.
      if(file.isDirectory()) {
        success = false;
        errMsg = "The file " + fileLoc + ", is a directory instead.";
      }
      if(!file.canWrite()) {
        success = false;
        errMsg = "The file " + fileLoc + ", can't be written.";
      }
    }
    //set the public access perssion
    try { 
      // Runs only on Unix and only when the file was created or accepted. The chmod process is not
      // awaited.
      if(success && File.separator.equals(UNIX_PATH_SEPARATOR)){
        //user_model/group_model/public_model, 6: r && w
        String[] cmd = {"chmod", "666", fileLoc};
        Runtime rt = Runtime.getRuntime();
        rt.exec(cmd);
      }
    } catch(Exception e) {
      System.err.println("The file, " + fileLoc +", may not be accessed by other users." +
          " Please change the file permission manually.");
      System.err.println("Error: " + e.getLocalizedMessage());
    }
    if(success) 
      return file;
    else
      throw new Exception(errMsg);
  }
  
  /**
   * Check whether the given directory can be read and written. 
   * @param dirPath
   * @return 0: success
   *         3: the directory is not available.
   *         4: the directory is not writable
   */
  public int verifyDirectory(String dirPath) {
    String[] segments = (String[])null;
    // Null gives 3. Empty gives 0, which is the case for a bare file name in the current
    // directory.
    if(dirPath == null) {
      return 3;
    }
    if(dirPath.equals("")) {
      return 0;
    }
    //intercept the path
    File dir = new File(dirPath);
    // An existing path that is not a directory gives 3; one that is not writable gives 4.
    if(dir.exists()) {
      if(!dir.isDirectory())
        return 3;
      if(dir.canWrite())
        return 0;
      else
        return 4;
    }
    try {
      IPath path = new Path(dirPath);
      segments = path.segments();
    } catch(Exception e) {
      String aname = new String(dirPath);
      if(!File.separator.equals(UNIX_PATH_SEPARATOR))
        aname.replaceAll(File.separator, UNIX_PATH_SEPARATOR);
      segments = aname.split(UNIX_PATH_SEPARATOR);
    }
    if(segments != null) {
      int maxlen = segments.length;
      boolean writable = true;
      String head = null;
      String loc = ""; 
      
      // The Windows root prefix is taken the same way as in createPublicDirectory.
      if(!File.separator.equals(UNIX_PATH_SEPARATOR)) {
        //intercept the path
        int start = dirPath.indexOf(File.separator);
        if(start==-1)
          start = dirPath.indexOf(UNIX_PATH_SEPARATOR);
        if(start != -1) {
          head = dirPath.substring(0, start);
          loc = head;
        }
      }
      int level = 0;
      //Walk down the existing parent directories and check that they are writable.
      while(writable && level < maxlen) {
        loc += File.separator;
        loc += segments[level];
        level ++;          
        File parentDir = new File(loc);
        if(!parentDir.exists()) {
          level = maxlen;
          continue;
        }
        if(!parentDir.isDirectory()) {
          writable = false;
        }
        if(!parentDir.canWrite()) {
          writable = false;  
        }
      }      
      if(!writable)
        return 3; 
    }
    return 0;
  }
}

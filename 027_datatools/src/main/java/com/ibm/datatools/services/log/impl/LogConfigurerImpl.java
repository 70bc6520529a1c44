package com.ibm.datatools.services.log.impl;

import com.ibm.datatools.services.log.DSLogProperties;
import com.ibm.datatools.services.log.DSLoggerManager;
import com.ibm.datatools.services.log.LogException;
import com.ibm.datatools.services.log.LogMessages;
import com.ibm.datatools.services.log.LoggerManagerService;
import com.ibm.datatools.services.log.configurer.LogConfig;
import com.ibm.datatools.services.log.configurer.LogConfigurer;

import java.util.Properties;

/**
 * This class implements the LogConfigurer interface. It uses another class named
 * LogConfigAdapter to get the configuration file location and to load, save,
 * check and generate the system log configuration.<br><br>
 */
public class LogConfigurerImpl implements LogConfigurer {

	private String serviceName = null;
	private String configURL = null;
	public static final String DEFAULT_SYSTEM_LOGGER_PREFIX = "System";
	private DSLoggerManager loggerManager = null;
	private LogConfigAdapter logConfigAdapter = new LogConfigAdapter();
	private String PropertiesFileLoc = null;
	
	public void setLoggerManagerService(LoggerManagerService loggerManagerService)
	{
		this.loggerManager = loggerManagerService.getDefaultLoggerManager();
	}

	/**
	 * This must run before getPropertiesFileLoc; until then the location is null.
	 */
	public void init() throws LogException
	{
		// Initialize the logConfig adapter
		logConfigAdapter.init();
		
		String logConfigDir = logConfigAdapter.getLogConfigDir();
		if (logConfigDir == null)//validate the location got from the config adapter. If got null, throw an exception
		{			
			String errMsg = LogMessages.getFormattedMessage("ERROR.LOGCONFIG_DIR_EMPTY");
			throw new LogException(errMsg,new Exception());
		}
		
		//set the properties file location with the name of the properties file
		PropertiesFileLoc = logConfigDir+ DEFAULT_SYSTEM_LOGGER_PREFIX + "_log.properties";
	}

	/**
	 * Changing the directory after init does not update PropertiesFileLoc; init has to be run
	 * again.
	 */
	public void setConfigFileDir(String configFileDir) throws LogException
	{
		logConfigAdapter.setLogConfigDir(configFileDir);
	}
	
	public String getConfigFileDir()
	{
		return logConfigAdapter.getLogConfigDir();
	}
	
	public String getPropertiesFileLoc()
	{
		return PropertiesFileLoc;
	}
	
	public LogConfig loadSystemLogConfig() throws LogException
	{
		String fileName = DEFAULT_SYSTEM_LOGGER_PREFIX +"_log.properties";
		// The file name is fixed to the System prefix and must match the name built in init.
		return logConfigAdapter.loadLogConfig(fileName,true,2); //loads the configuration file from the file system
	}

	public String saveSystemLogConfig(LogConfig syslogProps) throws LogException
	{	
		String fileName = DEFAULT_SYSTEM_LOGGER_PREFIX +"_log.properties";
		return logConfigAdapter.saveLogConfig(fileName,syslogProps,true,2);
	}
	
	public boolean checkSystemLogCfg(LogConfig sysCfg) throws LogException {
		
		//gets the log properties from the LogConfig	
		DSLogProperties dslog = sysCfg.getLogProps();
		
		//converts the DSLogProperties to Properties
		Properties logProps = logConfigAdapter.convert2LogProps(dslog);
		
		// The configuration is first converted to plain Properties, so the check only sees what
		// that conversion carries over.
		boolean checkResult = logConfigAdapter.checkSystemLogProps(logProps);	
		
		return checkResult;
	}

	public LogConfig genDefaultSystemLogCfg() throws LogException
	{
		return logConfigAdapter.genDefaultSystemLogConfig(2);
	}

	/**
	 * Throws NullPointerException if setLoggerManagerService has not been called first.
	 */
	public LogConfig getCurrentSystemLogCfg() { 
		LogConfig logCfg = loggerManager.getSystemLogConfig();
		return logCfg;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getConfigURL() {
		return configURL;
	}

	public void setConfigURL(String configURL) {
		this.configURL = configURL;
	}

	
}

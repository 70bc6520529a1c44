package com.ibm.datatools.services.log.configurer;

import com.ibm.datatools.services.log.LogException;

/**
 * This interface defines methods to load/save logging properties.
 *  
 */
public interface LogConfigurer {

	/**
	 * Load from the configuration.
	 * 
	 */
	public LogConfig loadSystemLogConfig() throws LogException;

	/**
	 * Save the configuration.
	 *  
	 */
	public String saveSystemLogConfig(LogConfig logConfig)
			throws LogException;

	/**
	 * Check the logging properties.
	 *  
	 */
	public boolean checkSystemLogCfg(LogConfig logConfig) throws LogException;

	/**
	 * create the default configuration properties.
	 */
	public LogConfig genDefaultSystemLogCfg() throws LogException;

	/**
	 * @return Returns a copy of the current System Logging Configuration
	 */
	public LogConfig getCurrentSystemLogCfg();

	/**
	 * Return Log cfg locations that may be Label name or filename
	 * 
	 * @return the log configuration location
	 */
	public String getPropertiesFileLoc();
	
	/**
	 * @return the String name of the underlying LOG.Service implementation
	 */
	public String getServiceName();
	
	/**
	 * @return the URL or a String message indicating the source config
	 */
	public String getConfigURL();
}

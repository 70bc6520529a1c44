package com.ibm.datatools.services.log;

/**
 * Interface of Logger Service
 *  
 */
public interface ILoggerManagerService {

	/**
	 * Fully Initialize
	 */
	public void init() throws LogException;

	/**
	 * retrive the Default LoggerManager implementation
	 */
	public DSLoggerManager getDefaultLoggerManager();
}

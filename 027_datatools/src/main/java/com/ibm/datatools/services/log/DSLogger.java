package com.ibm.datatools.services.log;

/**
 * General Logger Service definition.
 *  
 */
public interface DSLogger extends ILogger {

	/**
	 * returns log properties
	 * 
	 * @return the log properties
	 */
	public DSLogProperties getLogProperties();

	/**
	 * Return the log name.
	 * 
	 * @return the log name
	 */
	public String getLogName();

	/**
	 * Declared separately from the close() inherited from ILogger.
	 */
	public void closeLogger();

}

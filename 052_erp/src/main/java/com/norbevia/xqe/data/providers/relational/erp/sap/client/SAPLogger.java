/*
 * Logging contract for the SAP client with debug, info and error levels; isDebug reports whether
 * debug output is on.
 */
package com.norbevia.xqe.data.providers.relational.erp.sap.client;

public interface SAPLogger
{		
	public boolean isDebug();

	public void debug(Object message, Throwable t);

	public void debug(Object message);

	public void info(Object message, Throwable t);
	
	public void info(Object message);
	
	public void error(String message);
	
	public void error(String message, Throwable t);

}

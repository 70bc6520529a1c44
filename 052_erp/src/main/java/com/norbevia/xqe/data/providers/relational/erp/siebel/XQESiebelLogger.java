/*
 * Adapts the Siebel Logger interface to ERPLog: debug calls go to the TRACE level, info calls to
 * INFO, and every log overload to ERROR. The stored class name is only returned by getClassName
 * and is not added to messages.
 */
package com.norbevia.xqe.data.providers.relational.erp.siebel;

import com.norbevia.cdms.ds.logger.Logger;
import com.norbevia.xqe.data.providers.relational.erp.ERPLog;
import com.norbevia.xqe.trace.LogLevel;

public class XQESiebelLogger implements Logger 
{
	String className = null;
	public XQESiebelLogger(String clsName)
	{
		this.className = clsName;
	}
	
	public boolean isDebug() 
	{
		return ERPLog.getLogger().isOn(LogLevel.TRACE);
	}

	public boolean isInfo() 
	{
		return ERPLog.getLogger().isOn(LogLevel.INFO);
	}

	public void info(String logMsg) 
	{
		// This checks INFO on the default ERPLog logger, whereas the overload taking a Throwable
		// logs through the INFO-level logger with no check.
		if (ERPLog.getLogger().isOn(LogLevel.INFO))
		{
			ERPLog.getLogger().log(logMsg);
		}             
		
	}

	public void info(String errorMsg, Throwable t) 
	{
		ERPLog.getLogger(LogLevel.INFO).log(errorMsg, t);
		
	}

	public void debug(String logMsg) 
	{
		// Both debug overloads write only when the TRACE logger is on, matching isDebug.
		if (ERPLog.getLogger(LogLevel.TRACE).isOn())
		{
			ERPLog.getLogger(LogLevel.TRACE).log(logMsg);
		}
		
	}

	public void debug(String errorMsg, Throwable t) 
	{
		if (ERPLog.getLogger(LogLevel.TRACE).isOn())
		{
			ERPLog.getLogger(LogLevel.TRACE).log(errorMsg, t);
		}
		
	}

	public void log(String logMsg) 
	{
		// The log overloads write at ERROR level with no level check.
		ERPLog.getLogger(LogLevel.ERROR).log(logMsg);
	}

	public void log(Throwable t) 
	{
		ERPLog.getLogger(LogLevel.ERROR).log(t);
	}

	public void log(String errorMsg, Throwable t) 
	{
		ERPLog.getLogger(LogLevel.ERROR).log(errorMsg, t);		
	}

	public String getClassName() 
	{
		return this.className;
	}	
}

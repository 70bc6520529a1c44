/*
 * Adapts SAP client logging calls onto the ERPLog loggers and prefixes every message with "SAPECC:
 * <short class name> - ". Both debug calls go to the TRACE logger and first check isOn, so no
 * message is built when tracing is off. Both error calls write at ERROR level with no check. Both
 * info calls use the default logger returned by ERPLog.getLogger().
 */
package com.norbevia.xqe.data.providers.relational.erp.sap;

import com.norbevia.xqe.data.providers.relational.erp.ERPLog;
import com.norbevia.xqe.data.providers.relational.erp.sap.client.SAPLogger;
import com.norbevia.xqe.trace.LogLevel;

public class XQESAPLogger implements SAPLogger
{

	private String classname = "";
	private static final String SAPECC = "SAPECC";

	/**
	 * Keeps only the text after the last dot, so "a.b.Foo" becomes "Foo". A name with no dot gives
	 * i = 0 and is kept whole, as is a name ending in a dot, where i equals the length. A null
	 * name leaves the empty default.
	 */
	public XQESAPLogger(String cname)
	{
		if(cname != null)
		{
			classname = cname;
			int i = classname.lastIndexOf('.')+1;

			if(i > 0 && i < classname.length())
				classname = classname.substring(i);
		}
		
	}
	
	@Override
	public void debug(Object logMsg)
	{
		if(ERPLog.getLogger(LogLevel.TRACE).isOn())
		{
			ERPLog.getLogger(LogLevel.TRACE).log(getMesage(logMsg));
		}
	}
	
	/**
	 * Builds, for example, "SAPECC: Foo - connected"; a null msg is appended as "null".
	 */
	private String getMesage(Object msg)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(SAPECC).append(": ").append(classname).append(" - ").append(msg);
		return sb.toString();		
	}

	@Override
	public void debug(Object msg, Throwable ex)
	{
		if(ERPLog.getLogger(LogLevel.TRACE).isOn())
		{
			ERPLog.getLogger(LogLevel.TRACE).log(getMesage(msg),ex);
		}
	}

	/**
	 * No isOn check here, so error messages are always formatted and passed on.
	 */
	@Override
	public void error(String msg)
	{
		ERPLog.getLogger(LogLevel.ERROR).log(getMesage(msg));
	}

	@Override
	public void error(String msg, Throwable ex)
	{
		ERPLog.getLogger(LogLevel.ERROR).log(getMesage(msg),ex);
	}

	@Override
	public void info(Object msg)
	{
		if(ERPLog.getLogger().isOn())
		{
			ERPLog.getLogger().log(getMesage(msg));
		}
	}

	@Override
	public void info(Object msg, Throwable ex)
	{
		if(ERPLog.getLogger().isOn())
		{
			ERPLog.getLogger().log(getMesage(msg), ex);
		}
	}

	@Override
	public boolean isDebug()
	{
		return ERPLog.getLogger(LogLevel.TRACE).isOn();
	}

}

/*
 * Hands out the XQE logger for the ERP category, either at a level the caller picks or at the INFO
 * default.
 */
package com.norbevia.xqe.data.providers.relational.erp;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

public class ERPLog {
	/**
	 * Used only by the no-argument getLogger.
	 */
	private static final LogLevel ERP_DEFAULT_LOG_LEVEL = LogLevel.INFO;  
	
	public static XQELogger getLogger() {
		return XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "ERP", ERP_DEFAULT_LOG_LEVEL); 
	}
	
	public static XQELogger getLogger(LogLevel logLevel) {
		return XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "ERP", logLevel); 
	}
}

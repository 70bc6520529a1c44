/*
 * Adapts an XQELogger to the ILogger interface, forwarding level checks and log calls after
 * translating levels between the two enums. A CRITICAL default level on the logger is reported as
 * ERROR, and an unmatched SDK level is forwarded as NONE. raiseError and raiseAssert never return;
 * each throws an XQERuntimeException carrying either a generic execution message key or an
 * internal-error message key.
 */
package com.ibm.norbevia.xqe.resultsdk.wrapper;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELogger;
import com.ibm.norbevia.xqe.resultsdk.ILogger;
import com.ibm.norbevia.xqe.resultsdk.LogLevelEnum;

public class XQELoggerWrapper implements ILogger
{
	private XQELogger mLogger;
	
	public XQELoggerWrapper(XQELogger logger)
	{
		mLogger = logger;
	}

	@Override
	public boolean isOn()
	{
		return mLogger.isOn();
	}

	@Override
	public boolean isOn(LogLevelEnum logLevel)
	{
		return mLogger.isOn(toLogLevel(logLevel));
	}

	@Override
	public void log(String message)
	{
		mLogger.log(message);
	}

	@Override
	public void log(String fileName, String message)
	{
		mLogger.log(fileName, message);
	}

	@Override
	public void log(LogLevelEnum logLevel, String message)
	{
		mLogger.log(toLogLevel(logLevel),message);
	}

	@Override
	public LogLevelEnum getDefaultLogLevel()
	{
		return toLogLevelEnum(mLogger.getDefaultLevel());
	}

	
	private LogLevel toLogLevel(LogLevelEnum logLevelEnum)
	{
		switch (logLevelEnum)
        {
        case TRACE: return LogLevel.TRACE;
        case INFO:  return LogLevel.INFO;
        case WARN:  return LogLevel.WARN;
        case ERROR: return LogLevel.ERROR;
        // Any SDK level not listed above, such as NONE, is forwarded as LogLevel.NONE.
        default:    return LogLevel.NONE;
        }
	}
	
	private LogLevelEnum toLogLevelEnum(LogLevel logLevel)
	{
		switch (logLevel)
		{
		case TRACE:    return LogLevelEnum.TRACE;
		case INFO:     return LogLevelEnum.INFO;
		case WARN:     return LogLevelEnum.WARN;
		case ERROR:    return LogLevelEnum.ERROR;
		// CRITICAL shares the ERROR mapping, so passing a CRITICAL default back through toLogLevel
		// sends plain ERROR rather than CRITICAL.
		case CRITICAL: return LogLevelEnum.ERROR;
		default:       return LogLevelEnum.NONE;
		}	
	}

	@Override
	public void raiseError(String message)
	{
		throw new XQERuntimeException(XQEMessageKeys.EXE_GenericExecutionProblem,message);		
	}

	@Override
	public void raiseAssert(String message)
	{
		throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, message);
	}

}

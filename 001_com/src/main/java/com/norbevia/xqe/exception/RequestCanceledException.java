package com.norbevia.xqe.exception;

import com.norbevia.xqe.trace.LogLevel;

/**
 * This special exception is used to abort operations being executed due to explicit user cancelation requests.
 * 
 */
public class RequestCanceledException extends XQERuntimeException
{
	static final long serialVersionUID=1;
	
	public RequestCanceledException()
	{
		super(XQEMessageKeys.GEN_RequestCancelled);
		// A user cancel is an expected event, so it is logged at INFO and not as an error.
		setLogLevel(LogLevel.INFO);
	}
	
	public RequestCanceledException(Throwable cause)
	{
		super(XQEMessageKeys.GEN_RequestCancelled, cause);
		setLogLevel(LogLevel.INFO);
	}
		
}

/*
 * Abstract runtime exception built from a one-argument message key and its text, with a fault
 * result that subclasses may override.
 */
package com.norbevia.xqe.query.engine;

import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQERuntimeException;

public abstract class UnresolvedParametersException extends XQERuntimeException
{
	private static final long serialVersionUID = 1L;
	
	
public UnresolvedParametersException(IMessageKey.Param1 messageKey, String arg0) {
	super(messageKey, arg0);
}
/**
 * Override to provide the fault result.
 */
public String getResult()
{
    // Empty string rather than null, so callers of the base version can use the result without a
    // null check.
    String sResult = "";
    return sResult;
}
}

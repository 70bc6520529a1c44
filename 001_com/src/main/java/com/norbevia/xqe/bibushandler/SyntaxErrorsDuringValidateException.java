package com.norbevia.xqe.bibushandler;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;

/**
 * Thrown when syntax errors are found while validating a request.
 */
public class SyntaxErrorsDuringValidateException extends XQERuntimeException
{
	private static final long serialVersionUID = 1L;
	
	public SyntaxErrorsDuringValidateException()
	{
		// The message key is fixed, so every instance carries the same message.
		super(XQEMessageKeys.V5_SyntaxError1);
	}
    
}

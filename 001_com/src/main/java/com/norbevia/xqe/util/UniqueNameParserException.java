package com.norbevia.xqe.util;

import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQEException;

/**
 * Exception thrown when a unique name is malformed 
 */
public class UniqueNameParserException extends XQEException
{
	/**
	 * Thrown by UniqueNameParser with a single-argument message key, the argument being the name
	 * or offending character.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor 
	 */
	public UniqueNameParserException(IMessageKey.Param1 messageID, String arg1)
	{
		super(messageID, arg1);
	}	
}

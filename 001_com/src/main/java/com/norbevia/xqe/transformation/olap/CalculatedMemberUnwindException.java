package com.norbevia.xqe.transformation.olap;

import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQEMessage;

/**
 * Represents an exception thrown when CalculatedMemberUnwind cannot handle
 * the query being unwound. 
 */
public class CalculatedMemberUnwindException extends XQEOlapPlanningException 
{
	private static final long serialVersionUID = -1L;

	/**
	 * Passes the one-argument message key and its insert straight up to XQEOlapPlanningException,
	 * which holds the message handling.
	 */
	public CalculatedMemberUnwindException(IMessageKey.Param1 xqeMsg_in,
			String arg0_in) 
	{
		super(xqeMsg_in, arg0_in);
	}

	/**
     * @param cause     - The message of this exception
     */
	public CalculatedMemberUnwindException(XQEMessage cause)
	{
		// Wraps an already built XQEMessage, so no message key or inserts are needed here.
		super (cause);
	}
}

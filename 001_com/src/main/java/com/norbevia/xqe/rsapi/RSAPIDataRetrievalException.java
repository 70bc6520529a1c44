package com.norbevia.xqe.rsapi;

import com.norbevia.xqe.exception.IMessageKey;

/** 
 * RSAPI runtime data retrieval error.
 */
public final class RSAPIDataRetrievalException extends RSAPIRuntimeException 
{
	private static final long serialVersionUID = 1L;
	/**
	 * constructor
	 * 
	 * @param messageKey key of the message to display
	 * @param aCause throwable cause
	 */
	public RSAPIDataRetrievalException (final IMessageKey.Param0 messageKey, final Throwable aCause)
	{
		super(messageKey, aCause);
	}
	
}

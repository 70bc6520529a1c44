/*
 * Thin subclass whose three protected constructors pass straight to the matching TM1BaseException
 * constructors and add no state.
 */
package com.ibm.norbevia.tm1;

public class TM1Exception extends TM1BaseException{
	protected TM1Exception(String message)
	{
		super(message);
	}
	
	protected TM1Exception(String message, ErrorCode errorCode)
	{
		super(message,errorCode);
	}

	protected TM1Exception(String message, String errorCodeName)
	{
		super(message,errorCodeName);
	}
}

package com.norbevia.xqe.data.values;

import com.norbevia.xqe.exception.IMessageKey;

/**
 * Exception for when we try and convert into something we can't handle.
 * 
 */
public class ValueConversionException extends ValueRuntimeException
{

	/** The serial version ID */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 * 
	 * @param messageKey The message key of the exception message.
	 */
	public ValueConversionException(IMessageKey.Param0 messageKey)
	{
		super(messageKey);
	}

	/**
	 * Constructor.
	 * 
	 * @param messageKey The message key of the exception message.
	 * @param arg0 The token for parameter 0.
	 * @param arg1 The token for parameter 1.
	 * @param arg2 The token for parameter 2.
	 */
	public ValueConversionException(IMessageKey.Param3 messageKey, String arg0, String arg1, String arg2)
	{
		super(messageKey, arg0, arg1, arg2);
	}

	/**
	 * Constructor.
	 * 
	 * @param messageKey The message key of the exception message.
	 * @param cause The original cause of the exception.
	 * @param arg0 The token for parameter 0.
	 * @param arg1 The token for parameter 1.
	 * @param arg2 The token for parameter 2.
	 */
	public ValueConversionException(IMessageKey.Param3 messageKey, Throwable cause, String arg0, String arg1, String arg2)
	{
		super(messageKey, cause, arg0, arg1, arg2);
	}

	/**
	 * Constructor.
	 * 
	 * @param messageKey The message key of the exception message.
	 * @param cause The original cause of the exception.
	 * @param arg1 The token for parameter 1.
	 */
	public ValueConversionException(IMessageKey.Param1 messageKey, Throwable cause, String arg1)
	{
		super(messageKey, cause, arg1);
	}

	/**
	 * Constructor.
	 * 
	 * @param messageKey The message key of the exception message.
	 * @param arg1 The token for parameter 1.
	 */
	public ValueConversionException(IMessageKey.Param1 messageKey, String arg1)
	{
		super(messageKey, arg1);
	}

}

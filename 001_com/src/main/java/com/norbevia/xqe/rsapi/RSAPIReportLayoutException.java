/*
 * Signals report layout errors by passing a message key and zero to four arguments to the parent
 * class, with the key's ParamN type matching the number of arguments.
 */
package com.norbevia.xqe.rsapi;

import com.norbevia.xqe.exception.IMessageKey;

/**
 * Exception for RSAPI report layout errors.
 */
public final class RSAPIReportLayoutException extends RSAPIRuntimeException
{

	/**
	 * Pinned so serialized instances stay compatible while the class shape is unchanged.
	 */
	private static final long serialVersionUID = 1L;

	public RSAPIReportLayoutException(IMessageKey.Param0 xqeMessageKey)
	{
		super(xqeMessageKey);
	}

	public RSAPIReportLayoutException(IMessageKey.Param1 xqeMessageKey, String parameter0)
	{
		super(xqeMessageKey, parameter0);
	}

	public RSAPIReportLayoutException(IMessageKey.Param2 xqeMessageKey, String parameter0, String parameter1)
	{
		super(xqeMessageKey, parameter0, parameter1);
	}

	/**
	 * The three- and four-argument keys take any Object, while the one- and two-argument forms
	 * accept only strings.
	 */
	public RSAPIReportLayoutException(IMessageKey.Param3 xqeMessageKey, Object parameter0, Object parameter1, Object parameter2)
	{
		super(xqeMessageKey, parameter0, parameter1, parameter2);
	}

	public RSAPIReportLayoutException(IMessageKey.Param4 xqeMessageKey, Object parameter0, Object parameter1, Object parameter2, Object parameter3)
	{
		super(xqeMessageKey, parameter0, parameter1, parameter2, parameter3);
	}
}

/*
 * Runtime exception built from a message key with no parameter or one string parameter, plus an
 * optional cause; each constructor passes its arguments unchanged to XQERuntimeException.
 */
package com.norbevia.xqebifw.cubingservices;

import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQERuntimeException;

public class V5ServerProcessException extends XQERuntimeException
{
	/**
	 * A fixed serialization id keeps serialized instances readable as long as the class layout
	 * stays compatible.
	 */
	private static final long serialVersionUID = -444115251871548743L;


	/**
	 * @param messageKey
	 * @param param0
	 */
	public V5ServerProcessException(IMessageKey.Param1 messageKey,
			String param0)
	{
		super(messageKey, param0);
	}

	/**
	 * @param messageKey
	 */
	public V5ServerProcessException(IMessageKey.Param0 messageKey)
	{
		super(messageKey);
	}

	/**
	 * @param messageKey
	 * @param t
	 * @param param0
	 */
	public V5ServerProcessException(IMessageKey.Param1 messageKey, Throwable t,
			String param0)
	{
		super(messageKey, t, param0);
	}


}

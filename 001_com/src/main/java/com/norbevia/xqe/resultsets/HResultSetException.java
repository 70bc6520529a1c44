/*
 * Runtime exception for the heterogeneous result set; each constructor passes its message key and
 * any arguments unchanged to the XRuntimeException base.
 */
package com.norbevia.xqe.resultsets;

import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.runtree.exception.XRuntimeException;

/**
 * Exception thrown by Heterogeneous result set.
 */
public class HResultSetException extends XRuntimeException
{
    /** Java serialization UID. */
    private static final long serialVersionUID = 1L;

    public HResultSetException(IMessageKey.Param0 pMessageKey)
	{
		super(pMessageKey);
	}

	public HResultSetException(IMessageKey.Param1 pMessageKey, String p1)
	{
		super(pMessageKey, p1);
	}

	/**
	 * Takes Object arguments, unlike the one-argument constructor's String, and passes all three
	 * on in the same order.
	 */
	public HResultSetException(IMessageKey.Param3 pMessageKey, Object p1, Object p2, Object p3)
	{
		super(pMessageKey, p1, p2, p3);
	}
}

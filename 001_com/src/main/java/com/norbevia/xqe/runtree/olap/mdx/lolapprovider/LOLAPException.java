/*
 * Runtime exception built either from a parameterless message key or by wrapping a cause under the
 * generic internal-error key.
 */
package com.norbevia.xqe.runtree.olap.mdx.lolapprovider;

import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;

public class LOLAPException extends XQERuntimeException
{
private static final long serialVersionUID = 1L;

	public LOLAPException(IMessageKey.Param0 messageKey)
	{
		super(messageKey);
	}

	/**
	 * The cause is chained, and arg0 is passed as the message argument.
	 */
	public LOLAPException(Throwable cause, String arg0)
	{
		super(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, cause, arg0);
	}

}

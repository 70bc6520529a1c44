/*
 * Runtime exception for data source errors, built from a message key with no parameter, that key
 * plus a cause, or a one-parameter key with its string argument; each constructor passes straight
 * to XQERuntimeException.
 */
package com.norbevia.xqe.data.providers.filedatasource;

import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQERuntimeException;

public class IGenericDataSourceException extends XQERuntimeException
{
	private static final long serialVersionUID = -428221785874448345L;
	
	public IGenericDataSourceException(IMessageKey.Param0 paramMsg)
	{
		super(paramMsg);
	}

	public IGenericDataSourceException(IMessageKey.Param0 paramMsg, Throwable aCause)
	{
		super(paramMsg, aCause);
	}

	public IGenericDataSourceException(IMessageKey.Param1 paramMsg, String param)
	{
		super(paramMsg, param);
	}

}

/*
 * Exception for the JDBC provider layer, built from a message key with zero to two string
 * arguments and optionally a cause; each constructor hands its arguments unchanged to the matching
 * XQEException constructor.
 */
package com.norbevia.xqe.data.providers.relational.jdbc;

import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQEException;

public class JDBCException extends XQEException {

	private static final long serialVersionUID = 1L;

	public JDBCException(IMessageKey.Param0 message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * The key type (Param0, Param1, Param2) matches the count of string arguments passed alongside
	 * it.
	 */
	public JDBCException(IMessageKey.Param1 messageKey, Throwable aCause, String arg1)
	{
	    super(messageKey, aCause, arg1);
	}

	public JDBCException(IMessageKey.Param0 message) {
		super(message);
	}
	
	public JDBCException(IMessageKey.Param1 message, String arg1) {
		super(message, arg1);
	}
	
	public JDBCException(IMessageKey.Param2 message, String arg1, String arg2) {
		super(message, arg1, arg2);
	}


}

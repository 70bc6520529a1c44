/*
 * Abstract base for configuration errors, passing a message key and cause up to
 * XQERuntimeException.
 */
package com.norbevia.xqe.config;

import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQERuntimeException;

public abstract class ConfigException extends XQERuntimeException {

	private static final long serialVersionUID = -1;
	
	public ConfigException(IMessageKey.Param0 messageKey, Throwable aCause) {
		super (messageKey, aCause);
	}
	
	/**
	 * The Param1 key takes exactly one text argument, arg1, passed through unchanged.
	 */
	public ConfigException(IMessageKey.Param1 messageKey, Throwable aCause, String arg1) {
		super (messageKey, aCause, arg1);
	}
}

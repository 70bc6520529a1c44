/*
 * Abstract base for V5 runtime errors. Each constructor forwards a message key to
 * XQERuntimeException. The key type matches the number of message arguments, up to four, and one
 * form takes a cause instead.
 */
package com.norbevia.xqe.ast.v5;

import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQERuntimeException;

public abstract class V5RuntimeException extends XQERuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * A key with no stated parameter count is passed on with null as the second argument.
	 */
	public V5RuntimeException(IMessageKey key) {
		super(key, null);
	}

	public V5RuntimeException(IMessageKey.Param0 key, Throwable cause) {
		super(key, cause);
	}

	public V5RuntimeException(IMessageKey.Param1 key, String argument0) {
		super(key, argument0);
	}

	public V5RuntimeException(IMessageKey.Param2 key, String argument0, String argument1) {
		super(key, argument0, argument1);
	}

	public V5RuntimeException(IMessageKey.Param3 key, Object argument0, Object argument1,
			Object argument2) {
		super(key, argument0, argument1, argument2);
	}

	public V5RuntimeException(IMessageKey.Param4 key, Object argument0, Object argument1,
			Object argument2, Object argument3) {
		super(key, argument0, argument1, argument2, argument3);
	}
}

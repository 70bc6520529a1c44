/*
 * Defines an exception identified by a message key with no parameter or one string parameter,
 * optionally with a throwable, each constructor handing its arguments unchanged to the matching
 * XQERuntimeException constructor.
 */
package com.norbevia.xqe.cubingservices;

import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQERuntimeException;

public class V5ServerProcessException extends XQERuntimeException {

	public V5ServerProcessException(IMessageKey.Param1 key, String p) {
		super(key, p);
	}

	public V5ServerProcessException(IMessageKey.Param0 key) {
		super(key);
	}

	public V5ServerProcessException(IMessageKey.Param1 key, Throwable t, String p) {
		super(key, t, p);
	}

	private static final long serialVersionUID = -444115251871548743L;

}

/*
 * Wraps a runtime exception as a nag with null message text, so NagCollector never counts it as a
 * duplicate.
 */
package com.norbevia.xqe.query.engine;

import com.norbevia.xqe.exception.XQERuntimeException;

public class NagExceptionWithNorbeviaSQL extends Nag {

	private XQERuntimeException   exception;
	
	public NagExceptionWithNorbeviaSQL(XQERuntimeException xqeRuntimeException) {
		super(NagType.EXCEPTION_NORBEVIA_SQL);
		exception = xqeRuntimeException;
	}
	
	public XQERuntimeException getException() {
		return exception;
	}
}

/*
 * Wraps failures of the XML functions in the engine's runtime exception, either as a message filed
 * under the EXE_XCIError key or around a caught throwable.
 */
package com.norbevia.xqe.function.xml;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;

public class XMLRuntimeException extends XQERuntimeException {
	private static final long serialVersionUID = 1L;

	public XMLRuntimeException(String message) {
		super(XQEMessageKeys.EXE_XCIError, message);
	}

	public XMLRuntimeException(Throwable exception) {
		super(exception);
	}
}

/*
 * Runtime exception for an unusable connection that always carries the CON_InvalidConnection
 * message key, with an optional cause.
 */
package com.ibm.cognos.aurora.qls.query.provider.connection;

import com.ibm.cognos.aurora.qls.exception.QLSMessageKeys;
import com.ibm.cognos.aurora.qls.exception.QLSRuntimeException;

public class InvalidConnectionException extends QLSRuntimeException {
	private static final long serialVersionUID = 1L;

	public InvalidConnectionException() {
		super(QLSMessageKeys.CON_InvalidConnection);
	}

	public InvalidConnectionException(Throwable cause) {
		super(QLSMessageKeys.CON_InvalidConnection, cause);
	}

}

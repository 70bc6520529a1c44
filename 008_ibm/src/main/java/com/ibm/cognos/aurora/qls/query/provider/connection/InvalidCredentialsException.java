/*
 * Runtime exception for rejected credentials that always carries the CON_InvalidCredentials
 * message key, with an optional cause.
 */
package com.ibm.cognos.aurora.qls.query.provider.connection;

import com.ibm.cognos.aurora.qls.exception.QLSMessageKeys;
import com.ibm.cognos.aurora.qls.exception.QLSRuntimeException;

public class InvalidCredentialsException extends QLSRuntimeException {

	private static final long serialVersionUID = 1L;

	public InvalidCredentialsException() {
		super(QLSMessageKeys.CON_InvalidCredentials);
	}

	public InvalidCredentialsException(Throwable cause) {
		super(QLSMessageKeys.CON_InvalidCredentials, cause);
	}
}

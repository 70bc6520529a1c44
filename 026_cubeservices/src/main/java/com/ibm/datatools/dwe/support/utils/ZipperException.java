/*
 * Signals a support archive failure; getExceptionMessage joins the message and the cause's
 * localized text with ": ", or gives the message alone when there is no cause.
 */
package com.ibm.datatools.dwe.support.utils;

/**
 * A support archive could not be written.
 */
public class ZipperException extends Exception {
	private static final long serialVersionUID = 1L;

	public ZipperException(String message, Throwable cause) {
		super(message, cause);
	}

	public String getExceptionMessage() {
		Throwable cause = getCause();
		return cause == null ? getMessage() : getMessage() + ": " + cause.getLocalizedMessage();
	}
}

/*
 * Runtime exception type adding only a serial version identifier.
 */
package com.norbevia.xqe.exception;

/**
 * XQE Exception class
 *
 */
public class XQEAbortGetParametersQueryException extends XQERuntimeException
{
	private static final long serialVersionUID = 1L;

}

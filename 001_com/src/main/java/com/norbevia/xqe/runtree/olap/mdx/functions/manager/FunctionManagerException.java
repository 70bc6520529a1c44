package com.norbevia.xqe.runtree.olap.mdx.functions.manager;

import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;

/**
 * Function-manager failures reuse the interpreter's message-key scheme, so callers catching
 * InterpreterException also catch these.
 */
public class FunctionManagerException extends InterpreterException {

	private static final long serialVersionUID = 1L;

	/**
	 * Create an exception for function manager
	 * @param messageKey
	 */
	public FunctionManagerException(String messageKey) {
		super(messageKey);
	}

	/**
	 * Create an exception with message parameters
	 * @param messageKey
	 * @param errorParams
	 */
	public FunctionManagerException(String messageKey, String[] errorParams) {
		super(messageKey, errorParams);
	}

	/**
	 * Create an exception
	 * @param messageKey
	 * @param errorParams
	 * @param cause
	 */
	public FunctionManagerException(String messageKey, String[] errorParams, Throwable cause) {
		super(messageKey, errorParams, cause);
	}

	/**
	 * Create an exception
	 * @param resourceKey - the key to use to locate the message in the resources
	 * @param cause - the exception we are wrapping
	 */
	public FunctionManagerException(String resourceKey, Throwable cause) {
		super(resourceKey, cause);
	}
}

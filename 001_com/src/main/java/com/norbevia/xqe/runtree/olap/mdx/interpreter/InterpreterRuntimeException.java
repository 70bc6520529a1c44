/*
 * Unchecked counterpart of InterpreterException: each constructor hands its message, optional
 * argument array and cause straight to ChainedRuntimeException, and no numeric code is stored.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.runtree.olap.mdx.util.ChainedRuntimeException;

public class InterpreterRuntimeException extends ChainedRuntimeException {
	
	/**
	 * Same value as InterpreterException's serialVersionUID.
	 */
	private static final long serialVersionUID = -4362130587244266668L;

	public InterpreterRuntimeException(String message) {
		super(message);
	}
	
		
	public InterpreterRuntimeException(String message, String[] args) {
		super(message, args);
	}
	
	
	public InterpreterRuntimeException(String message, String[] args, Throwable cause) {
		super(message, args, cause);
	}


	public InterpreterRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}

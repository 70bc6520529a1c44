/*
 * Checked exception for the MDX interpreter that passes its message, optional argument array and
 * cause up to ChainedException and can also carry a numeric code. Only the constructors taking
 * excepID set that code; the others leave it at 0, which matches none of the named codes below.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.runtree.olap.mdx.util.ChainedException;

public class InterpreterException extends ChainedException {

	
	private static final long serialVersionUID = -4362130587244266668L;
	
	/**
	 * Named code values a caller can pass as excepID and read back through getID.
	 */
	public static final long CALC_MEMBER_CATCHABLE = 1;
	public static final long CANNOT_GET_NULL_MEMBER_LEVEL = 2;
	public static final long INVALID_PROPERTY_NAME = 3;
	public static final long FUNC_INVALID_PARAM = 4;
	public static final long EXEC_CANCELLED = 5;
	
	private long exceptionID = 0;
	
	public InterpreterException(String message) {
		super(message);
	}
	
	public InterpreterException(String message, long excepID) {
		super(message);
		exceptionID = excepID;
	}
	
	public InterpreterException(String message, String[] args) {
		super(message, args);
	}

	public InterpreterException(String message, String[] args, long excepID) {
		super(message, args);
		exceptionID = excepID;
	}
	
	public InterpreterException(String message, String[] args, Throwable cause) {
		super(message, args, cause);
	}

	public InterpreterException(String message, String[] args, long excepID, Throwable cause) {
		super(message, args, cause);
		exceptionID = excepID;
	}

	public InterpreterException(String message, Throwable cause) {
        super(message, cause);
    }
	
	public InterpreterException() {
		super();
	}
	
	/**
	 * Returns 0 for instances built without an excepID argument.
	 */
	public long getID() {
		return exceptionID;
	}
}

/*
 * Unchecked exception that SimpleInvocationHandler uses to wrap failures in looking up or calling
 * a method reflectively, so none of them needs a throws clause.
 */
package com.ibm.ba.gemini.commons.reflect;

public class InvocationException extends RuntimeException {
	private static final long serialVersionUID = -5876662218058905572L;

	public InvocationException(String msg, Throwable cause) {
		super(msg, cause);
	}
	
	public InvocationException(String msg) {
        super(msg);
    }
	
	public InvocationException(Throwable msg) {
        super(msg);
    }
}

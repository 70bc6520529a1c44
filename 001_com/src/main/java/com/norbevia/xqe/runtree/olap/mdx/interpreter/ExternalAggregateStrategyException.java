/*
 * An interpreter exception that carries a message and a cause, and overrides getID to return the
 * constant value in its exceptionID field.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter;

public class ExternalAggregateStrategyException extends InterpreterException {

	private static final long serialVersionUID = -436299985344266668L;

	private final long exceptionID = 654321;
	
	@Override
	public long getID() { return exceptionID; }
	
	public ExternalAggregateStrategyException(String message, Throwable cause) {
		super(message, cause);
	}

}

package com.norbevia.xqe.runtree.olap.mdx.interpreter;

/**
 * Thrown by a tuple storage when it holds no value for a tuple. A storage may keep one instance
 * and reset its message with setMessage before each throw, so a lookup miss costs no new object.
 */
public class AggregationNotFoundException extends InterpreterException {

	private static final long serialVersionUID = 1L;

	private String message;

	public AggregationNotFoundException() {
		super();
	}

	public AggregationNotFoundException(String theMessage) {
		super(theMessage);
		message = theMessage;
	}

	public void setMessage(String theMessage) {
		message = theMessage;
	}

	@Override
	public String getMessage() {
		// A message from setMessage or the one-argument constructor wins; with none set, the
		// superclass message is returned.
		return message != null ? message : super.getMessage();
	}
}

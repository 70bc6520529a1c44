package com.ibm.datatools.services.log;

/**
 * Exception class to wrap the real exception within the API of the Logger
 * Service.
 *  
 */
public class LogException extends java.lang.Exception {
	private static final long serialVersionUID = 6190739833158998419L;

	/**
	 * LogException constructor comment.
	 * 
	 * @param why
	 *            The message about what is happening while running LogService
	 * @param cause
	 *            The real exception this class is containing
	 */
	public LogException(String why, Exception cause) {
		super(why);
		// super(why) leaves the cause unset, so initCause can run here once. A second initCause on
		// this exception would throw IllegalStateException.
		initCause(cause);
	}

	/**
	 * LogException constructor comment.
	 * 
	 * @param cause
	 *            The real exception this class is containing.
	 */
	public LogException(Exception cause) {
		// No message is given, so getMessage() returns null rather than the cause's text.
		super();
		initCause(cause);
	}
}

package com.norbevia.xqe.bibushandler.recorder;

/**
 * Management interface for recording facility for V5 HTTP request/response messages.
 */
public interface V5RequestRecorderMBean {

	/**
	 * @return true if a session has been started, false if it has not
	 */
	public abstract boolean isSessionStarted();

	/**
	 * If a session is started, this returns its ID. Otherwise it returns -1;
	 */
	public abstract long getSessionId();

	/**
	 * Starts a new recording session.
	 */
	public abstract void startSession();

	/**
	 * Ends a recording session..
	 */
	public abstract void endSession();

}

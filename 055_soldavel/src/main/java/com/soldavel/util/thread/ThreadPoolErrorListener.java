package com.soldavel.util.thread;

/**
 * Interface implemented by any class that wants to receive the exceptions or errors 
 * that an operation submitted to a thread throws.
 * Exceptions are caught and reported.
 *
 */
public interface ThreadPoolErrorListener
{
	/**
	 * Called when an exception or error is thrown.
	 * @param e exception or error that was thrown while processing this job.
	 */
	public void reportThreadPoolError(Throwable e);
	
}

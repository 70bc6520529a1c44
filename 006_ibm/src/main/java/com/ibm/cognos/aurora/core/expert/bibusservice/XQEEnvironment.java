package com.ibm.cognos.aurora.core.expert.bibusservice;

import com.norbevia.xqe.trace.XQETrace;

/**
 * Abstract super class for collecting different types of passed in run time state objects.
 * 
 * 
 */
public abstract class XQEEnvironment {

	/**
	 * Subclasses read and copy this field directly; RequestEnvironment.duplicate depends on that
	 * access.
	 */
	protected XQETrace mTrace = null;

	/**
	 * Enable tracing from the external trace framework
	 * 
	 * @param trace
	 */
	public void setTrace(final XQETrace trace) {
		mTrace = trace;
	}

	/**
	 * Obtain tracing object from the external trace framework
	 * 
	 * @return trace object for current state
	 */
	public XQETrace getTrace() {
		return mTrace;
	}

}

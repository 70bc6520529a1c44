package com.ibm.datatools.services.log.impl;

import com.ibm.datatools.services.log.DSLogProperties;

import java.util.logging.Logger;

/**
 * This class keeps track of a java logger, its usage count and
 * its initial log properties
 */
public class LogTracker {
	
	/**
	 * The count is a plain int with no synchronization; callers must serialize increments and
	 * decrements themselves.
	 */
	private Logger logger = null;
	private DSLogProperties initialLogProps = null;
	private int count = 0;
	
	
	/**
	 * returns the count
	 * @return int
	 */
	protected int getCount() {
		// Callers use this value to tell whether the logger is still in use.
		return count;
	}

	/**
	 * sets the count
	 * @param count
	 */
	protected void setCount(int count) {
		this.count = count;
	}

	/**
	 * gets the logger
	 * @return java logger
	 */
	protected Logger getLogger() {
		
		return logger;
	}

	/**
	 * sets the logger
	 * @param logger
	 */
	protected void setLogger(Logger logger) {
		this.logger = logger;
	}

	


	/**
	 * returns the logproperties
	 * @return DSLogProperties
	 */
	protected DSLogProperties getInitialLogProps() {
		return initialLogProps;
	}

	/**
	 * sets the initial logproperties
	 * @param initialLogProps
	 */
	protected void setInitialLogProps(DSLogProperties initialLogProps) {
		this.initialLogProps = initialLogProps;
	}

	
	
}

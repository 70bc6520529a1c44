/*
 * Zipi setting for the maximum discard threshold, defaulting to 60000 milliseconds.
 */
package com.ibm.norbevia.pogo.zipi.impl;

public class ZipiMaxDiscardThresholdParameter extends ZipiParameter {

	private static final String DEFAULT_VALUE = "60000"; // in milliseconds

	public ZipiMaxDiscardThresholdParameter() {
		super(".maxDiscardThresholdInMillis", DEFAULT_VALUE);
	}

}

/*
 * Parameter with suffix .discardThresholdInMillis and default "0", both passed to ZipiParameter.
 */
package com.ibm.norbevia.pogo.zipi.impl;

public class ZipiDiscardThresholdParameter extends ZipiParameter {
	
	private static final String DEFAULT_VALUE = "0";

	public ZipiDiscardThresholdParameter() {
		super(".discardThresholdInMillis", DEFAULT_VALUE);
	}

}

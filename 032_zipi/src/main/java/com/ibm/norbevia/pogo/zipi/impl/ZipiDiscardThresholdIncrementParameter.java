/*
 * Parameter with suffix .discardThresholdIncrementInMillis and default "50", both passed to
 * ZipiParameter.
 */
package com.ibm.norbevia.pogo.zipi.impl;

public class ZipiDiscardThresholdIncrementParameter extends ZipiParameter {

	private static final String DEFAULT_VALUE = "50";

	public ZipiDiscardThresholdIncrementParameter() {
		super(".discardThresholdIncrementInMillis", DEFAULT_VALUE);
	}

}

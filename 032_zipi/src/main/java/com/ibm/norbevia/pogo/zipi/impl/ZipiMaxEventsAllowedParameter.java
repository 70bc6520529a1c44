package com.ibm.norbevia.pogo.zipi.impl;

/**
 * ZipiParameter that holds the maximum allowed number of events per collection.
 */
public class ZipiMaxEventsAllowedParameter extends ZipiParameter {
	
	/**
	 * Upper limit on events per collection.
	 */
	private static final String DEFAULT_VALUE = "200000";

	public ZipiMaxEventsAllowedParameter() {
		super(".maxEventsAllowed", DEFAULT_VALUE);
	}

}

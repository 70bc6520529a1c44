/*
 * Parameter .enabled defaulting to "false"; isEnabled is true only for "true", ignoring case.
 */
package com.ibm.norbevia.pogo.zipi.impl;

public class ZipiEnabledParameter extends ZipiParameter {
	
	public ZipiEnabledParameter() {
		super(".enabled", "false");
	}
	
	public boolean isEnabled() {
		return Boolean.parseBoolean(getValue());
	}

}

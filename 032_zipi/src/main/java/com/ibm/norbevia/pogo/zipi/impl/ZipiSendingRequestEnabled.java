/*
 * Boolean zipi setting, off by default; anything but a case-insensitive "true" reads false.
 */
package com.ibm.norbevia.pogo.zipi.impl;

public class ZipiSendingRequestEnabled extends ZipiParameter {

	public ZipiSendingRequestEnabled() {
		super(".sendingRequestEnabled", "false");
	}

	public boolean isEnabled() {
		return Boolean.parseBoolean(getValue());
	}

}

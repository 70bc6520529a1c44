package com.ibm.cubeservices.mdx.common;

/**
 * An error cell value as it travels between the cube server and its clients: it shows as "#ERR"
 * and carries the error message.
 */
public class ErrValue {
	public static final String ERROR_VALUE = "#ERR";
	private final String mErrorMsg;

	public ErrValue(String info) {
		mErrorMsg = info;
	}

	public String getErrorMsg() {
		return mErrorMsg;
	}

	/**
	 * Shows only #ERR; the message is read through getErrorMsg.
	 */
	public String toString() {
		return ERROR_VALUE;
	}
}

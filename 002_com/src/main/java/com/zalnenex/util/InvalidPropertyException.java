/*
 * Checked exception whose constructors all ignore their arguments, so its message and cause stay
 * null.
 */
package com.zalnenex.util;

public class InvalidPropertyException extends Exception {

	public InvalidPropertyException(int msgId) {
	}

	public InvalidPropertyException(int msgId, Object[] args) {
	}

	public InvalidPropertyException(Exception e1) {
	}
}

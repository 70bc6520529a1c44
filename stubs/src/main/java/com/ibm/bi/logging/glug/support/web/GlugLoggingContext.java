/*
 * Stand-in for the platform's session-logging support library (not served by Maven Central).
 * Only the call the query server makes: the session logging cookie of a request is placed in
 * the logging context (slf4j MDC) of the thread that handles the request, so its log lines
 * carry it.
 */
package com.ibm.bi.logging.glug.support.web;

import org.slf4j.spi.MDCAdapter;

public final class GlugLoggingContext {

	/** The MDC key under which the session logging control value is kept. */
	public static final String LOGGING_CONTROL_KEY = "sessionLoggingControl";

	private GlugLoggingContext() {
	}

	/**
	 * Puts the session logging cookie's value in the given MDC; an empty value removes it.
	 */
	public static void setupLoggingControl(MDCAdapter mdc, String cookieValue) {
		if (mdc == null) {
			return;
		}
		if (cookieValue == null || cookieValue.trim().length() == 0) {
			mdc.remove(LOGGING_CONTROL_KEY);
		} else {
			mdc.put(LOGGING_CONTROL_KEY, cookieValue.trim());
		}
	}
}

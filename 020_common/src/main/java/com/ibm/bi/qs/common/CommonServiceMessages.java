/*
 * Provides one eagerly created, shared message lookup tied to a fixed bundle name, reachable only
 * through getInstance because the constructor is private.
 */
package com.ibm.bi.qs.common;

import com.ibm.ba.gemini.commons.ResourceMessages;

/**
 * Class for supporting externalized messages.
 */
class CommonServiceMessages extends ResourceMessages {
	private static final String BUNDLE_NAME = "com.ibm.ba.dss.common.messages";

	private static final CommonServiceMessages INSTANCE = new CommonServiceMessages();

	private CommonServiceMessages() {
		super(BUNDLE_NAME);
	}

	final static CommonServiceMessages getInstance() {
		return INSTANCE;
	}

}

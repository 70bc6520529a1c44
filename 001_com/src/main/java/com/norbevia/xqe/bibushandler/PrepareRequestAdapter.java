/*
 * Keeps the "prepare" operation name registered while rejecting every call, since executeRequest
 * always throws an XQERuntimeException.
 */
package com.norbevia.xqe.bibushandler;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqebifw.bibushandler.RequestAdapter;

final class PrepareRequestAdapter extends RequestAdapter {
	private static final String PREPARE_ELEMENT_NAME = "prepare";
	
	/**
	 * The private constructor stops other classes from creating instances.
	 */
	private PrepareRequestAdapter() {
	}
	
	@Override
	public ResponseAdapter executeRequest(RequestEnvironment environment) {
		throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,"PrepareRequestAdapter is deprecated");
	}

	@Override
	public String getOperationName() {
		return PREPARE_ELEMENT_NAME;
	}
}

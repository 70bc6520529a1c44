/*
 * Handles releaseSession by recording the request type metric, releasing the session context
 * through the query engine and returning the null response adapter.
 */
package com.norbevia.xqe.bibushandler;

import com.norbevia.xqe.exception.XQEException;
import com.norbevia.xqe.metrics.MetricsService;
import com.norbevia.xqe.query.engine.QueryEngine;

/**
 * <p>Handles a SOAP-based RSAPI request for a releaseSession
 * environment.</p>
 */
public class ReleaseSessionRequestAdapter extends RequestAdapter {
	static final String RELEASE_SESSION_ELEMENT_NAME = "releaseSession";

	@Override
	public ResponseAdapter executeRequest(RequestEnvironment environment)
			throws XQEException {
		MetricsService.collectMetricInfo(environment, "requestType", RELEASE_SESSION_ELEMENT_NAME);

	    QueryEngine.getInstance().releaseSessionContext(environment);
	    		
		return NULL_RESPONSE_ADAPTER;
	}

	@Override
	public String getOperationName() {
		return RELEASE_SESSION_ELEMENT_NAME;
	}

	/**
	 * Like cancelable registration below, a multi-request context is not requested for this
	 * operation.
	 */
	@Override
	public boolean requiresMultiRequestContext() {
		return false;
	}
	
	@Override
	protected boolean requiresCancelableRegistration() {
		return false;
	}
}

/*
 * Handles a releaseSession request: it records the request type in metrics, releases the caller's
 * session context through the query engine and returns the shared null response adapter.
 */
package com.norbevia.xqebifw.bibushandler;

import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.ResponseAdapter;
import com.norbevia.xqe.exception.XQEException;
import com.norbevia.xqe.metrics.MetricsService;
import com.norbevia.xqe.query.engine.QueryEngine;

public class ReleaseSessionRequestAdapter  extends RequestAdapter
{
	static final String RELEASE_SESSION_ELEMENT_NAME = "releaseSession";

	@Override
	public ResponseAdapter executeRequest(RequestEnvironment environment) throws XQEException {
		//collect metrics info
		MetricsService.collectMetricInfo(environment, "requestType", RELEASE_SESSION_ELEMENT_NAME);

		QueryEngine.getInstance().releaseSessionContext(environment);
		
		return NULL_RESPONSE_ADAPTER;		
	}
	
	public String getOperationName() {
		return RELEASE_SESSION_ELEMENT_NAME;
	}

	protected boolean requiresCancelableRegistration() {
		return false;
	}

	/**
	 * This request needs no multi-request context, and the method above also opts it out of
	 * cancelable registration.
	 */
	@Override
	public boolean requiresMultiRequestContext() {
		return false;
	}
}

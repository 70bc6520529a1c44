/*
 * Wraps a throwable as an error response that always reports HTTP status 500.
 */
package com.ibm.cubeservices.mdx.servlets;

public class ErrorHttpResponseJetty extends ErrorHttpResponse {

	public ErrorHttpResponseJetty(Throwable newThrowable) {
		super();
		throwable = newThrowable;
	}

	public int getHttpStatusCode() {
		return 500;
	}

}

/*
 * Unchecked exception that carries a response object, returned as is by getFault.
 */
package com.ibm.cubeservices.mdx.servlets;

public class SOAPFaultException extends RuntimeException {
	
	IHttpResponse fault;
	
	public SOAPFaultException(IHttpResponse faultResponse) {
		fault = faultResponse;
	}
	
	public IHttpResponse getFault() {
		return fault;
	}
}

/*
 * Describes an HTTP reply by status code and content type, and writes its body to a given output
 * stream.
 */
package com.ibm.cubeservices.mdx.servlets;

import com.ibm.cubeservices.mdx.common.MDXException;

import java.io.IOException;
import java.io.OutputStream;

public interface IHttpResponse {
	
	public int getHttpStatusCode();
	
	public String getContentType();
	
	public void writeResponseBody(OutputStream outStream) throws IOException, MDXException.AuthenticationFailure;
	
}

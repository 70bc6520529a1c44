package com.ibm.cubeservices.mdx.servlets;

import com.ibm.cubeservices.mdx.common.MDXException;
import com.ibm.cubeservices.mdx.xmla.ConnectionInfoJetty;

import java.io.InputStream;

import org.xml.sax.SAXException;

/**
 * Request handler that reads the request body from a stream and may reject it when authentication
 * fails.
 */
public interface IHttpRequestHandlerJetty {

	IHttpResponse handleRequest(InputStream paramInputStream,
			String paramString1, String paramString2,
			ConnectionInfoJetty paramConnectionInfoJetty)
			throws SAXException, MDXException.AuthenticationFailure;

	/**
	 * Whether the response body should be gzip-compressed.
	 */
	boolean gzipResponse();

}

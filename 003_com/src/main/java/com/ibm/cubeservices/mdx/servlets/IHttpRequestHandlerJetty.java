/*
 * Contract for handlers that build a response from a raw request stream, its SOAP action and the
 * user name.
 */
package com.ibm.cubeservices.mdx.servlets;

import com.ibm.cubeservices.mdx.common.MDXException;
import com.ibm.cubeservices.mdx.xmla.ConnectionInfoJetty;

import java.io.InputStream;

import org.xml.sax.SAXException;

public interface IHttpRequestHandlerJetty {

	/**
	 * Besides SAX parsing errors, this may reject the user with an authentication failure.
	 */
	IHttpResponse handleRequest(InputStream requestInputStream,
			String soapAction, String userName,
			ConnectionInfoJetty connectionInfo)
			throws SAXException, MDXException.AuthenticationFailure;

	boolean gzipResponse();

}

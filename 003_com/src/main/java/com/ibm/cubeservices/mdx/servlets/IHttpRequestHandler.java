/*
 * Contract for handlers that turn connection info into a response and say whether to gzip it.
 */
package com.ibm.cubeservices.mdx.servlets;

import com.ibm.cubeservices.mdx.xmla.ConnectionInfo;

import org.xml.sax.SAXException;

public interface IHttpRequestHandler {

	IHttpResponse handleRequest(ConnectionInfo connectionInfo)
			throws SAXException;

	boolean gzipResponse();

}

package com.norbevia.xqebifw.cubingservices.messaging;

import java.io.IOException;
import java.io.OutputStream;

/**
 * IHttpResponse is the interface for all HTTP responses.
 *
 */
public interface IHttpResponse
{
	/**
	 * Returns the HTTP status code for the response.  (e.g. 200 OK, 404 Not Found)
	 * @return The HTTP status code.
	 */
	int getHttpStatusCode();

	/**
	 * Returns the content type for the Http response.
	 * @return The content type.
	 */
	String getContentType();

	/**
	 * Writes the body of the http response to the output stream.
	 * @param os outputstream to write to.
	 * @throws IOException If the data can not be written to the output stream.
	 */
	void writeResponseBody(OutputStream os) throws IOException;
	/**
	 * Tells XMLA responses apart from others, such as REST, which can affect whether chunking is
	 * used.
	 */
	boolean isXMLA();
}

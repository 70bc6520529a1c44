/*
 * Runs a query, given either as a string or as an encoded stream.
 */
package com.ibm.cubeservices.mdx.sapi;

import java.io.InputStream;

public interface IServerStatement {
	IServerResultSet execute(String aQuery) throws Exception;
	IServerResultSet execute(InputStream aStream, String encoding) throws Exception;
}

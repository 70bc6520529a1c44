/*
 * Session-bound connection that supplies the statement used to execute queries.
 */
package com.ibm.cubeservices.mdx.sapi;

import com.ibm.cubeservices.mdx.common.Session;

public interface IServerConnection {
	IServerStatement getStatement();
	String getSessionId();
	Session getSession();

}

/*
 * Holds the given client string as a connection parameter keyed SAPNW_CLIENT, with both base-class
 * flags set true.
 */
package com.norbevia.xqe.data.providers.olap.snwodp;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

public class ClientParameter extends AbstractConnectionParameter<String>  {

	public ClientParameter(String clnt) {
		super("SAPNW_CLIENT", clnt, true, true);
	}

}

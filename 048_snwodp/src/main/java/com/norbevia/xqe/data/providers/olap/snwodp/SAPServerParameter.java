/*
 * Holds the given server string as a connection parameter keyed SAPNW_SERVER, with both base-class
 * flags set true.
 */
package com.norbevia.xqe.data.providers.olap.snwodp;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

public class SAPServerParameter extends AbstractConnectionParameter<String> {

	public SAPServerParameter(String server) {
		super("SAPNW_SERVER", server, true, true);
	}

}

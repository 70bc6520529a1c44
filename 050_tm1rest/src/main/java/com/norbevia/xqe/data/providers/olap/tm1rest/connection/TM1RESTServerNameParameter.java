/*
 * Wraps the TM1 server name string as a connection parameter stored under the key TM1_SERVER_NAME.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest.connection;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

public final class TM1RESTServerNameParameter extends AbstractConnectionParameter<String> {

	public TM1RESTServerNameParameter(String tm1ServerName) {
		super("TM1_SERVER_NAME", tm1ServerName, true, true);
	}
}

/*
 * Boxes the integer port into an Integer parameter keyed TM1_SERVER_PORT, with the key held in a
 * private constant declared after the constructor.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest.connection;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

public class TM1RESTServerPortParameter extends AbstractConnectionParameter<Integer> {
	public TM1RESTServerPortParameter(int tm1ServerPort) {
		super(TM1_SERVER_PORT, new Integer(tm1ServerPort), true, true);
	}

	private static final String TM1_SERVER_PORT = "TM1_SERVER_PORT";

}

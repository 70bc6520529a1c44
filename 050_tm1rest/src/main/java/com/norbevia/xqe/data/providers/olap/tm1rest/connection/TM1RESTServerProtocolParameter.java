/*
 * Wraps the TM1 server protocol string as a connection parameter keyed TM1_SERVER_PROTOCOL, with
 * the key held in a private constant.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest.connection;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

public class TM1RESTServerProtocolParameter extends AbstractConnectionParameter<String>
{
	public TM1RESTServerProtocolParameter(String tm1ServerProtocol)
	{
		super(TM1_SERVER_PROTOCOL, tm1ServerProtocol, true, true);
	}

	private static final String TM1_SERVER_PROTOCOL = "TM1_SERVER_PROTOCOL";

}

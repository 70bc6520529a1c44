package com.norbevia.xqe.data.providers.olap.sbwodp;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

public class ClientParameter extends AbstractConnectionParameter<String>
{
	/**
	 * The ClientParameter class takes the SAP server's client value for a BW SystemID
	 * in order to establish a connection with SAP
	 * 
	 * @param clnt The client value
	 */
	public ClientParameter(final String clnt)
	{
		// Registers the client under the key "SAPBW_CLIENT"; the two true flags are passed
		// unchanged to the base parameter class.
		super("SAPBW_CLIENT", clnt, true, true);
	}
}

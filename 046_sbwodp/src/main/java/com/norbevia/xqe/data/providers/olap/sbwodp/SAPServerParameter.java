package com.norbevia.xqe.data.providers.olap.sbwodp;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

public class SAPServerParameter extends AbstractConnectionParameter<String>
{
	/**
	 * The SAPServerParameter class will take the server name given in the BW System ID
	 * and use it in order to establish a connection with SAP
	 * 
	 * @param server The value of the server (the SAP Host)
	 */
	public SAPServerParameter(final String server)
	{
		// Registers the host under the key "SAPBW_SERVER"; the two true flags are passed unchanged
		// to the base class.
		super("SAPBW_SERVER", server, true, true);
	}
}

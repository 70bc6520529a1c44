package com.norbevia.xqe.data.providers.olap.mdds.connection;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

/**
 * This class represents a TM1 server name connection parameter.
 * 
 */
public final class TM1ServerNameParameter extends
		AbstractConnectionParameter<String>
{
	public TM1ServerNameParameter(String tm1ServerName)
	{
		// Both flags are true, so connections to different TM1 servers never match.
		super("TM1_SERVER_NAME", tm1ServerName, true, true);
	}
}

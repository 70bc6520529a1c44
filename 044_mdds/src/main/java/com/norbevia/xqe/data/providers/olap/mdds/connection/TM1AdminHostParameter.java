package com.norbevia.xqe.data.providers.olap.mdds.connection;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

/**
 * This class represents a TM1 admin host connection parameter.
 * 
 */
public final class TM1AdminHostParameter extends
		AbstractConnectionParameter<String>
{
	public TM1AdminHostParameter(String tm1AdminHost)
	{
		// Both flags are true, so a different admin host prevents reusing a pooled connection.
		super("TM1_ADMIN_HOST", tm1AdminHost, true, true);
	}
}

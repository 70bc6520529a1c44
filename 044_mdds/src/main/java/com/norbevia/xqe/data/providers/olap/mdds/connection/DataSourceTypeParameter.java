package com.norbevia.xqe.data.providers.olap.mdds.connection;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

/**
 * This class represents a data source type connection parameter.
 * 
 */
public final class DataSourceTypeParameter extends
		AbstractConnectionParameter<String>
{
	public DataSourceTypeParameter(String dataSourceType)
	{
		// Both base class flags are true here, as for the server name, admin host and read cache
		// size parameters.
		super("DATASOURCE_TYPE", dataSourceType, true, true);
	}
}

package com.norbevia.xqe.data.providers.olap.tm1.connection;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

// -------------------------------------------------------------------------
public final class DataSourceTypeParameter extends
		AbstractConnectionParameter<String>
// -------------------------------------------------------------------------
{
	// -------------------------------------------------------------------------
	// Public Methods
	// -------------------------------------------------------------------------

	/**
	 * Construct an instance of the DataSourceTypeParameter class.
	 * 
	 * @param dataSourceType
	 *            the data source type
	 */

	public DataSourceTypeParameter(String dataSourceType)
	{
		// Both flags are true, so the data source type takes part in connection matching.
		super("DATASOURCE_TYPE", dataSourceType, true, true);
	}

}

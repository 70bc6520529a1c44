package com.norbevia.xqe.data.providers.olap.tm1rest.connection;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

/**
 * OLAP data source types.
 * 
 */
public final class DataSourceTypeParameter extends AbstractConnectionParameter<String> {

	/**
	 * DataSourceType parameter constructor
	 * @param dataSourceType
	 */
	public DataSourceTypeParameter(String dataSourceType) {
		// Both flags are true here, whereas ModelPathParameter chooses its second flag per call.
		super("DATASOURCE_TYPE", dataSourceType, true, true); //$NON-NLS-1$
	}
}

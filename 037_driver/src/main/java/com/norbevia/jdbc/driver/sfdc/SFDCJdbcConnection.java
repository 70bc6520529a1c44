package com.norbevia.jdbc.driver.sfdc;

import com.norbevia.cdms.ds.sforce.request.SForceConnectionParams;
import com.norbevia.jdbc.driver.AbstractJdbcConnection;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * Concrete implementation of JDBC Connection interface for Salesforce
 */
public class SFDCJdbcConnection extends AbstractJdbcConnection{
	private SForceConnectionParams mParams = null;
	private SFDCJdbcMetadata metadata;
	
	/**
	 * The metadata object is built once per connection from the same parameters and handed out on
	 * every getMetaData call.
	 */
	public SFDCJdbcConnection(SForceConnectionParams params) {
		mParams = params;
		metadata = new SFDCJdbcMetadata(params);
	}
	
	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		return metadata;
	}
	
	 /**
     * Releases the metadata held by this connection.
     */
    @Override
    public void close() {
    	// After close, getMetaData returns null rather than throwing.
    	metadata = null;
    }
	
}

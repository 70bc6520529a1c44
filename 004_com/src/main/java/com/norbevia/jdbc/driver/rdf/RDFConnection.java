/*
 * Connection whose metadata requests each get a fresh RDFMetadata.
 */
package com.norbevia.jdbc.driver.rdf;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Properties;

public class RDFConnection extends AbstractJDBCConnection{
	
	public RDFConnection(String url, Properties info){
	}
	
	@Override
	public DatabaseMetaData getMetaData()throws SQLException{
		// A new instance is built on every call rather than held by the connection.
		return new RDFMetadata();
	}
	
	@Override
	public void close(){
		
		//Do nothing
	}

}

/*
 * Wraps an open SDBConnection and a repository name as a JDBC connection; each getMetaData call
 * builds a new SiebelJdbcMetadata over these two values.
 */
package com.norbevia.jdbc.driver.siebel;

import com.norbevia.cdms.ds.siebel.sdb.SDBConnection;
import com.norbevia.jdbc.driver.AbstractJdbcConnection;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

public class SiebelJdbcConnection extends AbstractJdbcConnection 
{
    private SDBConnection mSDBConn = null;
    private String mRepositoryName = null;
    
    public SiebelJdbcConnection(SDBConnection conn, String repoName){
        this.mSDBConn = conn;
        this.mRepositoryName = repoName;
    }
    
    
	@Override
	public DatabaseMetaData getMetaData() throws SQLException 
	{
		return new SiebelJdbcMetadata(this.mSDBConn, this.mRepositoryName);
	}
	
    

}

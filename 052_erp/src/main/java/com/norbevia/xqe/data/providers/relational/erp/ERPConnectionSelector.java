/*
 * Decides whether a pooled ERP connection can serve a new request by comparing the requested data
 * source with the one held by the pooled connection. The comparison covers type, name, connection
 * string, the user name from a username/password signon and, for CAM crypto signons, the crypto
 * handle. On a match the pooled connection adopts the requested data source and the pool reuses
 * it.
 */
package com.norbevia.xqe.data.providers.relational.erp;

import com.norbevia.xqe.data.model.DataSourceException;
import com.norbevia.xqe.data.model.ICAMCryptoSignon;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceConnection;
import com.norbevia.xqe.data.model.IDataSourceConnectionSignon;
import com.norbevia.xqe.data.model.IUsernamePasswordSignon;
import com.norbevia.xqe.data.providers.connection.parameters.DataSourceParameter;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IConnectionSelector;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.pool.connection.ISelectorContext;

public class ERPConnectionSelector implements IConnectionSelector
{
    public ReturnCode selectConnection(ConnectionParameters connectionParameters,  ISelectorContext context, IPooledConnection pooledConnection)
    {
       	// The pooled object is assumed to be an ERPConnection.
       	ERPConnection connection = (ERPConnection)pooledConnection.getConnection();
       	
        IDataSource dataSource =   connectionParameters.valueOf(DataSourceParameter.class, IDataSource.class);
        IDataSource pooledDataSource = connection.getDataSource();
        
        // get dataSource connectionString and userName
        IDataSourceConnectionSignon signon  = dataSource.getDataSourceConnection().getSignon();
        // An empty user name stands for a signon that is missing or not username/password, and it
        // matches a pooled connection whose signon also has no user name.
        String userName = "";
        if( signon != null && 
        		signon.getType() == IDataSourceConnectionSignon.SignonType.USERNAME_PASSWORD) {
        	userName = ((IUsernamePasswordSignon)signon).getUserName();
        }

        // get the pooledConnection userName/CamId
        String pooledUserName = "";
        IDataSourceConnectionSignon pooledSignon = null;
        try {
            pooledSignon = (IDataSourceConnectionSignon)connection.getProperty(ERPConnection.CONNECTION_SIGNON);
        } catch (DataSourceException de) {
        	// A null pooled user name makes the user name comparison false, so the result is
        	// NOT_MATCH.
        	pooledSignon = null;
        	pooledUserName = null;
        }
        String pooledCryptoHandle = "";
        String cryptoHandle = "";
        if( pooledSignon != null ) {
        	if( pooledSignon.getType() == IDataSourceConnectionSignon.SignonType.USERNAME_PASSWORD )
        		pooledUserName = ((IUsernamePasswordSignon)pooledSignon).getUserName();
        	else if (pooledSignon.getType() == IDataSourceConnectionSignon.SignonType.CAMCRYPTO ) {
        		pooledCryptoHandle = ((ICAMCryptoSignon)pooledSignon).getCryptoHandle();        		
        		// The requested crypto handle is read only when the pooled signon is also CAM
        		// crypto. Otherwise both handles stay empty and compare equal.
        		if( signon != null && signon.getType() == IDataSourceConnectionSignon.SignonType.CAMCRYPTO ) {
        			cryptoHandle = ((ICAMCryptoSignon)signon).getCryptoHandle();
        		}
        	}
        }

        
        // These placeholders differ from the requested-side placeholders, so two missing data
        // sources do not compare equal.
        String pooledDSType = "pooledType";
        String pooledDSName = "pooledName";
       
        if (pooledDataSource != null)
        {
        	pooledDSType = pooledDataSource.getType();
        	pooledDSName = pooledDataSource.getName();
        }
              
        // get the requested data source type, name and connection string        
        
        String dsType = "dsType";
        String dsName = "dsName";
        String dsConnectionString = "dsConnectionString";
        
        if (dataSource != null)
        {
            dsType = dataSource.getType();
            dsName = dataSource.getName();
		    IDataSourceConnection dataSourceConnection = dataSource.getDataSourceConnection();
		    if (null != dataSourceConnection)
		    {
		    	// The requested string is built with the request's signon. The pooled string was
		    	// stored by ERPConnection's constructor with a null signon, so the two must be
		    	// identical text to match.
		    	dsConnectionString = dataSourceConnection.getConnectionString( signon );
		    }
        }
        
        // get the pooled DataSource connection string
        String pooledCxnString = "";
        if (connection.getConnectionString() != null)
        {
            pooledCxnString = connection.getConnectionString();
        }
        
        boolean status = false;
        
        // compare source & target for matching criteria
        if( cryptoHandle != null && pooledCryptoHandle != null ) {
        	// Both handles are non-null, so the crypto handle must also be equal.
        	status = dsType.equals(pooledDSType) &&
        							  userName.equals(pooledUserName) &&
        							  pooledCxnString.equals(dsConnectionString) &&
        							  pooledDSName.equals(dsName) &&
        							  pooledCryptoHandle.equals(cryptoHandle);
        } else {
        	// A null crypto handle on either side drops the handle from the comparison.
        	status = dsType.equals(pooledDSType) &&
					  userName.equals(pooledUserName) &&
					  pooledCxnString.equals(dsConnectionString) &&
					  pooledDSName.equals(dsName);
        }
        
        if (status )
        {
            // On a match, the pooled connection switches to the requested data source object
            // before it is reused.
            connection.setDataSource(dataSource);
            return ReturnCode.MATCH;
        }
        else
            return ReturnCode.NOT_MATCH;
    }
}

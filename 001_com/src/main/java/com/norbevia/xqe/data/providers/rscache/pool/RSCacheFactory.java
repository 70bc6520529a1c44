/*
 * Creates the pooled result-set cache entry, a ResultSetData, from the request's connection
 * parameters, first filling in the user's class IDs when the request lacks them.
 */
package com.norbevia.xqe.data.providers.rscache.pool;

import com.norbevia.xqe.data.providers.connection.parameters.UserClassIDsParameter;
import com.norbevia.xqe.data.providers.rscache.CachingProvider;
import com.norbevia.xqe.data.providers.rscache.ResultSetData;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IConnectionFactory;
import com.norbevia.xqe.pool.connection.IPooledConnection;

/**
 * Connection factory for result set cache. 
 */
public class RSCacheFactory implements IConnectionFactory  {

    /* (non-Javadoc)
     * @see com.norbevia.xqe.pool.connection.IConnectionFactory#createConnection(com.norbevia.xqe.pool.connection.ConnectionParameters)
     */
	@Override
	public Object createConnection(ConnectionParameters connectionParameters) {
    	// The CachingProvider stored in the parameters is asked for a security context only when
    	// no UserClassIDsParameter is present; with no CachingProviderParameter the parameters
    	// pass through unchanged.
    	if(!connectionParameters.contains(UserClassIDsParameter.class)) {
    		CachingProviderParameter param = connectionParameters.get(CachingProviderParameter.class);
    		if(param != null) {
	    		CachingProvider provider = param.value();
	    		Object context = provider.getSecurityContext(connectionParameters);
	    		// Any context other than a UserClassIDsParameter, including null, is ignored.
	    		if(context != null && context instanceof UserClassIDsParameter) {
	    			UserClassIDsParameter classIds = (UserClassIDsParameter)context;
	    			// Mutates the caller's parameter set, so the caller also sees the added IDs.
	    			connectionParameters.put(classIds);
	    		}
    		}
    	}
        return new ResultSetData( connectionParameters);
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.pool.connection.IConnectionFactory#destroyConnection(com.norbevia.xqe.pool.connection.IPooledConnection)
     */
    @Override
	public void destroyConnection(IPooledConnection pooledConnection) {
    }

}

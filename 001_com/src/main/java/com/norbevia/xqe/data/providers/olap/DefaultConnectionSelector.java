/*
 * Decides whether a pooled connection can serve a request by comparing the parameters it was
 * opened with against the requested ones, answering MATCH or NOT_MATCH.
 */
package com.norbevia.xqe.data.providers.olap;

import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IConnectionSelector;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.pool.connection.ISelectorContext;

/**
 * The default selector for a connection.
 */
public class DefaultConnectionSelector implements IConnectionSelector 
{
    @Override
    public ReturnCode selectConnection(
            final ConnectionParameters connectionParameters,
            final ISelectorContext context,
            final IPooledConnection pooledConnection) 
    {        
        // A pooled connection that wraps any type other than DefaultConnection fails here with
        // ClassCastException.
        DefaultConnection connection = (DefaultConnection) pooledConnection.getConnection();

        if (connection.getConnectionParameters().matches(connectionParameters)) 
        {
            return ReturnCode.MATCH;
        }
        return ReturnCode.NOT_MATCH;
    }
}

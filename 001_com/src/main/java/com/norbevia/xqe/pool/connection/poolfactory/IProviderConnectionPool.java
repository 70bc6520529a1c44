package com.norbevia.xqe.pool.connection.poolfactory;

import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IConnectionFactory;
import com.norbevia.xqe.pool.connection.IConnectionSelector;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.util.IReleasable;

import java.util.Map;
import java.util.Set;

/**
 * Interface of a connection pool used by the provider connection pool factory. 
 */
public interface IProviderConnectionPool extends IReleasable
{
    /*
     * Asks the pool for and returns a connection from the pool. If a connection is not
     * in the pool then this object will create one using the connection factory param. 
     * @param connectionParams parameters that define a connection of interest 
     * @param connectionSelector uses the parameters selected from connectionParameters to select a connection
     * from the idle pool or to create a new connection.
     * @param connectionFactory Creates a new connection if the selector and the pool are unable to find
     * a satisfactory pooled connection 
     * @return a pooled connection. Caller must return the connection to the pool via the returnConnection api. 
     */
    IPooledConnection borrowConnection(ConnectionParameters connectionParams,                   
                                             IConnectionSelector connectionSelector,
                                             IConnectionFactory connectionFactory) ;
        
    // give connection back
    void returnConnection(IPooledConnection connection);
    
    /**
     * Runs the given selector against one pooled connection and reports its verdict as a selector
     * return code. The connection number identifies which candidate is being tested, so results
     * for different connections can be told apart.
     */
    IConnectionSelector.ReturnCode selectConnection(IPooledConnection inConnection,
                                       IConnectionSelector selector,
                                       ConnectionParameters inConnectionParameters,
                                       int inConnectionNum);
    
    /**
     * Undoes an earlier selectConnection on the same connection and returns an int result. Call it
     * only for a connection that was selected, so each select is matched by one deselect.
     */
    int deselectConnection(IPooledConnection inConnection);

    /*
     * empty the pool, but before the pool is empties it release each connection in the pool. This requires
     * the connection to implement the releasable interface
     */
    @Override
    void release();

    /**
     * @return the number of connections currently in use
     */
    int getNumberOfBorrowedConnections();
    
    /*
     * @return the number of idle connections in the pool
     */
    int getNumberOfIdleConnections();
    
    /*
     * @return a map that characterizes the cached data held within each pooled connection
     */
    Map<IPooledConnection, Set<Object>> getCachingStatistics();
    
    /**
     * Returns all connections that are currently borrowed from this pool.
     */
    void returnAllBorrowedConnections();
    
    /**
     * Removes and closes all idle connections from this pool.
     */
    void closeAllIdleConnections();
}

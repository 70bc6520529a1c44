package com.norbevia.xqe.pool.connection;

public interface IConnectionFactory {

    /**
     * Create a connection object.  Used by the connection pool when a matching connection
     * cannot be found.  Throws an exception if it cannot create a connection.
     * 
     * @param connectionParam The list of connection params that will describe the connection.
     * @return The connection object.
     */
    Object createConnection(ConnectionParameters connectionParam);


    /**
     * Within this method the connection factory should free up
     * any resources that are kept.
     * 
     * @param pooledConn The pooled connection to destroy.
     */
    void destroyConnection(IPooledConnection pooledConn);

}

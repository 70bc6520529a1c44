/*
 * Builds a new top-level connection pool on each call, passing it the caller's provider pool
 * factory.
 */
package com.norbevia.xqe.pool.connection.poolfactory;

import com.norbevia.xqe.pool.connection.IConnectionPool;
import com.norbevia.xqe.pool.connection.impl.ConnectionPool;

public class ConnectionPoolFactory {
	
	public IConnectionPool createPool(final IProviderConnectionPoolFactory providerConnectionPoolFactory) {
		return new ConnectionPool(providerConnectionPoolFactory);
	}
}

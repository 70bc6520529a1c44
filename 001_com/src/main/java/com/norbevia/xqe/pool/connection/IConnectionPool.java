package com.norbevia.xqe.pool.connection;

import com.norbevia.xqe.pool.connection.poolfactory.IProviderConnectionPool;
import com.norbevia.xqe.util.IReleasable;

import java.util.Map;
import java.util.Set;

/**
 * An interface to manage the pooling of provider connections based on the
 * combination of ProviderID and ConnectionParameters.
 */
public interface IConnectionPool extends IReleasable {
	
	/**
	 * Borrows (as in lend/return) a pooled provider connection given the use of a certain SAF
	 * provider and a certain set of provider connection parameters. The user must explicitly return
	 * the pooled connection to the pool when finished with the connection.
	 * 
	 * @param providerID          the SAF provider's ID used for creating database provider connections
	 * @param parameters          the connection parameters needed for a provider connection
	 * @param connectionSelector  the connection selector
	 * @param connectionFactory   the connection factory
	 * @return a provider connection
	 */
	public IPooledConnection borrowConnection(String providerID,
											  ConnectionParameters parameters,
											  IConnectionSelector connectionSelector,
											  IConnectionFactory connectionFactory);

	/**
	 * returns the specified provider connection pool for the given providerID. If such a provider connection
	 * pool does not exist, it creates and then returns it
	 * 
	 * @param providerID unique identifier of the SAF provider used for creating this provider connection pool
	 * @return the provider connection pool corresponding to the provider ID
	 */
	public IProviderConnectionPool getOrCreateProviderConnectionPool(String providerID);

	/**
	 * Releases all connections in all connection pools managed by this ConnectionPool.
	 */
	@Override
	public void release();

	/**
	 * @return map from provider IDs to number of borrowed connections
	 */
	public Map<String, Integer> getBorrowedConnectionStatistics();

	/**
	 * @return map from provider IDs to maps from pooled connections to Set of caching keys
	 */
	public Map<String, Map<IPooledConnection, Set<Object>>> getCachingStatistics();

	/**
	 * @return map from provider IDs to number of idle connections
	 */
	public Map<String, Integer> getIdleConnectionStatistics();

	/**
	 * Return all borrowed connections (those that are being used) back to their respective connection pools.
	 */
	public void returnAllBorrowedConnections();

	/**
	 * Be certain to use this method only when none of the connections from this pool are being used.
	 */
	public void closeAllIdleConnections();
}

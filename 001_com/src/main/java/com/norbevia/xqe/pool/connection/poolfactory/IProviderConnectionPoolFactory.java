/*
 * Contract for creating a provider connection pool for a named provider.
 */
package com.norbevia.xqe.pool.connection.poolfactory;

public interface IProviderConnectionPoolFactory {
	
	public IProviderConnectionPool createProviderConnectionPool(final String theProviderName);
}

/*
 * Derives provider pools from one shared global connection pool, asking it for the named
 * provider's pool on every call. The interface's name-only method is not implemented here, so
 * subclasses must supply it.
 */
package com.norbevia.xqe.pool.connection.poolfactory;

import com.norbevia.xqe.pool.connection.IConnectionPool;
import com.norbevia.xqe.pool.connection.impl.ProviderContextualConnectionPool;

public abstract class ProviderContextualConnectionPoolFactory implements IProviderConnectionPoolFactory {

	private final IConnectionPool mGlobalConnectionPool;
	
	public ProviderContextualConnectionPoolFactory(final IConnectionPool globalConnectionPool) {
		mGlobalConnectionPool = globalConnectionPool;
	}

	public IProviderConnectionPool createProviderConnectionPool(final String theProviderName, final boolean contextualPoolingDisabled) {
		final IProviderConnectionPool globalProviderConnectionPool = mGlobalConnectionPool.getOrCreateProviderConnectionPool(theProviderName);
		final IProviderConnectionPool providerConnectionPool;

		// With contextual pooling disabled, the global provider pool is returned unwrapped;
		// otherwise each call returns a new contextual wrapper around it.
		if (contextualPoolingDisabled) {
			providerConnectionPool = globalProviderConnectionPool;
		} else {
		    providerConnectionPool = new ProviderContextualConnectionPool(globalProviderConnectionPool);
		}

		return providerConnectionPool;
	}
}

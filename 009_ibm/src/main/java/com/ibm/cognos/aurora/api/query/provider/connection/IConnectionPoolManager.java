package com.ibm.cognos.aurora.api.query.provider.connection;

/**
 * Keeps the registered connection pools cleaned up.
 */
public interface IConnectionPoolManager
{
    /**
     * A pool is cleaned up only while it is registered.
     */
    void registerPool(IProviderConnectionPool pool);

    void unregisterPool(IProviderConnectionPool pool);

    void shutdown();
}

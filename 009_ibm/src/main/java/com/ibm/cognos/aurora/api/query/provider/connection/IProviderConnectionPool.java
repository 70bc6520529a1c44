package com.ibm.cognos.aurora.api.query.provider.connection;

import com.ibm.cognos.aurora.api.model.IConnectionSpec;

/**
 * Lends connections that match the requested parameters, opening new ones when none is free.
 */
public interface IProviderConnectionPool
{
    String getPoolName();

    IProviderConnection borrow(IConnectionSpec connSpec);

    /**
     * Closes the connections whose expiration policy says they have expired.
     */
    void cleanup();

    void shutdown();
}

package com.ibm.cognos.aurora.api.query.provider.connection;

import com.ibm.cognos.aurora.api.model.IConnectionSpec;

/**
 * Opens new connections of a provider.
 */
public interface IProviderConnectionFactory
{
    /**
     * Opens a new connection for the spec on each call.
     */
    IProviderConnection create(IConnectionSpec connSpec);
}

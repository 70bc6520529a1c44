package com.ibm.cognos.aurora.api.query.provider.connection;

/**
 * Says when a pooled connection should be closed.
 */
public interface IExpirationPolicy
{
    /**
     * True means the connection is to be closed.
     */
    boolean isExpired(IProviderConnection connection);
}

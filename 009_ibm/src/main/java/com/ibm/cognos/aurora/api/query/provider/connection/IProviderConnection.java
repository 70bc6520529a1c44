package com.ibm.cognos.aurora.api.query.provider.connection;

import com.ibm.cognos.aurora.api.model.IConnectionSpec;
import com.ibm.cognos.aurora.api.query.provider.IDataProvider;

/**
 * A pooled connection of a provider to a data source. It is in use while borrowed; returnToPool
 * gives it back, close ends it. The times are in milliseconds.
 */
public interface IProviderConnection
{
    IDataProvider getProvider();

    IConnectionSpec getConnectionSpec();

    IExpirationPolicy getExpirationPolicy();

    void setExpirationPolicy(IExpirationPolicy policy);

    /**
     * @return true when this connection can serve a request made with the given parameters.
     */
    boolean matches(IConnectionSpec connSpec);

    boolean isInUse();

    boolean isClosed();

    /**
     * All three times are in milliseconds.
     */
    long aliveTime();

    long idleTime();

    long inUseTime();

    void close();

    /**
     * @return true when the connection still works.
     */
    boolean validate();

    /**
     * Marks the connection as no longer usable; the pool closes it.
     */
    void invalidate();

    IProviderConnectionPool getConnectionPool();

    /**
     * Gives the connection back for reuse instead of closing it.
     */
    void returnToPool();
}

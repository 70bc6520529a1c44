/*
 * Builds a connection pool for one named data provider from that provider's own settings. It uses
 * a Timer supplied at construction and shares it with every pool this factory creates. The
 * provider's pooling flag, expiration check period, maximum count, concurrent-use limit and
 * expiration policy are all handed to the inherited overload that builds the pool.
 */
package com.norbevia.xqe.data.providers.connection;

import com.norbevia.xqe.data.providers.IDataProvider;
import com.norbevia.xqe.data.providers.ProviderManager;
import com.norbevia.xqe.pool.connection.IExpirationPolicy;
import com.norbevia.xqe.pool.connection.poolfactory.IProviderConnectionPool;

import java.util.Timer;

public class ProviderConnectionPoolFactory extends com.norbevia.xqe.pool.connection.poolfactory.ProviderConnectionPoolFactory
{
    private final Timer mExpirationTimer;

    /**
     * Constructor 
     * @param expirationTimer the expiration timer.
     */
    public ProviderConnectionPoolFactory(Timer expirationTimer)
    {
        mExpirationTimer = expirationTimer;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.pool.connection.poolfactory.ProviderConnectionPoolFactory#createProviderConnectionPool(java.lang.String)
     */
    @Override
    public IProviderConnectionPool createProviderConnectionPool(String providerName)
    {
        IDataProvider dataProvider = ProviderManager.getInstance().getDataProviderInstance(providerName);
        // Only the exact, case-sensitive string "true" disables pooling. If getProperty returns
        // null here, calling equals throws NullPointerException.
        boolean poolingDisabled = dataProvider.getProperty("connectionPoolingDisabled").equals("true");
        // Integer.valueOf throws NumberFormatException when a value is absent or not an integer,
        // so each of these three properties must be set. The fixed 0L below is passed in the slot
        // between the maximum number and the concurrent-use limit.
        int connectionExpirationCheckPeriod = Integer.valueOf(dataProvider.getProperty("connectionExpirationCheckPeriod"));
        int connectionMaxNumber = Integer.valueOf(dataProvider.getProperty("connectionMaxNumber"));
        int connectionMaxConcurrentReuse = Integer.valueOf(dataProvider.getProperty("connectionMaxConcurrentUse"));
        IExpirationPolicy expirationPolicy = dataProvider.getConnectionExpirationPolicy();

        return createProviderConnectionPool(
                                    poolingDisabled,
                                    mExpirationTimer,
                                    expirationPolicy,
                                    connectionExpirationCheckPeriod,
                                    connectionMaxNumber,
                                    0L,
                                    connectionMaxConcurrentReuse);
    }
}

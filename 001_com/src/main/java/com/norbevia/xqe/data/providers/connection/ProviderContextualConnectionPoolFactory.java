/*
 * Creates a contextual pool for one named provider on top of the global pool handed to the
 * superclass. Whether contextual pooling is switched off is read from that provider's settings.
 */
package com.norbevia.xqe.data.providers.connection;

import com.norbevia.xqe.data.providers.IDataProvider;
import com.norbevia.xqe.data.providers.ProviderManager;
import com.norbevia.xqe.pool.connection.IConnectionPool;
import com.norbevia.xqe.pool.connection.poolfactory.IProviderConnectionPool;

public class ProviderContextualConnectionPoolFactory extends com.norbevia.xqe.pool.connection.poolfactory.ProviderContextualConnectionPoolFactory
{

    /**
     * @param globalConnectionPool the global connection pool
     */
    public ProviderContextualConnectionPoolFactory(IConnectionPool globalConnectionPool)
    {
        super(globalConnectionPool);
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.pool.connection.poolfactory.ProviderContextualConnectionPoolFactory#createProviderConnectionPool(java.lang.String)
     */
    @Override
    public IProviderConnectionPool createProviderConnectionPool(String providerName)
    {
        IDataProvider dataProvider = ProviderManager.getInstance().getDataProviderInstance(providerName);
        // Only the exact string "true" switches contextual pooling off. If getProperty returns
        // null here, calling equals throws NullPointerException.
        boolean contextualPoolingDisabled = dataProvider.getProperty("connectionContextualPoolingDisabled").equals("true");

        return createProviderConnectionPool( providerName, contextualPoolingDisabled );
    }
}

package com.norbevia.xqe.data.providers.rscache.pool;

import com.norbevia.xqe.data.providers.rscache.CachingProvider;
import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

/**
 * Parameter for CachingProvider. This class exists as a placeholder,
 * to allow retrieving the caching provider from the connection parameters.
 */
public class CachingProviderParameter extends AbstractConnectionParameter<CachingProvider> {

    public CachingProviderParameter(CachingProvider provider) {
        // The two booleans are passed as false here, where CUBE_REVISION passes true for both; the
        // base class defines what they control.
        super("CachingProvider", provider, false, false);
    }

}

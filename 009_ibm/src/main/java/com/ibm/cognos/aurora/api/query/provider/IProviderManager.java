package com.ibm.cognos.aurora.api.query.provider;

import java.util.Properties;

/**
 * Knows the data providers by name; each is made (from its class name) and initialized the first
 * time it is asked for.
 */
public interface IProviderManager
{
    /**
     * Records only the class name and properties; the provider is made the first time
     * getDataProvider asks for it.
     */
    void registerDataProvider(String providerName, String providerClazzname, Properties props);

    void deregisterDataProvider(String providerName);

    /**
     * Makes and initializes the provider on the first request for it.
     */
    IDataProvider getDataProvider(String providerName);

    void dispose();
}

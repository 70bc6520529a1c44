package com.norbevia.xqe.data.providers.olap.securecache;

import java.util.Properties;

/**
 * The secure cache settings that apply to one member storage, as SecureCacheConfigurationManager
 * resolves them for a data source, catalog and cube: the storage properties, the security context
 * mode and the cache refresh interval.
 */
public class MemberStorageConfig
{
    /**
     * May be null; it then counts as having no properties.
     */
    private final Properties storageProperties;
    private final short securityContextMode;
    private final int cacheRefreshInterval;

    public MemberStorageConfig(Properties storageProperties, short securityContextMode, int cacheRefreshInterval)
    {
        // Kept as given, not copied, so later changes to this Properties object show through this
        // config.
        this.storageProperties = storageProperties;
        this.securityContextMode = securityContextMode;
        this.cacheRefreshInterval = cacheRefreshInterval;
    }

    /**
     * @return the storage property of that name, or null when it is not set
     */
    public Object getCacheStorageProperty(String name)
    {
        // Uses Hashtable.get rather than getProperty, so non-String values are returned as they
        // are and Properties defaults are not consulted.
        return this.storageProperties == null ? null : this.storageProperties.get(name);
    }

    public short getSecurityContextMode()
    {
        return this.securityContextMode;
    }

    public int getCacheRefreshInterval()
    {
        return this.cacheRefreshInterval;
    }
}

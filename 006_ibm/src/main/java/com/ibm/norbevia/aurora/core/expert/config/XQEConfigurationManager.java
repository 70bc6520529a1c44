/*
 * Keeps one process-wide registry from service type to configuration, created on the first
 * getInstance call. Lookups share the read lock, while add and remove take the exclusive write
 * lock. Looking up an unregistered type returns null.
 */
package com.ibm.norbevia.aurora.core.expert.config;
import com.ibm.cognos.aurora.core.expert.config.ServiceEnumeration;
import com.ibm.cognos.aurora.core.expert.config.XQEConfiguration;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class XQEConfigurationManager
{
    private static XQEConfigurationManager instance;
    /**
     * No comparator is given, so entries are sorted by the service type's natural ordering, and a
     * null service type makes put or get throw NullPointerException.
     */
    private final Map<ServiceEnumeration, XQEConfiguration> configs;
    private final ReadWriteLock configLock = new ReentrantReadWriteLock();

    private XQEConfigurationManager()
    {
        this.configs = new TreeMap<ServiceEnumeration, XQEConfiguration>();
    }

    public static synchronized XQEConfigurationManager getInstance()
    {
        if (instance == null)
        {
            instance = new XQEConfigurationManager();
        }
        return instance;
    }

    public XQEConfiguration getConfiguration(ServiceEnumeration serviceType)
    {
        configLock.readLock().lock();
        try
        {
            return configs.get(serviceType);
        } finally
        {
            configLock.readLock().unlock();
        }
    }

    public void add(ServiceEnumeration serviceType, XQEConfiguration newConfig)
    {
        configLock.writeLock().lock();
        try
        {
            if (newConfig == null)
            {
                // Checked before the put, so the map never holds a null configuration; the finally
                // block still releases the write lock when this throws.
                throw new RuntimeException("The configuration object cannot be null");
            }
            configs.put(serviceType, newConfig);
        } finally
        {
            configLock.writeLock().unlock();
        }
    }

    public void remove(ServiceEnumeration serviceType)
    {
        configLock.writeLock().lock();
        try
        {
            configs.remove(serviceType);
        } finally
        {
            configLock.writeLock().unlock();
        }
    }
}

package com.ibm.cognos.aurora.core.util;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds values by key through soft references, so the garbage collector may drop them when memory
 * runs short; a dropped value reads as missing. Not for sharing between threads (see
 * {@link ConcurrentSoftReferenceCache}).
 */
public class SoftReferenceCache<K, V>
{
    protected final Map<K, SoftReference<V>> mMap;

    public SoftReferenceCache()
    {
        this(new HashMap<K, SoftReference<V>>());
    }

    protected SoftReferenceCache(Map<K, SoftReference<V>> map)
    {
        mMap = map;
    }

    /**
     * @return the value held for the key, or null when there is none or it was dropped.
     */
    public V get(K key)
    {
        SoftReference<V> ref = mMap.get(key);
        if (ref == null)
        {
            return null;
        }
        V value = ref.get();
        if (value == null)
        {
            // Drops the cleared entry so dead references don't pile up in the map.
            mMap.remove(key);
        }
        return value;
    }

    public void put(K key, V value)
    {
        // A null value reads as missing on the next get, which also removes the entry.
        mMap.put(key, new SoftReference<V>(value));
    }

    public void remove(K key)
    {
        mMap.remove(key);
    }

    public void clear()
    {
        mMap.clear();
    }

    @Override
    public String toString()
    {
        // The size counts entries whose values the collector may already have dropped.
        return getClass().getSimpleName() + "[" + mMap.size() + " entries]";
    }
}

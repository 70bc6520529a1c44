package com.ibm.cognos.aurora.core.util;

import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A soft reference cache threads can share.
 */
public class ConcurrentSoftReferenceCache<K, V> extends SoftReferenceCache<K, V>
{
    public ConcurrentSoftReferenceCache()
    {
        // ConcurrentHashMap rejects null keys, unlike the HashMap of the base class.
        super(new ConcurrentHashMap<K, SoftReference<V>>());
    }
}

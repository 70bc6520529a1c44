package com.norbevia.xqe.util;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Simple soft reference cache - which indicates to GC that cache entries can be
 * dropped from the cache of the need arises.
 * 
 * There is no support for synchronization - the caller is responsible for
 * synchronizing.
 * 
 */

public class SoftRefCache<K, V>
{

    private ReferenceQueue<V> clearedRefs = new ReferenceQueue<V>();

    private Map<K, CacheRef<K, V>> cacheMap = new HashMap<K, CacheRef<K, V>>();

    /**
     * A soft reference that also remembers its key, so once the collector clears it the map entry
     * can be found and removed.
     */
    private static class CacheRef<K, V> extends SoftReference<V>
    {

        // reference up to the key, so we can use this as a hint
        // when the soft reference has been cleared - in which is the
        // key we need to use to remove the entry from the map.

        private final K key;

        /**
         * Marks a reference no longer owned by the map, because it was replaced or removed, so a
         * late queue entry does not delete a newer value under the same key.
         */
        private boolean reclaimed = false;

        CacheRef(K theKey, V referent, ReferenceQueue<V> refQueue)
        {
            super(referent, refQueue);
            key = theKey;
        }

        public final K getKey()
        {
            return key;
        }

        public final boolean isReclaimed()
        {
            return reclaimed;
        }

        public final void setReclaimed()
        {
            reclaimed = true;
        }
    }

    /*
     * Returns the estimated number of elements in this map. If consistency is
     * required, external synchronization is required.
     */
    public int estimatedSize()
    {
        // Cleared references not yet queued are still counted, so the size is an estimate.
        processClearedRefs();
        return cacheMap.size();
    }

    /**
     * Return the value associated with this key.
     * The semantics of the return code are as follows:
     * return non-null if a value if found, returns null is no value exists.
     * 
     * @param key
     * @return
     */
    public V get(final K key)
    {
        processClearedRefs();

        CacheRef<K, V> cacheRef = cacheMap.get(key);
        if (null != cacheRef)
        {
            // Can still return null if the collector cleared the value but the reference has not
            // yet been queued.
            return cacheRef.get();
        }
        else
        {
            return null;
        }
    }

    /**
     * Puts a value in the cache for the given key, replacing any previous
     * value.
     * 
     * @param key
     * @param value
     */
    public void put(final K key, final V value)
    {
        processClearedRefs();

        CacheRef<K, V> newCacheRef = new CacheRef<K, V>(key, value, clearedRefs);
        CacheRef<K, V> oldCacheRef = cacheMap.put(key, newCacheRef);

        if (null != oldCacheRef)
        {
            // The replaced reference may still be queued later; marking it stops
            // processClearedRefs from removing the new entry.
            oldCacheRef.setReclaimed();
        }
    }

    /**
     * Removes a key for a cache.
     * 
     * @param key
     */
    public void remove(final K key)
    {
        processClearedRefs();

        CacheRef<K, V> cacheRef = cacheMap.remove(key);

        if (null != cacheRef)
        {
            cacheRef.setReclaimed();
        }
    }

    public void clear()
    {
        // Every dropped reference is marked so later queue entries are ignored; clearedRefs itself
        // is not drained.
        for (Map.Entry<K, CacheRef<K, V>> entry : cacheMap.entrySet())
        {
            entry.getValue().setReclaimed();
        }
        cacheMap.clear();
    }

    // Garbage collected entries are put on a queue and cleaned out of the
    // map here at our convenience.
    private void processClearedRefs()
    {
        Reference<? extends V> ref = null;
        while ((ref = clearedRefs.poll()) != null)
        {
            // remove the entries we know about. Some, however, we no longer
            // know about
            // since they have been bumped out of the cache by more recent
            // entries;
            CacheRef<K, V> cacheRef = (CacheRef<K, V>) ref;

            // Only references still owned by the map remove their key; a replaced or removed one
            // would otherwise take out the current entry.
            if (!cacheRef.isReclaimed())
            {
                cacheMap.remove(cacheRef.getKey());
                cacheRef.setReclaimed();
            }
        }
    }
}

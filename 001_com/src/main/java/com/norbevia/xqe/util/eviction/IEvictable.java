package com.norbevia.xqe.util.eviction;

import java.util.Map;

/**
 * Interface for eviction enabled components. An eviction enabled component, for
 * example, a container, contains an eviction queue that selects objects for
 * eviction, which are then removed from the component.
 * 
 * 
 * @param <K> The key type.
 * @param <V> The value type.
 */
public interface IEvictable<K, V>
{

    /*********** Generic listener service ************/

    /**
     * Listener notified when an object is evicted from the component.
     * 
     * 
     * @param <K>
     * @param <V>
     */
    public static interface IEvictionListener<K, V>
    {

        /**
         * Called when an object is evicted.
         * 
         * @param key The key of the associated object.
         * @param value The evicted object.
         */
        public void onEvicted(K key, V value);
    }

    /**
     * Set an external eviction listener. Only one can be set, if an eviction
     * listener exists it will be replaced by the newly specified one.
     * 
     * 
     * @param evictionListener The new eviction listener.
     * @return The previously assigned eviction listener, null if no other
     *         listener existed..
     */
    public IEvictionListener<K, V> setEvictionListener(IEvictionListener<K, V> evictionListener);

    /**
     * Return eviction statistics.
     * 
     * @return A map with the eviction statistics use of Map is a quick and dirty
     *         way to provide a variable set of information by key.
     */
    public Map<String, Object> getEvictionStatistics();

    /**
     * Returns information which indicates eviction inconsistency.
     * 
     * @return Map with key-information representing eviction inconsistency. If
     *         the map is empty no inconsistency exists.
     */
    public Map<String, Object> getEvictionInconsistency();

}

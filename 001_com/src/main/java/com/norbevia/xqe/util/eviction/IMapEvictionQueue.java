package com.norbevia.xqe.util.eviction;

import java.util.Map;
import java.util.Set;

/**
 * Eviction queue for map based containers. An eviction queue is registered
 * with an eviction target, entries which are selected for eviction are passed
 * to the eviction target.
 * 
 * The actual eviction is done by the eviction target, not by the eviction
 * queue.
 * 
 * 
 * @param <K> key type,
 * @param <V> value type.
 */
public interface IMapEvictionQueue<K, V>
{

    /**
     * Entry for use with maps, queue entries are created based on the map
     * objects keys and values.
     * 
     * 
     * @param <K> key type.
     * @param <V> value type.
     */
    public static interface IEntry<K, V>
    {

        /**
         * Get entry key from.
         * 
         * @return Entry key.
         */
        public K getKey();

        /**
         * Get entry value.
         * 
         * @return Entry value
         */
        public V getValue();

        /**
         * Update entry on map add.
         */
        public void updateOnAdd();

        /**
         * Update entry on recent use, e.g. recent get ect.
         */
        public void updateOnRecentUse();

        /**
         * Update eviction queue on object removal from the container.
         */
        public void updateOnRemove();
    };

    /**
     * Factory for creating eviction queues.
     * 
     * 
     * @param <K> Key type.
     * @param <V> Value type.
     */
    public static interface IEvictionQueueFactory<K, V>
    {
        /**
         * Create a new eviciton queue.
         * 
         * @param retainSize Max size of the queue, eviction will kick in if the
         *            queue exceeds this size.
         * @param evictionTarget Eviction target, recieves the selected for
         *            eviction entries from the eviction queue.
         * @return A new eviction queue.
         */
        public IMapEvictionQueue<K, V> newEvictionQueue(int retainSize,
                                                        IEvictionTarget<K, V> evictionTarget);
    }

    /**
     * Client of the eviction queue, takes care about the actual eviction
     * process.
     * 
     * 
     * @param <K>
     * @param <V>
     */
    public static interface IEvictionTarget<K, V>
    {
        /**
         * Evict an entry, from the eviction queue.
         * 
         * @param entry Entry to evict.
         * @return null of no entry was removed, otherwise the entry removed
         *         from the container.
         */
        public IEntry<K, V> evictEntry(IEntry<K, V> entry);

        /**
         * Returns the size of the associated map container.
         * 
         * @return Size of the associated map container.
         */
        public int size();

        /**
         * Returns the keys of the associated map container.
         * 
         * @return The keys of the associated map container.
         */
        public Set<K> keySet();
    };

    /**
     * Factory to create a new map entry with the specified key and value.
     * 
     * @param key New map key.
     * @param value New map value.
     * @return A new entry wrapper.
     */
    public IEntry<K, V> newEntry(K key, V value);

    /**
     * Empty the queue.
     */
    public void clear();

    /**
     * Return the size of the queue.
     * 
     * @return The number of entries in the queue.
     */
    public int size();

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

package com.norbevia.xqe.cache;

/**
 * Listener for cache hit and miss metrics
 *
 */
public interface ICacheListener {

    /**
     * Increment the hits metric (not assumed to be thread safe).
     */
    void incrementHits();
    
    /**
     * Increment the hit metric by a given increment (not assumed to be thread safe).
     * @param hitCount the increment
     */
    void incrementHits(long hitCount);
    
    /**
     * Increment the misses metric (not assumed to be thread safe).
     */
    void incrementMisses();
    
    /**
     * Increment the misses metric by a given increment (not assumed to be thread safe).
     * @param missCount the increment
     */
    void incrementMisses(long missCount);

}

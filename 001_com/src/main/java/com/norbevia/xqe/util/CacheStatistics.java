package com.norbevia.xqe.util;

/**
 * Counts cache hits and misses in plain long fields, with no synchronization.
 */
public class CacheStatistics {
    private long hitCount = 0;
    private long missCount = 0;

    public long getMissCount() {
        return this.missCount;
    }

    public void incrMissCount() {
        ++this.missCount;
    }

    public long getHitCount() {
        return this.hitCount;
    }

    public void incrHitCount() {
        ++this.hitCount;
    }
}

package com.norbevia.xqe.cache;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Cache metrics utility class that can be used by any instance of a cache object
 *
 */
public class CacheMetricsTracker implements ICacheListener {

    ReadWriteLock rwLock = null;
    long hits = 0;
    long misses = 0;
    double avgMissTime = 0.0;
    long missData = 0;

    /**
     *
     * @param threadSafe if false a ReadWriteLock will be used to
     * make the counters threadsafe (notice a possible perf hit
     * to make the counters threadsafe)
     */
    public CacheMetricsTracker(boolean threadSafe) {
        // Note the inverted flag: passing false creates the lock, while true leaves rwLock null
        // and every lock and unlock call does nothing.
        if (!threadSafe) {
            rwLock = new ReentrantReadWriteLock();
        }
    }

    private void lockRead() {
        if (rwLock != null) {
            rwLock.readLock().lock();
        }
    }

    private void unlockRead() {
        if (rwLock != null) {
            rwLock.readLock().unlock();
        }
    }

    private void lockWrite() {
        if (rwLock != null) {
            rwLock.writeLock().lock();
        }
    }

    private void unlockWrite() {
        if (rwLock != null) {
            rwLock.writeLock().unlock();
        }
    }

    /**
     * Increment the hits metric (not assumed to be thread safe).
     */
    @Override
    public void incrementHits() {
        lockWrite();
        try {
            this.hits++;
        } finally {
            unlockWrite();
        }
    }
    
    /**
     * Increment the hit metric by a given increment (not assumed to be thread safe).
     * @param hitCount the increment
     */
    @Override
    public void incrementHits(long hitCount) {

        lockWrite();
        try {
            this.hits += hitCount;
        } finally {
            unlockWrite();
        }
    }

    /**
     * Increment the misses metric (not assumed to be thread safe).
     */
    @Override
    public void incrementMisses() {
        lockWrite();
        try {
            this.misses++;
        } finally {
            unlockWrite();
        }
    }
    
    /**
     * Increment the misses metric by a given increment (not assumed to be thread safe).
     * @param missCount the increment
     */
    @Override
    public void incrementMisses(long missCount) {
        lockWrite();
        try {
            this.misses += missCount;
        } finally {
            unlockWrite();
        }
    }

    /**
     * Averages the given time into the average miss time metric (not assumed to be thread safe).
     * @param time the miss time
     */
    public void incrementAvgMissTime(long time) {
        lockWrite();
        try {
            // This is not a true mean: each call halves the weight of earlier values. From 0.0,
            // times 10 then 20 give 5.0 and then 12.5.
            this.avgMissTime = (this.avgMissTime + time) / 2;
        } finally {
            unlockWrite();
        }
    }

    /**
     * Averages the given time into the average miss time metric (not assumed to be thread safe).
     * @param time the miss time
     */
    public void incrementAvgMissTime(double time) {
        lockWrite();
        try {
            this.avgMissTime = (this.avgMissTime + time) / 2;
        } finally {
            unlockWrite();
        }
    }

    /**
     * Increment the miss data metric by a given increment (not assumed to be thread safe).
     * @param increment the increment
     */
    public void incrementMissData(long increment) {
        lockWrite();
        try {
            this.missData += increment;
        } finally {
            unlockWrite();
        }
    }

    /**
     * The other tracker's fields are read without taking its lock, and its miss data is not added.
     */
    public void incrementAll(CacheMetricsTracker tracker) {
        lockWrite();
        try {
            this.hits += tracker.hits;
            this.misses += tracker.misses;
            // Averaged the same halving way, so with 4.0 here and 8.0 there the result is 6.0
            // regardless of request counts.
            this.avgMissTime = (this.avgMissTime + tracker.avgMissTime) / 2;
        } finally {
            unlockWrite();
        }
    }

    /**
     * Get the hits metric
     * @return the hits
     */
    public long getHits() {
        lockRead();
        try {
            return hits;
        } finally {
            unlockRead();
        }
    }

    /**
     * Get the misses metric
     * @return the misses
     */
    public long getMisses() {
        lockRead();
        try {
            return misses;
        } finally {
            unlockRead();
        }
    }

    /**
     * Get the total number of requests metric
     * @return the total number of requests
     */
    public long getRequests() {
        // Hits and misses are read under one lock, so the total matches a single consistent state
        // when locking is enabled.
        lockRead();
        try {
            return hits + misses;
        } finally {
            unlockRead();
        }
    }

    /**
     * Get the miss time metric
     * @return the miss time
     */
    public double getMissTime() {
        lockRead();
        try {
            return avgMissTime;
        } finally {
            unlockRead();
        }
    }

    /**
     * Get the miss data metric
     * @return the miss data
     */
    public long getMissData() {
        lockRead();
        try {
            return this.missData;
        } finally {
            unlockRead();
        }
    }

    /**
     * Clears all the metric counters
     */
    public void clear() {
        lockWrite();
        try {
            this.hits = 0L;
            this.misses = 0L;
            this.avgMissTime = 0.0;
            this.missData = 0L;
        } finally {
            unlockWrite();
        }
    }
}

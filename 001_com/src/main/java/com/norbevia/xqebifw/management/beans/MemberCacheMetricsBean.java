/*
 * Holds a fixed snapshot of member-cache counters, ratios and average miss time, set once through
 * the constructor. It adds a byte size next to the entry count, and its ConstructorProperties
 * annotation lets a JMX client rebuild it from composite data by matching each item name to a
 * constructor parameter, in order.
 */
package com.norbevia.xqebifw.management.beans;

import java.beans.ConstructorProperties;

/**
 * Standard bean for transmission on connections.
 */
public class MemberCacheMetricsBean
{
    long size;
    /**
     * A second size measure counted in bytes, kept separate from the entry count in size.
     */
    long sizeBytes;
    long requests;
    long misses;
    long hits;
    private double percentMiss;
    private double percentHit;
    private long avgMissTime;

    /**
     * Eight names for eight parameters, in order, with sizeBytes second to match the constructor,
     * so adding or moving a field means changing both lists.
     */
    @ConstructorProperties({ "size", "sizeBytes", "requests", "misses", "hits", "percentMiss", "percentHit", "avgMissTime" })
    public MemberCacheMetricsBean(long cacheSize,
                                  long cacheSizeBytes,
                                  long cacheRequests,
                                  long cacheMisses,
                                  long cacheHits,
                                  double cachePercentMiss,
                                  double cachePercentHit,
                                  long cacheAvgMissTime)
    {
        this.size = cacheSize;
        this.sizeBytes = cacheSizeBytes;
        this.requests = cacheRequests;
        this.misses = cacheMisses;
        this.hits = cacheHits;
        this.percentMiss = cachePercentMiss;
        this.percentHit = cachePercentHit;
        this.avgMissTime = cacheAvgMissTime;
    }

    public long getSize()
    {
        return size;
    }

    public long getSizeBytes()
    {
        return sizeBytes;
    }

    public long getRequests()
    {
        return requests;
    }

    public long getMisses()
    {
        return misses;
    }

    public long getHits()
    {
        return hits;
    }

    public double getPercentMiss()
    {
        return percentMiss;
    }

    public double getPercentHit()
    {
        return percentHit;
    }

    public long getAvgMissTime()
    {
        return avgMissTime;
    }
}

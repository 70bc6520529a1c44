/*
 * Holds a fixed snapshot of data-cache counters and ratios, set once through the constructor and
 * read through getters. The ConstructorProperties annotation lets a JMX client rebuild the bean
 * from composite data by matching each item name to a constructor parameter, in order.
 */
package com.norbevia.xqebifw.management.beans;

import java.beans.ConstructorProperties;

/**
 * Standard bean for transmission on connections.
 */
public class DataCacheMetricsBean
{
    /**
     * The counters are package-private, unlike the private ratio fields, but only the constructor
     * sets them.
     */
    long size;
    long requests;
    long misses;
    long hits;
    private double percentMiss;
    private double percentHit;
    private long avgMissTime;

    /**
     * The names must stay in constructor parameter order and match the property names derived from
     * the getters, or rebuilding from composite data fails.
     */
    @ConstructorProperties({ "size", "requests", "misses", "hits", "percentMiss", "percentHit", "avgMissTime" })
    public DataCacheMetricsBean(long cacheSize,
                                long cacheRequests,
                                long cacheMisses,
                                long cacheHits,
                                double cachePercentMiss,
                                double cachePercentHit,
                                long cacheAvgMissTime)
    {
        this.size = cacheSize;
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

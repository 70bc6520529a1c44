/*
 * Counts in a list of per-interval counters. Every count, read and reset goes to the first
 * counter. Rolling shifts each counter's value one place down the list and zeroes the first. The
 * list is exposed so each bucket can be registered as its own metric.
 */
package com.norbevia.xqe.mib;

import java.util.ArrayList;
import java.util.List;

public class XqeSystemMetricsIntervalCounter extends XqeSystemMetric
{
    private List<XqeSystemMetricsCounter> metrics;
    
    private XqeSystemMetricsCounter activeMetric;
    
    public List<XqeSystemMetricsCounter> getMetrics()
    {
        return metrics;
    }

    public XqeSystemMetricsIntervalCounter(String name, int intervals)
    {
        super(name);
        metrics = new ArrayList<XqeSystemMetricsCounter>(intervals);
        // The first bucket keeps the plain name and later ones get "_1", "_2" and so on; one
        // bucket is created even when intervals is 0 or 1.
        metrics.add( new XqeSystemMetricsCounter(name) );
        for ( int i = 1; i < intervals; i++ )
        {
            metrics.add(new XqeSystemMetricsCounter(name + "_" + i));
        }
        activeMetric = metrics.get(0);
    }
    
    public void rollMetrics()
    {
        long previous = 0;
        for ( XqeSystemMetricsCounter metric : metrics )
        {
            // setValue returns the old value, which is passed on to the next bucket, so [5, 3, 1]
            // becomes [0, 5, 3] and the last old value is dropped.
            previous = metric.setValue(previous);
        }
    }

    @Override
    public long decrement()
    {
        return activeMetric.decrement();
    }

    @Override
    public long decrement(long num)
    {
        return activeMetric.decrement(num);
    }

    @Override
    public long getLongValue()
    {
        return activeMetric.getLongValue();
    }

    @Override
    public Object getValue()
    {
        return activeMetric.getValue();
    }

    @Override
    public long increment()
    {
        return activeMetric.increment();
    }

    @Override
    public long increment(long num)
    {
        return activeMetric.increment(num);
    }

    @Override
    public void reset()
    {
        activeMetric.reset();
    }
    

}

package com.norbevia.xqe.mib;

import java.util.concurrent.atomic.AtomicLong;

/**
 * This class extends the XQE Performance MIB implementation of a counter by adding thread safety
 * and an automatically generated update timestamp.
 */
public class XqeSystemMetricsCounter extends XqeSystemMetric
{
    /**
     * AtomicLong keeps concurrent updates from losing counts without extra locking.
     */
    private AtomicLong counter = new AtomicLong();
    private XqeSystemMetricTimestamp updateTimeStamp = null;
    private XqeSystemMetricTimestamp resetTimeStamp = null;
    
    public XqeSystemMetricTimestamp getUpdateTimeStamp()
    {
        return updateTimeStamp;
    }
    
    public XqeSystemMetricTimestamp getResetTimeStamp()
    {
        return resetTimeStamp;
    }
    
    public XqeSystemMetricsCounter(String name)
    {
        super(name);
        init();
    }
    
    public XqeSystemMetricsCounter(String name, String category)
    {
        super(name, category);
        init();
    }
    
    private void init()
    {
        // Timestamp names add fixed suffixes to the counter name; "Hits" gives
        // "HitsLastUpdateTime" and "HitsLastResetTime".
        updateTimeStamp = new XqeSystemMetricTimestamp(metricName + 
                XqeSystemMetricsMBean.LAST_UPDATE_TIME);
        resetTimeStamp = new XqeSystemMetricTimestamp(metricName + 
                XqeSystemMetricsMBean.LAST_RESET_TIME);
    }
    

    @Override
    public long increment()
    {
        updateTimeStamp.update();
        // Returns the value before the change, as getAndIncrement does; callers read the new value
        // separately.
        return counter.getAndIncrement();
    }
    
    @Override
    public long decrement()
    {
        updateTimeStamp.update();
        return counter.getAndDecrement();
    }
    

    @Override
    public long increment(long num)
    {
        updateTimeStamp.update();
        return counter.getAndAdd(num);
    }
    
    @Override
    public long decrement(long num)
    {
        updateTimeStamp.update();
        // Adding the negated amount decrements; num of 5 applied to 12 leaves 7 and returns 12.
        return counter.getAndAdd(num * -1);
    }

    @Override
    public Object getValue()
    {
        return counter.get();
    }
    
    /**
     * Get the numeric value of this counter.
     * 
     * @return A long integer that is the current counter value.
     */
    @Override
    public long getLongValue()
    {
        return counter.get();
    }


    @Override
    public void reset()
    {
        // The reset timestamp is stamped and the update timestamp is cleared, so after a reset
        // only the reset time is current.
        counter.set(0);
        updateTimeStamp.reset();
        resetTimeStamp.update();
    }
    
    /**
     * Set the value of the underlying counter.
     * 
     * @param value The value to set.
     * @return The old counter value
     */
    public long setValue(long value)
    {
        updateTimeStamp.update();
        return counter.getAndSet(value);
    }

}

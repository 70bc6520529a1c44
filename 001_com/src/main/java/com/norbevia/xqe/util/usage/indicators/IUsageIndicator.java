package com.norbevia.xqe.util.usage.indicators;

/**
 * One usage counter of the usage tracking service, identified by its category and name.
 */
public interface IUsageIndicator
{
    /** Replaces the accumulated value. */
    public void setValue(long val);

    /** Adds one. */
    public void increment();

    /** Adds the given amount. */
    public void add(long val);

    /** The value accumulated since the indicator was created. */
    public long getValue();

    /** The value accumulated since the previous pull; used by the periodic dump. */
    public long pullValue();

    /**
     * The name and the category together identify the indicator.
     */
    public String getName();

    public UsageIndicatorCategory getCategory();
}

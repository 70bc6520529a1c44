/*
 * A metric whose value is a status string, starting as "Available", instead of a count. All
 * increment, decrement and long-value calls return 0, and reset leaves the status unchanged.
 */
package com.norbevia.xqe.mib;

/**
 * Metric holding a textual status value.
 *
 *
 */
public class XqeSystemMetricsStatus extends XqeSystemMetric
{
    /**
     * Changed only by setValue; getValue returns its string form.
     */
    Object value = "Available";

    public XqeSystemMetricsStatus(String name)
    {
        super( name );
    }

    @Override
    public long decrement()
    {
        return 0;
    }

    @Override
    public long decrement(long num)
    {
        return 0;
    }

    @Override
    public long getLongValue()
    {
        return 0;
    }

    @Override
    public Object getValue()
    {
        return value.toString();
    }

    /**
     * @param val The new status value
     */
    public void setValue(String val)
    {
        value = val;
    }

    @Override
    public long increment()
    {
        return 0;
    }

    @Override
    public long increment(long num)
    {
        return 0;
    }

    @Override
    public void reset()
    {
    }
}

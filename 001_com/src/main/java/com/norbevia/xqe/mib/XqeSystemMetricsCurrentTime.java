/*
 * Timestamp metric that calls update() before each read, so every value it returns has just been
 * refreshed.
 */
package com.norbevia.xqe.mib;

public class XqeSystemMetricsCurrentTime extends XqeSystemMetricTimestamp
{

    public XqeSystemMetricsCurrentTime(String name)
    {
        super(name);
    }
    
    @Override
    public Object getValue()
    {
        update();
        return super.getValue();
    }

}

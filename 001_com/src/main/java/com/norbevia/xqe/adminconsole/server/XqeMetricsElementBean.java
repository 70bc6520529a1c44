/*
 * One metric counter, read by name from a dispatcher over JMX. It is never saved, only reset, and
 * it sorts by label.
 */
package com.norbevia.xqe.adminconsole.server;

import com.norbevia.xqebifw.adminconsole.server.AbstractXqeUIBean;

public class XqeMetricsElementBean extends AbstractXqeUIBean implements Comparable<XqeMetricsElementBean>
{
    XqeMetricsElementBean(String name)
    {
        super(name);
    }

    public void load(String dispatcherName)
    {
        mValue = JmxUtils.getMetricsAttributeValue(getName(), dispatcherName);
    }

    public void save(String dispatcherName)
    {
        // No saving of metrics elements
    }

    public void reset(String dispatcherName)
    {
        JmxUtils.resetXqeMetricsCounter(dispatcherName, getName());
    }

    // Orders metrics by label

    public int compareTo(XqeMetricsElementBean m)
    {
        // Uses String order, so labels sort case-sensitively, with uppercase before lowercase.
        return getLabel().toString().compareTo(m.getLabel().toString());
    }
}

/*
 * Read-only metrics view for one dispatcher. The constructor asks JMX for the dispatcher's metric
 * attributes and creates one element for each, skipping timestamp attributes. fetchMetrics then
 * loads each element's current value. Counters can be reset one at a time by name or all together.
 */
package com.norbevia.xqe.adminconsole.server;

import com.norbevia.xqe.trace.XQEDebugLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.management.MBeanAttributeInfo;
import com.norbevia.xqebifw.adminconsole.server.AbstractXqeUIBean;

public class XqeMetricsBean extends AbstractXqeUIBean
{

    private String mDispatcherName = null;
    private List<XqeMetricsElementBean> mElems = new ArrayList<XqeMetricsElementBean>();

    /**
     * Building the bean already makes a JMX call through init, before any value is loaded.
     */
    XqeMetricsBean(String name, String dispatcherName)
    {
        super(name);
        mDispatcherName = dispatcherName;

        init();
    }

    public static XqeMetricsBean fetchMetrics(String dispatcherName)
    {
        XqeMetricsBean metrics = new XqeMetricsBean("XqeMetrics", dispatcherName);

        metrics.load();

        return metrics;
    }

    @Override
    public Object getValue()
    {
        // No value associated
        return null;
    }

    public void load()
    {
        load(mDispatcherName);
    }

    public void displayOnConsole()
    {
        // Prints each element's label with its last loaded value, in the order the attributes were
        // returned.
        XQEDebugLog.out
                .println("========================================== XQE Metrics ==================================");
        Iterator<XqeMetricsElementBean> iter = mElems.iterator();
        while (iter.hasNext())
        {
            XqeMetricsElementBean elem = iter.next();
            XQEDebugLog.out.println(elem.getLabel() + " = " + elem.getValue());
        }
        XQEDebugLog.out
                .println("========================================= XQE Metrics ==================================");
    }

    public void load(String dispatcherName)
    {
        Iterator<XqeMetricsElementBean> iter = mElems.iterator();
        while (iter.hasNext())
        {
            XqeMetricsElementBean elem = iter.next();
            elem.load(dispatcherName);
        }
    }

    public void init()
    {
        MBeanAttributeInfo[] attrInfoArray = JmxUtils.getMetricElementsInfo(mDispatcherName);

        for (int i = 0; i < attrInfoArray.length; i++)
        {
            MBeanAttributeInfo attrInfo = attrInfoArray[i];
            String name = attrInfo.getName();
            // For example, attributes QueryCount and QueryCountLastUpdateTime yield a single
            // QueryCount element.
            if (name.endsWith("LastUpdateTime"))
            {
                continue;
            }
            XqeMetricsElementBean metricElem = new XqeMetricsElementBean(name);
            addMetricElement(metricElem);
        }

    }

    public void addMetricElement(XqeMetricsElementBean elem)
    {
        super.addChild(elem);
        mElems.add(elem);
    }

    public void reset(String counterName)
    {
        // The counter name must match an attribute name kept by init.
        XqeMetricsElementBean elem = (XqeMetricsElementBean) getChild(counterName);
        elem.reset(mDispatcherName);
    }

    public void reset()
    {
        // The element values held here stay as they were until load runs again.
        JmxUtils.resetXqeMetricsCounters(mDispatcherName);
    }

    public List<XqeMetricsElementBean> getMetricElements()
    {
        return mElems;
    }
}

package com.norbevia.xqe.mib;

import com.norbevia.xqe.exception.XQERuntimeException;

import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

/**
 * Groups several metrics into one JMX composite value; the counting operations are inert and
 * report 0, and reset does nothing.
 */
public class XqeSystemMetricsCompositeMetric extends XqeSystemMetric
{
    private XqeSystemMetric[] consolidatedMetrics;
    private CompositeType compositeType;
    private String[] compositeNames;
    
    
    private void init(XqeSystemMetric[] metrics)
    {
    	consolidatedMetrics = metrics;
    	// Item names come from the member metrics in the same order as the values in getValue, so
    	// the two arrays always line up.
    	compositeNames = new String[metrics.length];
    	for ( int i = 0; i < metrics.length; i++ )
    	{
    		compositeNames[i] = metrics[i].getMetricName();
    	}
    }
    
    
    @Override
    public long decrement()
    {
    	// Composites do not support decrement.
        return 0;
    }

    @Override
    public long decrement(long num)
    {
    	// Composites do not support decrement.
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
    	Object[] values = new Object[consolidatedMetrics.length];
    	
    	for ( int i = 0; i < consolidatedMetrics.length; i++ )
    	{
    		values[i] = consolidatedMetrics[i].getValue();
    	}
    	
    	CompositeDataSupport comp;
		try
		{
			// The composite type is built once per instance, from this instance's member names.
			if ( compositeType == null )
			{
				// Exactly two item types are declared, so the composite must hold two metrics: a
				// long first and a date second. Any other count makes the OpenData constructors
				// throw.
				OpenType[] itemTypes = new OpenType[2];
				itemTypes[0] = SimpleType.LONG;
				itemTypes[1] = SimpleType.DATE;
				// First string is the composite name, second is its description, third array is the item
				// names, fourth array is that items descriptions, and fifth is the OpenType array
				// of items.
				compositeType = new CompositeType(compositeNames[0],compositeNames[1],
					compositeNames, compositeNames, itemTypes );
			}
			// Values are read before the composite is built, so each item is a snapshot taken at
			// call time.
			comp = new CompositeDataSupport(compositeType, compositeNames, values);
		}
		catch (OpenDataException e)
		{
			// Open data failures become unchecked here, so JMX callers see a runtime exception,
			// not a checked one.
			throw new XQERuntimeException(e);
		}
		
        return comp;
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
    
    public XqeSystemMetricsCompositeMetric(String name, XqeSystemMetric[] metrics)
    {
    	super(name);
    	init(metrics);
        
    }
    
    public XqeSystemMetricsCompositeMetric(String name, String category, XqeSystemMetric[] metrics)
    {
    	super(name, category);
    	init(metrics);
        
    }

}

/*
 * Base for named system metrics whose category defaults to "request". Subclasses supply the value
 * both as an Object and as a long, and decide what reset, increment and decrement mean, each
 * change returning a long.
 */
package com.norbevia.xqe.mib;

public abstract class XqeSystemMetric {

	String metricName = null;
	String metricCategory = "request";

	public XqeSystemMetric(final String name) { 
		metricName = name;
	}
	public XqeSystemMetric(final String name, final String category) { 
		metricName = name;
		metricCategory = category;
	}
	
	public abstract Object getValue();
	public abstract long getLongValue();
	public String getMetricName() { return metricName; }
	public abstract void reset();
	public abstract long increment();
	public abstract long decrement();
	public abstract long increment(long num);
	public abstract long decrement(long num);
	public String getCategory() { return metricCategory; }
	
}

/*
 * Declares a JMX dynamic MBean that creates named metrics, reads, adjusts, resets and sets them by
 * name, takes a bulk snapshot and records an operational status.
 */
package com.norbevia.xqe.metrics;

import javax.management.DynamicMBean;

public interface IMetricsMBean extends DynamicMBean{

    public abstract Metric createMetric( String metricName );
    public abstract Metric createMetric( String metricName, long value );

    
	/**
	 * The name-based operations declare MetricsCounterDoesNotExist, which extends
	 * XQERuntimeException, so callers are not forced to catch it.
	 */
	public abstract long incrementCounter(String counterName, long num) throws MetricsCounterDoesNotExist;

	public abstract long decrementCounter(String counterName, long num) throws MetricsCounterDoesNotExist;

	public abstract void reset();

	public abstract void resetCounter(String counterName) throws MetricsCounterDoesNotExist;

	public abstract long getCounterLongValue(String counterName) throws MetricsCounterDoesNotExist;

	public abstract void setOperationalStatus(String status);

	public abstract Object[] getSnapshot(String[] items);

	public abstract long setMetricValue(String metricName, long value) throws MetricsCounterDoesNotExist;

}

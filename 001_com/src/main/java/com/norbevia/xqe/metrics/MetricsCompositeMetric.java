/*
 * Presents a fixed set of metrics as one JMX CompositeData whose item names are the member metric
 * names and whose values are their current getValue results. The CompositeType is built on the
 * first getValue and cached. Its type name and description come from the first two member names,
 * and its item types are LONG then DATE. The numeric operations return 0 and reset does nothing.
 */
package com.norbevia.xqe.metrics;

import com.norbevia.xqe.exception.XQERuntimeException;

import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

/**
 * 
 * Composite object for exporting metric values as a composite type
 * 
 */
public class MetricsCompositeMetric extends Metric {
	private Metric[] consolidatedMetrics;
	/**
	 * Built once per instance from this instance's names and reused by its later calls.
	 */
	private CompositeType compositeType = null;
	private String[] compositeNames;
	
	private void init(Metric[] metrics) {
		this.consolidatedMetrics = metrics;
		// Names are captured once here and serve as both item names and item descriptions of the
		// composite type.
		this.compositeNames = new String[metrics.length];
		for (int i = 0; i < metrics.length; i++) {
			this.compositeNames[i] = metrics[i].getMetricName();
		}
	}

	@Override
	public Object getValue() {
		Object[] values = new Object[consolidatedMetrics.length];
		for (int i = 0; i < consolidatedMetrics.length; i++) {
			values[i] = consolidatedMetrics[i].getValue();
		}
		try {
			if(this.compositeType==null){
				// CompositeType needs as many item names as item types, so the member array must
				// hold exactly two metrics, e.g. a MetricsCounter followed by a MetricTimestamp.
				OpenType<?>[] itemTypes = {SimpleType.LONG,SimpleType.DATE};
				this.compositeType =  new CompositeType(compositeNames[0], compositeNames[1], compositeNames, 
						compositeNames, itemTypes);
			}
			// Values are read fresh on every call; a value that does not match its item type
			// raises OpenDataException, rethrown unchecked below.
			CompositeDataSupport comp = new CompositeDataSupport(this.compositeType, compositeNames, values);
			return comp;
		} catch (OpenDataException e) {
			throw new XQERuntimeException(e);
		}			
	}

	/**
	 * Constructor
	 * 
	 * @param name
	 */
	public MetricsCompositeMetric(String name, Metric[] metrics) {
		super(name);
		this.init(metrics);
	}

	/**
	 * Constructor
	 * 
	 * @param name
	 */
	public MetricsCompositeMetric(String name, String category, Metric[] metrics) {
		super(name,category);
		this.init(metrics);
	}

	@Override
	public long decrement() {		
		// Not possible 
		return 0;
	}

	@Override
	public long decrement(long val) {
		// Not possible 
		return 0;
	}

	@Override
	public long getLongValue() {
		// Not possible 
		return 0;
	}

	@Override
	public long increment() {
		// Not possible 
		return 0;
	}

	@Override
	public long increment(long val) {
		// Not possible 
		return 0;
	}

	@Override
	public void reset() {		
	}
}

package com.norbevia.xqe.metrics;

/**
 * A Metric for holding a timestamp, but sets that timestamp to the current time when the 
 * getValue method is called.
 */
public class MetricsCurrentTime extends MetricTimestamp {

	public MetricsCurrentTime(String name) {
		super(name);
	}

	
	/**
	 * Update and return the current server time
	 * 
	 */
	@Override
	public Object getValue() {
		update();
		return super.getValue();
	}

	
}

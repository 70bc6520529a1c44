/*
 * Keeps a queue of counters, one per interval, named after the metric and then with suffixes _1,
 * _2 and so on. All updates and reads go to the head counter. rollMetrics shifts each value one
 * slot back and zeroes the head, so values 5, 3, 1 become 0, 5, 3 and the oldest is dropped.
 */
package com.norbevia.xqe.metrics;

import java.util.concurrent.ConcurrentLinkedQueue;

public class MetricsIntervalCounter extends Metric {

	private ConcurrentLinkedQueue<MetricsCounter> metrics =  new ConcurrentLinkedQueue<MetricsCounter>();
	
	private MetricsCounter activeMetric;
	
	public ConcurrentLinkedQueue<MetricsCounter> getMetrics() {
		return metrics;
	}

	/**
	 * An intervals value below 2 still yields exactly one counter, the head.
	 */
	public MetricsIntervalCounter(String name, int intervals) {
		super(name);
		metrics.add(new MetricsCounter(name));
		for(int i=1; i < intervals;i++){
			metrics.add(new MetricsCounter(name + "_" + i));			
		}
		activeMetric = metrics.peek();
	}

	public void rollMetrics(){
		long previous = 0;
		for(MetricsCounter metric : metrics){
			previous = metric.setValue(previous);	
		}
	}
	
	@Override
	public long decrement() {
		return activeMetric.decrement();
	}

	@Override
	public long decrement(long val) {
		return activeMetric.decrement(val);
	}

	@Override
	public long getLongValue() {
		return activeMetric.getLongValue();
	}

	@Override
	public Object getValue() {
		return activeMetric.getValue();
	}

	@Override
	public long increment() {
		return activeMetric.increment();
	}

	@Override
	public long increment(long val) {
		return activeMetric.increment(val);
	}

	@Override
	public void reset() {
		activeMetric.reset();
	}
}

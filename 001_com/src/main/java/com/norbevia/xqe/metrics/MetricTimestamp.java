package com.norbevia.xqe.metrics;

import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A metric for containing and manipulating a timestamp.
 */
public class MetricTimestamp extends Metric {
	private  AtomicLong timeStamp = new AtomicLong(System.currentTimeMillis());
	
	/**
	 * Constructor
	 * @param name
	 */
	public MetricTimestamp(String name) {
		super(name);		
	}
	
	/**
	 * Getter for read-only timestamp value
	 * 
	 */
	@Override
	public Object getValue() {
		return new Date(this.timeStamp.get());
	}

	@Override
	public long getLongValue() {
		return timeStamp.get();
	}

	/**
	 * Updates the timestamp value in the instance and returns the pre-existing value.
	 * @return pre-existing timestamp
	 */
	public long update(){
		return this.timeStamp.getAndSet(System.currentTimeMillis());
		
	}
	
	@Override
	public void reset() {
		update();
	}

	@Override
	public long decrement() {
		return update();
	}

	/**
	 * The amount is ignored, like every other change operation, which only records the current
	 * time.
	 */
	@Override
	public long decrement(long val) {
		return update();
	}

	@Override
	public long increment() {
		return update();
	}

	@Override
	public long increment(long val) {
		return update();
	}
}

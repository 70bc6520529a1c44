/*
 * Metric whose value is a wall-clock time in milliseconds, starting at construction; every reset,
 * increment or decrement, whatever its argument, just stamps the current time.
 */
package com.norbevia.xqe.mib;

import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

public class XqeSystemMetricTimestamp extends XqeSystemMetric {

	private AtomicLong timeStamp = new AtomicLong(System.currentTimeMillis());

	public XqeSystemMetricTimestamp(final String name) { 
		super(name);
	}

	public Object getValue() {
		return new Date(timeStamp.get());
	}

	public long getLongValue() {
		return timeStamp.get();
	}
	
	public long update() {
		// Returns the previous timestamp, not the newly stored one.
		return timeStamp.getAndSet(System.currentTimeMillis());
	}

	public void reset() {
		update();
	}
	public long decrement() {
		return update();
	}
	public long decrement(long num) {
		return update();
	}
	public long increment() {
		return update();
	}
	public long increment(long num) {
		return update();
	}
}

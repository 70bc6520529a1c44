/*
 * A metric whose value is a status: it starts as ServiceStatus.AVAILABLE, setValue replaces it
 * with a string, and every counter operation returns 0 without changing it.
 */
package com.norbevia.xqe.metrics;

import com.norbevia.pogo.monitoring.ServiceStatus;

public class MetricsStatus  extends Metric {

	Object value;
	
	public MetricsStatus(String name) {
		super(name);
		value = ServiceStatus.AVAILABLE;
		
	}

	@Override
	public long decrement() {
		return 0;
	}

	@Override
	public long decrement(long num) {
		return 0;
	}

	@Override
	public long getLongValue() {
		return 0;
	}

	@Override
	public Object getValue() {
		return value.toString();
	}
	
	public void setValue(String val){
		value = val;
	}
	

	@Override
	public long increment() {
		return 0;
	}

	@Override
	public long increment(long num) {
		return 0;
	}

	@Override
	public void reset() {
		
	}
	
}

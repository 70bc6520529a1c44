package com.norbevia.xqe.metrics;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Thread safe counter of incrementable values.
 */
public class MetricsCounter extends Metric {	
	
	private AtomicLong counter = new AtomicLong();
	private MetricTimestamp updateTimeStamp = null;
	
	private MetricTimestamp resetTimeStamp = null;

	
	/**
	 * Getter for the update time stamp. This is a read-only field.
	 * @return
	 */
	public MetricTimestamp getUpdateTimeStamp() {
		return updateTimeStamp;
	}

	/**
	 * Getter for the reset time stamp. This is a read-only field.
	 * @return
	 */
	public MetricTimestamp getResetTimeStamp() {
		return resetTimeStamp;
	}

	/**
	 * Constructor
	 * 
	 * @param name
	 */
	public MetricsCounter(String name) {
		super(name);
		init(0L);
	}

	/**
	 * Constructor
	 * 
	 * @param name
	 * @param val The initial counter value
	 */
	public MetricsCounter(String name, long val) {
		super(name);
		init(val);
	}
	
	/**
	 * Constructor that includes a category string
	 * @param name
	 * @param category
	 */
	public MetricsCounter(String name, String category) {
		super(name,category);
		init(0L);
	}
	
	/**
	 * Initialize the timestamps for this instance.
	 * @param val The initial counter value
	 */
	private void init(long val){
		// Timestamp names derive from the metric name, e.g. "Rows" gives "RowsLastUpdateTime" and
		// "RowsLastResetTime".
		updateTimeStamp = new MetricTimestamp(metricName + "LastUpdateTime");
		this.resetTimeStamp = new MetricTimestamp(metricName + "LastResetTime");
		this.counter.set(val);
	}

	@Override
	public long increment() {
		this.updateTimeStamp.update();
		return this.counter.getAndIncrement();
	}

    @Override
    public long decrement() {
    	this.updateTimeStamp.update();
        return this.counter.getAndDecrement();
    }
    
   @Override
	public long increment(long val){
		this.updateTimeStamp.update();
        return this.counter.getAndAdd(val);
	}
	
	@Override
	public long decrement(long val){
    	this.updateTimeStamp.update();
        // Subtracts by adding the negation; Long.MIN_VALUE negates to itself and would be added.
        return this.counter.getAndAdd(val*-1L);
	}
	
	@Override
	public long getLongValue() {
		return this.counter.get();
	}

	@Override
	public void reset() {
		// Reset records both times: the update stamp through its own reset and the reset stamp
		// through update.
		this.counter.set(0L);
		this.updateTimeStamp.reset();
		this.resetTimeStamp.update();
	}

	@Override
	public long setValue(long value)
	{
		this.updateTimeStamp.update();
		// Returns the previous value, which MetricsIntervalCounter uses to shift values along.
		return this.counter.getAndSet(value);
	}
	
	@Override
	public Object getValue()
	{
		return this.counter.get();
	}
}

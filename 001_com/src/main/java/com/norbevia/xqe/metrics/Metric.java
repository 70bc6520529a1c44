package com.norbevia.xqe.metrics;

/**
 * Object to hold metric values
 */
public abstract class Metric {
	/**
	 * Base for named metrics; the category defaults to "request" unless passed to the constructor.
	 */
	String metricName = null;
	String metricCategory = "request";
	
	/**
	 * Constructor
	 * 
	 * @param name
	 */
	public Metric(String name) {
		metricName = name;
	}
	
	/**
	 * Constructor
	 * 
	 * @param name
	 * @param category
	 */
	public Metric(String name, String category) {
		metricName = name;
		metricCategory  = category;
	}
	
	/**
	 * Getter
	 * 
	 * @return
	 */
	public abstract Object getValue();

	/**
	 * Getter for long value 
	 * @return
	 */
	public abstract long getLongValue();


	/**
	 * Getter
	 * 
	 * @return
	 */
	public String getMetricName() {
		return metricName;
	}

	/**
	 * Reset the value on the instance
	 */
	public abstract void reset();
	
	/**
	 * increases the value in the instance by one and returns the pre-existing value
	 * @return the prior value
	 */
	public abstract long increment();
	
	/**
	 * Decreases the value in the instance by one and returns the pre-existing value
     * @return the prior value
	 */
	public abstract long decrement();
	
	/**
     * increases the value in the instance by the given amount and returns the pre-existing value
     * @return the prior value
     */
	public abstract long increment(long val);
	
	/**
     * Decreases the value in the instance by the given amount and returns the pre-existing value
     * @return the prior value
     */
	public abstract long decrement(long val);
	
	/**
	 * Getter for the category.
     *
	 * @return the category
	 */
	public String getCategory(){
		return metricCategory;
	}
	
	/**
	 * Default does nothing and returns 0; only subclasses that override it actually store the
	 * value.
	 */
	public long setValue(long lVal){
		return 0L;
	}
	
}

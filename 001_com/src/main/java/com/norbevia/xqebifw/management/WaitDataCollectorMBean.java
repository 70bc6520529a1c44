package com.norbevia.xqebifw.management;

import javax.management.MBeanException;

/**
 * Management interface for requesting javacores and heap dumps and for
 * accessing JVM system properties.
 */
public interface WaitDataCollectorMBean {

	/**
	 * @return true if the data collector is running.
	 */
	public boolean getStatus();

	/**
	 * @return The interval the data collector is currently set to.
	 */
	public int getInterval();

	/**
	 * Change the interval at which the data collector is running.
	 * 
	 * @param newInterval the new interval
	 */
	public void setInterval(int newInterval);

	/**
	 * Start the data collector
	 */
	public void startCollection();

	/**
	 * Stop the data collector.
	 */
	public void stopCollection();

	/**
	 * Debug Javacore dump.
	 */
	public void dumpJavacore()
		throws MBeanException;

	/**
	 * Debug Heap Dump.
	 */
	public void dumpHeap()
		throws MBeanException;

	/**
	 * Set a JVM System property
	 * 
	 * @param key
	 * @param value
	 */
	public void setJVMSystemProperty(String key,
		String value);

	/**
	 * Get a JVM System Property
	 * 
	 * @param key
	 */
	public String getJVMSystemProperty(String key);

	/**
	 * Remove JVM System Property
	 * 
	 * @param key
	 */
	public void removeJVMSystemProperty(String key);
	
	

}

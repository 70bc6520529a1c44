package com.norbevia.xqe.metrics;

/**
 * A interface defining getTotalCPUTime and getTotalElapsedTime
 * that all profiled elements must implement.
 * The additional final static fields declared in this interface
 * are to be used as keys in profile log table rows written by  
 * QueryEngine.
 */
public interface IProfiled
{
	/**
	 * Own values cover only this element; the total values below also include time from children.
	 */
	public final static String OWN_CPU_TIME        = "ownCPUTime";
	public final static String TOTAL_CPU_TIME      = "totalCPUTime";

	/**
	 * These strings are row keys in profile log tables, so renaming one changes the written log
	 * format.
	 */
	public final static String OWN_ELAPSED_TIME    = "ownElapsedTime";
	public final static String TOTAL_ELAPSED_TIME  = "totalElapsedTime";

	/**
	 * @return total elapsed time in the cluster node
	 * including time in child cluster nodes (if any). 
	 */
	public long getTotalElapsedTime();

	/**
	 * @return total cpu time in the cluster node
	 * including time in child cluster nodes (if any).
	 */
	public long getTotalCPUTime();
}

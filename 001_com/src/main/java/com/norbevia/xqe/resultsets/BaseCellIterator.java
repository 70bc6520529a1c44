package com.norbevia.xqe.resultsets;

import com.norbevia.xqe.metrics.IProfiledIterator;
import com.norbevia.xqe.metrics.IteratorProfilingManager;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.resultset.interfaces.ICellIterator;
import com.norbevia.xqe.trace.ProfilingTimer;

/**
 * Base for cell iterators; when the profiling manager accepts registration, next() counts calls
 * and accumulates elapsed and CPU time around nextImpl().
 */
public abstract class BaseCellIterator implements ICellIterator, IProfiledIterator
{
	/**
	 * The number of times this iterator was used.
	 */
	private long count;
	
	/**
	 * The time spent in this iterator.
	 */
	private long totalTime;

	/**
	 * The CPU time spent in this iterator.
	 */
	private long cpuTime;

	private ProfilingTimer timer;
	
	/**
	 * The PhysicalNode that created this iterator.
	 */
	protected Integer nodeId;

	private boolean profilingEnabled;

	public BaseCellIterator(Integer theNodeId)
	{
		nodeId = theNodeId;

		// If the iterators are profilable, initialize them.
		if (IteratorProfilingManager.getInstance().register(this))
		{
			// The timer exists only while profiling is on, so next() must check profilingEnabled
			// before touching it.
			timer = new ProfilingTimer();
			count = 0;
			totalTime = 0;
			cpuTime = 0;

			profilingEnabled = true;
		}
	}

	public abstract ICell nextImpl();
	
	public final ICell next()
	{
		if (profilingEnabled)
		{
			count++;
			// Reset before each call so getElapsedTime measures this call alone, not a running
			// total.
			timer.reset();
			timer.start();
		}

		ICell cell = nextImpl();

		if (profilingEnabled)
		{
			timer.stop();

			totalTime += timer.getElapsedTime();
			cpuTime += timer.getCPUTime();
		}

		return cell;
	}
	
	public long getCount()
	{
		return count;
	}
	
	public long getTotalElapsedTime()
	{
		return totalTime;
	}
	
	public long getTotalCPUTime()
	{
		return cpuTime;
	}
	
	public Integer getNodeId()
	{
		return nodeId;
	}
}

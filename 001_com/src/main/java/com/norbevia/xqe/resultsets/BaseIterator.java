/*
 * Wraps a subclass's nextImpl with a cancellation check, a call counter and optional elapsed and
 * CPU timing, so every row fetch goes through the final next method. Profiling is on when the
 * profiling manager accepts the iterator at construction, or when enableProfiling is called later.
 * The data context is required and supplies the cancel state.
 */
package com.norbevia.xqe.resultsets;

import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metrics.IProfiledIterator;
import com.norbevia.xqe.metrics.IteratorProfilingManager;
import com.norbevia.xqe.resultset.interfaces.IIterator;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.util.Timer;

public abstract class BaseIterator implements IIterator, IProfiledIterator
{
	/**
	 * The number of times this iterator was used.
	 */
	private long count;
	
	/**
	 * The time spent in this iterator.
	 */
	private long elapsedTime;

	/**
	 * The CPU time spent in this iterator.
	 */
	private long cpuTime;
	
	/**
	 * The PhysicalNode that created this iterator.
	 */
	protected Integer nodeId;

	private boolean profilingEnabled;
	private int edgeOrdinal;

	protected final XDataContext context;
	
	public BaseIterator (XDataContext xDataContext, Integer id)
	{
		// A null context is rejected at once, because next reads cancellation state from it on
		// every call.
		if (null == xDataContext)
		{
			throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "XDataContext cannot be null");
		}
		context = xDataContext;
		nodeId = id;
		// -1 marks that no edge has been assigned until setEdgeNumber is called.
		edgeOrdinal = -1;

		// If the iterators are profilable, initialize them.
		if (IteratorProfilingManager.getInstance().register(this))
		{
			count = 0;
			elapsedTime = 0;

			profilingEnabled = true;
		}
	}

	public void enableProfiling()
	{
		profilingEnabled = true;
	}

	public boolean isProfilingEnabled() {
		return profilingEnabled;
	}

	@Override
	public final Object next()
	{
        // The cancel check runs before nextImpl and before counting, so a canceled fetch reads no
        // row and is not counted.
        if (context.isCanceled())
        {
            throw new OperationCanceledException(context.getCancelSource());
        }
    
		long elapsedStart = 0;
        long cpuStart = 0;
		if (profilingEnabled) {
			elapsedStart = System.nanoTime();
            cpuStart = Timer.getCurrentThreadCpuTime();
		}
    
		Object row = nextImpl();

		// The count grows on each completed call whether or not profiling is on; only the timing
		// is skipped.
		count++;

		if (profilingEnabled) {
	        cpuTime += (Timer.getCurrentThreadCpuTime() - cpuStart);
			elapsedTime += (System.nanoTime() - elapsedStart);
		}

		return row;
	}
	
	public abstract Object nextImpl();
	
	protected boolean getProfilingEnabled()
	{
		return profilingEnabled;
	}
	
	public long getCount()
	{
		return count;
	}
	
	/**
	 * Start the timer.
	 */
	public void startTimer() {
		// startTimer stores the current clock readings in the two total fields, and stopTimer
		// replaces them with the difference. After a start/stop pair the totals therefore hold
		// just that interval, not a running sum.
		elapsedTime = System.nanoTime();
        cpuTime = Timer.getCurrentThreadCpuTime();
	}
	
	/**
	 * Stop the timer.
	 */
	public void stopTimer() {
        cpuTime = (Timer.getCurrentThreadCpuTime() - cpuTime);
		elapsedTime = (System.nanoTime() - elapsedTime);
	}
	
	public long getTotalCPUTime()
	{
		return cpuTime;
	}
	
	public long getTotalElapsedTime()
	{
		return elapsedTime;
	}
	
	public Integer getNodeId()
	{
		return nodeId;
	}

	/**
	 * Default implementation.
	 */
	public int getEdgeNumber()
	{
		return edgeOrdinal;
	}
	
	/**
	 * Default implementation.
	 */
	public void setEdgeNumber(int edgeO) 
	{
		edgeOrdinal = edgeO;
	}
	
	/**
	 * Default implementation, no positioning is done.
	 */
	public long positionOnRow(long detailRowNumber, boolean top) 
	{
		return -1;
	}

	public XDataContext getDataContext() 
	{
		return context;
	}

	public void release()
	{
	}

	
}

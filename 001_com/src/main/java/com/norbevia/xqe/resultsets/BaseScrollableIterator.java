/*
 * Adds backward fetching to BaseIterator: subclasses implement previousImpl, and the final
 * previous method wraps it, adding its elapsed nanoseconds to a separate total for backward moves.
 */
package com.norbevia.xqe.resultsets;

import com.norbevia.xqe.resultset.interfaces.IScrollableIterator;
import com.norbevia.xqe.runtree.XDataContext;

public abstract class BaseScrollableIterator extends BaseIterator implements IScrollableIterator
{
	private long previousCount;
	private long totalTimePrevious;
	
	public BaseScrollableIterator(XDataContext xDataContext, Integer id)
	{
		super(xDataContext, id);
		
		if (getProfilingEnabled())
		{
			previousCount = 0;
			totalTimePrevious = 0;
		}
    }

    public abstract Object previousImpl();

	public final Object previous()
	{
		// The time is measured on every call, independent of whether profiling is enabled.
		long start = System.nanoTime();
		Object row = previousImpl();
		totalTimePrevious += (System.nanoTime() - start);

		return row;
	}

	public long getPreviousCount()
	{
		return previousCount;
	}

	public long getTotalTimePrevious()
	{
		return totalTimePrevious;
	}
}

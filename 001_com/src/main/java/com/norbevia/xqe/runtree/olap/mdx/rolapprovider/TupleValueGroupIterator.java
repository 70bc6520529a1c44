/*
 * Chains a list of tuple iterators into one sequence, read in list order. When the current
 * iterator runs dry, hasNext moves the counter to the next one and checks again. When
 * notifications are on, it tells the finished iterator it ended and the new one it started. next
 * never advances, so callers must call hasNext before each next.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider;

import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;

import java.util.Iterator;
import java.util.List;

public class TupleValueGroupIterator implements Iterator<TupleValue>
{
	private final List<Iterator<TupleValue>> list;
	private boolean peformNotifyOps = true;
	int counter = 0;
	private boolean notifiedFirstStart = false;
	public TupleValueGroupIterator(List<Iterator<TupleValue>> list)
	{
		this.list = list;
	}
	
	public void setPeformNotifyOps(boolean peformNotifyOps) 
	{
		this.peformNotifyOps = peformNotifyOps;
	}

	@Override
	public boolean hasNext() 
	{
		notifyFirstStart();
		// The list needs at least one iterator, because an empty list makes this call throw.
		boolean hasNext = list.get(counter).hasNext();
		if(!hasNext)
		{
			if(counter+1 < list.size())
			{
				notifyEnd();
				counter++;
				notifyStart();
				return this.hasNext();
			}
			notifyEnd();
		}
		return hasNext;
	}

	@Override
	public TupleValue next() 
	{
		return list.get(counter).next();
	}
	
	private void notifyFirstStart()
	{
		if(peformNotifyOps)
		{
			if(!notifiedFirstStart)
			{
				Iterator<TupleValue> iter = list.get(counter);
				// Only the first iterator's type is checked; if it matches, later iterators are
				// cast to the same type when notified.
				if(iter instanceof ROLAPQueryStrategy.TupleValueIterator)
				{
					notifyStart();
				}
				else
				{
					peformNotifyOps = false;
				}
			}
			notifiedFirstStart = true;
		}
	}

	private void notifyStart()
	{
		if(peformNotifyOps)
		{
			((ROLAPQueryStrategy.TupleValueIterator)list.get(counter)).notifyStart();
		}
	}
	private void notifyEnd()
	{
		if(peformNotifyOps)
		{
			((ROLAPQueryStrategy.TupleValueIterator)list.get(counter)).notifyEnd();
		}
	}
	
	@Override
	public void remove() 
	{
		throw new UnsupportedOperationException();
	}
}

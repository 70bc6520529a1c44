/*
 * Tests whether the value of child 0 appears in the first column of the rows produced by child 1,
 * using a binary search over a cached copy of those rows. The first call to open builds the cache
 * under a write lock, counts its rows and stores a scrollable iterator as per-context state. Every
 * open call raises a reference count. executeImpl reuses or creates the context's iterator and
 * halves the range [low, high) until it finds a match or the range is empty. close releases the
 * context's iterator, and the last close also releases the shared result set and cache. The search
 * only gives correct answers if the rows are sorted ascending by column 0.
 */
package com.norbevia.xqe.runtree.relational;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.RequestCanceledException;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.IHybridResultSet;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultset.interfaces.IScrollableIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultsets.caching.ScrollableTabularCache;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class XBinarySearch extends XExpression
{
	private static final long serialVersionUID = 1L;

	// **********************************************************************
	private ReadWriteLock               lock      = new ReentrantReadWriteLock();

	/**
	 * This counts open calls not yet matched by close, and the shared resources are released only
	 * when it reaches zero.
	 */
	private AtomicInteger               refCount  = new AtomicInteger(0);

	private ScrollableTabularCache      cache     = null;

	private IHybridResultSet            resultSet;

	/**
	 * This is the row count of the cache, found once by walking it, and it serves as the exclusive
	 * upper bound of the search.
	 */
	private int                         nRows     = 0;

	// **********************************************************************
	public XBinarySearch ()
	{
		setDataType(DataTypeFactory.getBooleanType());
	} // XBinarySearch ()

	// **********************************************************************
	public int getType()
	{
		return XNodeTypeEnum.XSEARCH;
	} // getType ()

	// **********************************************************************
	public void open (XDataContext context, IRowsetInfo input)
	{
		IScrollableIterator iterator = null;
		
		try
		{
			lock.writeLock().lockInterruptibly(); 

			try
			{
				// Only the first open builds the cache, and later opens just raise the reference
				// count.
				if (cache == null)
				{
					resultSet = (IHybridResultSet) ((IExecutable) getChild(1)).execute(context);
					
					cache = new ScrollableTabularCache(context, resultSet);
					
					iterator = cache.getScrollableTabularIterator(context);
					
					nRows = 0;

					// After this loop the iterator sits past the last row, which is harmless
					// because executeImpl repositions it with absolute before each read.
					while (iterator.next() != null)
					{
						nRows++;
					}

					context.setStateObject(this, iterator);
				}
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
		catch (InterruptedException e)
		{
			// An interrupt while waiting for the lock is reported as a canceled request.
			throw new RequestCanceledException();
		}

		refCount.incrementAndGet();
	} // open ()

	// **********************************************************************
	protected IValue executeImpl (XDataContext context)
	{
		Value                           value    = (Value) context.getValue(this, dataType);
		IScrollableIterator             iterator = (IScrollableIterator) context.getStateObject(this);
		
		// A context that did not run the building open gets its own iterator over the shared
		// cache; its reference was already counted in open.
		if (iterator == null)
		{
			iterator = cache.getScrollableTabularIterator(context);
			context.setStateObject(this, iterator);
		}

		IValue inputValue = ((IExecutable) getChild(0)).execute(context);
		boolean found     = false;
		int     high      = nRows;
		int     low       = 0;
		int     mid       = 0;
		IRow    row       = null;
		int     result    = 0;

		// For example, with nRows 5 the first probe is mid 2, and if that row's column is larger
		// than the input, high becomes 2 and the next probe is mid 1. If the loop ends with low
		// equal to high, no match was found and the result is false.
		while (low < high)
		{
			mid = (low + high) / 2;
			
			iterator.absolute(mid);

			row    = (IRow) iterator.current();
			// A positive result means the row's value is larger than the input, so the search
			// continues in the lower half.
			result = row.getColumn(0).compareTo(inputValue);
			
			if (result == 0)
			{
				found = true;
				break;
			}
			else if (result > 0)
			{
				high = mid;
			}
			else
			{
				low = mid + 1;
			}
		}

		value.set(found);
		
		return value;
	} // executeImpl ()

	// **********************************************************************
	public void close (XDataContext context)
	{
		ITabularIterator iterator = null;
		
		iterator = (ITabularIterator) context.getStateObject(this);
		iterator.release();
		refCount.decrementAndGet();

		// Only the last closer frees the shared resources, and setting cache to null lets a later
		// open rebuild it.
		if (refCount.get() > 0)
		{
			return;
		}

		if (resultSet != null)
		{
			resultSet.release();
		}
		
		if (cache != null)
		{
			cache.release();
			cache = null;
		}
	} // close ()

} // XBinarySearch

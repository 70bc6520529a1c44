package com.norbevia.xqe.rsapi;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.exception.RequestCanceledException;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.IReleasable;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A cache of RSAPIFwdEdgeIterators keyed by edge ordinal.
 */

public class RSAPIEdgeIteratorCache implements IReleasable
{	
	
	/** A map of edge ordinals to the cached RSAPIFwdEdgeIterators. */
	Map<Integer,RSAPIFwdEdgeIterator> mIteratorMap;
	
    /** R/W lock to ensure the map remains consistent if it is simultaneously written 
	 *  to and read from. */
	private ReadWriteLock mLock = new ReentrantReadWriteLock();
    
    private static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE, 
    			"XQE",
    			"Exception",
                LogLevel.ERROR);
	
		
	protected RSAPIEdgeIteratorCache() 
	{
		super();

		mIteratorMap = new HashMap<Integer,RSAPIFwdEdgeIterator>();
	}	
	
	/**
	 * Caches the iterator for the given edge ordinal. An iterator already
	 * cached for that ordinal is released and replaced.
	 * 
	 * @param edgeOrdinal
	 * @param iterator
	 */
	protected void putIterator(int edgeOrdinal, RSAPIFwdEdgeIterator iterator)
	{
		Integer ordinal = XQEIntegerPool.getInteger(edgeOrdinal);

        try
        {
        	// Interruption while waiting for the lock is turned into RequestCanceledException.
        	mLock.writeLock().lockInterruptibly();

			try
			{
				// just in case we already cached an iterator, we will release it
				RSAPIFwdEdgeIterator cachedIterator = mIteratorMap.get(ordinal);
				if (cachedIterator != null)
				{
					cachedIterator.release();
					mIteratorMap.remove(ordinal);
				}

				mIteratorMap.put(ordinal, iterator);
			}
			finally
			{
				mLock.writeLock().unlock();
			}
        }
        catch (InterruptedException ie)
        {
            throw new RequestCanceledException();
        }
	}
	
	protected RSAPIEdgeIterator getIterator(int edgeOrdinal,
											int startDetailRowNumber,
											int numRows)
	{
		Integer ordinal = XQEIntegerPool.getInteger(edgeOrdinal);
		RSAPIEdgeIterator cachedIterator = null;
		
        try
        {
        	// The write lock is taken even though this is a lookup, because the entry is removed:
        	// the iterator is handed out once and belongs to the caller.
        	mLock.writeLock().lockInterruptibly();

			try
			{
				cachedIterator = mIteratorMap.get(ordinal);
				if (cachedIterator != null)
				{
					mIteratorMap.remove(ordinal);
					
					// hands the iterator a request to open and set start and width 
					if (!cachedIterator.open(startDetailRowNumber, numRows))
					{
						cachedIterator.release();
						cachedIterator = null;
					}
				}
			}
			finally
			{
				mLock.writeLock().unlock();
			}
        }
        catch (InterruptedException ie)
        {
            throw new RequestCanceledException();
        }
		
		return cachedIterator;
	}

    public void release()
    {
        // release iterators in cache
        try
        {
        	mLock.writeLock().lockInterruptibly();

            	try
				{
					if (mIteratorMap!= null ){
            		for(Map.Entry<Integer, RSAPIFwdEdgeIterator> entry: mIteratorMap.entrySet())
            		{
            			RSAPIFwdEdgeIterator rsapiIterator= entry.getValue();

            			// A failure in one iterator is logged so the remaining iterators are still
            			// released.
            			try
                        {
            		 		 rsapiIterator.release();
                        }
                        catch (Exception ex)
                        {
                        	mErrorLogger.log(ex);
							 /* log errors and continue releasing */
                        }
                    }
					mIteratorMap.clear();
					// After release the map is null. Later putIterator or getIterator calls would
					// then throw a NullPointerException, while a second release skips the loop.
					mIteratorMap = null;
					}
				}
				finally
				{
				 	mLock.writeLock().unlock();
				}
        }
        catch (InterruptedException ie)
        {
            throw new RequestCanceledException();
        }
    }

}

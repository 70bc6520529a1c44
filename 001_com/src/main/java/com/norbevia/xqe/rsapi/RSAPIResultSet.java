package com.norbevia.xqe.rsapi;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.resultset.interfaces.IHybridResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XScrollableCellIterator;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.IReleasable;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.HashMap;
import java.util.Map;

/**
 * Wrapper for a multi-dimensional (or flat) result set.
 * 
 */
public class RSAPIResultSet implements IReleasable
{
	/** The result set object being wrapped */
	private IHybridResultSet hResultSet;
	
	/** The data context associated with hResultSet */
	private XDataContext mDataContext;
	
    /** A per edge structure of information gleaned from the data */
	private Map<Integer, RSAPIEdgeInformation> mEdgeInformation;

    /** Contains cached forward iterators */
	private RSAPIEdgeIteratorCache mIteratorCache;

	// Logger
	private static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);
	
	/**
	 * The data context's reference count is raised here and must be lowered exactly once, either
	 * by release() or by unwrapResultSet(). There is one edge-information entry per edge, keyed by
	 * the edge ordinal.
	 */
	public RSAPIResultSet(RSAPIDataset dSet,
						  XDataContext dataContext,
						  IHybridResultSet resultSet)
	{
		try
		{
			/* Use reference counting to protect the dataContext from being released too early.
			 */
	        mDataContext = dataContext;
	        mDataContext.incrementRefCount();
	        // the multi-dimensional (or flat) result wrapped here
	        hResultSet = resultSet;
	        mIteratorCache = new RSAPIEdgeIteratorCache();
	        RSAPIEdge[] edges = dSet.getEdges();
	        mEdgeInformation = new HashMap<Integer, RSAPIEdgeInformation>();
	        for (int i = 0; i < edges.length; ++i)
	        {
	        	RSAPIEdgeInformation edgeInfo = new RSAPIEdgeInformation(edges[i].getNumRowsets());
	        	Integer ordinal = XQEIntegerPool.getInteger(edges[i].getOrdinal());
	        	mEdgeInformation.put(ordinal, edgeInfo);
	        }
		}
		catch (RuntimeException e)
		{
			// If construction fails partway, release() runs on partly set fields. mEdgeInformation
			// may still be null at that point.
			release();
			throw e;
		}
	}

	protected XScrollableCellIterator getCellIterator()
	{
		return hResultSet.getScrollableCellIterator();
	}
	
	/**
	 * Get a flat or multi-dimensional result set.
	 * 
	 * @return
	 *            A flat or multi-dimensional result set.
	 */
	public IHybridResultSet getResultSet()
	{
		return hResultSet;
	}
	
	/**
	 * Get context information for a detail row.
	 *
	 * @param edgeOrdinal
	 *            Ordinal for the edge containing the detail row.
	 * @param rowsetId
	 *            ID for the rowset containing the detail row.
	 * @param detailRowNumber
	 *            Detail row number for the detail row.
	 * @param contextInfo
	 *            An <code>RSAPIContextInformation</code> object in which context information for the detail row is
	 *            returned.
	 * @return
	 * 		       The context information for the detail row.
	 */
	protected RSAPIContextInformation getContextInformation(int edgeOrdinal, 
			                                                int rowsetId, 
                                                            int detailRowNumber,
                                                            RSAPIContextInformation contextInfo)
	{
		Integer ordinal = XQEIntegerPool.getInteger(edgeOrdinal);
		// Every per-edge accessor assumes the ordinal was one of the dataset's edges at
		// construction. An unknown ordinal gives a null entry and a NullPointerException. It also
		// throws after release(), which clears the map.
		RSAPIEdgeInformation edgeInfo = mEdgeInformation.get(ordinal);
		return (edgeInfo.getContextInformation(rowsetId, detailRowNumber, contextInfo));
	}

	/**
	 * Set context information for a rowset.
	 *
	 * @param edgeOrdinal
	 *            Ordinal for the edge containing the rowset.
	 * @param rowsetId
	 *            Rowset id of the rowset whose context information is being set.
	 * @param contextInfo
	 *            An <code>RSAPIContextInformation</code> object containing the rowset's context information.
	 */
	protected void setContextInformation(int edgeOrdinal, int rowsetId, RSAPIContextInformation contextInfo)
	{
		Integer ordinal = XQEIntegerPool.getInteger(edgeOrdinal);
		RSAPIEdgeInformation edgeInfo = mEdgeInformation.get(ordinal);
		edgeInfo.setContextInformation(rowsetId, contextInfo);
	}

	/**
	 * Set the number of detail rows on an edge.
	 *
	 * @param edgeOrdinal
	 *            The ordinal for the edge containing the detail rows.
	 * @param numDetailRows
	 *            The number of detail rows.
	 * @param allRowsRead
	 *            If <code>true</code> indicates that this is the actual number of detail rows, and not just a lower
	 *            bound.
	 */
	protected void setNumDetailRows(int edgeOrdinal, int numDetailRows, boolean allRowsRead)
	{
		Integer ordinal = XQEIntegerPool.getInteger(edgeOrdinal);
		RSAPIEdgeInformation edgeInfo = mEdgeInformation.get(ordinal);
		edgeInfo.setNumDetailRows(numDetailRows, allRowsRead);
	}
	
	/**
	 * Get the number of detail rows on an edge.
	 *
	 * @param edgeOrdinal
	 *            The ordinal for the edge containing the detail rows.
	 * @return
	 * 		       The number of detail rows.
	 */
	protected int getNumDetailRows(int edgeOrdinal)
	{
		Integer ordinal = XQEIntegerPool.getInteger(edgeOrdinal);
		RSAPIEdgeInformation edgeInfo = mEdgeInformation.get(ordinal);
		return edgeInfo.getNumDetailRows();
	}

	/**
	 * Set a mapping from detail row numbers to tabular row numbers for an edge
	 *
	 * @param edgeOrdinal
	 *            The ordinal for the edge containing the detail row numbers.
	 * @param detailRowToTabularRowMap
	 *            The mapping.
	 */
	protected void setTabularRowNumbers(int edgeOrdinal, Map<Integer, Integer> detailRowToTabularRowMap)
	{
		Integer ordinal = XQEIntegerPool.getInteger(edgeOrdinal);
		RSAPIEdgeInformation edgeInfo = mEdgeInformation.get(ordinal);
		edgeInfo.setTabularRowNumbers(detailRowToTabularRowMap);
	}

	/**
	 * Get tabular row number for a detail row on an edge.
	 *
	 * @param edgeOrdinal
	 *            The ordinal for the edge containing the detail row.
	 * @param detailRowNumber
	 *            The detail row number.
	 * @return
	 * 		       The tabular row number.
	 */
	protected int getTabularRowNumber(int edgeOrdinal, int detailRowNumber)
	{
		Integer ordinal = XQEIntegerPool.getInteger(edgeOrdinal);
		RSAPIEdgeInformation edgeInfo = mEdgeInformation.get(ordinal);
		return edgeInfo.getTabularRowNumber(detailRowNumber);
	}

	/**
	 * Add an iterator to the cache.
	 * 
	 * @param edgeOrdinal
	 *            The ordinal for the edge containing the iterator.
	 * @param iterator
	 *            The iterator to add to the cache.
	 */
	protected void addIteratorToCache(int edgeOrdinal, RSAPIFwdEdgeIterator iterator)
	{
		if (mIteratorCache != null)
		{
			mIteratorCache.putIterator(edgeOrdinal, iterator);
		}
	}
	
	/** 
	 * Get a cached iterator for the given edge and row range.
	 */
	protected RSAPIEdgeIterator getIteratorFromCache(int edgeOrdinal, int startDetailRowNumber, int numRows)
	{
		// Unlike addIteratorToCache, this method has no null check, so calling it after release()
		// throws NullPointerException.
		return mIteratorCache.getIterator(edgeOrdinal, startDetailRowNumber, numRows);
	}
	
	@Override
	public void release()
	{
		// clear edge information
		if (mEdgeInformation != null)
		{
			mEdgeInformation.clear();
		}

		// clean up cached iterators
		if (mIteratorCache != null)
		{
			try
			{
				mIteratorCache.release();
			}
			catch (Exception ex)
			{
				mErrorLogger.log(ex);
			}
			finally
			{
				mIteratorCache = null;
			}
		}
		// release the result
		if (hResultSet != null)
		{
			try
			{
		        hResultSet.release();
			}
			catch (Exception ex)
			{
				mErrorLogger.log(ex);
			}
			finally
			{
				hResultSet = null;
			}
		}

        if (mDataContext != null)
        {
	        try
	        {
	            // Decrementing should bring the count to zero. Any other value means another
	            // holder still has a reference. The count is then forced down to zero and an
	            // internal error is thrown. The finally block still clears the field.
	            int retCount = mDataContext.decrementRefCount();
	            
	            if (retCount != 0)
	            {
					/*
					 *  drive the refcount down to zero and release this datacontext
					 */
	            	while (mDataContext.decrementRefCount() > 0);
	            	
	                throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, 
	                								"XDataContext was leaked from RSAPIResultSet.");
	            }
	        }
	        finally
	        {
				mDataContext = null;	            
	        }
        }
	}
	
	/**
	 * Returns the XQE multidimensional result set associated with this wrapper and detaches it.
	 */
	public IHybridResultSet unwrapResultSet()
	{
		// This detaches the result set, so a later release() does not release it, and the caller
		// now owns it. The reference count is lowered here and the context field is cleared, so a
		// later release() does not decrement again.
		IHybridResultSet resultset = hResultSet;
		hResultSet = null;
        mDataContext.decrementRefCount();
        mDataContext = null;
        
        return resultset;
	}
}

/*
 * Scrolls over one edge of a V5ResultSet. Each row index is translated with mapV5EdgeOrdinal, the
 * base iterator is positioned there, and the row is handed to processV5Row. The positioning
 * methods only move currentIndex, which is bounded by the edge size from getV5EdgeSize. current
 * does the base lookup, so the base iterator's own position changes whenever a row is read.
 */
package com.norbevia.xqe.runtree.v5;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.resultset.interfaces.IScrollableIterator;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XScrollableIterator;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

public class V5ScrollableMappedEdgeIterator extends XScrollableIterator
{
	/**
	 * constructor
	 * @param dataContext
	 * @param v5ResultSet
	 * @param edgeIterator 
	 */
	public V5ScrollableMappedEdgeIterator(XDataContext dataContext,
			V5ResultSet v5ResultSet, RSAPIEdge edge,
			IScrollableIterator edgeIterator, Integer id)
	{
		super(dataContext, id);
		try
		{
			mThisV5ResultSet = v5ResultSet;
			mEdge = edge;
			mNumRows = mThisV5ResultSet.getV5EdgeSize(mEdge);
			mBaseIterator = edgeIterator;
			// Starts before the first row, so the first nextImpl returns row 0.
			currentIndex = -1;
		}
		catch (RuntimeException e)
		{
			release();
			throw e;
		}
	}

	private V5ResultSet mThisV5ResultSet;
	protected RSAPIEdge mEdge;
	private long mNumRows;
	protected IScrollableIterator mBaseIterator;
	/**
	 * Shared by all instances; it is used only to log failures while releasing the base iterator.
	 */
	private static XQELogger mErrorLogger =
		XQELog.getLogger(ServiceEnumeration.XQE,"XQE","Exception", LogLevel.ERROR);

	@Override
	public Object current()
	{
		if (currentIndex > -1 && currentIndex < mNumRows)
		{

			long newOrdinal =
				mThisV5ResultSet.mapV5EdgeOrdinal(mEdge, currentIndex);
			// The base iterator is repositioned on every read, so its position follows the last
			// row read here.
			mBaseIterator.absolute(newOrdinal);
			RowValue rowValue = (RowValue) mBaseIterator.current();
			// Null rows skip processV5Row, and the hook receives this edge's index, not the base
			// one.
			if (rowValue != null)
				rowValue =
					mThisV5ResultSet.processV5Row(mEdge, currentIndex, rowValue);
			return rowValue;
		}
		else
			return null;
	}

	@Override
	public boolean absolute(long theIndex)
	{
		if (theIndex > -1 && theIndex < mNumRows)
		{
			currentIndex = theIndex;
			return true;
		}
		return false;
	}

	@Override
	public Object nextImpl()
	{
		// Returns null once the last row has been passed; with zero rows the first call already
		// returns null because -1 >= -1.
		if (currentIndex >= mNumRows - 1)
			return null;
		else
		{
			currentIndex++;
			return current();
		}
	}

	@Override
	public boolean hasPrevious()
	{
		return currentIndex > 0;
	}

	@Override
	public Object previous()
	{
		if (!hasPrevious())
			return null;
		currentIndex--;
		return current();
	}

	@Override
	public void reset()
	{
		currentIndex = -1;
	}

	@Override
	public void release()
	{
		if (mBaseIterator != null)
		{
			// A failure while releasing the base is logged, not thrown, and the reference is
			// cleared either way, so a second release does nothing.
			try
			{
				mBaseIterator.release();
			}
			catch (Exception ex)
			{
				mErrorLogger.log(ex);
			}
			finally
			{
				mBaseIterator = null;
			}
		}
	}
}

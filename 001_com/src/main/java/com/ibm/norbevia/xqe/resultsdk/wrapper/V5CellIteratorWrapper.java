package com.ibm.norbevia.xqe.resultsdk.wrapper;

import com.norbevia.xqe.resultsets.md.XCellIterator;
import com.norbevia.xqe.runtree.XScrollableCellIterator;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.norbevia.xqe.resultsdk.ICell;
import com.ibm.norbevia.xqe.resultsdk.ICellIterator;

import java.util.Iterator;

/**
 * Class that wraps a Cell Iterator from the V5 Result Set
 */
class V5CellIteratorWrapper implements ICellIterator
{
	private V5ResultSetWrapper mResultSetWrapper;
	private XScrollableCellIterator mScrollableCellIterator;

	/**
	 * Internal implementation of the IteratorWrapper
	 */
	private class IteratorWrapper implements Iterator<ICell>
	{
		private XCellIterator mCellIterator;

		IteratorWrapper()
		{
			// Every call to iterator() asks the result set for a new V5 cell iterator, so each
			// for-each loop starts from the beginning.
			mCellIterator = mResultSetWrapper.getV5ResultSet().getV5CellIterator();
		}

		/*
		 * @see java.util.Iterator#hasNext()
		 */
		@Override
		public boolean hasNext()
		{
			return mCellIterator.hasNext();
		}

		/*
		 * @see java.util.Iterator#next()
		 */
		@Override
		public ICell next()
		{
			ICell returnValue = null;
			com.norbevia.xqe.resultset.interfaces.ICell realCell = mCellIterator.next();
			if(realCell != null)
			{
				// A null cell from the underlying iterator is passed through as null, not wrapped.
				returnValue = new V5CellWrapper(mResultSetWrapper, realCell);
			}
			return returnValue;
		}

		/*
		 * @see java.util.Iterator#remove()
		 */
		@Override
		public void remove()
		{
			throw new java.lang.UnsupportedOperationException();
		}
	}

	V5CellIteratorWrapper(V5ResultSetWrapper resultSetWrapper)
	{
		mResultSetWrapper = resultSetWrapper;

		// Trace the creation of the iterator
		if(mResultSetWrapper.hasTracingStarted())
		{
      // Opening the cell-iterator element happens here and nothing in this class closes it; the
      // result set wrapper handles the trace nesting.
      XQETrace trace = resultSetWrapper.getTrace();
      resultSetWrapper.startTraceElement();
			trace.beginElement(TraceConstants.CELL_ITERATOR);
		}
	}

	/*
	 * @see com.ibm.norbevia.xqe.resultsdk.ICellIterator#iterator()
	 */
	@Override
	public Iterator<ICell> iterator()
	{
		return new IteratorWrapper();
	}

	/**
	 * Returns the cell at the given ordinal using a scrollable iterator.
	 *
	 * @param ordinal - ordinal of the cell
	 * @return the wrapped cell, or null if there is none
	 */
	public ICell byOrdinal(long ordinal)
	{
		if(mScrollableCellIterator == null)
		{
			// The scrollable iterator is created lazily on the first ordinal lookup and reused
			// afterwards, separate from the forward iterators.
			mScrollableCellIterator = mResultSetWrapper.getV5ResultSet().getScrollableV5CellIterator();
		}

		ICell returnValue = null;
		com.norbevia.xqe.resultset.interfaces.ICell realCell = mScrollableCellIterator.byOrdinal(ordinal);
		if(realCell != null)
		{
			returnValue = new V5CellWrapper(mResultSetWrapper, realCell);
		}
		return returnValue;
	}
}

/*
 * Result set with no data: it reports a fixed number of axes, but every axis has size zero, there
 * is no slicer and caching is not supported. Its axis and cell iterators are inner classes that
 * return null from every fetch, report no previous element, give -1 as their index and refuse
 * absolute positioning. getDimensions throws UnsupportedOperationException.
 */
package com.norbevia.xqe.resultsets.md;

import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.query.engine.TransformationEngine;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.resultset.interfaces.ICubeResultSet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.runtree.XResultSetBase;
import com.norbevia.xqe.runtree.XScrollableCellIterator;
import com.norbevia.xqe.runtree.XScrollableIterator;
import com.norbevia.xqe.util.LinkedStack;

public class EmptyCubeResultSet extends XResultSetBase implements ICubeResultSet
{
	/**
	 * Axis count given at construction; getNumAxes reports it even though no axis holds any tuple.
	 */
	private final int numEdges;

	public EmptyCubeResultSet(XDataContext xDataContext, int edges, Integer theNodeId)
	{
	    super(xDataContext, theNodeId);
		this.numEdges = edges;
	}
	public XIterator getAxisIterator(int pAxisNumber) {
	    // A fresh empty iterator is returned for any axis number, including one at or beyond
	    // numEdges.
	    return new EmptyIterator(getDataContext());
}

	public long getAxisSize(int axisNumber)
	{
		return 0;
	}

	public XCellIterator getCellIterator()
	{
		return new EmptyCellIterator();
	}

	public IDimension[] getDimensions(int axisNumber)
	{
	    throw new UnsupportedOperationException();
	}

	public int getNumAxes()
	{
		return this.numEdges;
	}

	public int getNumDataItemForSummary(int rowsetId)
	{
		return 0;
	}
	public int getNumTabularMeasures() 
	{
		return 0;
	}
	
	public boolean isCaching()
	{
	    return false;
	}
	
	public XScrollableIterator getScrollableAxisIterator(int pAxisNumber) {
	    return new EmptyIterator(getDataContext());
	}


	public XScrollableCellIterator getScrollableCellIterator()
	{
		return new EmptyCellIterator();
	}

	public ITuple getSlicer()
	{
		return null;
	}

	/**
	 * Nothing is cached, so the hint stack is ignored.
	 */
	public void optimizeCache(LinkedStack<CacheHints> cacheStack)
	{
	}
	/**
     * Nothing to release.
     */
    public void releaseImpl()
    {
    }

	final class EmptyIterator extends XScrollableIterator
	{
	    private EmptyIterator(XDataContext xDataContext) 
	    {
	        // Uses TransformationEngine.DUMMY_NODEID instead of the node id held by the result
	        // set.
	        super(xDataContext, TransformationEngine.DUMMY_NODEID);
	    }


		public long getIndex()
		{
			// -1 marks that the iterator has no current position.
			return -1;
		}

		public Object nextImpl()
		{
			return null;
		}
		
	    public void release() 
	    {
	    }


		public ICell current()
		{
			return null;
		}

		public void reset()
		{
		}

		public ICell previous()
		{
			return null;
		}

		public boolean hasPrevious()
		{
			return false;
		}

		/**
		 * @see com.norbevia.xqe.runtree.XScrollableIterator#absolute(long)
		 */
		public boolean absolute(long index)
		{
			// No index can be reached on an empty axis.
			return false;
		}
	}

	final class EmptyCellIterator extends XScrollableCellIterator
	{
	    private EmptyCellIterator() {
	        super(EmptyCubeResultSet.this.getDataContext(), TransformationEngine.DUMMY_NODEID);
	    }
	    public void release() {
	    }
		public ICell nextImpl()
		{
			return null;
		}
		public long getIndex()
		{
			// Same -1 convention as the axis iterator.
			return -1;
		}
		public boolean hasNext()
		{
			return false;
		}
        public boolean hasPipelineIterator() 
        {
        	return false;
        }

		public ICell current()
		{
			return null;
		}
		public boolean reset()
		{
			// Resetting always reports success, since there is no position to rewind.
			return true;
		}
		public ICell previous()
		{
			return null;
		}
		public boolean hasPrevious()
		{
			return false;
		}
		public boolean absolute(long index)
		{
			return false;
		}

	}

}

package com.norbevia.xqe.resultsets.md;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.resultset.interfaces.ICubeResultSet;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.runtree.XIteratorAdaptor;
import com.norbevia.xqe.runtree.XResultSetBase;
import com.norbevia.xqe.runtree.XScrollableCellIterator;
import com.norbevia.xqe.runtree.XScrollableIterator;
import com.norbevia.xqe.runtree.olap.mdx.CubeResultScrollableIteratorWrapper;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRCube;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.pipeline.PipelineIterator;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.LinkedStack;

import java.util.Iterator;

/**
 * Dimensional cube result set backed by an interpreter result set.
 *
 * It exposes the axes, the slicer and the cells of the underlying result set.
 * After the work with this result set, release it with the release() method.
 *
 *
 */
public class CubicsDimensionalResultSet extends XResultSetBase implements ICubeResultSet
{
    private static final XQELogger LOGGER = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Resources", LogLevel.WARN);
	static final long serialVersionUID = 1L;
	
	private IResultSet resultSet;
	
	public CubicsDimensionalResultSet(XDataContext xDataContext, IResultSet theResultSet, Integer theNodeId)
	{
		super(xDataContext, theNodeId);
		this.resultSet = theResultSet;
	}

	/**
     * An iterator over the tuples contained on a specific axis.
     *
     * @param axisNumber number of the axis to iterate over
     * @return tuple iterator, or null if the axis number is out of range
     */
	public XIterator getAxisIterator(int axisNumber)
	{
		// An out-of-range axis gives null rather than an exception.
		if (axisNumber >=0 && axisNumber < this.resultSet.getNumberOfAxes())
		{
			return new XIteratorAdaptor(getDataContext(), this.resultSet.getAxis(axisNumber).iterator(), nodeId);
		}
		else
		{
			return null;
		}
	}

	
	
	class CubicsCellIterator extends XCellIterator
	{
		/**
		* Construct a new iterator over the cells of the enclosing result set.
		*/
		CubicsCellIterator( XDataContext xDataContext, Integer theNodeId)
		{
			super(xDataContext, theNodeId);
			// Each cell iterator opens a fresh iterator on the underlying result set, so several
			// can run independently.
			iterator = CubicsDimensionalResultSet.this.resultSet.iterator();
		}

		/**
		* Provides the ability to examine if there is a next object
		* @return Boolean value which is true if there is a next object in the
		* collection
		*/
		public boolean hasNext()
		{
			return iterator.hasNext();
		}

		/**
		* Get the next object in the collection
		*
		* @return Object next object in the collection
		*/
		public ICell nextImpl()
		{
			if (!iterator.hasNext())
			{
				return null;
			}
			ICell c = iterator.next();
			// Only non-null cells advance the ordinal, so null entries from the underlying
			// iterator do not shift later positions.
			if (null != c)
			{
				this.currentOrdinal++;
			}

			return c;
		}
		
        public void release()
        {
        }
        
        public boolean hasPipelineIterator() 
        {
        	return (iterator instanceof PipelineIterator);
        }

		private Iterator<ICell> iterator; 
	}
	
	/**
	 * An iterator over the cells of this result set.
	 *
	 * @return cell iterator
	 */
	public XCellIterator getCellIterator()
	{
		return new CubicsCellIterator(getDataContext(), nodeId);
	}

	/**
	 * How many axes does this result set contain.
	 *
	 * @return number of axes contained in this result
	 */
	public int getNumAxes()
	{
		return this.resultSet.getNumberOfAxes();
	}

	/**
         * Returns the slicer tuple on top of a Cubic result iterator.
         *
         * @return slicer tuple, or null if the slicer is empty
         */
        public ITuple getSlicer()
        {
	    // Only the first slicer tuple is returned; an empty slicer gives null.
	    ISet slicer = this.resultSet.getSlicer();
	    if (slicer.size() == 0)
	    {
	        return null;
	    }
	    
	    return slicer.getTuple(0);
	}    

	/**
	 * Scrollable cell iteration is not supported.
	 */
	public XScrollableCellIterator getScrollableCellIterator()
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * An iterator over the tuples contained on a specific axis. The returned iterator can be
	 * used as a scrollable iterator.
	 *
	 * @param axisNumber number of the axis to iterate over
	 */
	public  XScrollableIterator getScrollableAxisIterator(int axisNumber)
	{
	    // The axis must be the interpreter's Set class; any other axis type fails with a
	    // ClassCastException.
	    com.norbevia.xqe.runtree.olap.mdx.interpreter.Set set
		    = (com.norbevia.xqe.runtree.olap.mdx.interpreter.Set) this.resultSet.getAxis(axisNumber);
		return new CubeResultScrollableIteratorWrapper(getDataContext(), nodeId, set.getScrollableIterator());                                          
	}

	public IDimension[] getDimensions (int axisNumber)
	{
		return this.resultSet.getAxis(axisNumber).getDimensions();
	}

	public long getAxisSize(int axisNumber)
	{
	    return this.resultSet.getAxis(axisNumber).size();
	}

	/*
	 * Return the value of numberOfLogicalColumns field in the QueryResult element of
	 * the Query Result Set Format
	 *
	 */
	public int getNumTabularMeasures()
	{
	    return 0;
	}

	/*
	 * number of columns in the summary recordset associated with the specfied
	 * rowsetId, if any
	 */
	public int getNumDataItemForSummary (int rowsetId)
	{
		return 0;
	}

    public boolean isCaching()
    {
        // Mdx ResultSet does not support caching 
        return false;
    }

    public void optimizeCache(LinkedStack<CacheHints> cacheStack)
    {
        // mdx result set does not support caching, so 
        // we don't need to implement this method
    }
    
    public IResultSet getResultSet()
    {
        return this.resultSet;
    }
    /**
     * Nothing to release.
     */
    public void releaseImpl()
    {
    }
    
    protected void closeCube()
    {
        // Without an interpreter context there is no cube to close.
        InterpreterContext ctx = getDataContext().getInterpreterContext();
        if (ctx == null)
        {
            return;
        }
        ICube cube = ctx.getCube();
        if (cube instanceof DMRCube)
        {
            // Closing failures are logged and swallowed so closing the result set still completes.
            try
            {
                ((DMRCube)cube).close();
            } catch (Exception e)
            {
                LOGGER.log(e);
            }
        }
    }
}

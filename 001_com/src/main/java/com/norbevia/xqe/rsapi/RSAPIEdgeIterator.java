package com.norbevia.xqe.rsapi;

import com.norbevia.xqe.resultset.interfaces.IHybridResultSet;
import com.norbevia.xqe.util.IReleasable;
import com.norbevia.xqe.xqejapi.IRSAPIEdgeIterator;

/**
 * Base class for iterators over the rows of an RSAPI edge. Subclasses
 * retrieve the rows from the hybrid result set of an RSAPIResultSet.
 */
public abstract class RSAPIEdgeIterator implements IRSAPIEdgeIterator, IReleasable
{
	
	private final boolean mAllRows;
	private final RSAPIEdge mEdge;
	private final RSAPIResultSet mResultSet;

	/**
	 * Protected constructor since subclasses are created on behalf of a 
	 * RSAPIResultSet
	 */
	protected RSAPIEdgeIterator(RSAPIEdge edge, RSAPIResultSet resultSet, int startRowNumber, int numRows, 
							    boolean includeContext, boolean allRows)
	{
		this.mResultSet = resultSet;
		this.mAllRows = allRows;
		this.mEdge = edge;
	}
	
	/**
	 * @return The RSAPIResultSet this iterator reads from.
	 */
	protected final RSAPIResultSet getRSAPIResultSet()
	{
		return mResultSet;
	}
	
	/**
	 * @return The hybrid result set of the RSAPIResultSet.
	 */
	protected final IHybridResultSet getHybridResultSet()
	{
		// Each call asks the result set for its current hybrid result set; nothing is cached.
		return mResultSet.getResultSet();
	}
	
	protected boolean isOptimizedForAllRows()
	{
		return mAllRows;	
	}
	
	/**
	 * @return true if the iterator has more rows to retrieve, 
	 * false if otherwise
	 */
	public abstract boolean hasNext();
	
	/**
	 * @return the next row of data associated with the current iteration
	 * position
	 */	
	public abstract RSAPIRow next();
	
	/**
	 * Reset the internal position of the iterator to start in the beginning.
	 */	
	public abstract void reset();

	/**
	 * Closes the rowset edge and releases any underlying resources held by it.
	 */	
	public abstract void close();
	
	protected RSAPIEdge getEdge()
	{
		return mEdge;
	}
	
	/**
	 * @return the resource context starting position
	 */
	protected abstract int getStartingRowNumberRelativeToSOD();
	
	/**
	 * @return the resource context number of rows
	 */
	protected abstract int getNumberOfRowsRelativeToSOD();
	
	/**
	 * @param startDetailRowNumber
	 * @param numRows
	 * 
	 * @return true if the iterator can be opened on the requested range
	 * of rows.
	 */
	protected abstract boolean open(int startDetailRowNumber, int numRows);
	
	public abstract void release();
	
	/**
	 * Positions the iterator on the given detail row. The base method makes
	 * no move.
	 * 
	 * @return -1 since no move is made.
	 */
	public long positionOnRow(long detailRowNumber, boolean fromTop)
	{
		return -1;
	}
}

package com.norbevia.xqe.rsapi;

/**
 * Backward edge iterator: row positions are counted back from the end of data (-1 is the last
 * detail row). It is built on a forward iterator over the same rows, and the detail row numbers
 * are converted back to negative values as the rows are returned.
 */
public class RSAPIBwdEdgeIterator extends RSAPIEdgeIterator
{
	//
	// Fields
	//
	private RSAPIFwdEdgeIterator	mIterator;
	private int	mNumDetailRows;
	private int	mStartingDetailRowNumber;
	private int	mNumDetailRowsToRead;

	//
	// Constructors and finalizers
	//
	public RSAPIBwdEdgeIterator(RSAPIEdge edge, RSAPIResultSet resultSet, int startRowNumber, int numRows, boolean includeContext, boolean allRows)
	{
		super(edge, resultSet, startRowNumber, numRows, includeContext, allRows);
		try
		{
			// Compute the number of detail rows using the result set API method getNumDetailRows.
			computeNumberOfDetailRows(edge, resultSet);

			// Compute the actual start row number and num rows relative to the start of data.
			// See computeStartRowNumRowsRelativeToStartOfData for comments.
			computeStartRowNumRowsRelativeToStartOfData(startRowNumber, numRows);

			// Create the forward edge iterator
			mIterator = (RSAPIFwdEdgeIterator) RSAPIEdgeIteratorFactory.getEdgeIterator(edge, resultSet, mStartingDetailRowNumber, mNumDetailRowsToRead, includeContext, allRows);
		}
		catch (RuntimeException e)
		{
			// Release what has been acquired so far, and rethrow the exception.
			release();
			// release() only frees the forward iterator, which is still null if an earlier step
			// threw, so the cleanup is safe at any point in construction.
			throw e;
		}
	}


	private void computeNumberOfDetailRows(RSAPIEdge edge, RSAPIResultSet resultSet)
	{
		mNumDetailRows = getNumDetailRowsFromResultSet(edge, resultSet);
		// The total has to be known before the start row can be converted, so when the count is
		// still undetermined every row is read once and the count is asked for again.
		if (mNumDetailRows == -1)
		{
			// -1 is returned by getNumDetailRows() if the total number of rows hasn't been determined at this time.
			// If that is the case, then we must run a forward iterator to read all of the rows so that the
			// detail row count can then be computed.
			retrieveAllRows(edge, resultSet);
			mNumDetailRows = getNumDetailRowsFromResultSet(edge, resultSet);
		}
	}


	private void retrieveAllRows(RSAPIEdge edge, RSAPIResultSet resultSet)
	{
		// Start row 1 with numRows 0 means the whole edge; the empty loop body just drains it so
		// the result set learns its detail row count.
		RSAPIFwdEdgeIterator it = new RSAPIFwdEdgeIterator(edge, resultSet, 1, 0, false, isOptimizedForAllRows());
		try
		{
			for (RSAPIRow row = it.next(); row != null; row = it.next());
		}
		finally
		{
			it.release();
		}
	}


	//
	// Public overridable interface methods
	//
	public boolean hasNext()
	{
		return mIterator.hasNext();
	}

	
	public RSAPIRow next()
	{
		RSAPIRow row = mIterator.next();
		// If row is a detail row, then we adjust the detail row number since we are moving backwards from the end of data.
		if (row != null && row.isDetailRow())
		{
			// Summary rows come back unchanged; only detail rows are renumbered.
			adjustDetailRowNumberToRelativeToEOD(row);
		}
		return row;
	}


	public void reset()
	{
		mIterator.reset();
	}


	//
	// Protected methods
	//

	/**
	* Computes mStartingDetailRowNumber and mNumDetailRowsToRead fields which represent the actual start row
	* number and numRows in terms of a start of data position rather than an end of data position. This allows
	* us to create a forwards iterator at the proper row number, which allows the regular old detail row number
	* adjustment code to result in proper detail row numbering.
	*/
	private void computeStartRowNumRowsRelativeToStartOfData(int startRowNumber, int numRows)
	{
		// Compute the starting row number and numDetailRowsToRead to be adjusted forwards rather than backwards
		if (startRowNumber == -1 && numRows == 0)
		{
			// general case (startRowNumber == -1)
			mStartingDetailRowNumber = 1;
			// startRowNumber -1 with numRows 0 means the whole edge, which is a plain forward read
			// from row 1.
			mNumDetailRowsToRead = 0;
		}
		else if (-startRowNumber > mNumDetailRows)
		{
			// startRowNumber causes start of data to be beyond the total number of detail rows, force no data
			mStartingDetailRowNumber = -startRowNumber;
			mNumDetailRowsToRead = 0;
		}
		else if (numRows == 0)
		{
			// If numRows is not specified, then this refers to all data, and we always start at the beginning (row 1)
			mStartingDetailRowNumber = 1;
			// numRows is 0 here, so this reads from row 1 up to the start row, e.g. 10 detail rows
			// and start -3 gives 8.
			mNumDetailRowsToRead = mNumDetailRows + startRowNumber + 1;
		}
		else
		{
			// Both startRowNumber and numRows are specified
			mStartingDetailRowNumber = mNumDetailRows + startRowNumber - numRows + 2;
			mNumDetailRowsToRead = numRows;
			if (mStartingDetailRowNumber <= 0)
			{
				// The start of the range to read starts before beginning of data, so use beginning of data as the starting position
				mStartingDetailRowNumber = 1;
				// Clamped to the front: e.g. 10 rows, start -3, numRows 20 gives 10 - 3 + 1 = 8
				// rows, which is rows 1..8.
				mNumDetailRowsToRead = mNumDetailRows + startRowNumber + 1;
			}
		}
	}

	private void adjustDetailRowNumberToRelativeToEOD(RSAPIRow row)
	{
		// The cell coordinate is the 0-based forward position, and the detail row number becomes
		// negative, e.g. with 10 rows forward row 10 becomes -1 and forward row 1 becomes -10.
		row.setCellCoordinate(row.getDetailRowNumber() - 1);
		row.setDetailRowNumber(row.getDetailRowNumber() - mNumDetailRows - 1);
	}

	private int getNumDetailRowsFromResultSet(RSAPIEdge edge, RSAPIResultSet resultSet)
	{
		return resultSet.getNumDetailRows(edge.getOrdinal());
	}


	public void close()
	{
		mIterator.close();
	}

	protected int getStartingRowNumberRelativeToSOD()
	{
		return mStartingDetailRowNumber;
	}

	protected int getNumberOfRowsRelativeToSOD()
	{
		return mNumDetailRowsToRead;
	}

	/**
	 * This class never opens a range itself; the wrapped forward iterator does that.
	 */
	protected boolean open(int startDetailRow, int numRows)
	{
		return false;
	}

	public void release()
	{
		if (mIterator != null)
		{
			mIterator.release();
			mIterator = null;
		}
	}
}

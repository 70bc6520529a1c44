package com.norbevia.xqe.rsapi;

import com.norbevia.xqe.resultset.interfaces.IHybridResultSet;

/**
 * Represents the coordinate information for a particular edge (Columns,
 * Pages, Sections, Rows) within a particular iterator.
 */
public class RSAPIEdgeCoordinates
{

	private int mNumCoordinates;
	private int mNextEdgeCoordinate;
	private int mStartingCoordinate;
	private int mNumCoordinatesToRead;
	private RSAPIEdgeIterator mEdgeIterator;
	private boolean mEOD;
	private RSAPIEdgeCoordinates mPriorEdgeInfo;
	private IHybridResultSet mHybridResultSet;

	/*
	 * Description of the data members: 1) mNumCoordinates: The number of
	 * coordinates for this edge 2) mStartingCoordinate: The first coordinate
	 * returned for this edge. 3) mNumCoordinatesToRead: The number of
	 * coordinates to return for this edge, or -1 if not limited 4)
	 * mEdgeIterator: The associated edge iterator for this edge coordinate
	 * info. 5) mNextEdgeCoordinate: The next edge coordinate to return
	 */
	public RSAPIEdgeCoordinates(RSAPIResultSet resultSet,
			RSAPIEdgeIterator edgeIterator, boolean isOuterMostEdge,
			int startingCoordinate, int numCoordinatesToRead,
			int numCoordinates, RSAPIEdgeCoordinates priorEdgeInfo)

	{

		// Fill in the data members with the passed in values,
		// then let the edge iterator refine the starting coordinate
		// and the number of coordinates to read.

		setHybridResultSet(resultSet);
		setEdgeIterator(edgeIterator);
		setPriorEdgeInfo(priorEdgeInfo);
		setNumCoordinatesToRead(numCoordinatesToRead);
		setNumCoordinates(numCoordinates);
		setStartingCoordinate(startingCoordinate);

		// The iterator's start and count override the constructor arguments when an iterator is
		// present, so the start must be set before this call and reset must follow it.
		recomputeEdgeCoordinates();
		reset();

	}

	public boolean isEOD()
	{
		return mEOD;
	}

	/**
	 * Resets the coordinate information to the beginning of the edge
	 */

	public void reset()

	{
		setCoordinateOfNextCell(getStartingCoordinate());
		setEOD(false);
	}

	/**
	 * Moves the iterator to the next coordinate regardless of whether this
	 * coordinate is EOD or not.
	 */

	protected void toNextCoordinate()
	{
		boolean eod = false;
		incrementNextEdgeCoordinate();

		// If a number of coordinates to read is known and the next
		// coordinate is past the requested range, we are done with the edge.
		if (getNumCoordinatesToRead() != -1
				&& getCoordinateOfNextCell() >= getStartingCoordinate()
						+ getNumCoordinatesToRead())
		{
			setEOD(true);
		}
		// eod is never set to true, so this end-of-edge check always runs, even when the requested
		// range already ended.
		if (!eod && getCoordinateOfNextCell() >= getNumCoordinates())
		{
			setEOD(true);
		}
	}

	/**
	 * Returns the ordinal of the current coordinates (relative to 0)
	 * 
	 * @return The ordinal of the current coordinates (relative to 0)
	 */
	public int computeOrdinal()
	{
		// Row-major ordinal: the current coordinate times the product of all outer edge sizes,
		// plus the outer edges' own ordinals. Example: outer edge of 3 at coordinate 2, this edge
		// at coordinate 1 gives 1*3 + 2 = 5.
		int index = 1;
		RSAPIEdgeCoordinates priorEdgeInfo = getPriorEdgeInfo();
		while (priorEdgeInfo != null)
		{
			index *= priorEdgeInfo.getNumCoordinates();
			priorEdgeInfo = priorEdgeInfo.getPriorEdgeInfo();
		}
		index *= getCoordinateOfNextCell();
		if (getPriorEdgeInfo() != null)
		{
			index += getPriorEdgeInfo().computeOrdinal();
		}
		// When the product is zero, for example when an outer edge has zero coordinates, the plain
		// coordinate is returned.
		if (index == 0)
		{
			index = getCoordinateOfNextCell();
		}

		return index;
	}

	/**
	 * Returns the number of coordinates for this edge (column, page, row,
	 * section etc.)
	 * 
	 * @return The number of coordinates for this edge (column, page, row,
	 *         section etc.)
	 */
	private int getNumCoordinates() {
	    // A negative count means unknown; it is fetched once from the result set and cached.
	    if(mNumCoordinates < 0){
	      setNumCoordinates(getNumCoordinatesFromHybridResultSet());
	    }
	    return mNumCoordinates;
	  }

	public void setNumCoordinates(int numCoordinates)
	{
		mNumCoordinates = numCoordinates;
	}
	
	protected int getCoordinateOfNextCell()
	{
		return mNextEdgeCoordinate;
	}

	private void setCoordinateOfNextCell(int coordinateOfNextCell)
	{
		mNextEdgeCoordinate = coordinateOfNextCell;
	}

	private int getStartingCoordinate()
	{
		return mStartingCoordinate;
	}

	private void setStartingCoordinate(int startingCoordinate)
	{
		mStartingCoordinate = startingCoordinate;
	}

	private int getNumCoordinatesToRead()
	{
		return mNumCoordinatesToRead;
	}

	private void setNumCoordinatesToRead(int numCoordinatesToRead)
	{
		// Zero means the number of coordinates to read is not limited
		if (numCoordinatesToRead == 0)
		{
			numCoordinatesToRead = -1;
		}
		mNumCoordinatesToRead = numCoordinatesToRead;
	}

	private void setEdgeIterator(RSAPIEdgeIterator edgeIterator)
	{
		mEdgeIterator = edgeIterator;
	}

	private RSAPIEdgeIterator getEdgeIterator()
	{
		return mEdgeIterator;
	}

	private void setEOD(boolean meod)
	{
		mEOD = meod;
	}
	
	/**
	 * Recomputes the edge coordinates for this coordinate information based
	 * upon the starting row and number of rows of the edge iterator
	 */
	private void recomputeEdgeCoordinates()
	{

		if (getEdgeIterator() != null)
		{
			// Pull Starting Coordinate from the edge iterator
			setStartingCoordinate(getEdgeIterator()
					.getStartingRowNumberRelativeToSOD());

			// Pull numCoordinatesToRead from the edge iterator
			setNumCoordinatesToRead(getEdgeIterator()
					.getNumberOfRowsRelativeToSOD());
		}

		// Adjust mStartingCoordinate down by one since
		// mStartingCoordinate is zero based
		if (getStartingCoordinate() > 0)
		{
			setStartingCoordinate(getStartingCoordinate() - 1);
		}

		// Make sure we are not beyond the end of the edge
		if (getNumCoordinates() > 0
				&& getStartingCoordinate() > getNumCoordinates())
			setEOD(true);

	}

	/**
	 * Get the prior coordinate info this coordinate info used in linking up
	 * inner edge infos to outer edge infos
	 */
	private RSAPIEdgeCoordinates getPriorEdgeInfo()
	{
		return mPriorEdgeInfo;
	}

	private void setPriorEdgeInfo(RSAPIEdgeCoordinates priorEdgeInfo)
	{
		mPriorEdgeInfo = priorEdgeInfo;
	}

	private void incrementNextEdgeCoordinate()
	{
		mNextEdgeCoordinate++;
	}
	
	private IHybridResultSet getHybridResultSet()
	{
		return mHybridResultSet;
	}
	
	private void setHybridResultSet(RSAPIResultSet resultSet)
	{
		// the result set may be null
		if (resultSet != null)
		{
			mHybridResultSet = resultSet.getResultSet();
		}
	}
	
	private int getNumCoordinatesFromHybridResultSet()
	{
		if (getHybridResultSet() == null)
		{
			// Without a result set the stored value, possibly still negative, is returned
			// unchanged.
			return mNumCoordinates;
		}
		// The edge size is narrowed to int, so sizes beyond the int range wrap.
		int size = (int)getHybridResultSet().getV5EdgeSize(getEdgeIterator().getEdge());
		if (size < 0)
		{
			// a negative size is treated as an empty edge
			size = 0;
		}
		return size; 
	}
	
	protected boolean isStartCoordinateAtEnd()
	{
		if (getStartingCoordinate() >= getNumCoordinates())
		{
			return true;
		}
		return false;
	}

}

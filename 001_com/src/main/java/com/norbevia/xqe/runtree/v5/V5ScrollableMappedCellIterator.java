/*
 * Scrolls over the cells of a V5ResultSet by translating each of its ordinals to the base
 * iterator's ordinal with mapV5CellOrdinal. It fetches that base cell, passes it through
 * processV5Cell and renumbers it to the requested ordinal. The movement methods only change
 * currentOrdinal; current and byOrdinal do the fetching, and mNumCells bounds every position.
 */
package com.norbevia.xqe.runtree.v5;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DoubleValue;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XScrollableCellIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;

public class V5ScrollableMappedCellIterator extends XScrollableCellIterator
{

	/**
	 * constructor, passes node id and data context to parent
	 * @param dataContext
	 * @param theNodeId 
	 */
	public V5ScrollableMappedCellIterator(XDataContext dataContext,
			V5ResultSet v5ResultSet, XScrollableCellIterator cellIterator,
			Integer theNodeId)
	{
		super(dataContext, theNodeId);
		try
		{
			mThisV5ResultSet = v5ResultSet;
			mBaseCellIterator = cellIterator;
			mNumCells = mThisV5ResultSet.getNumCells();
			// A missing or empty base iterator forces the count to 0, so hasNext, current and
			// byOrdinal report nothing.
			if (cellIterator == null || (!cellIterator.hasNext()))
			{
				mNumCells = 0;
			}
			else
			{
				mNumCells = mThisV5ResultSet.getNumCells();
			}
		}
		catch (RuntimeException e)
		{
			release();
			throw e;
		}
	}

	private V5ResultSet mThisV5ResultSet;
	private XScrollableCellIterator mBaseCellIterator;
	private long mNumCells;

	@Override
	public boolean hasNext()
	{
		// With mNumCells of 0 this compares -1 with -1 and is false.
		return currentOrdinal < mNumCells - 1;
	}

	@Override
	public ICell nextImpl()
	{
		if (!hasNext())
			return null;

		currentOrdinal++;
		ICell cell = current();
		return cell;
	}

	@Override
	public boolean hasPrevious()
	{
		return currentOrdinal > 0;
	}

	@Override
	public ICell previous()
	{
		if (!hasPrevious())
			return null;

		// As in nextImpl, the cell returned here is not passed through processV5Cell again;
		// current() already goes through byOrdinal, which processes it.
		currentOrdinal--;
		ICell cell = current();
		return cell;
	}

	@Override
	public ICell current()
	{
		if (currentOrdinal > -1 && currentOrdinal < mNumCells)
			return byOrdinal(currentOrdinal);
		else
			return null;
	}

	@Override
	public boolean absolute(long theIndex)
	{
		// Only moves the position; the cell is fetched by a later call to current.
		if (theIndex > -1 && theIndex < mNumCells)
		{
			currentOrdinal = theIndex;
			return true;
		}
		return false;
	}

	@Override
	public boolean reset()
	{
		currentOrdinal = -1;
		return true;
	}

	@Override
	public void release()
	{
		if (mBaseCellIterator != null)
		{
			mBaseCellIterator.release();
			mBaseCellIterator = null;
		}
		// Clearing the count after release makes every later call see an empty iterator.
		currentOrdinal = -1;
		mNumCells = 0;
	}

	@Override
	public ICell byOrdinal(long ordinal)
	{
		if (ordinal > -1 && ordinal < mNumCells)
		{
			long baseOrdinal = mThisV5ResultSet.mapV5CellOrdinal(ordinal);
			ICell cell = mBaseCellIterator.byOrdinal(baseOrdinal);
			if (cell != null)
			{
				cell = mThisV5ResultSet.processV5Cell(cell);
				// The base cell carries the base ordinal, so it is renumbered to this iterator's
				// ordinal.
				cell.setOrdinal(ordinal);
			}
			else
			{
				// A base position with no cell still yields a cell at this ordinal, holding a null
				// double, so the caller gets a cell for every ordinal in range.
				DoubleValue nullValue = DataValueFactory.createDoubleValue();
				nullValue.setNull();
				cell = new Cell(ordinal, nullValue);
				cell = mThisV5ResultSet.processV5Cell(cell);
			}
			return cell;
		}
		return null;
	}
}

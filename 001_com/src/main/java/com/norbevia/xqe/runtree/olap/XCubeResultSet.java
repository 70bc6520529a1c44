/*
 * Wraps another cube result set and forwards each ICubeResultSet query to it: axis counts and
 * sizes, dimensions, iterators, slicer and cache control. Subclasses get a complete cube result
 * set and change only what they need. The wrapped set is stored by the constructor and dropped
 * again by releaseImpl.
 */
package com.norbevia.xqe.runtree.olap;

import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.resultset.interfaces.ICubeResultSet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.resultsets.md.CacheHints;
import com.norbevia.xqe.resultsets.md.XCellIterator;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.runtree.XResultSetBase;
import com.norbevia.xqe.runtree.XScrollableCellIterator;
import com.norbevia.xqe.runtree.XScrollableIterator;
import com.norbevia.xqe.util.LinkedStack;

/**
 * Base class for OLAP artifacts and XResultSets.
 */
public abstract class XCubeResultSet extends XResultSetBase implements ICubeResultSet {

	/**
	 * Wrapped result set that answers every query; releaseImpl sets it to null after releasing it.
	 */
	protected ICubeResultSet mOlapResultSet;

	/**
	 * Return the underlying OLAP result set
	 * 
	 * @return the underlying OLAP result set
	 */
	public ICubeResultSet getBaseResultSet() {
		return mOlapResultSet;
	}

	/**
	 * @param theDataContext
	 * @param sourceResultSet
	 * @param theNodeId
	 */
	public XCubeResultSet(final XDataContext theDataContext, final ICubeResultSet sourceResultSet, final Integer theNodeId) {
		super(theDataContext, theNodeId);
		mOlapResultSet = sourceResultSet;
	}

	@Override
	public int getNumAxes() {
		return mOlapResultSet.getNumAxes();
	}

	@Override
	public XCellIterator getCellIterator() {
		return mOlapResultSet.getCellIterator();
	}

	@Override
	public IDimension[] getDimensions(final int axisNumber) {
		return mOlapResultSet.getDimensions(axisNumber);
	}

	@Override
	public long getAxisSize(final int axisNumber) {
		return mOlapResultSet.getAxisSize(axisNumber);
	}

	@Override
	public ITuple getSlicer() {
		return mOlapResultSet.getSlicer();
	}

	/**
	 * Goes through getBaseResultSet() rather than the field. A subclass that overrides
	 * getBaseResultSet therefore changes only the two scrollable iterators, while the other
	 * methods keep using the field.
	 */
	@Override
	public XScrollableIterator getScrollableAxisIterator(final int axisNumber) {
		return getBaseResultSet().getScrollableAxisIterator(axisNumber);
	}

	@Override
	public XScrollableCellIterator getScrollableCellIterator() {
		return getBaseResultSet().getScrollableCellIterator();
	}

	@Override
	public XIterator getAxisIterator(final int axisNumber) {
		return mOlapResultSet.getAxisIterator(axisNumber);
	}

	/**
	 * Release underlying resultset
	 */
	@Override
	public void releaseImpl() {
		// The null check makes a second releaseImpl call do nothing, so the wrapped set is
		// released at most once through this wrapper.
		if (mOlapResultSet != null) {
			mOlapResultSet.release();
			mOlapResultSet = null;
		}
	}

	@Override
	public int getNumDataItemForSummary(final int rowsetId) {
		// Once the wrapped set has been released this returns 0 instead of delegating;
		// getNumTabularMeasures below does the same.
		if (mOlapResultSet != null) {
			return mOlapResultSet.getNumDataItemForSummary(rowsetId);
		}
		return 0;
	}

	@Override
	public int getNumTabularMeasures() {
		if (mOlapResultSet != null) {
			return mOlapResultSet.getNumTabularMeasures();
		}
		return 0;
	}

    @Override
    public boolean isCaching() {
        return mOlapResultSet.isCaching();
    }

    @Override
    public void optimizeCache(LinkedStack<CacheHints> hints) {
        mOlapResultSet.optimizeCache(hints);
    }
}

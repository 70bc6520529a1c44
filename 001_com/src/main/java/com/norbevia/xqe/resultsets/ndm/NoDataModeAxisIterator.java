/*
 * Iterates a NoDataModeRowSet: construction copies its edge ordinal, nextImpl returns its rows in
 * turn, release closes it, and getRowCount reports its size.
 */
package com.norbevia.xqe.resultsets.ndm;

import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XIterator;

public class NoDataModeAxisIterator extends XIterator {
	
	private NoDataModeRowSet rowset = null;

	/**
	 * @param xDataContext
	 * @param theRowset
	 * @param nodeId
	 */
	public NoDataModeAxisIterator(XDataContext xDataContext,
			NoDataModeRowSet theRowset, Integer nodeId) {
		super(xDataContext, nodeId);
		rowset = theRowset;
		// Dereferences the rowset, so a null rowset fails here.
		setEdgeNumber(rowset.getEdgeOrdinal());

	}
	
	public void releaseImpl() {
		if( null!=rowset )
			rowset.close();
	}
	
    /*
     * @see java.util.Iterator#next()
     */
    @Override
    public Object nextImpl()
    {
        return rowset.next();
    }
    
    @Override
    public void release() {
    	// Closes the rowset directly through releaseImpl.
    	releaseImpl();
    }

	public long getRowCount() {
		return rowset.getRowCount();
	}
}

package com.norbevia.xqe.runtree.v5;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.resultsets.md.XCellIterator;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.v5.cellupdate.XV5CellUpdateResultSet;

/**
 * Maps V5 cell ordinals onto the wrapped cell iterator, skipping base cells that mapV5CellOrdinal
 * sends past, and post-processes each cell through the result set.
 */
public class V5MappedCellIterator extends XCellIterator {

    private V5ResultSet mThisV5ResultSet;

    private XCellIterator mCellIterator;

    private boolean mEod;


    public V5MappedCellIterator(XDataContext xdc, V5ResultSet v5rs, XCellIterator iterator, Integer theNodeId ) {
        super(xdc, theNodeId );
        try{
            mThisV5ResultSet = v5rs;
            mEod = false;
            // With no edges, or a first edge whose dataset is not a crosstab report, the iterator
            // starts exhausted and yields no cells.
            if (mThisV5ResultSet.mEdges.length == 0 || !mThisV5ResultSet.mEdges[0].getDataset().isCrossTabReport()){
                mEod = true;
            }
            mCellIterator = iterator;
        }
        catch (RuntimeException e) {
            // Releases the wrapped iterator before rethrowing, since the caller never receives
            // this object to release it.
            this.release();
            throw e;
        }
    }

    /* (non-Javadoc)
	 * @see com.norbevia.xqe.resultset.interfaces.IIterator#release()
	 */
    public void release() {
        if (mCellIterator != null) {
            mCellIterator.release();
            mCellIterator = null;
        }
        // Resetting the ordinal and setting end of data makes later hasNext calls return false
        // without touching the released iterator.
        currentOrdinal = -1L;
        mEod = true;
    }

    public ICell nextImpl() {
        // hasNext positions the wrapped iterator one cell short of the target, so the nextImpl
        // call below reads exactly the mapped cell.
        if (hasNext()) {
        	currentOrdinal++;
            ICell baseCell = mCellIterator.nextImpl();
            if (baseCell != null) {
                baseCell = mThisV5ResultSet.processV5Cell(baseCell);
            }
            return baseCell;
        } else {
            return null;
        }
    }

    public boolean hasNext() {
        if (mEod) {
            return false;
        } else {
            if (!mCellIterator.hasNext()) {
                mEod = true;
                return false;
            }
	        // Base index of the next V5 ordinal; if the cursor is already at or past it,
	        // overlapping cells must be skipped.
	        long baseCellIndex = mThisV5ResultSet.mapV5CellOrdinal(currentOrdinal+1);	        
            if( mCellIterator.getIndex() >= baseCellIndex ) {
                ICell c = mCellIterator.nextImpl();
                if (c == null) {
                    mEod = true;
                    return false;
                }

                // In the cell update case we don't do any de-duping since its a very unlikely scenario and it will be
                // too costly to execute the search following to de-dup. May be need to revisit this if the search is optimized.
                if (mThisV5ResultSet instanceof XV5CellUpdateResultSet) {
                    // Cell update results are not de-duplicated: the ordinal simply follows the
                    // base cursor.
                    currentOrdinal = mCellIterator.getIndex() - 1;
                    return true;
                }

                boolean bFoundTheCorrectIndex = false;
                long i = currentOrdinal+1;
                // The following loop is to de-dupe the V5 overlapping cells.
                // While we are searching for the next correct index caused by the duplicates, we may be fetching the rows since
                // we cannot do a lookahead on a fact cursor. So, by the time we arrive at the correct index, that is, when bFoundTheCorrectIndex is
                // set to true, we are at at index which is ahead of what it is supposed to be. (It will be off by round(down) to a row boundary).
                do {
                    i++;
                    baseCellIndex = mThisV5ResultSet.mapV5CellOrdinal(i+1);
                    // -1 means the mapping ran out while searching, which is reported as an
                    // internal error rather than looping forever.
                    if (baseCellIndex == -1) {
                        StringBuilder xqeId = new StringBuilder();
                        xqeId.append( "V5MappedCellIterator id = " );
                        xqeId.append( getIndex() );
                        XQERuntimeException e =  new XQERuntimeException(XQEMessageKeys.PLN_XQEQueryNodeInternalError_INTERNAL, xqeId.toString(), "baseCellIndex == -1");
                        throw e;
                    }
                    if( mCellIterator.getIndex() < baseCellIndex) {
                        // we have come past the cell that needs to be fetched.
                        bFoundTheCorrectIndex = true;
                        currentOrdinal = i;
                    }
                } while (!bFoundTheCorrectIndex);
            }
            // Since we did a look ahead, we have to lag behind and position the cursor at just the preceding row
            // so that the next will fetch the next row.
            while( mCellIterator.getIndex() < (baseCellIndex-1) ) {
                ICell c = mCellIterator.nextImpl();
                if (c == null) {
                    mEod = true;
                    return false;
                }
            }
            // Even after positioning, the target may lie beyond the last base cell.
            if( mCellIterator.hasNext() ) {
                return true;
            }
            else {
                mEod = true;
                return false;
            }
        }
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.resultset.interfaces.IIterator#hasPipelineIterator()
     */
    public boolean hasPipelineIterator() {
        return mCellIterator.hasPipelineIterator();
    }

}

/*
 * Wraps a live cell iterator and copies what it returns into a ResultSetData, so a later in-memory
 * accessor can answer the same requests from cache. Each call goes to the real iterator first; a
 * RuntimeException invalidates the whole cache and is rethrown, because a partly filled cache
 * could give wrong answers. Non-null cells are stored at their ordinal, known-empty ordinals are
 * recorded as null ranges, and reaching the end sets the last-cell-seen flag that the in-memory
 * iterator relies on.
 */
package com.norbevia.xqe.data.providers.rscache.accessors.real;

import com.norbevia.xqe.data.providers.rscache.ResultSetData;
import com.norbevia.xqe.data.providers.rscache.accessors.ICellIteratorAccessor;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.resultsets.md.XCellIterator;
import com.norbevia.xqe.runtree.XScrollableCellIterator;

/**
 * A accessor that backs the real cell iterator and the ResultSetData providing
 * additional cell storage
 * 
 */
public class RealCellIteratorAccessor implements ICellIteratorAccessor {

    private ResultSetData data;
    private XCellIterator iter;
    
    /**
     * absolute, byOrdinal, current and reset cast iter to XScrollableCellIterator; a
     * ClassCastException is a RuntimeException, so it also invalidates the cache.
     */
    public RealCellIteratorAccessor(ResultSetData dat, XCellIterator xCellIterator) {
        data = dat;
        iter = xCellIterator;
    }

    @Override
    public boolean absolute(long index) {
        try {
            return ((XScrollableCellIterator) iter).absolute(index);
        } catch (RuntimeException e) {
            data.invalidate();
            throw e;
        }
    }

    @Override
    public ICell byOrdinal(long ordinal) {
        ICell cell = null;
        try {
            cell = ((XScrollableCellIterator)iter).byOrdinal(ordinal);
        } catch(RuntimeException e) {
            data.invalidate();
            throw e;
        }
        // A null cell at a non-negative ordinal is recorded as the one-wide null range [ordinal,
        // ordinal+1), so the cache knows that ordinal is empty rather than unknown.
        if (cell == null) {
            if (ordinal >= 0) {
                data.addCellNulls((int) ordinal, (int) ordinal + 1);
            }
        } else {
            data.addCell((int) ordinal, cell);
        }
        return cell;
    }

    @Override
    public ICell current() {
        ICell cell = null;
        int pos; 
        try {
            cell = ((XScrollableCellIterator)iter).current();
            // The index is read after current so the cell is stored at the position the iterator
            // reports for it.
            pos = (int)iter.getIndex();
        } catch (RuntimeException e) {
            data.invalidate();
            throw e;
        }
        if (cell == null) {
            if (pos >= 0) {
                data.addCellNulls(pos, pos + 1);
            }
        } else {
            data.addCell(pos, cell);
        }
        return cell;
    }

    @Override
    public boolean hasNext() {
        // no cell is cached here; only the end of the cells is recorded
        boolean result;
        try {
            result = iter.hasNext();
        } catch (RuntimeException e) {
            data.invalidate();
            throw e;
        }
        // hasNext returning false is the only place besides next that marks the end, which lets
        // the in-memory hasNext and absolute answer false instead of throwing.
        if (!result) {
            data.setLastCellSeen();
        }
        return result;
    }

    @Override
    public ICell next() {
        int prevPos;
        ICell cell = null;
        int currPos;

        try {
            // Reading the index before and after next lets skipped ordinals be recorded as empty.
            prevPos = (int) iter.getIndex();
            cell = iter.next();
            currPos = (int) iter.getIndex();
        } catch (RuntimeException e) {
            data.invalidate();
            throw e;
        }

        // if we moved beyond max and got a null - lastCellSeen
        if (cell == null) {
            data.setLastCellSeen();
        } else {
            data.addCell(currPos, cell);
            // For example, prevPos 2 and currPos 5 marks ordinals 3 and 4 as nulls; when prevPos
            // is negative no range is filled, so ordinals before the first returned cell are not
            // marked.
            if (prevPos >= 0 && (currPos - prevPos > 1)) {
                data.addCellNulls(prevPos + 1, currPos);
            }
        }
        return cell;
    }

    @Override
    public boolean reset() {
        try {
            return ((XScrollableCellIterator) iter).reset();
        } catch (RuntimeException e) {
            data.invalidate();
            throw e;
        }
    }

    @Override
    public void release() {
        // The iterator is released once and nulled, so a second release does not release it again.
        if (iter != null) {
            iter.release();
            iter = null;
        }
        data = null;
    }
}

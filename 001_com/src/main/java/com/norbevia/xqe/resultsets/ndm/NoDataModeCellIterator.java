package com.norbevia.xqe.resultsets.ndm;

import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.resultsets.md.Cell;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XScrollableCellIterator;

/**
 * No data mode(ndm) cell iterator. It returns virtual cell values prepared during definition of the class.
 */
public final class NoDataModeCellIterator extends XScrollableCellIterator {
    private static final int NDM_NUMERIC_VALUE = 1234;
    private ICell cellToReturn = null;
    /**
     * Number of cells still to be handed out by byOrdinal. It is set from the product of the edge
     * row counts.
     */
    private long cellCount = 0;

    /**
     * A constructor.
     *
     * @param theDataContext  Execution context.
     * @param aCellCount the number cells the iterator consists
     */
    protected NoDataModeCellIterator(XDataContext theDataContext, long aCellCount) {
        // The base position is 0. Navigation does not move it, because absolute always reports
        // success and previous returns the same cell.
        super(theDataContext, 0);
        // Built once and returned by every accessor, so all positions share this one cell and its
        // fixed numeric value of 1234 as a double.
        cellToReturn = new Cell(0, (double) NDM_NUMERIC_VALUE);
        cellCount = aCellCount;
    }
    /**
     * @{inheritDoc}
     */
    @Override
    public ICell nextImpl() {
        return cellToReturn;
    }
    /**
     * @{inheritDoc}
     */
    @Override
    public boolean absolute (long index) {
        return true;
    }
    /**
     * @{inheritDoc}
     */
    @Override
    public ICell byOrdinal (long ordinal) {
        // Each call uses up one cell: with a count of N, the first N calls return the shared cell
        // and the next call returns null. A count of 0 gives null on the first call.
        if (0 == cellCount--) {
            return null;
        }

        return cellToReturn;
    }
    /**
     * @{inheritDoc}
     */
    @Override
    public void release () {
    }
    /**
     * @{inheritDoc}
     */
    @Override
    public ICell current () {
        return cellToReturn;
    }
    /**
     * @{inheritDoc}
     */
    @Override
    public boolean hasNext () {
        return true;
    }
    /**
     * @{inheritDoc}
     */
    @Override
    public boolean hasPrevious () {
        return false;
    }
    /**
     * @{inheritDoc}
     */
    @Override
    public ICell previous () {
        return cellToReturn;
    }
    /**
     * @{inheritDoc}
     */
    @Override
    public boolean reset () {
        return false;
    }
}

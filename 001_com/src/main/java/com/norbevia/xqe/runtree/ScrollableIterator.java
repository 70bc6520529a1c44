package com.norbevia.xqe.runtree;

import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.resultset.interfaces.IIterator;
import com.norbevia.xqe.resultset.interfaces.IScrollableIterator;
import com.norbevia.xqe.resultsets.BaseScrollableIterator;
import com.norbevia.xqe.rsapi.RSAPIEdge;

import java.util.ArrayList;

/**
 * Scrollable iterator.  The desired index may be retrieved relatively by using hasNext(), next(), hasPrevious()
 * and previous().  The desired index may also be retrieved absolutely by using absolute(), in this case the iterator
 * should be started at the starting position, -1.
 * 
 */
public class ScrollableIterator extends BaseScrollableIterator implements IScrollableIterator {
    /**
     * Initial position before the first element.  ScrollableIterator must always be started from here if complete
     * absolute indexing is desired.
     */
    public static final int STARTING_POSITION = -1;

    /**
     * Copies of rows read so far, used in scrollable mode only.
     */
    private ArrayList<Object> valueList = new ArrayList<Object>(1024);
    private long position = STARTING_POSITION;
    private IIterator input;
    /**
     * Forward-only mode keeps just the current row instead of caching all rows.
     */
    private boolean bForwardonly = false;
    // only set if bForwardonly==true
    private Object currentObject = null;

    /**
	 * Construct the iterator from the provided IIterator.
	 * 
	 * @param xDataContext
	 * @param tabIt
	 */
    public ScrollableIterator(XDataContext xDataContext, IIterator tabIt, Integer theNodeId) {
        super(xDataContext, theNodeId);
        input = tabIt;
    }

    /**
     * Construct the iterator from the provided IIterator.
     * 
     * Based on <code>edge</code> iterator can be switched to forward only mode
     * 
     * @param xDataContext
     * @param tabIt
     * @param edge
     */
    public ScrollableIterator(XDataContext xDataContext, IIterator tabIt, Integer theNodeId, RSAPIEdge edge) {
        this(xDataContext, tabIt, theNodeId);
        if (edge != null && edge.getDataset() != null) {
            // Forward-only applies when the dataset is optimized for all rows and is not an OLAP
            // query.
            bForwardonly = edge.getDataset().getOptimizeForAllRows() && !edge.getDataset().isForOLAPQuery();
        }
    }

    public boolean hasPrevious() {
        if (valueList.size() == 0) {
            return false;
        }
        if (position - 1 < 0) {
            return false;
        }
        return true;
    }

    public boolean hasNext() {
        // Scrollable mode reports cached rows beyond the position first, then reads one row ahead
        // from the input into the cache, since an XIterator input always answers false to hasNext.
        if (bForwardonly) {
            return input.hasNext();
        } else {
            if (position + 1 < valueList.size())
                return true;
            IRow inputRow = (IRow)input.next();
            if (inputRow == null)
                return false;
            valueList.add(inputRow instanceof RowValue ? ((RowValue)inputRow).copy(false) : inputRow.copy());
            return true;
        }
    }

    public long getIndex() {
        return position;
    }

    public Object nextImpl() {
        if (bForwardonly) {
            IRow inputRow = (IRow)input.next();
            if (inputRow == null)
                return null;
            // Rows are copied because the input may reuse its row object.
            if (inputRow instanceof RowValue)
                currentObject = ((RowValue)inputRow).copy(false);
            else
                currentObject = inputRow.copy();
            position++;
            return currentObject;
        }

        // At the end of the cache, the next row is read from input and cached.
        if (position + 1 >= valueList.size()) {
            IRow inputRow = (IRow)input.next();
            if (inputRow == null)
                return null;
            if (inputRow instanceof RowValue)
                valueList.add(((RowValue)inputRow).copy(false));
            else
                valueList.add(inputRow.copy());
        } else if (valueList.size() == 0) {
            return null;
        }
        return valueList.get((int)++position);
    }

    public Object previousImpl() {
        if (bForwardonly) {
            // just return what we've fetched before
            return currentObject;
        }

        // implement compatibility to cubeExecutor (return null at position -1
        if (position != STARTING_POSITION)
            --position;
        if (position == STARTING_POSITION)
            return null;

        // since valueList.get() below has integer type, the test needs to
        // check if displacement must be negative
        if ((int)position > STARTING_POSITION && (int)position < valueList.size()) {
            return valueList.get((int)position);
        } else {
            return null;
        }
    }

    public Object current() {
        if (bForwardonly) {
            if ((int)position <= STARTING_POSITION)
                return null;
            else
                return currentObject;
        }

        // since valueList.get() below has integer type, the test needs to check
        // if displacement must be negative
        if ((int)position > STARTING_POSITION && (int)position < valueList.size()) {
            return valueList.get((int)position);
        } else {
            return null;
        }
    }

    /**
     * Retrieve the value at the desired index. If the value is not currently materialized it will be retrieved from
     * the IIterator. If the valueList is currently not indexed at the STARTING_POSITION, which is -1, it will return
     * false.
     * 
     * @param index
     *            Index to move iterator to
     * @return true if position has been moved to the index argument
     */
    public boolean absolute(long index) {

        if (index < STARTING_POSITION) {

            return false;
        }
        if (bForwardonly) {
            // Forward-only cannot revisit rows, so only forward targets succeed.
            if (index <= getIndex()) {

                return false;
            }
        } else {
            // A cached index is a direct jump, no input read.
            if (index < valueList.size()) {
                position = index;

                return true;
            } else {
                // Otherwise resume from the last cached row and read forward.
                position = valueList.size() - 1;
            }
        }
        while (getIndex() < index) {
            Object o = next();
            // The input ran out before the index was reached.
            if (o == null) {
                return false;
            }
        }

        return true;
    }

    /**
     * Set the position to STARTING_POSITION, the starting index.
     */
    public void reset() {
        // Forward-only cannot restart, so reset does nothing.
        if (bForwardonly) {
            return;
        }
        position = STARTING_POSITION;
    }

    /**
     * Releases the input iterator, if any.
     */
    public void release() {

        if (input != null) {
            input.release();
            // Cleared so the input is released once even if called again.
            input = null;
        }
    }
}

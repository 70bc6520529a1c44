/*
 * Yields only the base-edge rows that the result set maps onto this edge. On each call it asks the
 * result set for the base ordinal of the next mapped position, skips base rows up to that ordinal,
 * then lets the result set rework the row. Ordinals must rise strictly, since the base iterator
 * only moves forward.
 */
package com.norbevia.xqe.runtree.v5;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

public class V5MappedEdgeIterator extends XIterator
{

    /**
     * Result set that supplies both the ordinal mapping and the per-row processing.
     */
    V5ResultSet mThisV5ResultSet;
    private XIterator mEdgeIterator;
    protected RSAPIEdge mEdge;
    private static XQELogger mErrorLogger =
        XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);

    public V5MappedEdgeIterator(
        XDataContext dataContext,
        V5ResultSet v5ResultSet,
        RSAPIEdge edge,
        XIterator edgeIterator,
        Integer id)
    {

        super(dataContext, id);
        mThisV5ResultSet = v5ResultSet;
        mEdgeIterator = edgeIterator;
        mEdge = edge;
    }

    /**
     * Errors are logged rather than thrown, and the field is cleared so a second call does
     * nothing.
     */
    public void release()
    {
        if (mEdgeIterator != null) {
            try {
                mEdgeIterator.release();
            } catch (Exception ex) {
                mErrorLogger.log(ex);
            } finally {
                mEdgeIterator = null;
            }
        }
    }

    public Object nextImpl()
    {
        Object o;

        // Get ordinal of next V5 edge row.
        long baseEdgeOrdinal = mThisV5ResultSet.mapV5EdgeOrdinal(mEdge, currentIndex + 1);

        // Check to make sure the ordinal is increasing.
        if (mEdgeIterator.getIndex() >= baseEdgeOrdinal) {
            throw new XQERuntimeException(
                XQEMessageKeys.PLN_XQEQueryNodeInternalError_INTERNAL,
                "V5MappedEdgeIterator",
                "ordinal not monotonically increasing");
        }

        // Advance to matching base edge.
        while (mEdgeIterator.getIndex() < (baseEdgeOrdinal - 1)) {
            o = mEdgeIterator.nextImpl();
            if (o == null) {
                // The base ran out before the target, so currentIndex stays unchanged.
                return null;
            }
        }

        RowValue rowValue = (RowValue) mEdgeIterator.nextImpl();
        if (rowValue != null) {
            // The index advances only on a real row, so the next mapping asks for the following
            // position.
            currentIndex++;
            
            rowValue = mThisV5ResultSet.processV5Row(mEdge, currentIndex, rowValue);
        }

        return rowValue;
    }
}

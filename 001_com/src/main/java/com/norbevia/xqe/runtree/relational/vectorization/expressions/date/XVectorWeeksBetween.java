package com.norbevia.xqe.runtree.relational.vectorization.expressions.date;

import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.IDateColumnVector;

/**
 * Supports WEEKS_BETWEEN(end, start) where end and start are two dates, datetime, or timestamps.
 */
public final class XVectorWeeksBetween extends XVectorDuration {
    
    private static final long serialVersionUID = 1L;

    /**
     * The WEEKS_BETWEEN operation.
     * 
     * @param columnNo1
     * @param columnNo2
     * @param outputColumnNo
     */
    public XVectorWeeksBetween(int columnNo1, int columnNo2, int outputColumnNo) 
    {
        super(columnNo1, columnNo2, outputColumnNo);
    }

    @Override
    protected long getResult(ColumnVector columnVector1, int index1, ColumnVector columnVector2, int index2) 
    {
        // 7*24*60*60*1000 = 604800000 still fits in an int, so the constant does not overflow.
        // Weeks are counted from the epoch, which fell on a Thursday.
        long weeks1 = ((IDateColumnVector)columnVector1).getMilliseconds(index1) / (7*24*60*60*1000);
        long weeks2 = ((IDateColumnVector)columnVector2).getMilliseconds(index2) / (7*24*60*60*1000);
        return weeks1 - weeks2;
    }

}

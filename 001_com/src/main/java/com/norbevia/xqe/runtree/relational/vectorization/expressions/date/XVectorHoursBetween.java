package com.norbevia.xqe.runtree.relational.vectorization.expressions.date;

import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.IDateColumnVector;

/**
 * Supports HOURS_BETWEEN(end, start) where end and start are two dates, datetime, or timestamps.
 */
public final class XVectorHoursBetween extends XVectorDuration {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * The HOURS_BETWEEN operation.
     * 
     * @param columnNo1
     * @param columnNo2
     * @param outputColumnNo
     */
    public XVectorHoursBetween(int columnNo1, int columnNo2, int outputColumnNo) 
    {
        super(columnNo1, columnNo2, outputColumnNo);
    }

    @Override
    protected long getResult(ColumnVector columnVector1, int index1, ColumnVector columnVector2, int index2) 
    {
        // Division truncates toward zero, so both values are floored only when they are at or
        // after the epoch. Hours are counted as crossed hour boundaries, not as elapsed time, so
        // 00:59 to 01:00 is 1.
        long hours1 = ((IDateColumnVector)columnVector1).getMilliseconds(index1) / 3600000;
        long hours2 = ((IDateColumnVector)columnVector2).getMilliseconds(index2) / 3600000;
        return hours1 - hours2;
    }

}

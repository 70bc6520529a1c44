package com.norbevia.xqe.runtree.relational.vectorization.expressions.date;

import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.IDateColumnVector;

/**
 * Supports MINUTES_BETWEEN(end, start) where end and start are two dates, datetime, or timestamps.
 */
public final class XVectorMinutesBetween extends XVectorDuration
{	
    private static final long serialVersionUID = 1L;
        
    /**
     * The MINUTES_BETWEEN operation.
     * 
     * @param columnNo1
     * @param columnNo2
     * @param outputColumnNo
     */
    public XVectorMinutesBetween(int columnNo1, int columnNo2, int outputColumnNo) 
    {
        super(columnNo1, columnNo2, outputColumnNo);
    }

    @Override
    protected long getResult(ColumnVector columnVector1, int index1, ColumnVector columnVector2, int index2)
    {
        // Like the other duration classes, this counts crossed minute boundaries using truncating
        // division, so values before the epoch round toward zero.
        long minutes1 = ((IDateColumnVector)columnVector1).getMilliseconds(index1) / 60000;
        long minutes2 = ((IDateColumnVector)columnVector2).getMilliseconds(index2) / 60000;
        return minutes1 - minutes2;
    }

}

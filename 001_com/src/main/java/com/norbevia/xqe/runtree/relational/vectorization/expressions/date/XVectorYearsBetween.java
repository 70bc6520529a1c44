package com.norbevia.xqe.runtree.relational.vectorization.expressions.date;

import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;

/**
 * Supports YEARS_BETWEEN(end, start) where end and start are two dates, datetime, or timestamps.
 */
public final class XVectorYearsBetween extends XVectorMonthsBetween {
    
    private static final long serialVersionUID = 1L;

    /**
     * The YEARS_BETWEEN operation.
     * 
     * @param columnNo1
     * @param columnNo2
     * @param outputColumnNo
     */
    public XVectorYearsBetween(int columnNo1, int columnNo2, int outputColumnNo) 
    {
        super(columnNo1, columnNo2, outputColumnNo);
    }

    @Override
    protected long getResult(ColumnVector columnVector1, int index1, ColumnVector columnVector2, int index2) 
    {
        // Long division truncates toward zero, so -13 months gives -1 year, and 11 months gives 0.
        return super.getResult(columnVector1, index1, columnVector2, index2) / 12;
    }

}

/*
 * Subtracts two date values on a nanosecond scale for the duration base class, giving the first
 * minus the second.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.date;

import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.IDateColumnVector;

public final class XVectorFractionalSecondsBetween extends XVectorDuration
{
    
    private static final long serialVersionUID = 1L;

    /**
     * The fractional seconds between operation.
     * 
     * @param columnNo1
     * @param columnNo2
     * @param outputColumnNo
     */
    public XVectorFractionalSecondsBetween(int columnNo1, int columnNo2, int outputColumnNo) 
    {
        super(columnNo1, columnNo2, outputColumnNo);
    }

    @Override
    protected long getResult(ColumnVector columnVector1, int index1, ColumnVector columnVector2, int index2) 
    {
        // Milliseconds times 1000000 plus the nanoseconds make one long, so 1500 ms with 250 ns
        // gives 1500000250. The product stays within long range only for millisecond magnitudes up
        // to about 9.2e12.
        long fseconds1 = ((IDateColumnVector)columnVector1).getMilliseconds(index1)*1000000L  + ((IDateColumnVector)columnVector1).getNanoseconds(index1);
        long fseconds2 = ((IDateColumnVector)columnVector2).getMilliseconds(index2)*1000000L  + ((IDateColumnVector)columnVector2).getNanoseconds(index2);
        return fseconds1 - fseconds2;
    }

}

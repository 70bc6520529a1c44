/*
 * Counts whole-second boundaries between two date values, as the first minus the second.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.date;

import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.IDateColumnVector;

public final class XVectorSecondsBetween extends XVectorDuration
{
	
	private static final long serialVersionUID = 1L;
		
	/**
	 * The SECONDS_BETWEEN operation.
	 * 
	 * @param columnNo1
	 * @param columnNo2
	 * @param outputColumnNo
	 */
	public XVectorSecondsBetween(int columnNo1, int columnNo2, int outputColumnNo) 
	{
		super(columnNo1, columnNo2, outputColumnNo);
	}

    @Override
    protected long getResult(ColumnVector columnVector1, int index1, ColumnVector columnVector2, int index2) 
    {
        // Each side is truncated before the subtraction, so 2001 ms and 1999 ms give 2 - 1 = 1
        // although they are 2 ms apart. Truncation is toward zero, so -500 ms also becomes 0.
        long seconds1 = ((IDateColumnVector)columnVector1).getMilliseconds(index1) / 1000;
        long seconds2 = ((IDateColumnVector)columnVector2).getMilliseconds(index2) / 1000;
        return seconds1 - seconds2;
    }

}

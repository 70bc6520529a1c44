/*
 * Counts, for each date or timestamp row, the days left until the last day of its month. It
 * overrides the base class's date and timestamp hooks and keeps the base loop and null handling.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.date;

import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampColumnVector;

import java.util.Calendar;

public final class XVectorDaysToEndOfMonth extends XVectorExtract {
    private static final long serialVersionUID = 1L;

    public XVectorDaysToEndOfMonth(int columnNo, int outputColumnNo) {
        super(columnNo, outputColumnNo);
    }

    @Override
    protected void getResult(int index, LongColumnVector inputColumnVector,
            LongColumnVector outputColumnVector) {
        // getActualMaximum gives the length of this date's own month. For 15 February 2024 that is
        // 29 - 15 = 14, and the last day of any month gives 0.
        calendar.setTimeInMillis(inputColumnVector.vector[index]);
        outputColumnVector.vector[index] = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
                - calendar.get(Calendar.DAY_OF_MONTH);
    }

    @Override
    protected void getResult(int index, TimestampColumnVector inputColumnVector,
            ColumnVector outputColumnVector) {
        // The timestamp path does the same count, setting the reused calendar through the shared
        // Timestamp holder.
        calendar.setTime(getTimestamp(inputColumnVector.vector[index]));
        ((LongColumnVector) outputColumnVector).vector[index]
                = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
                - calendar.get(Calendar.DAY_OF_MONTH);
    }
}

/*
 * Returns each date or timestamp row's epoch milliseconds as a long. It overrides the
 * calendar-based hooks, so no calendar field is read and field stays at 0.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.date;

import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampColumnVector;

public final class XVectorExtractEpoch extends XVectorExtract {
    private static final long serialVersionUID = 1L;
    public static final int TEN = 10;

    public XVectorExtractEpoch(int columnNo, int outputColumnNo) {
        super(columnNo, outputColumnNo);
    }

    @Override
    protected void getResult(int index, LongColumnVector inputColumnVector,
            LongColumnVector outputColumnVector) {
        // Date rows already hold epoch milliseconds, so the value is copied as it is.
        outputColumnVector.vector[index] = inputColumnVector.vector[index];
    }

    @Override
    protected void getResult(int index, TimestampColumnVector inputColumnVector,
            ColumnVector outputColumnVector) {
        // Only the milliseconds part is written, and the nanoseconds field is not read, so no time
        // zone or calendar adjustment is applied.
        TimestampColumnVector.UnixTimestamp uxTimestamp = inputColumnVector.vector[index];
        ((LongColumnVector) outputColumnVector).vector[index] = uxTimestamp.milliseconds;
    }
}

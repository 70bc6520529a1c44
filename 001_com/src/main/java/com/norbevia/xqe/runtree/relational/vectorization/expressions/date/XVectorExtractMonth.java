/*
 * Extracts the month number from each row. It overrides the date and timestamp hooks to shift
 * Calendar's zero-based months to 1 through 12, while intervals keep the base reading.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.date;

import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampColumnVector;

import java.util.Calendar;

public final class XVectorExtractMonth extends XVectorExtract {
    private static final long serialVersionUID = 1L;

    public XVectorExtractMonth(int columnNo, int outputColumnNo) {
        super(Calendar.MONTH, columnNo, outputColumnNo);
    }

    @Override
    protected void getResult(int index, LongColumnVector inputColumnVector,
            LongColumnVector outputColumnVector) {
        calendar.setTimeInMillis(inputColumnVector.vector[index]);
        // Calendar.MONTH counts January as 0, so adding 1 turns a March date's 2 into 3.
        outputColumnVector.vector[index] = calendar.get(field) + 1;
    }

    @Override
    protected void getResult(int index, TimestampColumnVector inputColumnVector,
            ColumnVector outputColumnVector) {
        TimestampColumnVector.UnixTimestamp uxTimestamp = inputColumnVector.vector[index];
        // Timestamps get the same +1 shift. The year-month interval path is not overridden here,
        // so its stored month component is returned without the shift.
        calendar.setTime(getTimestamp(uxTimestamp));
        ((LongColumnVector) outputColumnVector).vector[index] = calendar.get(field) + 1;
    }
}

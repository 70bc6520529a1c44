package com.norbevia.xqe.runtree.relational.vectorization.expressions.date;

import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampColumnVector;

import java.sql.Timestamp;
import java.util.Calendar;

/**
 * The FIRST_OF_MONTH function.
 */
public final class XVectorFirstOfMonth extends XVectorExtract {
    
    private static final long serialVersionUID = 1L;
    

    /**
     * FIRST_OF_MONTH function. Like extract, takes a date/datetime/timestamp and returns the same type.
     * 
     * @param columnNo
     * @param outputColumnNo
     */
    public XVectorFirstOfMonth(int columnNo, int outputColumnNo) 
    {
        super(columnNo, outputColumnNo);
    }
    
    /**
     * Gets the result of the first of month function. December 15, 2007 00:15:00 is output as December 1, 2007 00:15:00;
     * the time of day is kept.
     * Local calendar object is used to avoid creating a new one for each call.
     * @param index The index into the input column vector.
     * @param inputColumnVector The input column vector, in this case a long vector.
     * @param outputColumnVector The output column vector, in this case a long vector.
     */
    @Override
    protected void getResult(int index, LongColumnVector inputColumnVector, LongColumnVector outputColumnVector) 
    {
        // Only the day field is changed. The time of day and the zone come from the shared
        // calendar, so the month boundary is the calendar's local month.
        calendar.setTimeInMillis(inputColumnVector.vector[index]);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        outputColumnVector.vector[index] = calendar.getTimeInMillis();
    }

    @Override
    protected void getResult(int index, TimestampColumnVector inputColumnVector, ColumnVector outputColumnVector) 
    {
        // The output UnixTimestamp object already in place is reused and updated in place; it must
        // already exist at this index.
        TimestampColumnVector.UnixTimestamp uxTimestamp = ((TimestampColumnVector)outputColumnVector).vector[index];
        Timestamp ts = getTimestamp(inputColumnVector.vector[index]);
        calendar.setTime(ts);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        uxTimestamp.milliseconds = calendar.getTimeInMillis();
        // Nanoseconds are copied back because setting the calendar from the Timestamp keeps only
        // millisecond precision.
        uxTimestamp.nanoseconds = ts.getNanos();
    }
}

package com.norbevia.xqe.runtree.relational.vectorization.expressions.date;

import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampColumnVector;

import java.sql.Timestamp;
import java.util.Calendar;

/**
 * The LAST_OF_MONTH function.
 */
public final class XVectorLastOfMonth extends XVectorExtract 
{
    
    private static final long serialVersionUID = 1L;
    
    
    /**
     * LAST_OF_MONTH function. Like extract, takes a date/datetime/timestamp and returns the same type.
     * 
     * @param columnNo
     * @param outputColumnNo
     */
    public XVectorLastOfMonth(int columnNo, int outputColumnNo) 
    {
        super(columnNo, outputColumnNo);
    }

    
    /**
     * Gets the last of month function result. December 15, 2007 00:15:00 returns December 31, 2007 00:15:00;
     * the time of day is kept.
     * Local calendar object is used to avoid creating a new one for each call.
     * @param index The index into the column vector.
     * @param inputColumnVector The input column vector, in this case a long vector.
     * @param outputColumnVector The output column vector, in this case a long vector.
     */
    @Override
    protected void getResult(int index, LongColumnVector inputColumnVector, LongColumnVector outputColumnVector) 
    {
        // getActualMaximum gives the real last day of the month, for example 29 in February of a
        // leap year and 28 otherwise.
        calendar.setTimeInMillis(inputColumnVector.vector[index]);
        calendar.set(Calendar.DAY_OF_MONTH, 
        calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        outputColumnVector.vector[index] = calendar.getTimeInMillis();
    }

    @Override
    protected void getResult(int index, TimestampColumnVector inputColumnVector, ColumnVector outputColumnVector) 
    {
        // The output UnixTimestamp is updated in place, and the nanos are copied from the input
        // because the calendar holds only milliseconds.
        TimestampColumnVector.UnixTimestamp uxTimestamp = ((TimestampColumnVector)outputColumnVector).vector[index];
        Timestamp ts = getTimestamp(inputColumnVector.vector[index]);
        calendar.setTime(ts);
        calendar.set(Calendar.DAY_OF_MONTH, 
        calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        uxTimestamp.milliseconds = calendar.getTimeInMillis();
        uxTimestamp.nanoseconds = ts.getNanos();
    }

}

package com.norbevia.xqe.runtree.relational.vectorization.expressions.date;

import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampColumnVector;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Calculates, in CCL Interval format, the number of Years:Months:Days
 * an input Date/Timestamp value is from today.
 *
 */
public final class XVectorAge extends XVectorExtract
{
    /** Required for Serialization */
    private static final long serialVersionUID = 1;

    private static final int YEAR_MULTIPLIER = 10_000;
    private static final int MONTH_MULTIPLIER = 100;

    /** The current time when this vector instance was created.
     *
     */
    protected final Calendar today;

    /**
     * Creates a new age calculation relative to today.
     *
     * @param columnNo The input column
     * @param outputColumnNo The column no for output.
     */
    public XVectorAge(int columnNo, int outputColumnNo)
    {
        super(columnNo, outputColumnNo);
        // The clone keeps GC_VALUE's week settings, and "today" is fixed when the instance is
        // built, not for each batch.
        this.today = (Calendar)GC_VALUE.clone();
        this.today.setTime(new Date());
    }

    /**
     * An implementation that returns the age interval.
     *
     * @param i the index
     * @param inputColumnVector
     * @param outputColumnVector
     */
    @Override
    protected void getResult( int i, LongColumnVector inputColumnVector, LongColumnVector outputColumnVector )
    {
        // calculateInterval reads the shared calendar, so the calendar must be set before each
        // call.
        this.calendar.setTimeInMillis(inputColumnVector.vector[i]);

        outputColumnVector.vector[i] = calculateInterval();
    }

    /**
     * An implementation that returns the age interval.
     *
     * @param i the index
     * @param inputColumnVector
     * @param outputColumnVector
     */
    @Override
    protected void getResult( int i, TimestampColumnVector inputColumnVector, ColumnVector outputColumnVector )
    {
        this.calendar.setTime( getTimestamp(inputColumnVector.vector[i]) );

        ((LongColumnVector)outputColumnVector).vector[i] = calculateInterval();
    }

    /**
     * The method that calculates the interval since the calendar value. This method is stateful, as it reads the
     * value currently set on the calendar.
     *
     * @return The difference between today and the Calendar field, in CCL Interval.
     */
    public int calculateInterval()
    {
        // The total month difference is taken first; the days are then borrowed against it so
        // months and days keep the same sign.
        int months = (today.get(Calendar.YEAR) - calendar.get(Calendar.YEAR)) * 12;
        months += today.get(Calendar.MONTH) - calendar.get(Calendar.MONTH);
        int days = today.get(Calendar.DAY_OF_MONTH) - calendar.get(Calendar.DAY_OF_MONTH);

        GregorianCalendar t = new GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.getActualMinimum(Calendar.DAY_OF_MONTH));
        // For example, today being March 5 and an input of January 20 gives 2 months and -15 days,
        // which becomes 1 month plus (-15 + the length of the month used).
        if((months > 0) && (days < 0))/* if the day of the current month is less than the month of the entry point, we need to borrow the month*/
        {
            months--;
            t.add(Calendar.MONTH, -1);
            days = days + t.getActualMaximum(Calendar.DAY_OF_MONTH);
        }
        else if((months < 0) && (days > 0))/* the input lies in the future, so borrow a month the other way*/
        {
            months++;
            t.add(Calendar.MONTH, -1);
            days = days - t.getActualMaximum(Calendar.DAY_OF_MONTH);
        }

        // The result is packed as years*10000 + months*100 + days. For example, 1 year, 2 months
        // and 3 days gives 10203.
        int years = months / 12;
        months = months % 12;

        int result = ((years * YEAR_MULTIPLIER) + (months * MONTH_MULTIPLIER) + days);

        return result;
    }

}

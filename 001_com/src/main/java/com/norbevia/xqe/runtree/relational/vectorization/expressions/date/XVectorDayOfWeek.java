package com.norbevia.xqe.runtree.relational.vectorization.expressions.date;

import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampColumnVector;

import java.util.Calendar;

/**
 * Utility to get the week day value of a date(time). The value is based on the
 * ISO day of week format (Monday is 1 and Sunday 7), shifted so that the
 * configured beginning of the week is 1.
 *
 */
public final class XVectorDayOfWeek extends XVectorExtract
{
    /** Required for Serialization */
    private static final long serialVersionUID = 1;

	/**
	 * The beginning day of the week (1, 2, etc).
	 */
	private long beginningOfWeek;

	/**
	 * Creates a new extraction of the week day value relative to the
	 * given beginning of the week.
	 *
	 * @param columnNo The column to retrieve a date extraction of.
     * @param theBeginningOfWeek The field number to represent the first day of the week.
     * @param outputColumnNo The index of the column to write the resulting extraction.
	 */
	public XVectorDayOfWeek( int columnNo, long theBeginningOfWeek, int outputColumnNo )
	{
	    // The beginning of the week is expected to be between 1 and 7; other values would give
	    // results outside 1 to 7.
	    super( columnNo, outputColumnNo );

	    this.beginningOfWeek = theBeginningOfWeek;
	}

    @Override
    protected void getResult( int i, LongColumnVector inputColumnVector, LongColumnVector outputColumnVector )
    {
        // Long vectors hold epoch milliseconds.
        this.calendar.setTimeInMillis(inputColumnVector.vector[i]);

        // ISO day of week (Monday is 1), shifted below to line up with the configured beginning of week.
        long dow = (this.calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;

        // For example, with the beginning of the week set to 7 (Sunday), a Monday's ISO value of 1
        // becomes 1 - 6 = -5, plus 7 gives 2.
        if (this.beginningOfWeek != 1)
        {
            dow -= (this.beginningOfWeek - 1);

            if (dow < 1)
            {
                dow += 7;
            }
        }

        outputColumnVector.vector[i] = dow;
    }

    @Override
    protected void getResult( int i, TimestampColumnVector inputColumnVector, ColumnVector outputColumnVector )
    {
        // This uses the same mapping as the long version, applied to a timestamp converted through
        // the shared Timestamp.
        this.calendar.setTime(getTimestamp(inputColumnVector.vector[i]));

        long dow = (this.calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;

        if (this.beginningOfWeek != 1)
        {
            dow -= (this.beginningOfWeek - 1);

            if (dow < 1)
            {
                dow += 7;
            }
        }

        ((LongColumnVector)outputColumnVector).vector[i] = dow;
    }

}

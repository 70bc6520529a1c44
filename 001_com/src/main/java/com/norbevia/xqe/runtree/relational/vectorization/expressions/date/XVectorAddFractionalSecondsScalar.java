package com.norbevia.xqe.runtree.relational.vectorization.expressions.date;

import com.norbevia.xqe.runtree.relational.vectorization.IntervalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampColumnVector;

import java.util.Calendar;

/**
 * Allows users to add a number of nanoseconds to a date, time, timestamp or
 * interval value
 *
 */
public final class XVectorAddFractionalSecondsScalar extends XVectorDateAddScalar
{
	/** Required for Serialization */
	private static final long serialVersionUID = 1;

	/**
	 * The constructor. Supply the column number and value for the addition
	 *
	 * @param columnNo
	 * @param value
	 * @param outputColumnNo
	 */
	public XVectorAddFractionalSecondsScalar(int columnNo, Number value, int outputColumnNo)
	{
		// The value is taken as a whole number of nanoseconds; fractional input is truncated by
		// longValue(), and the field passed is SECOND.
		super(columnNo, Calendar.SECOND, value.longValue(), outputColumnNo);
	}

	/**
	 * Adds the result of shifting the nanoseconds to the output column at the indicated row.
	 *
	 * @param outColumnVector the output column vector
	 * @param inpColumnVector the input column vector
     * @param index the index
	 */
	@Override
	protected void getResult(TimestampColumnVector outColumnVector, TimestampColumnVector inpColumnVector, int index)
	{
		TimestampColumnVector.UnixTimestamp inpUxTimestamp = inpColumnVector.vector[index];
		TimestampColumnVector.UnixTimestamp outUxTimestamp = outColumnVector.vector[index];

		// The input nanoseconds and the added amount are combined first, and any whole seconds are
		// carried into the calendar below. For example, 900,000,000 plus 300,000,000 gives 1
		// second carried and 200,000,000 nanoseconds left.
		long totalNanoseconds = inpUxTimestamp.nanoseconds + value;
		int seconds = (int)(totalNanoseconds / 1000000000L);

		int nanoseconds = (int)(totalNanoseconds % 1000000000L);

		// Java's remainder keeps the sign of the dividend, so a negative sum borrows one second to
		// keep the nanoseconds in the range 0 to 999,999,999. For example, -200,000,000 becomes -1
		// second and 800,000,000.
		if (nanoseconds < 0)
		{
			seconds--;
			nanoseconds += 1000000000;
		}

		// This uses the shared calendar and Timestamp instances, so calls on one instance must not
		// run concurrently.
		calendar.setTime( getTimestamp(inpUxTimestamp) );

		calendar.add(Calendar.SECOND, seconds);

		// Take the milliseconds from the calendar but set the nanoseconds to the adjusted values.
		outUxTimestamp.milliseconds = calendar.getTimeInMillis();
		outUxTimestamp.nanoseconds = nanoseconds;
	}

    /**
     * Adds the result of the value added to the output column at the indicated row.
     *
     * @param outColumnVector the output column vector
     * @param inpColumnVector the input column vector
     * @param index the index
     */
    @Override
    protected void getResult(IntervalColumnVector outColumnVector, IntervalColumnVector inpColumnVector, int index)
    {
        // The input interval is copied into the output row first, so the nanoseconds are added to
        // the copy and the input stays unchanged.
        outColumnVector.assign(index, inpColumnVector);
        outColumnVector.addNanoseconds(index, (int)value);
    }
}

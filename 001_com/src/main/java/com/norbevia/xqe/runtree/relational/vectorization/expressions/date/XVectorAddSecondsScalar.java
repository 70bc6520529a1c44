package com.norbevia.xqe.runtree.relational.vectorization.expressions.date;

import com.norbevia.xqe.runtree.relational.vectorization.TimestampColumnVector;
import com.norbevia.xqe.util.MathUtil;

import java.util.Calendar;

/**
 * Allows users to add a (possibly fractional) number of seconds to a date,
 * time, timestamp or interval value
 *
 */
public final class XVectorAddSecondsScalar extends XVectorDateAddScalar
{
	/** Required for Serialization */
	private static final long serialVersionUID = 1;

    /** The number of decimal digits for nanos. */
    private static final int NANOS_PRECISION = 9;

	/**
	 * The constructor. Supply the column number and value for the addition
	 *
	 * @param columnNo
	 * @param value
	 * @param outputColumnNo
	 */
	public XVectorAddSecondsScalar(int columnNo, Number value, int outputColumnNo)
	{
		// Fractional seconds are turned into whole nanoseconds up front, so getResult works only
		// with integer nanosecond arithmetic.
		super(columnNo, Calendar.SECOND, getNanoseconds(value.doubleValue()), outputColumnNo);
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

		// The sum is kept as a long so that large second offsets do not overflow before being
		// split into seconds and a nanosecond remainder.
		long nanoseconds = inpUxTimestamp.nanoseconds + value;
		int seconds = (int)(nanoseconds / 1000000000);

		nanoseconds = (int)(nanoseconds % 1000000000);

		// A negative remainder borrows one second, so the stored nanoseconds always stay between 0
		// and 999,999,999.
		if (nanoseconds < 0)
		{
			--seconds;
			nanoseconds += 1000000000;
		}

		calendar.setTime( getTimestamp(inpColumnVector.vector[index]) );

		calendar.add( Calendar.SECOND, seconds );

		// Take the milliseconds from the calendar but set the nanoseconds to the adjusted values.
		outUxTimestamp.milliseconds = calendar.getTimeInMillis();
        outUxTimestamp.nanoseconds = (int)nanoseconds;
	}

	/**
	 * Converts the fractional seconds given to a whole amount of nanoseconds
	 *
	 * @param seconds
	 * @return the rounded number of nanoseconds
	 */
	private static long getNanoseconds(double seconds)
	{
		// The value is scaled by 10^9 and rounded to the nearest nanosecond. For example, 1.5
		// seconds gives 1,500,000,000.
		double d = seconds * MathUtil.pow10(NANOS_PRECISION);
		return Math.round(d);
	}
}

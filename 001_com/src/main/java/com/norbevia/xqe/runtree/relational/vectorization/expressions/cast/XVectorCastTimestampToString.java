/*
 * Formats each non-null timestamp as year-month-day hour:minute:second in the calendar it shares
 * with the time cast, adds a nine-digit fraction when nanoseconds are nonzero, and pads CHAR
 * results to their precision.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.cast;

import com.norbevia.xqe.data.types.CharType;
import com.norbevia.xqe.runtree.relational.vectorization.StringColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.StringUtil;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampColumnVector;

import java.util.Calendar;

/**
 * Formats each timestamp as text, such as "2020-01-31 13:05:09" or, with a nonzero fraction,
 * "2020-01-31 13:05:09.000000500". Shares the time cast's calendar (default time zone).
 */
public class XVectorCastTimestampToString extends XVectorCastTimeToString
{
	private static final long serialVersionUID = 1L;

	public XVectorCastTimestampToString(int columnNo, int outputColumnNo)
	{
		super(columnNo, outputColumnNo);
	}

	@Override
	protected void getResult(StringColumnVector outputVector, TimestampColumnVector inputVector, int elementNo)
	{
		if(inputVector.isNull[elementNo])
		{
			outputVector.isNull[elementNo] = true;
			return;
		}
		TimestampColumnVector.UnixTimestamp unixTimestamp = inputVector.vector[elementNo];
		String result;
		// The shared calendar is set and then read; holding its monitor keeps other users that
		// lock it from moving it between those steps.
		synchronized (calendar)
		{
			calendar.setTimeInMillis(unixTimestamp.milliseconds);

			// Calendar.MONTH counts from 0, hence the + 1 so that January prints as 01.
			result = String.format("%1$04d-%2$02d-%3$02d %4$02d:%5$02d:%6$02d",
					calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),
					calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
		}
		// Zero nanoseconds add no fraction; 500 gives ".000000500".
		if(unixTimestamp.nanoseconds > 0)
			result += String.format(".%1$09d", unixTimestamp.nanoseconds);

		// For a CHAR type, a shorter text goes to rPad with the precision and a space: a
		// 19-character value with precision 25 gets 6 more characters.
		if((dataType instanceof CharType) && (result.length() < dataType.getPrecision()))
			result = StringUtil.rPad(result, dataType.getPrecision(), " ");

		outputVector.set(elementNo, result);
	}
}

package com.norbevia.xqe.runtree.relational.vectorization.expressions.date;

import java.util.Calendar;

/**
 * Allows users to add a number of months to a date, time, timestamp or
 * interval value
 *
 */
public final class XVectorAddMonthsScalar extends XVectorDateAddScalar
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
	public XVectorAddMonthsScalar(int columnNo, Number value, int outputColumnNo)
	{
		// Months are added through the calendar, which limits the day to the target month's
		// length. For example, January 31 plus one month gives the last day of February.
		super(columnNo, Calendar.MONTH, value.longValue(), outputColumnNo);
	}

}

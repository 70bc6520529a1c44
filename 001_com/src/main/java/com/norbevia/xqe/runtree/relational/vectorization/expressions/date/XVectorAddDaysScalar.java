package com.norbevia.xqe.runtree.relational.vectorization.expressions.date;

import java.util.Calendar;

/**
 * Allows users to add a number of days to a date, time, timestamp or
 * interval value
 *
 */
public final class XVectorAddDaysScalar extends XVectorDateAddScalar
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
	public XVectorAddDaysScalar(int columnNo, Number value, int outputColumnNo)
	{
		// The day count is applied to the calendar's day-of-month field, so adding days rolls over
		// month and year ends; a fractional value is truncated by longValue().
		super(columnNo, Calendar.DAY_OF_MONTH, value.longValue(), outputColumnNo);
	}
}

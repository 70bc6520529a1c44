package com.norbevia.xqe.runtree.relational.vectorization.expressions.date;

import java.util.Calendar;

/**
 * Allows users to add a number of hours to a date, time, timestamp or
 * interval value
 *
 */
public final class XVectorAddHoursScalar extends XVectorDateAddScalar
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
	public XVectorAddHoursScalar(int columnNo, Number value, int outputColumnNo)
	{
		// Hours are applied through the calendar's HOUR field, so the addition rolls over day,
		// month and year boundaries.
		super(columnNo, Calendar.HOUR, value.longValue(), outputColumnNo);
	}

}

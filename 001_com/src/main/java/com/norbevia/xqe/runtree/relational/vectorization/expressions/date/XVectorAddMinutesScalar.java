package com.norbevia.xqe.runtree.relational.vectorization.expressions.date;

import java.util.Calendar;

/**
 * Allows users to add a number of minutes to a date, time, timestamp or
 * interval value
 *
 */
public final class XVectorAddMinutesScalar extends XVectorDateAddScalar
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
	public XVectorAddMinutesScalar(int columnNo, Number value, int outputColumnNo)
	{
		// Minutes are applied through the calendar, so they carry into hours and days; a
		// fractional value is truncated.
		super(columnNo, Calendar.MINUTE, value.longValue(), outputColumnNo);
	}

}

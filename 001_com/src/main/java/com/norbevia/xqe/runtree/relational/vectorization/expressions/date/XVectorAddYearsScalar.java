package com.norbevia.xqe.runtree.relational.vectorization.expressions.date;

import java.util.Calendar;

/**
 * Allows users to add a number of years to a date, time, timestamp or
 * interval value
 *
 */
public final class XVectorAddYearsScalar extends XVectorDateAddScalar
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
	public XVectorAddYearsScalar(int columnNo, Number value, int outputColumnNo)
	{
		super(columnNo, Calendar.YEAR, value.longValue(), outputColumnNo);
	}
}

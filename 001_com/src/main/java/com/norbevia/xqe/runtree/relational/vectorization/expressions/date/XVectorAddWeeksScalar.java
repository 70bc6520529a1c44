package com.norbevia.xqe.runtree.relational.vectorization.expressions.date;

import java.util.Calendar;

/**
 * Allows users to add a number of weeks (seven days each) to a date, time,
 * timestamp or interval value
 *
 */
public final class XVectorAddWeeksScalar extends XVectorDateAddScalar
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
	public XVectorAddWeeksScalar(int columnNo, Number value, int outputColumnNo)
	{
		super(columnNo, Calendar.DAY_OF_MONTH, 7 * value.longValue(), outputColumnNo);
	}

}

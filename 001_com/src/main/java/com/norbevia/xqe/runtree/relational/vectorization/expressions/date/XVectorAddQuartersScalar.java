package com.norbevia.xqe.runtree.relational.vectorization.expressions.date;

import java.util.Calendar;

/**
 * Allows users to add a number of quarters (three months each) to a date,
 * time, timestamp or interval value
 *
 */
public final class XVectorAddQuartersScalar extends XVectorDateAddScalar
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
	public XVectorAddQuartersScalar(int columnNo, Number value, int outputColumnNo)
	{
		// A quarter is taken as three months. For example, a value of 2 adds 6 months, with the
		// same end-of-month limiting as a month addition.
		super(columnNo, Calendar.MONTH, 3 * value.longValue(), outputColumnNo);
	}

}

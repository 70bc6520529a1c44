package com.norbevia.xqe.runtree.relational.vectorization.expressions.date;

import java.util.Calendar;

/**
 * Utility to obtain the day value of a date(time).
 *
 */
public final class XVectorDayOfMonth extends XVectorExtract
{
    /** Required for Serialization */
    private static final long serialVersionUID = 1;

    /**
     * Creates a new extraction of the day of the month.
     *
     * @param columnNo The column to extract the day from
     * @param outputColumnNo The column to output the results
     */
    public XVectorDayOfMonth(int columnNo, int outputColumnNo)
    {
        // The day of the month is 1-based, as reported by Calendar.
        super(Calendar.DAY_OF_MONTH, columnNo, outputColumnNo);
    }
}

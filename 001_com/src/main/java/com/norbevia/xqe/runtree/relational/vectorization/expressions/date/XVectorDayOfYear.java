/*
 * Extracts the day of the year, starting at 1 for the first day, from each date or timestamp row,
 * reading the Calendar.DAY_OF_YEAR field through the shared extract loop.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.date;

import java.util.Calendar;

public final class XVectorDayOfYear extends XVectorExtract {
    private static final long serialVersionUID = 1L;
    public XVectorDayOfYear(int columnNo, int outputColumnNo) {
        super(Calendar.DAY_OF_YEAR, columnNo, outputColumnNo);
    }
}

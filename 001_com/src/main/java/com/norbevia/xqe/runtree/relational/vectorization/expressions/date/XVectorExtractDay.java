/*
 * Extracts the day of the month, from 1 to 31, from each row, and for day-time intervals yields
 * the day component.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.date;

import java.util.Calendar;

public final class XVectorExtractDay extends XVectorExtract {
    private static final long serialVersionUID = 1L;

    public XVectorExtractDay(int columnNo, int outputColumnNo) {
        super(Calendar.DAY_OF_MONTH, columnNo, outputColumnNo);
    }
}

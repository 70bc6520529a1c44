/*
 * Extracts the hour of the day, from 0 to 23, from each row, and for day-time intervals yields the
 * hour component.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.date;

import java.util.Calendar;

public final class XVectorExtractHour extends XVectorExtract {
    private static final long serialVersionUID = 1L;

    public XVectorExtractHour(int columnNo, int outputColumnNo) {
        super(Calendar.HOUR_OF_DAY, columnNo, outputColumnNo);
    }
}

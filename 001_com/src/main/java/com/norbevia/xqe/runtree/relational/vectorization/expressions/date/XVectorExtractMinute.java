/*
 * Extracts the minute of the hour, from 0 to 59, from each row, and for day-time intervals yields
 * the minute component.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.date;

import java.util.Calendar;

public final class XVectorExtractMinute extends XVectorExtract {
    private static final long serialVersionUID = 1L;

    public XVectorExtractMinute(int columnNo, int outputColumnNo) {
        super(Calendar.MINUTE, columnNo, outputColumnNo);
    }
}

package com.norbevia.xqe.runtree.relational.vectorization.expressions.date;

import java.util.Calendar;

/**
 * Supports EXTRACT(YEAR) from date and timestamps 
 */
public final class XVectorExtractYear extends XVectorExtract {
    
    private static final long serialVersionUID = 1L;

    /**
     * EXTRACT(YEAR) operation.
     * 
     * @param columnNo
     * @param outputColumnNo
     */
    public XVectorExtractYear(int columnNo, int outputColumnNo) 
    {
        // The shared extract logic reads Calendar.YEAR, so it follows the calendar's era handling
        // for years before year 1.
        super(Calendar.YEAR, columnNo, outputColumnNo);
    }

}

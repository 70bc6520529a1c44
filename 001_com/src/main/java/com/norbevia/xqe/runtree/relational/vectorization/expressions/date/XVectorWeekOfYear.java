/*
 * Extracts Calendar.WEEK_OF_YEAR, so week numbers follow that calendar's first-day-of-week and
 * minimal-days settings.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.date;

import java.util.Calendar;

/**
 * Supports EXTRACT(WEEK) from timestamps 
 */
public final class XVectorWeekOfYear extends XVectorExtract 
{	
    private static final long serialVersionUID = 1L;
        
    public XVectorWeekOfYear(int columnNo, int outputColumnNo) 
    {
        super(Calendar.WEEK_OF_YEAR, columnNo, outputColumnNo);
    }
}

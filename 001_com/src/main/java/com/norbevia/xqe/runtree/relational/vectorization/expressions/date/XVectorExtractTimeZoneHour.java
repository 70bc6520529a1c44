/*
 * Returns the hour part of the calendar's zone offset by dividing the milliseconds by 3600000.
 * Integer division truncates toward zero, so +5:30 gives 5 and -3:30 gives -3.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.date;

import com.norbevia.xqe.runtree.relational.vectorization.TimestampColumnVector;

import java.util.Calendar;

/**
 * Supports EXTRACT(TIMEZONE_HOURS) from date and timestamps 
 */
public final class XVectorExtractTimeZoneHour extends XVectorExtract {	
    
    private static final long serialVersionUID = 1L;
    
    public XVectorExtractTimeZoneHour(int columnNo, int outputColumnNo) 
    {
        super(columnNo, outputColumnNo);
    }
    
    protected long getTimestampField(TimestampColumnVector.UnixTimestamp uxTimestamp)
    {
        calendar.setTime(getTimestamp(uxTimestamp));
        return calendar.get(Calendar.ZONE_OFFSET)/3600000; 
    }
}

/*
 * Returns the minute part of the calendar's zone offset, which is the remainder after whole hours
 * divided by 60000. Java's % keeps the offset's sign, so +5:30 gives 30 and -3:30 gives -30.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.date;

import com.norbevia.xqe.runtree.relational.vectorization.TimestampColumnVector;

import java.util.Calendar;

/**
 * Supports EXTRACT(TIMEZONE_MINUTES) from date and timestamps 
 */
public final class XVectorExtractTimeZoneMinute extends XVectorExtract 
{	
    private static final long serialVersionUID = 1L;
        
    public XVectorExtractTimeZoneMinute(int columnNo, int outputColumnNo) 
    {
        super(columnNo, outputColumnNo);
    }

    protected long getTimestampField(TimestampColumnVector.UnixTimestamp uxTimestamp)
    {
        calendar.setTime(getTimestamp(uxTimestamp));
        return (calendar.get(Calendar.ZONE_OFFSET)%3600000)/60000; 
    }
}

package com.norbevia.xqe.runtree.relational.vectorization.expressions.date;

import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.IDateColumnVector;

import java.util.Calendar;

/**
 * Supports MONTHS_BETWEEN(end, start) where end and start are two dates, datetime, or timestamps.
 */
public class XVectorMonthsBetween extends XVectorDuration {
    
    private static final long serialVersionUID = 1L;

    private Calendar calendar1;
    
    private Calendar calendar2;

    /**
     * The MONTHS_BETWEEN operation.
     * 
     * @param columnNo1
     * @param columnNo2
     * @param outputColumnNo
     */
    public XVectorMonthsBetween(int columnNo1, int columnNo2, int outputColumnNo) 
    {
        super(columnNo1, columnNo2, outputColumnNo);
        // Each instance has its own clones, so the two calendars never share state with GC_VALUE
        // or with other expressions.
        calendar1 = (Calendar)GC_VALUE.clone();
        calendar2 = (Calendar)GC_VALUE.clone();
    }

    @Override
    protected long getResult(ColumnVector columnVector1,  int index1, ColumnVector columnVector2, int index2) 
    {
        long ms1 = ((IDateColumnVector)columnVector1).getMilliseconds(index1);
        long ms2 = ((IDateColumnVector)columnVector2).getMilliseconds(index2);
        
        // If both values fall on the same day, the months difference is 0.
        long days1 = ms1 / 86400000;
        long days2 = ms2 / 86400000;
        long flip = days1 - days2;
        if (flip == 0) //same day
        {
            return 0;
        }
        
        // set the correct start and end date order in the calendars
        if (flip > 0) //ms1 > ms2
        {
            calendar1.setTimeInMillis(ms2);
            calendar2.setTimeInMillis(ms1);
        }
        else
        {   
            calendar1.setTimeInMillis(ms1);
            calendar2.setTimeInMillis(ms2);
        }
                
        long year1 = calendar1.get(Calendar.YEAR);
        long month1 = calendar1.get(Calendar.MONTH) + 1;
        long day1 = calendar1.get(Calendar.DAY_OF_MONTH);
        
        long year2 = calendar2.get(Calendar.YEAR);
        long month2 = calendar2.get(Calendar.MONTH) + 1;
        long day2 = calendar2.get(Calendar.DAY_OF_MONTH);
                
        long total = (year2 - year1) * 12;
        
        if ((month1 != month2) || (day1 != day2))
        {
            //check for the end of month, the time component is ignored
            if ((day1 > day2) && (day2 != calendar2.getActualMaximum(Calendar.DAY_OF_MONTH)))
            {
                    total += month2 - month1 -1;
            }
            else
            {
                total += month2 - month1;
            }
        }
        if (flip > 0) // restore sign if needed
        {
            return total;
        }
        else
        {
            return -total;
        }
    }
}

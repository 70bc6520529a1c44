/*
 * Measures the gap between two date values as one integer, years*10000 + months*100 + days, made
 * positive at the end. Two reused calendars supply the year, month and day. A month length is
 * borrowed so that the day count keeps the same sign as the month count.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.date;

import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.IDateColumnVector;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class XVectorYMDIntBetween extends XVectorDuration 
{
    
    private static final long serialVersionUID = 1L;
    
    private static final int YEAR_MULTIPLIER = 10000;
    
    private static final int MONTH_MULTIPLIER = 100;
    
    private Calendar end;
    
    private Calendar start;
    
    /**
     * The YMD_INT_BETWEEN operation.
     * 
     * @param columnNo1
     * @param columnNo2
     * @param outputColumnNo
     */
    public XVectorYMDIntBetween(int columnNo1, int columnNo2, int outputColumnNo) 
    {
        super(columnNo1, columnNo2, outputColumnNo);
        this.end = (Calendar)GC_VALUE.clone();
        this.start = (Calendar)GC_VALUE.clone();
    }
    
    @Override
    protected long getResult(ColumnVector columnVector1,  int index1, ColumnVector columnVector2, int index2) {
        long ms1 = ((IDateColumnVector)columnVector1).getMilliseconds(index1);
        long ms2 = ((IDateColumnVector)columnVector2).getMilliseconds(index2);
        
        end.setTimeInMillis(ms1);
        start.setTimeInMillis(ms2);
        
        // The +1 on both sides cancels, so months holds the plain calendar-month difference.
        int months = (end.get(Calendar.YEAR) - start.get(Calendar.YEAR)) * 12;
        months += end.get(Calendar.MONTH) + 1 - (start.get(Calendar.MONTH) + 1);
        int days = end.get(Calendar.DAY_OF_MONTH) - start.get(Calendar.DAY_OF_MONTH);
        GregorianCalendar t = new GregorianCalendar(end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.getActualMinimum(Calendar.DAY_OF_MONTH));
        // For end 2024-03-05 and start 2023-01-20, months is 14 and days is -15. One month is
        // borrowed using February 2024's 29 days, which gives 13 months and 14 days, then 1 year
        // and 1 month, and the result is 10114.
        if (months > 0 && days < 0)
        {
            months--;
            t.add(Calendar.MONTH, -1);
            days += t.getActualMaximum(Calendar.DAY_OF_MONTH);
        }
        else if (months < 0 && days > 0)
        {
            months++;
            days -= t.getActualMaximum(Calendar.DAY_OF_MONTH);
        }
        int years = months/12;
        months = months%12;
        int result = years * YEAR_MULTIPLIER + months * MONTH_MULTIPLIER + days;
        // Division and % truncate toward zero, so the years, months and days share one sign before
        // it is flipped here.
        if (result < 0)
        {
            result = -result;
        }
        return result;
    }

}

package com.norbevia.xqe.runtree.relational.vectorization.expressions.date;

import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.IDateColumnVector;

import java.util.Calendar;

public final class XVectorQuartersBetween extends XVectorDuration
{
    
    private static final long serialVersionUID = 1L;
    
    private Calendar calendar1;
    
    private Calendar calendar2;
    
    /**
     * The QUARTERS_BETWEEN operation.
     * 
     * @param columnNo1
     * @param columnNo2
     * @param outputColumnNo
     */
    public XVectorQuartersBetween(int columnNo1, int columnNo2, int outputColumnNo) 
    {
        super(columnNo1, columnNo2, outputColumnNo);
        calendar1 = (Calendar)GC_VALUE.clone();
        calendar2 = (Calendar)GC_VALUE.clone();
    }

    @Override
    protected long getResult(ColumnVector columnVector1,  int index1, ColumnVector columnVector2, int index2) 
    {
        long ms1 = ((IDateColumnVector)columnVector1).getMilliseconds(index1);
        long ms2 = ((IDateColumnVector)columnVector2).getMilliseconds(index2);
        calendar1.setTimeInMillis(ms1);
        calendar2.setTimeInMillis(ms2);
        int y1 = calendar1.get(Calendar.YEAR);
        // MONTH is zero-based, so /3 gives quarters 0 to 3. Like the other between functions this
        // is the first value minus the second: Feb 2024 and Nov 2023 give (1)*4 + 0 - 3 = 1.
        int q1 = calendar1.get(Calendar.MONTH) / 3;
        int y2 = calendar2.get(Calendar.YEAR);
        int q2 = calendar2.get(Calendar.MONTH) / 3;
        // Only calendar quarter boundaries are counted; the day within the quarter is ignored.
        return (y1 - y2) * 4 + q1 - q2;
    }

}

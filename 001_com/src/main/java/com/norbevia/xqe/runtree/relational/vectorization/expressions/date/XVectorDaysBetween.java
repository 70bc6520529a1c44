/*
 * Computes, for each row, a whole-day count from two date columns by passing both dates to
 * subtractNoDST. Null and repeat handling come from the duration base class, and this class
 * supplies only the per-pair step.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.date;

import com.norbevia.xqe.data.values.DateTimeValue;
import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.IDateColumnVector;

import java.util.Calendar;
import java.util.GregorianCalendar;

public final class XVectorDaysBetween extends XVectorDuration {
    private static final long serialVersionUID = 1L;

    public XVectorDaysBetween(int columnNo1, int columnNo2, int outputColumnNo) {
        super(columnNo1, columnNo2, outputColumnNo);
    }

    @Override
    protected long getResult(ColumnVector columnVector1, int index1,
            ColumnVector columnVector2, int index2) {
        // Two new calendars are built on every call, so no calendar state is carried from one row
        // to the next.
        Calendar cal1 = new GregorianCalendar();
        cal1.setTimeInMillis(((IDateColumnVector) columnVector1).getMilliseconds(index1));
        Calendar cal2 = new GregorianCalendar();
        cal2.setTimeInMillis(((IDateColumnVector) columnVector2).getMilliseconds(index2));
        // The millisecond difference is divided by 86,400,000 with integer division, which
        // truncates toward zero. For example, 36 hours gives 1 and -36 hours gives -1.
        return DateTimeValue.subtractNoDST(cal1, cal2) / (1000 * 60 * 60 * 24);
    }
}

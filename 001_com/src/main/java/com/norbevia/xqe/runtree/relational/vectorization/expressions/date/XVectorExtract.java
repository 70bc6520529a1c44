/*
 * Supplies the single-input loop that pulls a calendar field, or an interval component, out of
 * each row of a date, timestamp or interval column into a long output column. evaluate picks the
 * row count, which is 1 when the input repeats, and copies the null flags. It then switches on the
 * input's type code to one of three getResult overloads, each of which writes one output slot.
 * Subclasses either pass a Calendar field constant to the three-argument constructor or override
 * the overloads. The per-instance calendar and Timestamp are reused for every row, so an instance
 * holds mutable state across calls.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.date;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.IntervalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

public abstract class XVectorExtract extends XVectorExpression {
    private static final long serialVersionUID = 1L;
    protected int columnNo;
    protected int outputColumnNo;
    /**
     * This is the Calendar field constant read by the default getResult overloads. The
     * two-argument constructor leaves it at 0.
     */
    protected int field;

    /**
     * This static calendar carries ISO week rules and is cleared. Each instance clones it into
     * calendar, so the rules carry over without instances sharing one mutable calendar.
     */
    protected static final GregorianCalendar GC_VALUE = new GregorianCalendar();

    static {
        GC_VALUE.setFirstDayOfWeek(Calendar.MONDAY);
        GC_VALUE.setMinimalDaysInFirstWeek(4);
        GC_VALUE.clear();
    }

    /**
     * This is a per-instance calendar, reset from each row's time before a field is read. It keeps
     * the default time zone of the calendar it was cloned from.
     */
    protected final Calendar calendar = (Calendar) GC_VALUE.clone();
    /**
     * This is a reused holder for timestamp rows. Each getTimestamp call overwrites it, so a
     * returned value is valid only until the next call.
     */
    protected final Timestamp ts = new Timestamp(0L);

    /**
     * Leaves field at 0, for subclasses that override the getResult overloads instead of reading a
     * calendar field.
     */
    public XVectorExtract(int theColumnNo, int theOutputColumnNo) {
        columnNo = theColumnNo;
        outputColumnNo = theOutputColumnNo;
    }

    protected XVectorExtract(int theField, int theColumnNo, int theOutputColumnNo) {
        columnNo = theColumnNo;
        outputColumnNo = theOutputColumnNo;
        field = theField;
    }

    /**
     * The milliseconds are set first and the nanoseconds last, because Timestamp.setTime also
     * resets the nanos from the millisecond value. In the reverse order the stored nanoseconds
     * would be lost.
     */
    protected final Timestamp getTimestamp(TimestampColumnVector.UnixTimestamp uxTimestamp) {
        ts.setTime(uxTimestamp.milliseconds);
        ts.setNanos(uxTimestamp.nanoseconds);
        return ts;
    }

    /**
     * Reads one interval component: the subtype chooses the layout of fields, field chooses the
     * slot, and the sign is applied last. For example, a day-time interval with fields 3, 4, 5 and
     * a negative sign gives -4 for HOUR_OF_DAY. A field that matches no case leaves result at 0.
     */
    protected void getResult(int index, IntervalColumnVector inputColumnVector,
            LongColumnVector outputColumnVector) {
        IntervalColumnVector.IntervalStruct iStruct = inputColumnVector.vector[index];
        long result = 0;
        switch (iStruct.dataType.getSubType()) {
        case INTERVALDTTYPE:
            // day-time intervals hold day, hour and minute in that order
            switch(field) {
            case Calendar.DAY_OF_MONTH :
                result = iStruct.fields[0] ;
                break;
            case Calendar.HOUR_OF_DAY :
                result = iStruct.fields[1] ;
                break;
            case Calendar.MINUTE :
                result = iStruct.fields[2] ;
                break;
            }
            break;
        case INTERVALYMTYPE:
            // year-month intervals hold year, then month
            switch(field) {
            case Calendar.YEAR:
                result = iStruct.fields[0] ;
                break;
            case Calendar.MONTH :
                result = iStruct.fields[1] ;
                break;
            }
            break;
        }
        // The sign is stored apart from the components, so it can only be applied after a
        // component is chosen, and a 0 result stays 0.
        if (iStruct.sign < 0) {
            result = -result;
        }
        outputColumnVector.vector[index] = result;
    }

    /**
     * Date rows hold epoch milliseconds, so the calendar is set from them and the chosen field is
     * read in the calendar's time zone.
     */
    protected void getResult(int index, LongColumnVector inputColumnVector,
            LongColumnVector outputColumnVector) {
        calendar.setTimeInMillis(inputColumnVector.vector[index]);
        outputColumnVector.vector[index] = calendar.get(field);
    }

    /**
     * Timestamp rows go through getTimestamp so the nanoseconds travel with the milliseconds
     * before the field is read.
     */
    protected void getResult(int index, TimestampColumnVector inputColumnVector,
            ColumnVector outputColumnVector) {
        TimestampColumnVector.UnixTimestamp uxTimestamp = inputColumnVector.vector[index];
        calendar.setTime(getTimestamp(uxTimestamp));
        ((LongColumnVector) outputColumnVector).vector[index] = calendar.get(field);
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) {
        super.evaluate(context, batch);
        ColumnVector inputColumnVector = batch.columns[columnNo];
        int n;

        // A repeating input keeps its value in slot 0, so only one row is computed and the output
        // repeat flag is set to match.
        if (inputColumnVector.isRepeating) {
            n = 1;
        } else {
            n = batch.size;
        }

        // This check runs after n is chosen, so an empty batch writes nothing even when the input
        // repeats.
        if (batch.size == 0) {
            return;
        }

        ColumnVector outputColumnVector = batch.columns[outputColumnNo];
        // For a repeating input, a new one-element array gives selected[0] == 0, so the selected
        // loops still read slot 0 rather than the batch's first selected row.
        int[] selected = inputColumnVector.isRepeating ? new int[1] : batch.selected;
        outputColumnVector.isRepeating = inputColumnVector.isRepeating;
        IDataType dType = inputColumnVector.getDataType();

        // The type code picks how rows are read. The four time and timestamp codes use
        // TimestampColumnVector, the date code uses a LongColumnVector of milliseconds, and the
        // interval code uses IntervalColumnVector. Any other code leaves the output values and
        // null flags unwritten.
        switch (dType.getCCLTypeCode()) {
        case DataTypeCode.CCLDTYPETIMETZ:
        case DataTypeCode.CCLDTYPETIMESTAMPTZ:
        case DataTypeCode.CCLDTYPETIME2:
        case DataTypeCode.CCLDTYPETIMESTAMP2:
            // With no input nulls, the output is flagged noNulls and every row is computed without
            // reading isNull.
            if (inputColumnVector.noNulls) {
                outputColumnVector.noNulls = true;
                if (batch.selectedInUse) {
                    for (int j = 0; j < n; j++) {
                        int i = selected[j];
                        getResult(i, (TimestampColumnVector) inputColumnVector, outputColumnVector);
                    }
                } else {
                    for (int i = 0; i < n; i++) {
                        getResult(i, (TimestampColumnVector) inputColumnVector, outputColumnVector);
                    }
                }
            } else {
                outputColumnVector.noNulls = false;
                // With a repeating input, n is 1 and selected[0] is 0, the slot where a repeating
                // vector keeps its value.
                if (batch.selectedInUse) {
                    for (int j = 0; j < n; j++) {
                        int i = selected[j];
                        // Null flags are copied row by row, and getResult is skipped for null
                        // rows, so their output values keep whatever they held.
                        outputColumnVector.isNull[i] = inputColumnVector.isNull[i];
                        if (!inputColumnVector.isNull[i]) {
                            getResult(i, (TimestampColumnVector) inputColumnVector, outputColumnVector);
                        }
                    }
                } else {
                    for (int i = 0; i < n; i++) {
                        outputColumnVector.isNull[i] = inputColumnVector.isNull[i];
                        if (!inputColumnVector.isNull[i]) {
                            getResult(i, (TimestampColumnVector) inputColumnVector, outputColumnVector);
                        }
                    }
                }
            }
            break;

        // Date rows follow the same null and selection pattern as timestamps, reading epoch
        // milliseconds through the long overload.
        case DataTypeCode.CCLDTYPEDATE2:
            if (inputColumnVector.noNulls) {
                outputColumnVector.noNulls = true;
                if (batch.selectedInUse) {
                    for (int j = 0; j < n; j++) {
                        int i = selected[j];
                        getResult(i, (LongColumnVector) inputColumnVector,
                                (LongColumnVector) outputColumnVector);
                    }
                } else {
                    for (int i = 0; i < n; i++) {
                        getResult(i, (LongColumnVector) inputColumnVector,
                                (LongColumnVector) outputColumnVector);
                    }
                }
            } else {
                outputColumnVector.noNulls = false;
                if (batch.selectedInUse) {
                    for (int j = 0; j < n; j++) {
                        int i = selected[j];
                        outputColumnVector.isNull[i] = inputColumnVector.isNull[i];
                        if (!inputColumnVector.isNull[i]) {
                            getResult(i, (LongColumnVector) inputColumnVector,
                                    (LongColumnVector) outputColumnVector);
                        }
                    }
                } else {
                    for (int i = 0; i < n; i++) {
                        outputColumnVector.isNull[i] = inputColumnVector.isNull[i];
                        if (!inputColumnVector.isNull[i]) {
                            getResult(i, (LongColumnVector) inputColumnVector,
                                    (LongColumnVector) outputColumnVector);
                        }
                    }
                }
            }
            break;

        // Interval rows use the interval overload, which reads the stored components and the sign
        // rather than the calendar.
        case DataTypeCode.CCLDTYPEINTERVAL2:
            if (inputColumnVector.noNulls) {
                outputColumnVector.noNulls = true;
                if (batch.selectedInUse) {
                    for (int j = 0; j < n; j++) {
                        int i = selected[j];
                        getResult(i, (IntervalColumnVector) inputColumnVector,
                                (LongColumnVector) outputColumnVector);

                    }
                } else {
                    for (int i = 0; i < n; i++) {
                        getResult(i, (IntervalColumnVector) inputColumnVector,
                                (LongColumnVector) outputColumnVector);
                    }
                }
            } else {
                outputColumnVector.noNulls = false;
                if (batch.selectedInUse) {
                    for (int j = 0; j < n; j++) {
                        int i = selected[j];
                        outputColumnVector.isNull[i] = inputColumnVector.isNull[i];
                        if (!inputColumnVector.isNull[i]) {
                            getResult(i, (IntervalColumnVector) inputColumnVector,
                                    (LongColumnVector) outputColumnVector);
                        }
                    }
                } else {
                    for (int i = 0; i < n; i++) {
                        outputColumnVector.isNull[i] = inputColumnVector.isNull[i];
                        if (!inputColumnVector.isNull[i]) {
                            getResult(i, (IntervalColumnVector) inputColumnVector,
                                    (LongColumnVector) outputColumnVector);
                        }
                    }
                }
            }
            break;
        }
    }

    @Override
    public int getColumnNo() {
        // Reports the output column, the one evaluate writes into.
        return outputColumnNo;
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        // Trace attributes are written before the base class adds its own.
        trace.attribute("dataType", dataType.toString());
        trace.attribute("columnNo", String.valueOf(columnNo));
        trace.attribute("outputColumnNo", String.valueOf(outputColumnNo));
        super.dumpExtraInfo(trace, includeRuntimeSpecifics);
    }
}

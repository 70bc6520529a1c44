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

/**
 * Base for adding a scalar amount of a Calendar field to a date, time,
 * timestamp or interval value
 *
 */
public abstract class XVectorDateAddScalar extends XVectorExpression
{
	/** Required for Serialization */
	private static final long serialVersionUID = 1;

	/** Calendar instance with proper configurations.*/
	protected static final GregorianCalendar GC_VALUE = new GregorianCalendar();
	static { GC_VALUE.setFirstDayOfWeek(Calendar.MONDAY);
             // Weeks start on Monday and need at least four days in the first week; clearing the
             // calendar resets the fields copied by clones.
             GC_VALUE.setMinimalDaysInFirstWeek(4);
             GC_VALUE.clear(); }

    /** A re-usable calendar instance. */
	protected final Calendar calendar = (Calendar)GC_VALUE.clone();

    /**
     * A re-usable TimeStamp for conversions that aren't returning raw values (e.g., Time/Date/Timestamp).
     */
    protected final Timestamp ts = new Timestamp(0);

	/** User can pick a particular column to receive the value */
	protected int columnNo = 0;

	/** Number value to be added */
	protected long value = 0;

	/** Column to output the results */
	protected int outputColumnNo;

	/** Field order to be used with Calendar values */
	private int field;

	/**
	 * The constructor. Supply the column number, Calendar field and value
	 * @param theColumnNo
	 * @param theField
	 * @param value
	 * @param theOutputColumnNo
	 */
	public XVectorDateAddScalar(int theColumnNo, int theField, long value, int theOutputColumnNo)
	{
		super();
		// The value is already scaled by the subclass, for example to nanoseconds, weeks in days
		// or quarters in months; field decides how it is applied.
		this.columnNo = theColumnNo;
		this.value = value;
		this.outputColumnNo = theOutputColumnNo;
		this.field = theField;
	}

    /**
     * Converts the UnixTimestamp value to a properly-set Timestamp object (including nanoseconds).
     * This method re-uses an internal instance of the Timestamp class to minimize object creation, so code
     * should use the resulting Timestamp object immediately.
     *
     * @param uxTimestamp The ms and nanos values to convert to a correct timestamp object (includes Date/Time objects).
     * @return A timestamp object configured with the milliseconds and nanoseconds.
     */
    protected final Timestamp getTimestamp(TimestampColumnVector.UnixTimestamp uxTimestamp) {
        // The returned Timestamp is shared and is overwritten by the next call.
        this.ts.setTime(uxTimestamp.milliseconds);
        this.ts.setNanos(uxTimestamp.nanoseconds);

        return ts;
    }

    /**
     * Adds the result of shifting the milliseconds to the output column at the indicated row.
     *
     * @param outColumnVector the output column vector
     * @param inpColumnVector the input column vector
     * @param index the index
     */
    protected void getResult(TimestampColumnVector outColumnVector, TimestampColumnVector inpColumnVector, int index)
    {
        TimestampColumnVector.UnixTimestamp inpUxTimestamp = inpColumnVector.vector[index];
        TimestampColumnVector.UnixTimestamp outUxTimestamp = outColumnVector.vector[index];

        calendar.setTime( getTimestamp(inpColumnVector.vector[index]) );

        // The value is narrowed to an int here, so only amounts that fit in an int are applied as
        // given.
        calendar.add( field, (int)value );

        // Milliseconds come from the Calendar object, nanoseconds are kept from the input.
        outUxTimestamp.milliseconds = calendar.getTimeInMillis();
        // The sub-millisecond part of the input carries over to the output unchanged.
        outUxTimestamp.nanoseconds = inpUxTimestamp.nanoseconds;
    }

    /**
     * Adds the result of the value added to the output column at the indicated row.
     *
     * @param outColumnVector the output column vector
     * @param inpColumnVector the input column vector
     * @param index the index
     */
    protected void getResult(LongColumnVector outColumnVector, LongColumnVector inpColumnVector, int index)
    {
        // Long vectors hold epoch milliseconds, and the result is written back in the same form.
        calendar.setTimeInMillis(inpColumnVector.vector[index]);

        calendar.add(field, (int)value);

        outColumnVector.vector[index] = calendar.getTimeInMillis();
    }

    /**
     * Adds the result of the value added to the output column at the indicated row.
     *
     * @param outColumnVector the output column vector
     * @param inpColumnVector the input column vector
     * @param index the index
     */
    protected void getResult(IntervalColumnVector outColumnVector, IntervalColumnVector inpColumnVector, int index)
    {
        // The output row is overwritten with the input row before the field is added, so the
        // result never depends on leftover output content.
        outColumnVector.assign(index, inpColumnVector);
        outColumnVector.add(index, field, (int)value);
    }

	@Override
	public void evaluate(XDataContext context, XVectorRowBatch batch)
	{
	    super.evaluate(context, batch);

	    final ColumnVector inputColumnVector = batch.columns[columnNo];

	    int n;

        // A repeating input has only row 0 significant, so a single row is computed.
        if (inputColumnVector.isRepeating) {
            n = 1;
        }
        else {
            n = batch.size;
        }

        // Nothing to do for an empty batch
		if (batch.size == 0)
		{
			return;
		}

		final ColumnVector outputColumnVector = batch.columns[outputColumnNo];
		final int[] selected = batch.selected;

		final boolean[] inputIsNull = inputColumnVector.isNull;
        final boolean[] outputIsNull = outputColumnVector.isNull;

        // The output repeats exactly when the input does, so only row 0 of the output is
        // meaningful in that case.
        outputColumnVector.isRepeating = inputColumnVector.isRepeating;

        final IDataType dType = inputColumnVector.getDataType();

        // The isNull array is only significant after evaluation if the child node is not repeating.
        switch (dType.getCCLTypeCode()) {
            // The type codes are grouped by column vector class, and each group's cast must match
            // that class. A type code not listed here leaves the output untouched.
            case DataTypeCode.CCLDTYPETIMETZ:
            case DataTypeCode.CCLDTYPETIMESTAMPTZ:
            case DataTypeCode.CCLDTYPETIME2:
            case DataTypeCode.CCLDTYPETIMESTAMP2:
                // For repeating input, the null flag of row 0 and the noNulls flag are copied
                // from the input as well.
                if (inputColumnVector.isRepeating) {
                    getResult((TimestampColumnVector)outputColumnVector, (TimestampColumnVector)inputColumnVector, 0);

                    // copy the isNull flag from the very first entry.
                    outputIsNull[0] = inputIsNull[0];
                    outputColumnVector.noNulls = inputColumnVector.noNulls;
                }
                else if (inputColumnVector.noNulls) {
                    outputColumnVector.noNulls = true;

                    // When a selection is in use, only the listed row indexes are computed, and
                    // every other output row keeps its old contents.
                    if (batch.selectedInUse) {
                        for (int j = 0; j != n; j++)
                        {
                            int i = selected[j];

                            getResult((TimestampColumnVector)outputColumnVector, (TimestampColumnVector)inputColumnVector, i);
                        }

                    } else {
                        for (int i = 0; i != n; i++) {
                            getResult((TimestampColumnVector)outputColumnVector, (TimestampColumnVector)inputColumnVector, i);
                        }
                    }
                }
                else /* There are nulls in the input field */
                {
                    // Output rows that are null in the input are flagged null but not computed, so
                    // their values are not meaningful.
                    outputColumnVector.noNulls = false;

                    if (batch.selectedInUse) {
                        for (int j = 0; j != n; j++) {
                            int i = selected[j];

                            // Copy the present state of the null value. If not null, the addition will mutate the value.
                            outputIsNull[i] = inputIsNull[i];

                            if (!inputIsNull[i]) {
                                getResult((TimestampColumnVector) outputColumnVector, (TimestampColumnVector) inputColumnVector, i);
                            }
                        }
                   } else {
                        for (int i = 0; i != n; i++) {
                            // Copy the present state of the null value. If not null, the addition will mutate the value.
                            outputIsNull[i] = inputIsNull[i];

                            if (!inputIsNull[i]) {
                                getResult((TimestampColumnVector)outputColumnVector, (TimestampColumnVector)inputColumnVector, i);
                            }
                        }
                    }
                }
                break;

            // This type code is stored as epoch milliseconds in a LongColumnVector.
            case DataTypeCode.CCLDTYPEDATE2:
                if (inputColumnVector.isRepeating) {
                    getResult((LongColumnVector)outputColumnVector, (LongColumnVector)inputColumnVector, 0);

                    // copy the isNull flag from the very first entry.
                    outputIsNull[0] = inputIsNull[0];
                    outputColumnVector.noNulls = inputColumnVector.noNulls;
                }
                else if (inputColumnVector.noNulls) {
                    outputColumnVector.noNulls = true;

                    if (batch.selectedInUse) {
                        for (int j = 0; j != n; j++) {
                            int i = selected[j];

                            getResult((LongColumnVector) outputColumnVector, (LongColumnVector) inputColumnVector, i);
                        }
                    } else {
                        for (int i = 0; i != n; i++) {
                            getResult((LongColumnVector)outputColumnVector, (LongColumnVector)inputColumnVector, i);
                       }
                    }
                }
                else /* There are nulls in the input field */
                {
                    outputColumnVector.noNulls = false;

                    if (batch.selectedInUse) {
                        for (int j = 0; j != n; j++) {
                            int i = selected[j];

                            // Copy the present state of the null value. If not null, the addition will mutate the value.
                            outputIsNull[i] = inputIsNull[i];

                            if (!inputIsNull[i]) {
                                getResult((LongColumnVector)outputColumnVector, (LongColumnVector)inputColumnVector, i);
                            }
                        }
                    } else {
                        for (int i = 0; i != n; i++) {
                            // Copy the present state of the null value. If not null, the addition will mutate the value.
                            outputIsNull[i] = inputIsNull[i];

                            if (!inputIsNull[i]) {
                                getResult((LongColumnVector)outputColumnVector, (LongColumnVector)inputColumnVector, i);
                            }
                        }
                    }
                }
                break;

            // These type codes use IntervalColumnVector, which applies the field through its own
            // add method instead of the calendar.
            case DataTypeCode.CCLDTYPEYMINTERVAL:
            case DataTypeCode.CCLDTYPEINTERVAL2:
                if (inputColumnVector.isRepeating) {
                    getResult((IntervalColumnVector)outputColumnVector, (IntervalColumnVector)inputColumnVector, 0);

                    // copy the isNull flag from the very first entry.
                    outputIsNull[0] = inputIsNull[0];
                    outputColumnVector.noNulls = inputColumnVector.noNulls;
                }
                else if (inputColumnVector.noNulls) {
                    outputColumnVector.noNulls = true;

                    if (batch.selectedInUse) {
                        for (int j = 0; j != n; j++) {
                            int i = selected[j];

                            getResult((IntervalColumnVector) outputColumnVector, (IntervalColumnVector) inputColumnVector, i);
                        }
                    } else {
                        for (int i = 0; i != n; i++) {
                            getResult((IntervalColumnVector)outputColumnVector, (IntervalColumnVector)inputColumnVector, i);
                       }
                    }
                }
                else /* There are nulls in the input field */
                {
                    outputColumnVector.noNulls = false;

                    if (batch.selectedInUse) {
                        for (int j = 0; j != n; j++) {
                            int i = selected[j];

                            // Copy the present state of the null value. If not null, the addition will mutate the value.
                            outputIsNull[i] = inputIsNull[i];

                            if (!inputIsNull[i]) {
                                getResult((IntervalColumnVector)outputColumnVector, (IntervalColumnVector)inputColumnVector, i);
                            }
                        }
                    }
                    else {
                        for (int i = 0; i != n; i++) {
                            // Copy the present state of the null value. If not null, the addition will mutate the value.
                            outputIsNull[i] = inputIsNull[i];

                            if (!inputIsNull[i]) {
                                getResult((IntervalColumnVector)outputColumnVector, (IntervalColumnVector)inputColumnVector, i);
                            }
                        }
                    }
                }
                break;
        }
	}

    /**
     * Returns the output column used by the operand.
     *
     * @see com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression#getColumnNo()
     */
    @Override
    public int getColumnNo()
    {
    	return outputColumnNo;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.relational.XExpression#dumpExtraInfo(com.norbevia.xqe.trace.XQETrace, boolean)
     */
    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
    {
		super.dumpExtraInfo(trace, includeRuntimeSpecifics);

		// These attributes are written as strings so the trace shows the already-scaled value.
		trace.attribute("columnNo", String.valueOf(columnNo));
		trace.attribute("outputColumnNo", String.valueOf(outputColumnNo));
		trace.attribute("value", String.valueOf(value));
    }
}

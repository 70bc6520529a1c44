/*
 * Computes EXTRACT(SECOND) for a batch of rows and writes one decimal value per row into the
 * output decimal column. evaluate first runs the child expressions, then chooses the row count and
 * where row indexes come from, and dispatches on the input's type code. Interval columns go to the
 * interval getResult, and every other type is cast to a timestamp column. Both getResult paths add
 * whole seconds to nanoseconds divided by 1E09 and wrap the double with BigDecimal.valueOf.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.date;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.IntervalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;

import java.math.BigDecimal;
import java.util.Calendar;

/**
 * Supports EXTRACT(SECOND) from timestamps and intervals
 * The extracted value is a Decimal
 */
public final class XVectorExtractSecond extends XVectorExtract 
{	
    private static final long serialVersionUID = 1L;
        
    public static final int TEN = 10;
    
    public XVectorExtractSecond(int columnNo, int outputColumnNo) 
    {
        super(Calendar.SECOND, columnNo, outputColumnNo);
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch)
    {
        // Children run first so that batch.columns[columnNo] is filled before it is read.
        for (IXQEQueryNode child : getChildren()) //evaluate the expression in the argument
        {
            ((XVectorExpression) child).evaluate(context, batch);
        }
        ColumnVector inputColumnVector = batch.columns[columnNo];
        int n; 
        // A repeating column keeps the value for every row in slot 0, so only one row is computed.
        if (inputColumnVector.isRepeating)
        {
            n = 1;
        }
        else
        {
            n = batch.size;
        }
        // An empty batch returns before the output column is cast or any of its flags change.
        if (n == 0)
        {
            return;  //input is empty, nothing to do
        }
        DecimalColumnVector outputColumnVector = (DecimalColumnVector)batch.columns[outputColumnNo];
        // For a repeating input, a fresh int[1] holds index 0, so the selectedInUse loops read
        // slot 0 and not the batch's first selected row. Copying the repeating flag to the output
        // makes readers use that slot.
        int[] selected = inputColumnVector.isRepeating ? new int[1] : batch.selected;
        outputColumnVector.isRepeating = inputColumnVector.isRepeating;
        IDataType dType = inputColumnVector.getDataType();
        // Only the interval type code takes the interval path. Any other code falls to default and
        // is cast to TimestampColumnVector, which throws ClassCastException for other vector
        // classes.
        switch (dType.getCCLTypeCode())
        {
            case DataTypeCode.CCLDTYPEINTERVAL2: // interval
                // With noNulls set, isNull is not read and the output is marked null-free.
                if (inputColumnVector.noNulls)
                {
                    outputColumnVector.noNulls = true;
                    if (batch.selectedInUse)
                    {
                        for (int j=0; j < n; j++)
                        {
                            int i = selected[j];
                            this.getResult(i, (IntervalColumnVector)inputColumnVector, outputColumnVector);
                        }
                    }
                    else
                    {
                        for (int i=0; i < n; i++)
                        {
                            this.getResult(i, (IntervalColumnVector)inputColumnVector, outputColumnVector);
                        }
                    }

                }
                else//nulls
                {
                    // Each visited row copies its null flag, and a value is computed only for
                    // non-null rows.
                    outputColumnVector.noNulls = false;
                    if (batch.selectedInUse)
                    {
                        for (int j=0; j < n; j++)
                        {
                            int i = selected[j];
                            outputColumnVector.isNull[i] = inputColumnVector.isNull[i];
                            //in case memory was reused
                            if (!inputColumnVector.isNull[i])
                            {
                                this.getResult(i, (IntervalColumnVector)inputColumnVector, outputColumnVector);
                            }
                        }
                    }
                    else
                    {
                        for (int i=0; i < n; i++)
                        {
                            outputColumnVector.isNull[i] = inputColumnVector.isNull[i];
                            //in case memory was reused
                            if (!inputColumnVector.isNull[i])
                            {
                                this.getResult(i, (IntervalColumnVector)inputColumnVector, outputColumnVector);
                            }
                        }
                    }
                }
                break;
            // Timestamp rows go through the same four null and selection cases, with only the cast
            // and the overload changed.
            default: 
                if (inputColumnVector.noNulls)
                {
                    outputColumnVector.noNulls = true;
                    if (batch.selectedInUse)
                    {
                        for (int j=0; j < n; j++)
                        {
                            int i = selected[j];
                            this.getResult(i, (TimestampColumnVector)inputColumnVector, outputColumnVector);
                        }
                    }
                    else
                    {
                        for (int i=0; i < n; i++)
                        {
                            this.getResult(i, (TimestampColumnVector)inputColumnVector, outputColumnVector);
                        }
                    }

                }
                else//nulls
                {
                    outputColumnVector.noNulls = false;
                    if (batch.selectedInUse)
                    {
                        for (int j=0; j < n; j++)
                        {
                            int i = selected[j];
                            outputColumnVector.isNull[i] = inputColumnVector.isNull[i];
                            //in case memory was reused
                            if (!inputColumnVector.isNull[i])
                            {
                                this.getResult(i, (TimestampColumnVector)inputColumnVector, outputColumnVector);
                            }
                        }
                    }
                    else
                    {
                        for (int i=0; i < n; i++)
                        {
                            outputColumnVector.isNull[i] = inputColumnVector.isNull[i];
                            //in case memory was reused
                            if (!inputColumnVector.isNull[i])
                            {
                                this.getResult(i, (TimestampColumnVector)inputColumnVector, outputColumnVector);
                            }
                        }
                    }
                }
                break;
        }
    }
    
    /**
     * Given fields[3] = 5 and fields[4] = 250000000, the result is 5.25. A negative sign gives
     * -5.25, because the sign is applied after the sum.
     */
    protected void getResult(int index, IntervalColumnVector inputColumnVector, DecimalColumnVector outputColumnVector)
    {
        IntervalColumnVector.IntervalStruct iStruct = inputColumnVector.vector[index]; 
        double seconds = iStruct.fields[3];
        //nanoseconds to seconds
        seconds += iStruct.fields[4]/1E09;
        if (iStruct.sign < 0)
        {
            seconds = -seconds;
        }
        // BigDecimal.valueOf(double) goes through Double.toString, so a whole 5 seconds becomes
        // 5.0 with scale 1.
        outputColumnVector.vector[index] = BigDecimal.valueOf(seconds);
    }

    protected void getResult(int index, TimestampColumnVector inputColumnVector, DecimalColumnVector outputColumnVector)
    {
        outputColumnVector.vector[index] = getSeconds(inputColumnVector.vector[index]);
    }
    
    /**
     * The calendar's SECOND field runs from 0 to 59, and nanoseconds add the fraction, so second 7
     * with 500000000 ns gives 7.5. The shared calendar is overwritten on each call.
     */
    private BigDecimal getSeconds(TimestampColumnVector.UnixTimestamp uxTimestamp)
    {
        calendar.setTime(getTimestamp(uxTimestamp));
        double seconds = calendar.get(Calendar.SECOND);
        seconds += ts.getNanos()/1E09;
        return BigDecimal.valueOf(seconds);
    }

}

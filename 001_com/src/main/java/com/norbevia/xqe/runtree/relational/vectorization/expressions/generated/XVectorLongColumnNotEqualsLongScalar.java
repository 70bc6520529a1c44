/*
 * Compares one long column with a fixed long value, writing 1 to the output column where they
 * differ and 0 where they are equal. Unlike a two-column comparison it copies the repeating and
 * noNulls flags straight from the input and writes the null flags itself, in three cases: a
 * repeating input, an input without nulls, and an input with nulls. The scalar comes from the
 * constructor as a Number or from the value attribute in capture, which also reads an optional
 * dataType.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

/**
 * Vectorized instruction to check if a LongColumnVector is not equal to a scalar
 */
public class XVectorLongColumnNotEqualsLongScalar extends XVectorExpression
{
    private static final long serialVersionUID = 1L;
    private int columnNo;
    /**
     * Held as a long; the constructor narrows its Number argument with longValue, so a Double of
     * 2.9 becomes 2 and comparisons use 2.
     */
    private long value;
    private int outputColumnNo;

    public XVectorLongColumnNotEqualsLongScalar()
    {
    }

    /**
     * Constructor used to keep these optimized per column operators stateless
     * @param inColumnNo
     * @param inValue
     * @param inOutputColumnNo
     */
    public XVectorLongColumnNotEqualsLongScalar(int inColumnNo, Number inValue, int inOutputColumnNo)
    {
        columnNo = inColumnNo;
        // A null inValue throws NullPointerException here.
        value = inValue.longValue();
        outputColumnNo = inOutputColumnNo;
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException
    {
        super.evaluate(context, batch);
        final int n = batch.size;
        if (n == 0)
        {
            return;
        }
        int[] selected = batch.selected;
        LongColumnVector inputColumnVector = (LongColumnVector) batch.columns[columnNo];
        LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[outputColumnNo];
        boolean[] inputIsNull = inputColumnVector.isNull;
        long[] vector = inputColumnVector.vector;
        boolean[] outputIsNull = outputColumnVector.isNull;
        long[] outputVector = outputColumnVector.vector;

        // The output repeats exactly when the input repeats, so only slot 0 is used in that case.
        outputColumnVector.isRepeating = inputColumnVector.isRepeating;
        // Copying noNulls is what lets the no-null branch below skip writing output null flags.
        outputColumnVector.noNulls = inputColumnVector.noNulls;
        if (inputColumnVector.isRepeating)
        {
            // Slot 0 is compared even when it is null; the copied null flag is what marks the
            // result as null.
            outputIsNull[0] = inputIsNull[0];
            if (vector[0] != value)
            {
                outputVector[0] = 1;
            }
            else
            {
                outputVector[0] = 0;
            }
        }
        else if (inputColumnVector.noNulls)
        {
            // The input has no nulls and the output's noNulls was set true above, so only values
            // are written and the output null flags are left untouched.
            if (batch.selectedInUse)
            {
                for (int j = 0; j < n; j++)
                {
                    int i = selected[j];
                    if (vector[i] != value)
                    {
                        outputVector[i] = 1;
                    }
                    else
                    {
                        outputVector[i] = 0;
                    }
                }
            }
            else
            {
                for (int i = 0; i < n; i++)
                {
                    if (vector[i] != value)
                    {
                        outputVector[i] = 1;
                    }
                    else
                    {
                        outputVector[i] = 0;
                    }
                }
            }
        }
        else
        {
            // With selectedInUse, the null flag of each selected row is written.
            if (batch.selectedInUse)
            {
                // Each selected row gets its null flag written; a null row keeps its old output
                // value, since only the flag matters for it.
                for (int j = 0; j < n; j++)
                {
                    int i = selected[j];
                    if (!inputIsNull[i])
                    {
                        outputIsNull[i] = false;
                        if (vector[i] != value)
                        {
                            outputVector[i] = 1;
                        }
                        else
                        {
                            outputVector[i] = 0;
                        }
                    }
                    else
                    {
                        outputIsNull[i] = true;
                    }
                }
            }
            else
            {
                // Without selection the rows are exactly 0 to n-1, so the first n null flags are
                // copied in one step and the loop only fills values for non-null rows.
                System.arraycopy(inputIsNull, 0, outputIsNull, 0, n);
                for (int i = 0; i < n; i++)
                {
                    if (!inputIsNull[i])
                    {
                        if (vector[i] != value)
                        {
                            outputVector[i] = 1;
                        }
                        else
                        {
                            outputVector[i] = 0;
                        }
                    }
                }
            }
        }
    }

    @Override
    public int getColumnNo()
    {
        return outputColumnNo;
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
    {
        trace.attribute("columnNo", columnNo);
        // The value is written as a decimal string, which capture parses back with Long.valueOf.
        trace.attribute("value", String.valueOf(value));
        trace.attribute("outputColumnNo", outputColumnNo);
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode)
    {
        // The base capture runs first here, so a dataType attribute assigned below is applied
        // after it.
        super.capture(env, inputNode);
        columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
        // Long.valueOf accepts only an integer string; a value such as 1.5 throws
        // NumberFormatException.
        value = Long.valueOf(inputNode.attributeValue("value"));
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
        String dataType = inputNode.attributeValue("dataType");
        if (dataType != null)
        {
            this.dataType = DataTypeFactory.getType(dataType);
        }
    }
}

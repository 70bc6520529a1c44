/*
 * Compares each row of one timestamp column with a fixed timestamp. It writes 1 into a long output
 * column where the row is less than or equal to that timestamp, and 0 where it is greater. Unlike
 * the column-to-column comparison, a null input row sets the output's null flag instead of writing
 * 0, and the output copies the input's repeating and no-nulls flags. Paths depend on whether the
 * input may hold nulls, whether it repeats, and whether the batch's selected array is in use.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

/**
 * Generated code for comparison vector operation.
 * Evaluates whether this timestamp value is less than or equal to parameter value.
 */
public class XVectorTimestampColumnLessThanOrEqualsTimestampScalar extends XVectorExpression
{
    private static final long serialVersionUID = 1L;

    /**
     * Index in batch.columns of the timestamp column being tested.
     */
    private int columnNo;
    private int outputColumnNo;
    /**
     * Constant right-hand side of every comparison; a row gives 1 when its compareTo against this
     * is at most 0.
     */
    private TimestampColumnVector.UnixTimestamp value;

    public XVectorTimestampColumnLessThanOrEqualsTimestampScalar(
            int inColNum,
            TimestampColumnVector.UnixTimestamp inValue,
            int inOutputColumnNo)
    {
        columnNo = inColNum;
        value = inValue;
        outputColumnNo = inOutputColumnNo;
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException
    {
        super.evaluate(context, batch);

        int n = batch.size;

        // An empty batch leaves the output column, including its flags, untouched.
        if (n == 0)
        {
            return;
        }

        int[] selected = batch.selected;
        TimestampColumnVector inputColVector = (TimestampColumnVector) batch.columns[columnNo];
        TimestampColumnVector.UnixTimestamp[] vector = inputColVector.vector;
        boolean[] isNull = inputColVector.isNull;
        LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[outputColumnNo];
        long[] outputVector = outputColumnVector.vector;
        boolean[] outputIsNull = outputColumnVector.isNull;

        // The output mirrors the input's repeating flag, so a repeating input produces one result
        // at slot 0.
        outputColumnVector.isRepeating = inputColVector.isRepeating;
        // Copying noNulls keeps the output in step with the input: the output can hold nulls only
        // where the input can.
        outputColumnVector.noNulls = inputColVector.noNulls;
        if (inputColVector.noNulls)
        {
            if (inputColVector.isRepeating)
            {
                // Example: with the constant at 12:00, a repeated 11:30 gives 1 for every row, and
                // a repeated 12:30 gives 0.
                if (vector[0].compareTo(value) <= 0)
                {
                    outputVector[0] = 1;
                }
                else
                {
                    outputVector[0] = 0;
                }
            }
            else if (batch.selectedInUse)
            {
                for (int j = 0; j < n; j++)
                {
                    // selected maps live row j to physical index i; rows not listed are not
                    // written.
                    int i = selected[j];
                    if (vector[i].compareTo(value) <= 0)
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
                    if (vector[i].compareTo(value) <= 0)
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
            // The input may hold nulls: non-null rows get 1 or 0, while null rows get a set null
            // flag and keep their old outputVector slot.
            if (inputColVector.isRepeating)
            {
                if (!isNull[0])
                {
                    if (vector[0].compareTo(value) <= 0)
                    {
                        outputVector[0] = 1;
                    }
                    else
                    {
                        outputVector[0] = 0;
                    }
                }
                else
                {
                    // A repeating null makes every row's output null.
                    outputIsNull[0] = true;
                }
            }
            else if (batch.selectedInUse)
            {
                for (int j = 0; j < n; j++)
                {
                    int i = selected[j];
                    if (!isNull[i])
                    {
                        if (vector[i].compareTo(value) <= 0)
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
                        // Output null flags are only ever set to true here, never cleared.
                        outputIsNull[i] = true;
                    }
                }
            }
            else
            {
                // Example: constant 12:00 and rows [13:00, 12:00, null] give 0, 1 and a null flag
                // at index 2.
                for (int i = 0; i < n; i++)
                {
                    if (!isNull[i])
                    {
                        if (vector[i].compareTo(value) <= 0)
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
        }
    }

    /**
     * Returns the index of the output column in the array
     * of column vectors.
     */
    @Override
    public int getColumnNo()
    {
        return outputColumnNo;
    }

    /**
     * Traces the input index, the constant through String.valueOf, which prints null when no
     * constant is set, and the output index.
     */
    @Override
    public void dumpExtraInfo(XQETrace t, boolean runtime)
    {
        t.attribute("columnNo", columnNo);
        t.attribute("value", String.valueOf(value));
        t.attribute("outputColumnNo", outputColumnNo);
    }

    @Override
    public void capture(PlanningEnvironment env, Element e)
    {
        // The base capture runs here before the indices are restored, the reverse of the
        // column-to-column variant.
        super.capture(env, e);
        // Only the column indices are restored; value is not read from the element.
        columnNo = Integer.valueOf(e.attributeValue("columnNo"));
        outputColumnNo = Integer.valueOf(e.attributeValue("outputColumnNo"));
    }

}

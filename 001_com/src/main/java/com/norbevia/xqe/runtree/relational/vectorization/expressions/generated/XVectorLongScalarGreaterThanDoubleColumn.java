/*
 * Writes 1 for each active row of a double column whose value is less than a long constant, that
 * is where constant > row holds, and 0 otherwise, into a long output column of the same batch. The
 * constructor or capture sets the fields, and dumpExtraInfo writes the attributes capture reads.
 * evaluate chooses among loops by the input's noNulls and isRepeating flags and by
 * batch.selectedInUse. The output's repeating and no-null state, and where nulls exist its per-row
 * null flags, follow the input column.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

/**
 * This class represents an expression that: -- Performs a vector expression on a column, allowing NULLs
 * -- Result is written to an output column which is also allocated, in the same vector row batch.
 */
public class XVectorLongScalarGreaterThanDoubleColumn extends XVectorExpression
{
    private static final long serialVersionUID = 1L;

    /**
     * Index into batch.columns of the double input column, read from the columnNo attribute by
     * capture.
     */
    private int columnNo;
    private long value;
    private int outputColumnNo;

    public XVectorLongScalarGreaterThanDoubleColumn()
    {
        super();
    }

    /**
     * longValue drops any fraction, so a constant of 4.8 is compared as 4, and a null inValue
     * throws NullPointerException.
     */
    public XVectorLongScalarGreaterThanDoubleColumn(Number inValue, int inColumnNo, int inOutputColumnNo)
    {
        super();
        this.columnNo = inColumnNo;
        this.value = inValue.longValue();
        this.outputColumnNo = inOutputColumnNo;
    }

    /**
     * Evaluates itself and puts the results in an output column.
     *
     * @param context  context
     * @param batch  batch of rows
     * @throws XQERuntimeException  if an error occurs
     */
    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException
    {
        super.evaluate(context, batch);

        int n = batch.size;

        // An empty batch leaves the output untouched, including the isRepeating and noNulls flags
        // from the previous batch.
        if (n == 0)
        {
            /* Under some circumstances, batch.size can be zero. */
            return;
        }

        int[] sel = batch.selected;

        // A non-double vector at columnNo or a non-long vector at outputColumnNo throws
        // ClassCastException in these casts.
        DoubleColumnVector inputColVector = ((DoubleColumnVector) batch.columns[columnNo]);
        boolean[] isNull = inputColVector.isNull;
        double[] vector = inputColVector.vector;
        LongColumnVector outputColVector = (LongColumnVector) batch.columns[outputColumnNo];
        boolean[] outputIsNull = outputColVector.isNull;
        long[] outputVector = outputColVector.vector;

        // Mirroring isRepeating means a repeating input is answered by the single value in slot 0.
        outputColVector.isRepeating = inputColVector.isRepeating;
        outputColVector.noNulls = inputColVector.noNulls;
        if (inputColVector.noNulls)
        {
            if (inputColVector.isRepeating)
            {
                // All must be selected otherwise size would be zero
                // Selection array is not useful here
                if (value > vector[0])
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
                // Only rows named in sel[0..n) are written; unselected rows keep their earlier
                // output values.
                for(int j = 0; j < n; j++)
                {
                    int i = sel[j];
                    // The scalar is widened to double before >, so with value 5 a row of 3.5 gives
                    // 1, rows of 5.0 or 7.0 give 0, and a NaN row gives 0.
                    if (value > vector[i])
                    {
                        outputVector[i] = 1L;
                    }
                    else
                    {
                        outputVector[i] = 0L;
                    }
                }
            }
            else
            {
                for(int i = 0; i < n; i++)
                {
                    if (value > vector[i])
                    {
                        outputVector[i] = 1L;
                    }
                    else
                    {
                        outputVector[i] = 0L;
                    }
                }
            }
        }
        else
        {
            // Carefully handle NULLs...
            if (inputColVector.isRepeating)
            {
                // All must be selected otherwise size would be zero
                // Selection array is not useful here
                if (!isNull[0])
                {
                    if (value > vector[0])
                    {
                      outputVector[0] = 1;
                    }
                    else
                    {
                      outputVector[0] = 0;
                    }
                    // Set explicitly in both branches because the output null array is not cleared
                    // beforehand.
                    outputIsNull[0] = false;
                }
                else
                {
                    outputIsNull[0] = true;
                }
            }
            else if (batch.selectedInUse)
            {
                for(int j = 0; j < n; j++)
                {
                    int i = sel[j];
                    if (!isNull[i])
                    {
                        if (value > vector[i])
                        {
                          outputVector[i] = 1L;
                        }
                        else
                        {
                          outputVector[i] = 0L;
                        }
                        outputIsNull[i] = false;
                    }
                    else
                    {
                        outputIsNull[i] = true;
                    }
                }
            }
            else
            {
                // The first n null flags are copied in one step; the loop then writes only
                // non-null rows, so null rows keep stale values.
                System.arraycopy(isNull, 0, outputIsNull, 0, n);
                for(int i = 0; i < n; i++)
                {
                    if (!isNull[i])
                    {
                        if (value > vector[i])
                        {
                          outputVector[i] = 1L;
                        }
                        else
                        {
                          outputVector[i] = 0L;
                        }
                    }
                }
            }
        }
    }

    @Override
    public int getColumnNo()
    {
        // Returns the output column index, not the input one.
        return outputColumnNo;
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
    {
        trace.attribute("columnNo", columnNo);
        // The constant is written as a decimal string so Long.valueOf in capture can parse it
        // back.
        trace.attribute("value", String.valueOf(value));
        trace.attribute("outputColumnNo", outputColumnNo);
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode)
    {
        // Parsing follows super.capture; a missing columnNo, value or outputColumnNo attribute
        // makes Integer.valueOf or Long.valueOf throw NumberFormatException.
        super.capture(env, inputNode);
        // The data type is read first.
        String dataType = inputNode.attributeValue("dataType");
        // If dataType is absent, the data type already held stays in place.
        if (dataType != null)
        {
            this.dataType = DataTypeFactory.getType(dataType);
        }
        columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
        value = Long.valueOf(inputNode.attributeValue("value"));
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
    }
}

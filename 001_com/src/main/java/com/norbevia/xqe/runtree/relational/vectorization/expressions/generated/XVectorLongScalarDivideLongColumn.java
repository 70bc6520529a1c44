package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.format.FormatId;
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
public class XVectorLongScalarDivideLongColumn extends XVectorExpression
{
    /**
     * Scalar dividend; each row computes value / column, so the scalar is on the left.
     */
    private static final long serialVersionUID = 1L;

    private long value;
    private int columnNo;
    private int outputColumnNo;

    public XVectorLongScalarDivideLongColumn()
    {
        super();
    }

    /**
     * Argument order is scalar, input column index, output column index, the same order that
     * capture reads from the plan attributes.
     */
    public XVectorLongScalarDivideLongColumn(long inValue, int inColumnNo, int inOutputColumnNo)
    {
        super();
        this.value = inValue;
        this.columnNo = inColumnNo;
        outputColumnNo = inOutputColumnNo;
    }

    /**
     * Evaluates itself and puts the results in an output column.
     * 
     * @param context
     *           context
     * @param batch
     *           batch of rows
     * @throws XQERuntimeException
     *            if an error occurs
     */
    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException
    {
        // The base evaluation runs first, before this batch's input column is read.
        super.evaluate(context, batch);

        int n = batch.size;

        // An empty batch returns before any column is touched, so the output flags stay as they
        // were.
        if (n == 0)
        {
            /* Under some circumstances, batch.size can be zero. */
            return;
        }

        LongColumnVector inputColumnVector = ((LongColumnVector) batch.columns[columnNo]);
        DoubleColumnVector outputColumnVector = (DoubleColumnVector) batch.columns[outputColumnNo];
        // The output takes its format from the input column only while it has none yet, so a
        // format set earlier is kept.
        if (outputColumnVector.getFormatId() == FormatId.INVALID_FORMAT_FID)
        {
            outputColumnVector.setFormatID("Divide", FormatId.INVALID_FORMAT_FID, inputColumnVector.getFormatId());
        }

        int[] sel = batch.selected;
        boolean[] inputIsNull = inputColumnVector.isNull;
        boolean[] outputIsNull = outputColumnVector.isNull;
        long[] vector = inputColumnVector.vector;
        double[] outputVector = outputColumnVector.vector;

        // The null flags of the output follow those of the input column.
        outputColumnVector.noNulls = inputColumnVector.noNulls;
        outputColumnVector.isRepeating = inputColumnVector.isRepeating;
        if (inputColumnVector.isRepeating)
        {
            // The dividend is widened to double first, so this is floating-point division: 7 / 2
            // gives 3.5. A zero divisor gives an infinite or NaN result instead of throwing.
            outputVector[0] = (double) value / vector[0];
            outputIsNull[0] = inputIsNull[0];
        }
        else if (inputColumnVector.noNulls)
        {
            // With a selection in use, only the n row indexes listed in sel are written; other
            // slots of the output keep stale values.
            if (batch.selectedInUse)
            {
                for (int j = 0; j != n; j++)
                {
                    int i = sel[j];
                    outputVector[i] = (double) value / vector[i];
                }
            }
            else
            {
                for (int i = 0; i != n; i++)
                {
                    outputVector[i] = (double) value / vector[i];
                }
            }
        }
        else
        // there are nulls
        {
            // Null rows are still divided; a null slot holding zero gives an infinite or NaN
            // value that stays flagged null.
            if (batch.selectedInUse)
            {
                for (int j = 0; j != n; j++)
                {
                    int i = sel[j];
                    outputVector[i] = (double) value / vector[i];
                    outputIsNull[i] = inputIsNull[i];
                }
            }
            else
            {
                for (int i = 0; i != n; i++)
                {
                    outputVector[i] = (double) value / vector[i];
                }
                // Copies only the first n null flags, matching the unselected loop above.
                System.arraycopy(inputIsNull, 0, outputIsNull, 0, n);
            }
        }
    }

    @Override
    public int getColumnNo()
    {
        // Reports the output column, not the input one, as this expression's column.
        return outputColumnNo;
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
    {
        trace.attribute("columnNo", columnNo);
        trace.attribute("value", String.valueOf(value));
        trace.attribute("outputColumnNo", outputColumnNo);
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode)
    {
        // Attribute strings are parsed directly; a missing or non-numeric attribute throws
        // NumberFormatException.
        value = Long.valueOf(inputNode.attributeValue("value"));
        columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
        String dataType = inputNode.attributeValue("dataType");
        if (dataType != null)
        {
            setDataType(DataTypeFactory.getType(dataType));
        }
        // Fields and the data type are set before the base class capture runs.
        super.capture(env, inputNode);
    }
}

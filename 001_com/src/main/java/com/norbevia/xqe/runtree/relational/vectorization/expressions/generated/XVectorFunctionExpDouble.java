/*
 * Computes e raised to each value of a double column into another double column of a vectorized
 * row batch, using StrictMath.exp. evaluate mirrors the input's noNulls and isRepeating flags on
 * the output, visits either the selected rows or rows 0 to n-1, and copies null flags when the
 * input has nulls. capture rebuilds the data type and both column numbers from a plan XML element
 * before passing it to the parent.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorFunctionExpDouble extends XVectorExpression
{
    private static final long serialVersionUID = 1L;

    /**
     * Index of the source column in batch.columns; dumpExtraInfo writes it and capture reads it
     * under the same attribute name, columnNo.
     */
    private int columnNo;

    private int outputColumnNo;

    public XVectorFunctionExpDouble(int inColumnNo, int inOutputColumnNo)
    {
        this.columnNo = inColumnNo;
        this.outputColumnNo = inOutputColumnNo;
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch)
    {
        super.evaluate(context, batch);

        int n = batch.size;
        if (n == 0)
        {
            return;
        }

        int[] selected = batch.selected;
        DoubleColumnVector inputColumnVector = (DoubleColumnVector) batch.columns[columnNo];
        DoubleColumnVector outputColumnVector = (DoubleColumnVector) batch.columns[outputColumnNo];
        // An output with no format yet takes the input's format, passed together with the string
        // "Undefined".
        if (outputColumnVector.getFormatId() == FormatId.INVALID_FORMAT_FID)
        {
            outputColumnVector.setFormatID("Undefined",
                                           inputColumnVector.getFormatId());
        }

        boolean[] inputIsNull = inputColumnVector.isNull;
        boolean[] outputIsNull = outputColumnVector.isNull;

        // Copying noNulls makes the output free of nulls exactly when the input is, so its isNull
        // array matters only when the input has nulls.
        outputColumnVector.noNulls = inputColumnVector.noNulls;
        double[] vector = inputColumnVector.vector;
        double[] outputVector = outputColumnVector.vector;
        outputColumnVector.isRepeating = inputColumnVector.isRepeating;

        // We have to take care in this function to set the isRepeating flag correctly and preserve
        // the flag from the inputColumnVector.
        if (inputColumnVector.isRepeating)
        {
            // Only entry 0 is computed for a repeating input; entry 0 = 0.0 gives 1.0 for every
            // row.
            outputVector[0] = StrictMath.exp(vector[0]);

            // Even if there are no nulls, we always copy over entry 0. Simplifies code.
            outputIsNull[0] = inputIsNull[0];
        }
        else if (inputColumnVector.noNulls)
        {
            if (batch.selectedInUse)
            {
                for (int j = 0; j != n; j++)
                {
                    int i = selected[j];

                    // StrictMath returns the same result on every platform; exp(1.0) gives about
                    // 2.718281828459045.
                    outputVector[i] = StrictMath.exp(vector[i]);
                }
            }
            else
            {
                for (int i = 0; i != n; i++)
                {
                    outputVector[i] = StrictMath.exp(vector[i]);
                }
            }
        }
        else
        {
            // there are nulls
            if (batch.selectedInUse)
            {
                // If we loop from 0 to n instead, then we could write isNull[i] = isNull[i] for all entries.
                // Would we get better performance as well?
                for (int j = 0; j != n; j++)
                {
                    int i = selected[j];

                    // exp runs on null rows too; those results stay hidden because the copied null
                    // flag marks the row as null.
                    outputVector[i] = StrictMath.exp(vector[i]);
                    outputIsNull[i] = inputIsNull[i];
                }
            }
            else
            {
                // See note above in selectedInUse branch about moving this loop.
                for (int i = 0; i != n; i++)
                {
                    outputVector[i] = StrictMath.exp(vector[i]);
                }

                // Values are written first and the first n null flags copied after; both cover
                // rows 0 to n-1.
                System.arraycopy(inputIsNull, 0, outputIsNull, 0, n);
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
        trace.attribute("outputColumnNo", outputColumnNo);
        trace.attribute("dataType", dataType.toString());
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode)
    {
        // Attributes are read by the names dumpExtraInfo writes; a missing dataType attribute
        // makes getValue throw NullPointerException, and a missing or non-numeric column number
        // makes Integer.valueOf throw NumberFormatException.
        this.dataType = DataTypeFactory.getType(inputNode.attribute("dataType").getValue());
        this.columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
        this.outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
        // The parent's capture runs only after this expression's own fields are set.
        super.capture(env, inputNode);
    }
}

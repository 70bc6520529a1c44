/*
 * Rounds each value of a long input column into a long output column of the same row batch, as one
 * step of vectorized expression evaluation. evaluate reads the column at columnNo and writes the
 * column at outputColumnNo. It copies the repeating and null markers from input to output, then
 * visits either the rows listed in the batch selection or the first size rows. capture restores
 * both column numbers and the data type from a plan XML element, and getColumnNo reports the
 * output column so later expressions can read the result.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorFunctionRoundLong extends XVectorExpression
{
    private static final long serialVersionUID = 1L;

    /**
     * Index into batch.columns of the input; the slot must hold a LongColumnVector or the cast in
     * evaluate throws ClassCastException.
     */
    private int columnNo;

    private int outputColumnNo;

    public XVectorFunctionRoundLong(int inColumnNo, int inOutputColumnNo)
    {
        columnNo = inColumnNo;
        outputColumnNo = inOutputColumnNo;
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch)
    {
        super.evaluate(context, batch);

        //optimize case of n=0
        final int n = batch.size;
        if (n == 0)
        {
            return;
        }
        final int[] selected = batch.selected;

        final LongColumnVector inputColumnVector = (LongColumnVector) batch.columns[columnNo];
        final LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[outputColumnNo];
        
        // An output without a valid format id takes the input's id, so this block runs only until
        // an id has been set.
        if(outputColumnVector.getFormatId() == FormatId.INVALID_FORMAT_FID)
        {
            outputColumnVector.setFormatID("Undefined", inputColumnVector.getFormatId());
        }

        final boolean[] inputIsNull = inputColumnVector.isNull;
        final boolean[] outputIsNull = outputColumnVector.isNull;

        // Carefully handle NULLs..
        outputColumnVector.noNulls = inputColumnVector.noNulls;

        final long[] vector = inputColumnVector.vector;

        final long[] outputVector = outputColumnVector.vector;

        outputColumnVector.isRepeating = inputColumnVector.isRepeating;
        if (inputColumnVector.isRepeating)
        {
            // Each long passes through a double before rounding, so the result equals the input
            // only while it fits in 53 bits; for example 9007199254740993 comes back as
            // 9007199254740992.
            outputVector[0] = StrictMath.round((double) vector[0]);

            // Only entry 0 counts in a repeating vector, so its null flag is copied even when the
            // input has no nulls.
            outputIsNull[0] = inputIsNull[0];
        }
        else if (inputColumnVector.noNulls)
        {
            if (batch.selectedInUse)
            {
                // For selected {2, 5} with n = 2, only rows 2 and 5 are written, and other rows
                // keep their old values.
                for(int j = 0; j != n; j++)
                {
                    int i = selected[j];
                    outputVector[i] = StrictMath.round((double) vector[i]);
                }
            }
            else
            {
                for(int i = 0; i != n; i++)
                {
                    outputVector[i] = StrictMath.round((double) vector[i]);
                }
            }
        }
        else
        {
            if (batch.selectedInUse)
            {
                for (int j = 0; j != n; j++)
                {
                    int i = selected[j];
                    outputVector[i] = StrictMath.round((double) vector[i]);
                    outputIsNull[i] = inputIsNull[i];
                }
            }
            else
            {
                for (int i = 0; i != n; i++)
                {
                    outputVector[i] = StrictMath.round((double) vector[i]);
                }
                // One bulk copy moves the flags of rows 0 to n-1, the same rows just rounded.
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
        // A missing dataType attribute throws NullPointerException, and a missing or non-numeric
        // column number throws NumberFormatException; all three fields are set before the base
        // class capture runs.
        dataType = DataTypeFactory.getType(inputNode.attribute("dataType").getValue());
        columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
        super.capture(env, inputNode);
    }
}

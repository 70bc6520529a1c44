/*
 * Computes the sine of each double in an input column with StrictMath.sin and stores it in a
 * double output column of the same row batch. evaluate sets the output format id from the input
 * when the output has none and copies the repeating and null markers. It then walks either the
 * selected rows or the first size rows. capture restores the data type and column numbers from a
 * plan XML element, dumpExtraInfo traces them, and getColumnNo returns the output index for later
 * expressions.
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

public class XVectorFunctionSinDouble extends XVectorExpression
{
    private static final long serialVersionUID = 1L;
    /**
     * Input column index; evaluate casts that slot to DoubleColumnVector.
     */
    private int columnNo;

    /**
     * Output column index; the slot is also a DoubleColumnVector, since sine results are doubles.
     */
    private int outputColumnNo;

    public XVectorFunctionSinDouble(int inColumnNo, int inOutputColumnNo)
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

        final DoubleColumnVector inputColumnVector = (DoubleColumnVector) batch.columns[columnNo];
        final DoubleColumnVector outputColumnVector = (DoubleColumnVector) batch.columns[outputColumnNo];
        
        // The output keeps any valid format id it already has; only an invalid one is replaced
        // with the input's id.
        if(outputColumnVector.getFormatId() == FormatId.INVALID_FORMAT_FID)
        {
            outputColumnVector.setFormatID("Trigonometric", inputColumnVector.getFormatId());
        }
        
        final boolean[] inputIsNull = inputColumnVector.isNull;
        final boolean[] outputIsNull = outputColumnVector.isNull;

        // Carefully handle NULLs..
        outputColumnVector.noNulls = inputColumnVector.noNulls;

        final double[] vector = inputColumnVector.vector;

        final double[] outputVector = outputColumnVector.vector;

        outputColumnVector.isRepeating = inputColumnVector.isRepeating;
        if (inputColumnVector.isRepeating)
        {
            // StrictMath gives the same result on every platform; for example sin(0.0) is 0.0, and
            // a NaN or infinite input yields NaN.
            outputVector[0] = StrictMath.sin(vector[0]);

            // Even if there are no nulls, we always copy over entry 0. Simplifies
            // code.
            outputIsNull[0] = inputIsNull[0];
        }
        else if (inputColumnVector.noNulls)
        {
            // With no nulls only values are written, and the output's null flags are left as they
            // are.
            if (batch.selectedInUse)
            {
                for(int j = 0; j != n; j++)
                {
                    int i = selected[j];
                    outputVector[i] = StrictMath.sin(vector[i]);
                }
            }
            else
            {
                for(int i = 0; i != n; i++)
                {
                    outputVector[i] = StrictMath.sin(vector[i]);
                }
            }
        }
        else
        {
            if (batch.selectedInUse)
            {
                // Row indexes come from selected, so rows left out of the selection keep their old
                // values and flags.
                for (int j = 0; j != n; j++)
                {
                    int i = selected[j];
                    outputVector[i] = StrictMath.sin(vector[i]);
                    outputIsNull[i] = inputIsNull[i];
                }
            }
            else
            {
                // Null rows still get the sine of whatever value is stored there; the flags copied
                // below mark them null.
                for (int i = 0; i != n; i++)
                {
                    outputVector[i] = StrictMath.sin(vector[i]);
                }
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
        // The data type is read first, then both column indexes, before the base class capture is
        // called; a missing or malformed attribute throws rather than leaving a default.
        dataType = DataTypeFactory.getType(inputNode.attribute("dataType").getValue());
        columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
        super.capture(env, inputNode);
    }
}

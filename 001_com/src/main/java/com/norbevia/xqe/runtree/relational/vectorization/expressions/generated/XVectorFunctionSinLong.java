/*
 * Converts each long in an input column to double, takes its sine with StrictMath.sin and writes
 * the result to a double output column of the same row batch. evaluate sets the output format id
 * from the input when it is unset and copies the repeating and null markers. It then processes
 * either the selected rows or rows 0 to size-1. capture reads the data type and column numbers
 * from a plan XML element, and getColumnNo reports the output column that holds the result.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorFunctionSinLong extends XVectorExpression
{
private static final long serialVersionUID = 1L;
    
    /**
     * Index of the LongColumnVector whose values are read.
     */
    private int columnNo;

    /**
     * Index of the DoubleColumnVector that receives the sines; unlike the input, it holds doubles.
     */
    private int outputColumnNo;

    public XVectorFunctionSinLong(int inColumnNo, int inOutputColumnNo)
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
        // Returning on an empty batch leaves the output's markers and format id unchanged.
        if (n == 0)
        {
            return;
        }
        
        final int[] selected = batch.selected;

        final LongColumnVector inputColumnVector = (LongColumnVector) batch.columns[columnNo];
        final DoubleColumnVector outputColumnVector = (DoubleColumnVector) batch.columns[outputColumnNo];
        
        if(outputColumnVector.getFormatId() == FormatId.INVALID_FORMAT_FID)
        {
            // The input's format id is carried over only while the output's id is still invalid.
            outputColumnVector.setFormatID("Trigonometric", inputColumnVector.getFormatId());
        }
        
        final boolean[] inputIsNull = inputColumnVector.isNull;
        final boolean[] outputIsNull = outputColumnVector.isNull;

        // Carefully handle NULLs..
        outputColumnVector.noNulls = inputColumnVector.noNulls;
        final long[] vector = inputColumnVector.vector;
        final double[] outputVector = outputColumnVector.vector;

        outputColumnVector.isRepeating = inputColumnVector.isRepeating;
        if (inputColumnVector.isRepeating)
        {
            // The long is widened to double first; for example 3 becomes 3.0 and yields about
            // 0.1411, while longs beyond 2^53 are rounded to the nearest double before the sine.
            outputVector[0] = StrictMath.sin((double)vector[0]);

            // Even if there are no nulls, we always copy over entry 0. Simplifies
            // code.
            outputIsNull[0] = inputIsNull[0];
        }
        else if (inputColumnVector.noNulls)
        {
            if (batch.selectedInUse)
            {
                // j walks the selection while i is the row slot; for selected {4, 9}, only slots 4
                // and 9 change.
                for(int j = 0; j != n; j++)
                {
                    int i = selected[j];
                    outputVector[i] = StrictMath.sin((double)vector[i]);
                }
            }
            else
            {
                for(int i = 0; i != n; i++)
                {
                    outputVector[i] = StrictMath.sin((double)vector[i]);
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
                    outputVector[i] = StrictMath.sin((double)vector[i]);
                    outputIsNull[i] = inputIsNull[i];
                }
            }
            else
            {
                // Every slot below n is computed, null rows included; the bulk flag copy that
                // follows marks the null ones.
                for (int i = 0; i != n; i++)
                {
                    outputVector[i] = StrictMath.sin((double)vector[i]);
                }
                // Copies exactly n flags, matching the rows processed above.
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
        // A missing dataType makes attribute return null and getValue throw NullPointerException;
        // missing or non-numeric column numbers throw NumberFormatException.
        dataType = DataTypeFactory.getType(inputNode.attribute("dataType").getValue());
        columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
        super.capture(env, inputNode);
    }
}

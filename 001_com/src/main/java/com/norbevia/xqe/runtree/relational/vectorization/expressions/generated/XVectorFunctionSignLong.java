/*
 * Maps each long in an input column to a long sign value using MathUtil.sign, writing into the
 * output column of the same row batch. evaluate first sets the output format id if it is unset and
 * copies the repeating and null markers from input to output. It then takes one of five paths: a
 * repeating input, no nulls with or without a selection, or nulls with or without a selection.
 * capture reloads the data type and column numbers from XML, and getColumnNo exposes the output
 * index.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.MathUtil;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorFunctionSignLong extends XVectorExpression
{
    private static final long serialVersionUID = 1L;

    /**
     * Index of the LongColumnVector read by evaluate.
     */
    private int columnNo;

    /**
     * Index of the LongColumnVector written by evaluate; if it equals columnNo the input is
     * overwritten in place, which still works because each row is read before its own slot is
     * written.
     */
    private int outputColumnNo;

    public XVectorFunctionSignLong(int inColumnNo, int inOutputColumnNo)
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
        
        // On the first batch, an output with the invalid id takes the input's id; as long as that
        // id is valid, later batches skip this block.
        if(outputColumnVector.getFormatId() == FormatId.INVALID_FORMAT_FID)
        {
            outputColumnVector.setFormatID("Undefined", inputColumnVector.getFormatId());
        }
        
        final boolean[] inputIsNull = inputColumnVector.isNull;
        final boolean[] outputIsNull = outputColumnVector.isNull;

        // carefully handle NULLs..
        outputColumnVector.noNulls = inputColumnVector.noNulls;

        final long[] vector = inputColumnVector.vector;

        final long[] outputVector = outputColumnVector.vector;

        outputColumnVector.isRepeating = inputColumnVector.isRepeating;
        if (inputColumnVector.isRepeating)
        {
            // Only slot 0 holds data in a repeating vector, so one computation serves all n rows.
            outputVector[0] = MathUtil.sign(vector[0]);

            // Even if there are no nulls, we always copy over entry 0. Simplifies
            // code.
            outputIsNull[0] = inputIsNull[0];
        }
        else if (inputColumnVector.noNulls)
        {
            if (batch.selectedInUse)
            {
                // The selection lists the live rows; for n = 3 and selected {0, 2, 7}, only slots
                // 0, 2 and 7 are updated.
                for(int j = 0; j != n; j++)
                {
                    int i = selected[j];
                    outputVector[i] = MathUtil.sign(vector[i]);
                }
            }
            else
            {
                for(int i = 0; i != n; i++)
                {
                    outputVector[i] = MathUtil.sign(vector[i]);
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
                    outputVector[i] = MathUtil.sign(vector[i]);
                    outputIsNull[i] = inputIsNull[i];
                }
            }
            else
            {
                for (int i = 0; i != n; i++)
                {
                    // Values are computed even for null rows; the null flags copied next decide
                    // which results count.
                    outputVector[i] = MathUtil.sign(vector[i]);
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
        dataType = DataTypeFactory.getType(inputNode.attribute("dataType").getValue());
        // Both column numbers are parsed with Integer.valueOf, which throws NumberFormatException
        // for a missing or non-numeric attribute.
        columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
        super.capture(env, inputNode);
    }
}

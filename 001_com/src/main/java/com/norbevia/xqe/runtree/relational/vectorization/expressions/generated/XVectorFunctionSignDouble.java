/*
 * Turns each double of an input column into a long sign value via MathUtil.sign and writes it to a
 * long output column of the same row batch. evaluate gives the output the input's format id when
 * it has none, then mirrors the repeating and null markers. It then processes either the rows in
 * the batch selection or rows 0 to size-1. capture rebuilds the data type and both column numbers
 * from a plan XML element, and dumpExtraInfo writes those three values to a trace.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.MathUtil;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorFunctionSignDouble extends XVectorExpression
{
    private static final long serialVersionUID = 1L;

    /**
     * Input column index; the slot must hold a DoubleColumnVector.
     */
    private int columnNo;

    /**
     * Output column index; the slot must hold a LongColumnVector, because results are stored as
     * longs.
     */
    private int outputColumnNo;

    public XVectorFunctionSignDouble(int inColumnNo, int inOutputColumnNo)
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
        // An empty batch returns before any column is cast or any marker is changed.
        if (n == 0)
        {
            return;
        }
        final int[] selected = batch.selected;

        final DoubleColumnVector inputColumnVector = (DoubleColumnVector) batch.columns[columnNo];
        final LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[outputColumnNo];
        
        // The format id is copied only while the output still has the invalid id, so an id already
        // set on the output is kept.
        if(outputColumnVector.getFormatId() == FormatId.INVALID_FORMAT_FID)
        {
            outputColumnVector.setFormatID("Undefined", inputColumnVector.getFormatId());
        }
        
        final boolean[] inputIsNull = inputColumnVector.isNull;
        final boolean[] outputIsNull = outputColumnVector.isNull;

        // Setting noNulls before the branches means a no-null input leaves the output's isNull
        // array untouched yet marked as having no nulls.
        outputColumnVector.noNulls = inputColumnVector.noNulls;

        final double[] vector = inputColumnVector.vector;

        final long[] outputVector = outputColumnVector.vector;

        outputColumnVector.isRepeating = inputColumnVector.isRepeating;
        if (inputColumnVector.isRepeating)
        {
            // A repeating input keeps its one value in slot 0, so a single call covers every row
            // of the batch.
            outputVector[0] = MathUtil.sign(vector[0]);

            outputIsNull[0] = inputIsNull[0];
        }
        else if (inputColumnVector.noNulls)
        {
            if (batch.selectedInUse)
            {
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
                // When only some rows are live, null flags are copied one row at a time, so
                // unselected rows keep their flags.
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
                    outputVector[i] = MathUtil.sign(vector[i]);
                }
                // Without a selection, rows 0 to n-1 are all live, so one array copy moves their
                // null flags.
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
        // capture fills dataType, and the trace lists it beside both column numbers.
        trace.attribute("dataType", dataType.toString());
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode)
    {
        // dom4j's attribute returns null when dataType is absent, so getValue then throws
        // NullPointerException.
        dataType = DataTypeFactory.getType(inputNode.attribute("dataType").getValue());
        columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
        super.capture(env, inputNode);
    }

}

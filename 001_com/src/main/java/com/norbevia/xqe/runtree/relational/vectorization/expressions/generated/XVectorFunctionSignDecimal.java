/*
 * Computes the sign of each BigDecimal in a decimal input column and stores it, through
 * DecimalUtil.sign, into a long output column of the same row batch. evaluate mirrors the input's
 * repeating and null markers onto the output. It then walks either the selected rows or the first
 * size rows, passing each row index so the helper writes the matching output slot. capture reads
 * the two column numbers from a plan XML element; no data type or format id is handled here.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalUtil;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import java.math.BigDecimal;

import org.dom4j.Element;

public class XVectorFunctionSignDecimal extends XVectorExpression
{
    private static final long serialVersionUID = 1L;

    private int columnNo;
    private int outputColumnNo;

    public XVectorFunctionSignDecimal(int inColumnNo, int inOutputColumnNo)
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
        // The cast throws ClassCastException unless columnNo names a DecimalColumnVector.
        final DecimalColumnVector inputColVector = (DecimalColumnVector) batch.columns[columnNo];
        final LongColumnVector outputColVector = (LongColumnVector) batch.columns[outputColumnNo];

        final boolean[] inputIsNull = inputColVector.isNull;
        final boolean[] outputIsNull = outputColVector.isNull;

        // carefully handle NULLs..
        outputColVector.noNulls = inputColVector.noNulls;
        
        final BigDecimal[] vector = inputColVector.vector;

        outputColVector.isRepeating = inputColVector.isRepeating;
        if (inputColVector.isRepeating)
        {
            // For a repeating input only slot 0 is computed, and the output was marked repeating
            // above, so that slot stands for every row.
            DecimalUtil.sign(0, vector[0], outputColVector);
            outputIsNull[0] = inputIsNull[0];
        }
        else if (inputColVector.noNulls)
        {
            // In the no-null case only values are written; the output's null flags stay as they
            // were, because noNulls was already copied as true.
            if (batch.selectedInUse)
            {
                for(int j = 0; j != n; j++)
                {
                    int i = selected[j];
                    DecimalUtil.sign(i, vector[i], outputColVector);
                }
            }
            else
            {
                for(int i = 0; i != n; i++)
                {
                    DecimalUtil.sign(i, vector[i], outputColVector);
                }
            }
        }
        else
        {
            if (batch.selectedInUse)
            {
                // j counts positions in selected while i is the row index; for selected {1, 4}
                // with n = 2, rows 1 and 4 are updated.
                for (int j = 0; j != n; j++)
                {
                    int i = selected[j];
                    DecimalUtil.sign(i, vector[i], outputColVector);
                    outputIsNull[i] = inputIsNull[i];
                }
            }
            else
            {
                for (int i = 0; i != n; i++)
                {
                    // Null rows are passed to the helper as well; the null flags copied next mark
                    // those results as null.
                    DecimalUtil.sign(i, vector[i], outputColVector);
                }
                // A single copy of the first n flags replaces per-row assignments.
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
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode)
    {
        // Integer.valueOf throws NumberFormatException when an attribute is missing or not a whole
        // number.
        columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
        super.capture(env, inputNode);
    }
}

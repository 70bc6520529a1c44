/*
 * Compares two long columns of a row batch row by row, writing 1 to an output long column where
 * the values differ and 0 where they are equal. evaluate takes the column vectors from the batch,
 * derives the output's repeating flag, lets NullUtil.propagateNulls set the output null flags, and
 * then picks one loop according to which inputs repeat and whether a selection vector is in use.
 * The three column indexes come either from the constructor or from capture, which reads the same
 * attribute names that dumpExtraInfo writes.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.NullUtil;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

/**
 * Vectorized instruction to check two LongColumnVectors for not equals
 */
public class XVectorLongColumnNotEqualsLongColumn extends XVectorExpression
{
    private static final long serialVersionUID = 1L;
    /**
     * Index into batch.columns of the left operand; colNum2 is the right operand and
     * outputColumnNo the result column, which getColumnNo also reports.
     */
    private int colNum1;
    private int colNum2;
    private int outputColumnNo;

    /**
     * Constructor used to keep these optimized per column operators stateless
     * @param inColNum1
     * @param inColNum2
     * @param inOutputColumnNo
     */
    public XVectorLongColumnNotEqualsLongColumn(int inColNum1, int inColNum2, int inOutputColumnNo)
    {
        colNum1 = inColNum1;
        colNum2 = inColNum2;
        outputColumnNo = inOutputColumnNo;
    }

    // Empty constructor so that XVectorLongColumnNotEqualsLongColumn can be dynamically instantiated for capture.
    public XVectorLongColumnNotEqualsLongColumn()
    {
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException
    {
        super.evaluate(context, batch);
        int n = batch.size;
        // An empty batch returns before any column is read, so the output vector and its flags
        // keep whatever they held before.
        if (n == 0)
        {
            return;
        }
        // When batch.selectedInUse is true, the first n entries of selected are the row indexes to
        // process; otherwise rows 0 to n-1 are processed in order.
        int[] selected = batch.selected;
        // The casts need LongColumnVector instances at all three indexes; any other vector type
        // throws ClassCastException here.
        LongColumnVector inputColumnVector1 = (LongColumnVector) batch.columns[colNum1];
        LongColumnVector inputColumnVector2 = (LongColumnVector) batch.columns[colNum2];
        LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[outputColumnNo];

        long[] vector1 = inputColumnVector1.vector;
        long[] vector2 = inputColumnVector2.vector;
        long[] outputVector = outputColumnVector.vector;

        // output repeats when both inputs repeat or either input is a repeating null
        outputColumnVector.isRepeating = inputColumnVector1.isRepeating && inputColumnVector2.isRepeating
                || inputColumnVector1.isRepeating && !inputColumnVector1.noNulls && inputColumnVector1.isNull[0]
                || inputColumnVector2.isRepeating && !inputColumnVector2.noNulls && inputColumnVector2.isNull[0];

        // handle the null generation at the vector level from a null scalar,
        // which can occur in the case of non-filter predicates.
        NullUtil.propagateNulls(inputColumnVector1, inputColumnVector2, outputColumnVector, selected, n,
                batch.selectedInUse);

        // Both sides hold a single value in slot 0, so only slot 0 of the output is written; for
        // example 5 and 7 give 1, and 4 and 4 give 0.
        if (inputColumnVector1.isRepeating && inputColumnVector2.isRepeating)
        {
            if (vector1[0] != vector2[0])
            {
                outputVector[0] = 1; //pass
            }
            else
            {
                outputVector[0] = 0; //fail
            }
        }
        else if (inputColumnVector1.isRepeating)
        {
            // Only the left side repeats, so its slot 0 is compared with every processed right
            // value; for example a repeating 3 against {3, 4} gives {0, 1}.
            if (batch.selectedInUse)
            {
                for (int j = 0; j != n; j++)
                {
                    int i = selected[j];
                    if (vector1[0] != vector2[i])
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
                for (int i = 0; i != n; i++)
                {
                    if (vector1[0] != vector2[i])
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
        else if (inputColumnVector2.isRepeating)
        {
            // Only the right side repeats, so each processed left value is compared with slot 0 of
            // the right vector.
            if (batch.selectedInUse)
            {
                int newSize = 0;
                for (int j = 0; j != n; j++)
                {
                    int i = selected[j];
                    if (vector1[i] != vector2[0])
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
                for (int i = 0; i != n; i++)
                {
                    if (vector1[i] != vector2[0])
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
        else if (batch.selectedInUse)
        {
            // Neither side repeats, so values are compared at the same row index; rows marked null
            // by propagateNulls still get a 0 or 1, and the null flag is what marks them.
            for (int j = 0; j != n; j++)
            {
                int i = selected[j];
                if (vector1[i] != vector2[i])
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
            for (int i = 0; i != n; i++)
            {
                if (vector1[i] != vector2[i])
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

    @Override
    public int getColumnNo()
    {
        return outputColumnNo;
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
    {
        // These attribute names must match the ones capture reads, or a captured expression would
        // not restore its columns.
        trace.attribute("leftColumnNo", colNum1);
        trace.attribute("rightColumnNo", colNum2);
        trace.attribute("outputColumnNo", outputColumnNo);
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode)
    {
        // A missing attribute passes null to Integer.valueOf, which throws NumberFormatException;
        // the fields are set before super.capture runs.
        colNum1 = Integer.valueOf(inputNode.attributeValue("leftColumnNo"));
        colNum2 = Integer.valueOf(inputNode.attributeValue("rightColumnNo"));
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
        super.capture(env, inputNode);
    }
}

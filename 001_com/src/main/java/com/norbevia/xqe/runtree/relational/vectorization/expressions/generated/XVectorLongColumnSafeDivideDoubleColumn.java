/*
 * Divides a long column by a double column row by row into a double output column, making a row
 * null where either input is null or the divisor is zero, instead of producing an infinite or NaN
 * result. evaluate first gives the output a format built from the two input formats if it has
 * none, derives the repeating flag, lets NullUtil.propagateNulls set the null flags, and then
 * takes the first matching case: a repeating zero or null divisor, a repeating null dividend, both
 * inputs repeating, both free of nulls, or general loops that check every row. capture needs a
 * dataType attribute, which dumpExtraInfo writes.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.NullUtil;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

/**
 * Vectorized instruction to compute LongColumnVector / DoubleColumn
 */
public class XVectorLongColumnSafeDivideDoubleColumn extends XVectorExpression
{
    private static final long serialVersionUID = 1L;
    /**
     * Index of the long dividend column; colNum2 is the double divisor column and outputColumnNo
     * the double result column.
     */
    private int colNum1;
    private int colNum2;
    private int outputColumnNo;

    // Empty constructor so that XVectorLongColumnSafeDivideDoubleColumn can be dynamically instantiated for capture.
    public XVectorLongColumnSafeDivideDoubleColumn()
    {
        super();
    }

    /**
     * Constructor used to keep these optimized per column operators stateless
     * @param inColNum1
     * @param inColNum2
     * @param inOutputColumnNo
     */
    public XVectorLongColumnSafeDivideDoubleColumn(int inColNum1, int inColNum2, int inOutputColumnNo)
    {
        colNum1 = inColNum1;
        colNum2 = inColNum2;
        outputColumnNo = inOutputColumnNo;
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException
    {
        super.evaluate(context, batch);
        int n = batch.size;
        if (n == 0)
        {
            return;
        }
        LongColumnVector inputColumnVector1 = (LongColumnVector) batch.columns[colNum1];
        DoubleColumnVector inputColumnVector2 = (DoubleColumnVector) batch.columns[colNum2];
        DoubleColumnVector outputColumnVector = (DoubleColumnVector) batch.columns[outputColumnNo];
        // The format is set only while still invalid, so it is derived once from the input formats
        // and kept for later batches.
        if (outputColumnVector.getFormatId() == FormatId.INVALID_FORMAT_FID)
        {
            outputColumnVector.setFormatID("Divide", inputColumnVector1.getFormatId(), inputColumnVector2.getFormatId());
        }

        int[] selected = batch.selected;

        long[] vector1 = inputColumnVector1.vector;
        double[] vector2 = inputColumnVector2.vector;
        double[] outputVector = outputColumnVector.vector;

        // output repeats when both inputs repeat or either input is a repeating null
        outputColumnVector.isRepeating = inputColumnVector1.isRepeating && inputColumnVector2.isRepeating
                || inputColumnVector1.isRepeating && !inputColumnVector1.noNulls && inputColumnVector1.isNull[0]
                || inputColumnVector2.isRepeating && !inputColumnVector2.noNulls && inputColumnVector2.isNull[0];

        // handle the null generation at the vector level from a null scalar,
        // which can occur in the case of non-filter predicates.
        NullUtil.propagateNulls(inputColumnVector1, inputColumnVector2, outputColumnVector, selected, n,
                batch.selectedInUse);
        // A repeating divisor that is 0.0 (or -0.0, which compares equal) or null makes every row
        // null, so the output collapses to a single repeating null.
        if (inputColumnVector2.isRepeating && (vector2[0] == 0.0 || inputColumnVector2.isNull[0]))
        {
            outputColumnVector.noNulls = false;
            outputColumnVector.isRepeating = true;
            outputColumnVector.isNull[0] = true;
        }
        else if (inputColumnVector1.isRepeating && inputColumnVector1.isNull[0])
        {
            outputColumnVector.noNulls = false;
            outputColumnVector.isRepeating = true;
            outputColumnVector.isNull[0] = true;
        }
        else if (inputColumnVector1.isRepeating && inputColumnVector2.isRepeating)
        {
            // Both inputs repeat and the earlier cases ruled out nulls and a zero divisor, so one
            // division fills slot 0; for example 10 / 4.0 gives 2.5 after the long is widened to
            // double.
            outputVector[0] = vector1[0] / vector2[0];
        }
        else if (inputColumnVector1.noNulls && inputColumnVector2.noNulls)
        {
            // A repeating divisor here is known to be non-zero by the first case, so these loops
            // divide without a zero check.
            if (inputColumnVector2.isRepeating)
            {
                if (batch.selectedInUse)
                {
                    for (int j = 0; j != n; j++)
                    {
                        int i = selected[j];
                        outputVector[i] = vector1[i] / vector2[0];
                    }
                }
                else
                {
                    for (int i = 0; i != n; i++)
                    {
                        outputVector[i] = vector1[i] / vector2[0];
                    }
                }
            }
            else
            {
                // The divisor varies by row, so zero divisors are found per row and made null; the
                // dividend may still repeat, hence the slot 0 lookup, so a repeating 6 over {2.0,
                // 0.0} gives {3.0, null}.
                if (batch.selectedInUse)
                {
                    for (int j = 0; j != n; j++)
                    {
                        int i = selected[j];
                        double denominator = vector2[i];
                        if (denominator == 0)
                        {
                            outputColumnVector.noNulls = false;
                            outputColumnVector.isNull[i] = true;
                        }
                        else
                        {
                            outputVector[i] = vector1[inputColumnVector1.isRepeating ? 0 : i] / denominator;
                        }
                    }
                }
                else
                {
                    for (int i = 0; i != n; i++)
                    {
                        double denominator = vector2[i];
                        if (denominator == 0)
                        {
                            outputColumnVector.noNulls = false;
                            outputColumnVector.isNull[i] = true;
                        }
                        else
                        {
                            outputVector[i] = vector1[inputColumnVector1.isRepeating ? 0 : i] / denominator;
                        }
                    }
                }
            }
        }
        else if (batch.selectedInUse)
        {
            // At least one input has nulls, so each row checks both null flags and the divisor,
            // reading slot 0 of any repeating input; a failing row is made null.
            for (int j = 0; j != n; j++)
            {
                int i = selected[j];
                double denominator = vector2[inputColumnVector2.isRepeating ? 0 : i];
                if (inputColumnVector1.isNull[inputColumnVector1.isRepeating ? 0 : i] == false
                        && inputColumnVector2.isNull[inputColumnVector2.isRepeating ? 0 : i] == false
                        && denominator != 0.0d)
                {
                    outputVector[i] = vector1[inputColumnVector1.isRepeating ? 0 : i] / denominator;
                }
                else
                {
                    outputColumnVector.noNulls = false;
                    outputColumnVector.isNull[i] = true;
                }
            }
        }
        else
        {
            for (int i = 0; i != n; i++)
            {
                double denominator = vector2[inputColumnVector2.isRepeating ? 0 : i];
                if (inputColumnVector1.isNull[inputColumnVector1.isRepeating ? 0 : i] == false
                        && inputColumnVector2.isNull[inputColumnVector2.isRepeating ? 0 : i] == false
                        && denominator != 0.0d)
                {
                    outputVector[i] = vector1[inputColumnVector1.isRepeating ? 0 : i] / denominator;
                }
                else
                {
                    outputColumnVector.noNulls = false;
                    outputColumnVector.isNull[i] = true;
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
        trace.attribute("leftColumnNo", colNum1);
        trace.attribute("rightColumnNo", colNum2);
        trace.attribute("outputColumnNo", outputColumnNo);
        // dataType must already be set here, since toString is called on it; capture reads this
        // attribute back.
        trace.attribute("dataType", dataType.toString());
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode)
    {
        colNum1 = Integer.valueOf(inputNode.attributeValue("leftColumnNo"));
        colNum2 = Integer.valueOf(inputNode.attributeValue("rightColumnNo"));
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
        // dom4j's attribute returns null for a missing attribute, so an element without dataType
        // throws NullPointerException here.
        setDataType(DataTypeFactory.getType(inputNode.attribute("dataType").getValue()));
        super.capture(env, inputNode);
    }
}

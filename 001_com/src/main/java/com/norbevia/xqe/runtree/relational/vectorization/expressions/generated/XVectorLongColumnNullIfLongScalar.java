/*
 * Computes a NULLIF of a long column against a long value: each processed row's value is copied to
 * the output long column, and the row is marked null where the input is null or its value equals
 * the scalar exactly. The three paths are a repeating input, an input without nulls and an input
 * with nulls, each with a selected and an unselected loop. The repeating flag follows the input,
 * while noNulls is recomputed from the output null flags at the end.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.ArrayUtil;

import org.dom4j.Element;

/**
 * Vectorized instruction to null out LongColumnVector values equal to a scalar
 */
public class XVectorLongColumnNullIfLongScalar extends XVectorExpression
{
    private static final long serialVersionUID = 1L;
    private int columnNo;
    private int outputColumnNo;
    /**
     * The comparison value, matched exactly against each long with no widening.
     */
    private long value;

    public XVectorLongColumnNullIfLongScalar()
    {
        super();
    }

    /**
     * Constructor used to keep these optimized per column operators stateless
     * @param inColumnNo
     * @param inValue
     * @param inOutputColumnNo
     */
    public XVectorLongColumnNullIfLongScalar(int inColumnNo, long inValue, int inOutputColumnNo)
    {
        columnNo = inColumnNo;
        value = inValue;
        outputColumnNo = inOutputColumnNo;
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException
    {
        super.evaluate(context, batch);
        final int n = batch.size;
        if (n == 0)
        {
            return;
        }

        LongColumnVector inputColumnVector = (LongColumnVector) batch.columns[columnNo];
        LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[outputColumnNo];

        int[] selected = batch.selected;

        boolean[] inputIsNull = inputColumnVector.isNull;
        boolean[] outputIsNull = outputColumnVector.isNull;
        long[] vector1 = inputColumnVector.vector;
        long[] vector2 = outputColumnVector.vector;

        outputColumnVector.isRepeating = inputColumnVector.isRepeating;
        if (inputColumnVector.isRepeating)
        {
            // For a repeating input only slot 0 is handled; for example 7 against a value of 7
            // gives a null output, while 8 stays non-null.
            outputIsNull[0] = inputIsNull[0] || isEqual(vector1[0], value);
            // The value is copied even where the row becomes null, so the output vector always
            // mirrors the input values.
            vector2[0] = vector1[0];
        }
        else if (inputColumnVector.noNulls)
        {
            if (batch.selectedInUse)
            {
                for (int j = 0; j != n; j++)
                {
                    int i = selected[j];
                    // With no input nulls, the output flag is only the equality result; for
                    // example a value of 0 nulls every row holding 0.
                    outputIsNull[i] = isEqual(vector1[i], value);
                    vector2[i] = vector1[i];
                }
            }
            else
            {
                for (int i = 0; i != n; i++)
                {
                    outputIsNull[i] = isEqual(vector1[i], value);
                    vector2[i] = vector1[i];
                }
            }
        }
        else
        { // Carefully handle NULLs..
            if (batch.selectedInUse)
            {
                for (int j = 0; j != n; j++)
                {
                    int i = selected[j];
                    // An input null stays null, and a non-null row becomes null when it equals the
                    // value.
                    outputIsNull[i] = inputIsNull[i] || isEqual(vector1[i], value);
                    vector2[i] = vector1[i];
                }
            }
            else
            {
                for (int i = 0; i != n; i++)
                {
                    outputIsNull[i] = inputIsNull[i] || isEqual(vector1[i], value);
                    vector2[i] = vector1[i];
                }
            }
        }
        // Computed after the loops, since the equality test can add nulls that the input's noNulls
        // flag does not reflect.
        outputColumnVector.noNulls = !ArrayUtil.contains(outputIsNull, true);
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
        trace.attribute("value", String.valueOf(value));
        trace.attribute("outputColumnNo", outputColumnNo);
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode)
    {
        columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
        // Long.valueOf needs an integer string; a missing or fractional value attribute throws
        // NumberFormatException.
        value = Long.valueOf(inputNode.attributeValue("value"));
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
        String dataType = inputNode.attributeValue("dataType");
        if (dataType != null)
        {
            setDataType(DataTypeFactory.getType(dataType));
        }
        super.capture(env, inputNode);
    }

    /**
     * Plain long equality, so any long, including Long.MIN_VALUE and Long.MAX_VALUE, compares
     * exactly.
     */
    private boolean isEqual(long parm1, long parm2)
    {

        if (parm1 == parm2)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
}

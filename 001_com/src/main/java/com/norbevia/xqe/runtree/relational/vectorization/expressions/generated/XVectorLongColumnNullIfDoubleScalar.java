/*
 * Computes a NULLIF of a long column against a double value: each processed row's value is copied
 * to the output long column, and the row is marked null where the input is null or its value
 * equals the scalar. isEqual compares by widening the long to double. The repeating flag is taken
 * from the input, while noNulls is derived from the output null flags after they are written,
 * since the equality test can add nulls the input did not have.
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
public class XVectorLongColumnNullIfDoubleScalar extends XVectorExpression
{
    private static final long serialVersionUID = 1L;
    private int columnNo;
    private int outputColumnNo;
    /**
     * The comparison value; as a double it may hold fractions, which can never equal a long, so a
     * value of 2.5 nulls no row.
     */
    private double value;

    public XVectorLongColumnNullIfDoubleScalar()
    {
        super();
    }

    /**
     * Constructor used to keep these optimized per column operators stateless
     * @param inColumnNo
     * @param inValue
     * @param inOutputColumnNo
     */
    public XVectorLongColumnNullIfDoubleScalar(int inColumnNo, double inValue, int inOutputColumnNo)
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
            // For a repeating input only slot 0 is handled; for example an input of 4 against a
            // value of 4.0 gives a null output.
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
                    // The input has no nulls, so the output null flag is the equality result
                    // alone.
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
        { // Carefully handle NULLs...
            if (batch.selectedInUse)
            {
                for (int j = 0; j != n; j++)
                {
                    int i = selected[j];
                    // A row is null in the output if it was null in the input or equals the value;
                    // for example with a value of 3.0 the rows {3, null, 5} become {null, null,
                    // 5}.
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
        // Computed only after all flags are written, because the equality test can turn non-null
        // input rows into nulls.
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
        // Double.valueOf parses the value attribute; the fields and dataType are set before
        // super.capture runs.
        value = Double.valueOf(inputNode.attributeValue("value"));
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
        String dataType = inputNode.attributeValue("dataType");
        if (dataType != null)
        {
            setDataType(DataTypeFactory.getType(dataType));
        }
        super.capture(env, inputNode);
    }

    /**
     * The long is widened to double before ==, so longs beyond 2^53 may round; for example
     * 9007199254740993 equals 9007199254740992.0. A NaN value never matches.
     */
    private boolean isEqual(long parm1, double parm2)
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

package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

/**
 * Keeps the rows whose long value equals a double scalar. Each long is widened to double for the
 * comparison, so longs beyond 2^53 can match a nearby double. A fractional scalar such as 2.5
 * matches no row. Null rows never pass.
 */
public class XVectorFilterLongColumnEqualsDoubleScalar extends XVectorExpression
{
    private static final long serialVersionUID = 1L;
    private int columnNo;
    /**
     * Stored as a double, so the constructor keeps any fraction from inValue instead of truncating
     * it.
     */
    private double value;

    public XVectorFilterLongColumnEqualsDoubleScalar(int inColumnNo, Number inValue)
    {
        this.columnNo = inColumnNo;
        // Throws a NullPointerException if inValue is null.
        this.value = inValue.doubleValue();
    }

    public XVectorFilterLongColumnEqualsDoubleScalar()
    {
        //Default constructor, fields are set by capture
    }

    public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException
    {
        super.evaluate(context, batch);

        int n =batch.size;

        if (n == 0) 
        {
            // nothing to do
            return;
        }

        LongColumnVector inputColVector = (LongColumnVector) batch.columns[this.columnNo];
        int[] selected = batch.selected;
        boolean[] isNull = inputColVector.isNull;
        long[] vector = inputColVector.vector;
        if (inputColVector.noNulls)
        {
            // no nulls in data
            if (inputColVector.isRepeating)
            {
                // all values in input vector are equal
                if (vector[0] != value)
                {
                    batch.size = 0;
                }
            }
            else if (batch.selectedInUse)
            {
                // no nulls, not repeating, selection was used before
                int newSize = 0;
                for (int j = 0; j < n; j++)
                {
                    // Compacting in place is safe because the write index trails the read index j.
                    int i = selected[j];
                    if(vector[i] == value)
                    {
                        selected[newSize++] = i;
                    }
                }
                // The batch stays unchanged when every selected row matched.
                if (newSize < n) {
                    batch.size = newSize;
                    batch.selectedInUse = true;
                }
            } 
            else 
            {
                // no nulls, not repeating, selection was not used before
                int newSize = 0;
                for (int i = 0; i < n; i++) 
                {
                    // For a dense batch, matching rows become an explicit selection. For example,
                    // with value 7.0 and vector [7,3,7], selected starts [0,2] and size becomes 2.
                    if (vector[i] == value) 
                    {
                        selected[newSize++] = i;
                    }
                }
                if (newSize < n) 
                {
                    batch.size = newSize;
                    batch.selectedInUse = true;
                }
            }
        } 
        else 
        {
            // there are nulls in data
            // only difference from case above is this: handle null in each case
            if (inputColVector.isRepeating) 
            {
                // A null in the repeated slot means the whole batch is null, and null never equals
                // the scalar.
                if (!isNull[0])
                {
                    // all values are equal, first one is not null
                    if (vector[0] != value) 
                    {
                        batch.size = 0;
                    }
                } 
                else 
                {
                    // all values are equal and are null
                    batch.size = 0;
                }
            } 
            else if (batch.selectedInUse)
            {
                // not all values are equal, there are nulls in data
                // selection was used before
                int newSize = 0;
                for (int j = 0; j < n; j++)
                {
                    int i = selected[j];
                    // Null rows are rejected before their vector slot is compared.
                    if (!isNull[i] && vector[i] == value)
                    {
                        selected[newSize++] = i;
                    }
                }
                if (newSize < n) 
                {
                    batch.size = newSize;
                    batch.selectedInUse = true;
                }
            } 
            else 
            {
                // not all values are equal, there are nulls in data
                // selection was not used before
                int newSize = 0;
                for (int i = 0; i < n; i++) 
                {
                    if (!isNull[i] && vector[i] == value) 
                    {
                        selected[newSize++] = i;
                    }
                }
                if (newSize < n) 
                {
                    batch.size = newSize;
                    batch.selectedInUse = true;
                }
            }
        }
    }

    public int getColumnNo()
    {
        return this.columnNo;
    }

    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
    {
        //Dump the value as a string.
        trace.attribute("columnNo", this.columnNo);
        trace.attribute("value", String.valueOf(this.value));
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode)
    {
        super.capture(env, inputNode);
        this.columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
        // Both attributes must be present and parse as numbers. A missing or malformed one throws
        // a NumberFormatException.
        this.value = Double.valueOf(inputNode.attributeValue("value"));
    }
}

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
 * Keeps the rows whose long value exactly equals a long scalar. Null rows never pass. The selected
 * array and batch size are rewritten in place.
 */
public class XVectorFilterLongColumnEqualsLongScalar extends XVectorExpression
{
    private static final long serialVersionUID = 1L;
    private int columnNo;
    private long value;

    public XVectorFilterLongColumnEqualsLongScalar(int inColumnNo, Number inValue)
    {
        this.columnNo = inColumnNo;
        // longValue() truncates a fractional Number, so 2.9 becomes 2. A null inValue throws a
        // NullPointerException.
        this.value = inValue.longValue();
    }

    public XVectorFilterLongColumnEqualsLongScalar()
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
                    // newSize never passes j, so writing into selected does not clobber an entry
                    // that has not been read yet.
                    int i = selected[j];
                    if(vector[i] == value)
                    {
                        selected[newSize++] = i;
                    }
                }
                // When nothing was removed, the batch keeps its prior selection state.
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
                    // Survivors of a dense batch are written as indices. For example, with value 5
                    // and vector [5,5,1,5], selected starts [0,1,3] and size becomes 3.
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
                // A repeating null covers every row and fails the equality.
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
                    // The short-circuit isNull check keeps null rows out before the compare.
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
        // Long.valueOf rejects a non-integer text such as "2.5" with a NumberFormatException. A
        // missing attribute fails the same way.
        this.value = Long.valueOf(inputNode.attributeValue("value"));
    }
}

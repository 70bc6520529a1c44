/*
 * Keeps only the rows of a vectorized batch whose timestamp in one column compares equal to a
 * constant UnixTimestamp, using compareTo == 0 rather than equals. The constructor sets the column
 * index and the constant, and capture reads only the column index from a plan element. evaluate
 * chooses among six paths by null presence, a repeating column and an active selection array. Each
 * path narrows batch.selected and batch.size in place, and null rows are removed.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

/**
 * This class is used to filter the rows where the timestamp column equals the constant value.
 * The constructor takes the column number and the constant value.
 */
public class XVectorFilterTimestampColumnEqualsTimestampScalar extends XVectorExpression
{
    private static final long serialVersionUID = 1L;

    private int columnNo;
    /**
     * Set only by the constructor; capture does not read it.
     */
    private TimestampColumnVector.UnixTimestamp value;

    /**
     * Stores the column index and the constant timestamp without checking either.
     */
    public XVectorFilterTimestampColumnEqualsTimestampScalar(int inColNum,
                                           TimestampColumnVector.UnixTimestamp inValue)
    {
        columnNo = inColNum;
        value = inValue;
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException
    {
        super.evaluate(context, batch);
        
        int n = batch.size;
        // An empty batch returns before any cast or comparison.
        if (n == 0)
        {
            return;
        }
        int[] selected = batch.selected;
        // The column at columnNo must be a TimestampColumnVector; otherwise the cast throws
        // ClassCastException.
        TimestampColumnVector inputColVector = (TimestampColumnVector)batch.columns[columnNo];
        TimestampColumnVector.UnixTimestamp[] vector = inputColVector.vector;
        boolean[] isNull = inputColVector.isNull;

        if (inputColVector.noNulls)
        {
            if (inputColVector.isRepeating)
            {
                // One comparison covers the whole batch: a repeated value that differs from value
                // empties the batch, and a matching one leaves it untouched.
                if (vector[0].compareTo(value) != 0)
                {
                    batch.size = 0;
                }
            }
            else if (batch.selectedInUse)
            {
                int newSize = 0;
                // The existing selection is filtered in place. With selected {3, 8, 9}, where only
                // row 8 matches, the result is {8} with newSize 1.
                for (int j = 0; j < n; j++) {
                    int i = selected[j];
                    if (vector[i].compareTo(value) == 0)
                    {
                        selected[newSize++] = i;
                    }
                }
                // When every selected row matches, size and selection are left exactly as they
                // were.
                if (newSize < n) {
                    batch.size = newSize;
                    batch.selectedInUse = true;
                }
            }
            else
            {
                int newSize = 0;
                // Without a selection, row indexes 0..n-1 are tested; selectedInUse becomes true
                // only if at least one row did not match.
                for (int i = 0; i < n; i++)
                {
                    if (vector[i].compareTo(value) == 0)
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
        { // there are NULLS in the inputColVector
            if (inputColVector.isRepeating)
            {
                // A null repeated value is treated as not equal, so the batch is cleared.
                if (!isNull[0])
                {
                    if (vector[0].compareTo(value) != 0)
                    {
                        batch.size = 0;
                    }
                } else
                {
                    batch.size = 0;
                }
            } else if (batch.selectedInUse)
            {
                int newSize = 0;
                for (int j = 0; j < n; j++)
                {
                    int i = selected[j];
                    // The null test comes before compareTo, so null rows are never compared and
                    // always drop out.
                    if (!isNull[i])
                    {
                        if (vector[i].compareTo(value) == 0)
                        {
                            selected[newSize++] = i;
                        }
                    }
                }
                if (newSize < n)
                {
                    batch.size = newSize;
                    batch.selectedInUse = true;
                }
            } else
            {
                int newSize = 0;
                // Same as the unselected no-nulls loop, with null rows left out of selected.
                for (int i = 0; i < n; i++)
                {
                    if (!isNull[i])
                    {
                        if (vector[i].compareTo(value) == 0)
                        {
                            selected[newSize++] = i;
                        }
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

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
    {
        trace.attribute("columnNo", columnNo);
        // String.valueOf writes "null" if no constant was set.
        trace.attribute("value", String.valueOf(value));
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode)
    {
        super.capture(env, inputNode);
        // Integer.valueOf throws NumberFormatException when the columnNo attribute is absent or
        // not numeric.
        this.columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
    }
}

/*
 * Keeps only the rows of a vectorized batch whose timestamp in one column is at or after a
 * constant UnixTimestamp, judged by compareTo >= 0. The column index and constant come from the
 * constructor; capture reads only the column index from a plan element. evaluate picks one of six
 * paths by null presence, a repeating column and an active selection array. Each path compacts
 * batch.selected and lowers batch.size, and rows whose value is null are removed.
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
 * This class is used to filter the rows satisfying constant <= column.
 * The constructor takes the column number and the constant value.
 */
public class XVectorFilterTimestampColumnGreaterThanOrEqualsTimestampScalar extends XVectorExpression
{
    private static final long serialVersionUID = 1L;
    private int columnNo;
    /**
     * Set only by the constructor; capture leaves it as it was.
     */
    private TimestampColumnVector.UnixTimestamp value;

    /**
     * Records the column index and the lower bound, which is inclusive.
     */
    public XVectorFilterTimestampColumnGreaterThanOrEqualsTimestampScalar(int inColNum,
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
        // An empty batch returns before the column is cast or compared.
        if (n == 0)
        {
            return;
        }

        int[] selected = batch.selected;
        // A column that is not a TimestampColumnVector makes this cast throw ClassCastException.
        TimestampColumnVector inputColVector = (TimestampColumnVector)batch.columns[columnNo];
        TimestampColumnVector.UnixTimestamp[] vector = inputColVector.vector;
        boolean[] isNull = inputColVector.isNull;

        if (inputColVector.noNulls)
        {
            if (inputColVector.isRepeating)
            {
                // The repeated value decides for every row. If it is earlier than value, compareTo
                // is negative and the batch is cleared; if it is equal or later, the batch is
                // unchanged.
                if (vector[0].compareTo(value) < 0)
                {
                    batch.size = 0;
                }
            }
            else if (batch.selectedInUse)
            {
                int newSize = 0;
                // Rows are compacted within the current selection; since newSize never exceeds j,
                // no unread index is overwritten.
                for (int j = 0; j < n; j++) {
                    int i = selected[j];
                    if (vector[i].compareTo(value) >= 0)
                    {
                        selected[newSize++] = i;
                    }
                }
                // If every selected row is at or after value, size and selection stay as they
                // were.
                if (newSize < n) {
                    batch.size = newSize;
                    batch.selectedInUse = true;
                }
            }
            else
            {
                int newSize = 0;
                // For n = 5 where rows 2, 3 and 4 pass, selected becomes {2, 3, 4}, size 3 and
                // selectedInUse true.
                for (int i = 0; i < n; i++)
                {
                    if (vector[i].compareTo(value) >= 0)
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
        { // there are NULLS in the inputColVector.
            if (inputColVector.isRepeating)
            {
                // A null repeated value cannot satisfy the test, so the batch is emptied.
                if (!isNull[0])
                {
                    if (vector[0].compareTo(value) < 0)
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
                    // Null rows are rejected before compareTo runs, so they never reach the
                    // comparison.
                    if (!isNull[i])
                    {
                        if (vector[i].compareTo(value) >= 0)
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
                // Same as the unselected no-nulls loop, with null rows skipped.
                for (int i = 0; i < n; i++)
                {
                    if (!isNull[i])
                    {
                        if (vector[i].compareTo(value) >= 0)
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
        // String.valueOf yields "null" when no constant was supplied.
        trace.attribute("value", String.valueOf(value));
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode)
    {
        super.capture(env, inputNode);
        // NumberFormatException is thrown if the columnNo attribute is missing or not an integer.
        this.columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
    }
}

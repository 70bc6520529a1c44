/*
 * Applies an inclusive range test to one timestamp column of a vectorized batch: a row stays
 * selected only when leftValue <= x <= rightValue under UnixTimestamp.compareTo, and null rows are
 * dropped. The constructor supplies the column index and both bounds, while capture reads only the
 * column index from a plan element, before calling the base capture. evaluate takes one of six
 * paths by null presence, a repeating column and an active selection array. Each path compacts
 * batch.selected in place and updates batch.size.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

/**
 * This class is used for the a <= x <= b filter VectorExpression.  Since
 * it only operates on one column, a new class is created.  Other filter classes
 * may be able to inherit from it and operate on one column.  Right now, the class
 * implements a standard SQL between.
 */
public class XVectorFilterTimestampColumnBetween extends XVectorExpression
{
    private static final long serialVersionUID = 1L;
    private static final String ATTRIBUTE_COLUMNNO = "columnNo";
    /**
     * Declared alongside columnNo, but capture and dumpExtraInfo use only ATTRIBUTE_COLUMNNO.
     */
    private static final String ATTRIBUTE_LEFTVALUE = "leftValue";
    private static final String ATTRIBUTE_RIGHTVALUE = "rightValue";

    private int columnNo;
    private TimestampColumnVector.UnixTimestamp leftValue;
    private TimestampColumnVector.UnixTimestamp rightValue;

    /**
     * Both bounds are inclusive; no check is made that theLeftValue sorts before theRightValue.
     */
    public XVectorFilterTimestampColumnBetween(int theColumnNo, TimestampColumnVector.UnixTimestamp theLeftValue,
                                               TimestampColumnVector.UnixTimestamp theRightValue)
    {
        this.columnNo = theColumnNo;
        this.leftValue = theLeftValue;
        this.rightValue = theRightValue;
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch)
    {
        super.evaluate(context, batch);

        int n = batch.size;
        // An empty batch returns at once, before the column is cast.
        if (n == 0)
        {
            return;
        }

        int[] selected = batch.selected;
        // The column at columnNo must be a TimestampColumnVector, or this cast throws
        // ClassCastException.
        TimestampColumnVector inputColVector = (TimestampColumnVector)batch.columns[columnNo];
        boolean[] nullPos = inputColVector.isNull;
        TimestampColumnVector.UnixTimestamp[] vector = inputColVector.vector;
        if (inputColVector.noNulls)
        {
            if (inputColVector.isRepeating)
            {
                // With a repeating column, vector[0] stands for every row. For example, with
                // bounds of noon and 1 pm, a repeated value of 2 pm exceeds rightValue and the
                // batch size becomes 0; a repeated value of 12:30 leaves the batch unchanged.
                if (vector[0].compareTo(leftValue) < 0 || vector[0].compareTo(rightValue) > 0)
                {
                    batch.size = 0;
                }
            }
            else if (batch.selectedInUse)
            {
                int newSize = 0;
                // The selection is compacted in place; newSize never passes j, so each index is
                // read before its slot can be overwritten.
                for (int j = 0; j != n; j++)
                {
                    int i = selected[j];
                    if (vector[i].compareTo(leftValue) >= 0 && vector[i].compareTo(rightValue) <= 0)
                    {
                        selected[newSize++] = i;
                    }
                }
                // The size is set to the count of passing rows; selectedInUse was already true on
                // this path, so it is left alone.
                batch.size = newSize;
            }
            else
            {
                int newSize = 0;
                // For rows 0..n-1 with only rows 0 and 2 inside the range, selected becomes {0,
                // 2}, size 2 and selectedInUse true.
                for (int i = 0; i != n; i++)
                {
                    if (vector[i].compareTo(leftValue) >= 0 && vector[i].compareTo(rightValue) <= 0)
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
            if (inputColVector.isRepeating)
            {
                // A null repeated value never lies within the range, so the batch is emptied in
                // that case too.
                if (!nullPos[0])
                {
                    if (vector[0].compareTo(leftValue) < 0 || vector[0].compareTo(rightValue) > 0)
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
                for (int j = 0; j != n; j++)
                {
                    int i = selected[j];
                    // Null rows are skipped before compareTo is called, so their vector entries
                    // are never read.
                    if (!nullPos[i])
                    {
                        if (vector[i].compareTo(leftValue) >= 0 && vector[i].compareTo(rightValue) <= 0)
                        {
                            selected[newSize++] = i;
                        }
                    }
                }
                batch.size = newSize;
            } else
            {
                int newSize = 0;
                // Same as the unselected no-nulls loop, with null rows excluded.
                for (int i = 0; i != n; i++)
                {
                    if (!nullPos[i])
                    {
                        if (vector[i].compareTo(leftValue) >= 0 && vector[i].compareTo(rightValue) <= 0)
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
        // Only the column index is written to the trace.
        trace.attribute(ATTRIBUTE_COLUMNNO, columnNo);
    }

    @Override
    public void capture(PlanningEnvironment env, Element ele)
    {
        // Integer.valueOf throws NumberFormatException if the attribute is missing or not numeric;
        // the bounds are not read here.
        this.columnNo = Integer.valueOf(ele.attributeValue(ATTRIBUTE_COLUMNNO));
        super.capture(env, ele);
    }
}

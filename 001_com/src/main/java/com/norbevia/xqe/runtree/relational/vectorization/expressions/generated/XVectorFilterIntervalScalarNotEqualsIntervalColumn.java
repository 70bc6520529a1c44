/*
 * Removes from a row batch, in place, every row whose interval in one column compares equal to the
 * fixed interval, along with every null row. evaluate takes one of six paths set by the column's
 * noNulls and isRepeating flags and the batch's selectedInUse flag. Each path either empties the
 * batch, leaves it untouched, or compacts the surviving row numbers into selected and lowers size.
 * capture restores the column number from a plan node, and dumpExtraInfo traces both fields.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.IntervalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorFilterIntervalScalarNotEqualsIntervalColumn extends XVectorExpression
{
    private static final long serialVersionUID = 1L;
    /**
     * Scalar compared to each cell; any nonzero compareTo result lets the row through.
     */
    private IntervalColumnVector.IntervalStruct value;
    /**
     * Index of the interval column in batch.columns; a vector of another type there makes the cast
     * in evaluate throw ClassCastException.
     */
    private int columnNo;

    public XVectorFilterIntervalScalarNotEqualsIntervalColumn(IntervalColumnVector.IntervalStruct inValue, int inColNum)
    {
        this.value = inValue;
        this.columnNo = inColNum;
    }

    public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException
    {
        super.evaluate(context, batch);

        int n = batch.size;
        // An empty batch is returned unchanged, which also keeps vector[0] from being read with no
        // rows present.
        if (n == 0)
        {
            // nothing to do, batch empty
            return;
        }
        int[] selected = batch.selected;
        IntervalColumnVector inputColVector = (IntervalColumnVector) batch.columns[this.columnNo];
        IntervalColumnVector.IntervalStruct[] vector = inputColVector.vector;
        boolean[] isNull = inputColVector.isNull;

        if (inputColVector.noNulls)
        {
            // no nulls in data
            if (inputColVector.isRepeating)
            {
                // all values in input vector are equal
                if (this.value.compareTo(vector[0]) == 0)
                {
                    // Every row holds vector[0], so a scalar equal to it fails all rows and size
                    // becomes zero; a different one leaves the batch as it was.
                    batch.size = 0;
                }
            }
            else if (batch.selectedInUse)
            {
                // no nulls, not repeating, selection was used before
                int newSize = 0;
                // Safe in-place compaction, since newSize is never larger than j. Example:
                // selected [1,2,8], n 3, where only row 2 compares equal, ends as [1,8,...] with
                // size 2.
                for (int j = 0; j < n; j++)
                {
                    int i = selected[j];
                    if(this.value.compareTo(vector[i]) != 0)
                    {
                        selected[newSize++] = i;
                    }
                }
                // If no row matched the scalar, newSize equals n and the batch is left alone.
                if (newSize < n) {
                    batch.size = newSize;
                    batch.selectedInUse = true;
                }
            }
            else
            {
                // no nulls, not repeating, selection was not used before
                int newSize = 0;
                // Rows 0 to n-1 are checked in order, and each surviving row number goes into
                // selected at newSize.
                for (int i = 0; i < n; i++)
                {
                    if (this.value.compareTo(vector[i]) != 0)
                    {
                        selected[newSize++] = i;
                    }
                }
                if (newSize < n)
                {
                    // The selection is switched on only after a real drop; when every row passed,
                    // selectedInUse stays false and rows 0 to n-1 remain the batch.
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
                // The shared entry's null flag is checked before any comparison, and a null there
                // removes every row.
                if (!isNull[0])
                {
                    // all values are equal, first one is not null
                    if (this.value.compareTo(vector[0]) == 0)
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
                    // A null row is dropped even if its stored value differs from the scalar, and
                    // && skips compareTo for it.
                    if (!isNull[i] && this.value.compareTo(vector[i]) != 0)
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
                    if (!isNull[i] && this.value.compareTo(vector[i]) != 0)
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

    public void dumpExtraInfo (XQETrace trace, boolean includeRuntimeSpecifics)
    {
        trace.attribute("columnNo", this.columnNo);
        // String.valueOf gives the text "null" for a null value instead of throwing.
        trace.attribute("value", String.valueOf(this.value));
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode)
    {
        super.capture(env, inputNode);
        // Only the column number is read from the node; Integer.valueOf throws
        // NumberFormatException when "columnNo" is missing or not an integer.
        this.columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
    }
}

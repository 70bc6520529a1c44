/*
 * Keeps, in place, only the batch rows whose interval in one column is at least the fixed
 * interval, so the scalar compares as less than or equal to the cell, and rows flagged null are
 * discarded. evaluate branches on the column's noNulls and isRepeating flags and on the batch's
 * selectedInUse flag. Each branch either clears the batch, leaves it alone, or writes the
 * surviving row numbers to the front of selected and shrinks size. capture reads the column number
 * from a plan node, and dumpExtraInfo sends both fields to a trace.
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

public class XVectorFilterIntervalScalarLessThanOrEqualsIntervalColumn extends XVectorExpression
{
    private static final long serialVersionUID = 1L;
    /**
     * Scalar on the left of each compareTo; a row passes when the result is zero or negative.
     */
    private IntervalColumnVector.IntervalStruct value;
    /**
     * Slot in batch.columns holding the interval column; a different vector type there makes the
     * cast in evaluate throw ClassCastException.
     */
    private int columnNo;

    public XVectorFilterIntervalScalarLessThanOrEqualsIntervalColumn(IntervalColumnVector.IntervalStruct inValue, int inColNum)
    {
        this.value = inValue;
        this.columnNo = inColNum;
    }

    public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException
    {
        super.evaluate(context, batch);

        int n = batch.size;
        // No rows, nothing to test; returning early also keeps vector[0] from being read when the
        // batch is empty.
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
                if (this.value.compareTo(vector[0]) > 0)
                {
                    // Since every row carries vector[0], one test decides them all: a scalar above
                    // it empties the batch, and otherwise the batch stays as it came in.
                    batch.size = 0;
                }
            }
            else if (batch.selectedInUse)
            {
                // no nulls, not repeating, selection was used before
                int newSize = 0;
                // newSize trails j, so writing selected[newSize] never overwrites an entry still
                // to be read. Example: selected [2,4,7], n 3, with compareTo zero or less for rows
                // 2 and 7, ends as [2,7,...] with size 2.
                for (int j = 0; j < n; j++)
                {
                    int i = selected[j];
                    if(this.value.compareTo(vector[i]) <= 0)
                    {
                        selected[newSize++] = i;
                    }
                }
                // With every row passing, newSize equals n and neither size nor the flag changes.
                if (newSize < n) {
                    batch.size = newSize;
                    batch.selectedInUse = true;
                }
            }
            else
            {
                // no nulls, not repeating, selection was not used before
                int newSize = 0;
                // Rows 0 to n-1 are tested in order, and the numbers of those that pass are
                // written into selected from index 0.
                for (int i = 0; i < n; i++)
                {
                    if (this.value.compareTo(vector[i]) <= 0)
                    {
                        selected[newSize++] = i;
                    }
                }
                if (newSize < n)
                {
                    // selectedInUse is set only when at least one row failed; otherwise the batch
                    // keeps covering rows 0 to n-1 and the values just written into selected are
                    // not switched on.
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
                // Testing the null flag before compareTo means a null shared entry is never
                // compared; instead the whole batch is emptied.
                if (!isNull[0])
                {
                    // all values are equal, first one is not null
                    if (this.value.compareTo(vector[0]) > 0)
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
                    // A row flagged null is dropped no matter what its stored value holds, and &&
                    // stops compareTo from running on it.
                    if (!isNull[i] && this.value.compareTo(vector[i]) <= 0)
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
                    if (!isNull[i] && this.value.compareTo(vector[i]) <= 0)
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
        // String.valueOf turns a null value into "null" rather than throwing.
        trace.attribute("value", String.valueOf(this.value));
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode)
    {
        super.capture(env, inputNode);
        // Only the column number is restored here; Integer.valueOf throws NumberFormatException if
        // the "columnNo" attribute is missing or not an integer.
        this.columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
    }
}

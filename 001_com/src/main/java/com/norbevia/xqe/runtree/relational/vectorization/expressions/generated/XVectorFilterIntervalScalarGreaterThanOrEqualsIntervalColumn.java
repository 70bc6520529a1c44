/*
 * Filters a row batch in place, keeping only the rows whose interval in one column the fixed
 * interval compares as greater than or equal to, and dropping null rows. evaluate chooses one of
 * six paths from the column's noNulls and isRepeating flags and the batch's selectedInUse flag. It
 * narrows the batch by lowering size and rewriting the selected index array. capture reads the
 * column number from a plan node, and dumpExtraInfo writes both fields to a trace.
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

public class XVectorFilterIntervalScalarGreaterThanOrEqualsIntervalColumn extends XVectorExpression
{
    private static final long serialVersionUID = 1L;
    /**
     * Left operand of every compareTo in evaluate, so a row passes when this scalar compared to
     * the cell gives zero or more.
     */
    private IntervalColumnVector.IntervalStruct value;
    /**
     * Index into batch.columns; the entry there must be an IntervalColumnVector or the cast in
     * evaluate throws ClassCastException.
     */
    private int columnNo;

    public XVectorFilterIntervalScalarGreaterThanOrEqualsIntervalColumn(IntervalColumnVector.IntervalStruct inValue, int inColNum)
    {
        this.value = inValue;
        this.columnNo = inColNum;
    }

    public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException
    {
        super.evaluate(context, batch);

        int n = batch.size;
        // An empty batch has nothing to narrow, and returning here also keeps the code below from
        // reading vector[0] of an empty column.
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
                if (this.value.compareTo(vector[0]) < 0)
                {
                    // One stored value stands for every row, so a single test decides the whole
                    // batch: when the scalar is smaller, every row fails and size drops to zero;
                    // otherwise the batch is left exactly as it was.
                    batch.size = 0;
                }
            }
            else if (batch.selectedInUse)
            {
                // no nulls, not repeating, selection was used before
                int newSize = 0;
                // Compacts selected in place; newSize never passes j, so each write lands on an
                // entry already read. Example: selected starts [1,3,4,6] with n 4, and compareTo
                // is zero or more only for rows 3 and 6, giving selected [3,6,...] and size 2.
                for (int j = 0; j < n; j++)
                {
                    int i = selected[j];
                    if(this.value.compareTo(vector[i]) >= 0)
                    {
                        selected[newSize++] = i;
                    }
                }
                // When every row passed, newSize equals n and the batch is not touched.
                if (newSize < n) {
                    batch.size = newSize;
                    batch.selectedInUse = true;
                }
            }
            else
            {
                // no nulls, not repeating, selection was not used before
                int newSize = 0;
                // Without a prior selection, rows 0 to n-1 are tested directly and each survivor's
                // row number is written into selected.
                for (int i = 0; i < n; i++)
                {
                    if (this.value.compareTo(vector[i]) >= 0)
                    {
                        selected[newSize++] = i;
                    }
                }
                // If no row failed, selectedInUse stays false, so the batch goes on covering rows
                // 0 to n-1 and the numbers just written into selected are not switched on.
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
                // isNull[0] is checked before compareTo, so a null-flagged entry is never
                // compared; a repeating null fails every row.
                if (!isNull[0])
                {
                    // all values are equal, first one is not null
                    if (this.value.compareTo(vector[0]) < 0)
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
                    // A null row is dropped whatever its stored value, and the && keeps compareTo
                    // from running on it.
                    if (!isNull[i] && this.value.compareTo(vector[i]) >= 0)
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
                    if (!isNull[i] && this.value.compareTo(vector[i]) >= 0)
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
        // String.valueOf writes "null" for a null value instead of throwing.
        trace.attribute("value", String.valueOf(this.value));
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode)
    {
        super.capture(env, inputNode);
        // Only the column number is read from the node; Integer.valueOf throws
        // NumberFormatException when the attribute is absent or not an integer.
        this.columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
    }
}

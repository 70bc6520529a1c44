/*
 * Filters a row batch in place, keeping only rows whose interval value in one column compares
 * unequal to a fixed interval scalar. evaluate picks one of six paths by whether the column may
 * hold nulls, whether it repeats one value, and whether a selection list is already active. It
 * then compacts the passing row indexes into batch.selected and shrinks batch.size. Null rows
 * never pass. dumpExtraInfo reports the column and scalar for tracing, and capture reads the
 * column number from a plan node attribute.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.IntervalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.IntervalColumnVector.IntervalStruct;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorFilterIntervalColumnNotEqualsIntervalScalar extends XVectorExpression
{
    private static final long serialVersionUID = 1L;

    private int columnNo;
    /**
     * A row passes when compareTo against this scalar returns nonzero.
     */
    private IntervalStruct value;

    public XVectorFilterIntervalColumnNotEqualsIntervalScalar(
        int inColNum,
        IntervalStruct inValue
        )
    {
        this.columnNo = inColNum;
        this.value = inValue;
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException
    {
        super.evaluate(context, batch);

        int n = batch.size;
        // An empty batch needs no filtering, and returning here avoids reading element 0 of the
        // vector.
        if (n == 0) {
            return;
        }
        int[] selected = batch.selected;
        IntervalColumnVector inputColVector = (IntervalColumnVector) batch.columns[this.columnNo];
        IntervalStruct[] vector = inputColVector.vector;

        boolean[] isNull = inputColVector.isNull;

        if (inputColVector.noNulls) {
            if (inputColVector.isRepeating) {
                // A repeating column keeps its one value at index 0, so a single comparison
                // decides every row: equal empties the batch, otherwise size and selection stay as
                // they were.
                if (vector[0].compareTo(this.value) == 0) {
                    batch.size = 0;
                }
            } else if (batch.selectedInUse) {
                int newSize = 0;
                for (int j = 0; j < n; j++) {
                    // Compaction is in place: newSize never exceeds j, so each write lands at or
                    // before the slot being read. Example: selected {2,5,7} with only row 5 equal
                    // to the scalar becomes {2,7}, size 2.
                    int i = selected[j];
                    if (vector[i].compareTo(this.value) != 0) {
                        selected[newSize++] = i;
                    }
                }
                // When every row passed, size and selection are left unchanged.
                if (newSize < n) {
                    batch.size = newSize;
                    batch.selectedInUse = true;
                }
            } else {
                // Without an active selection, passing indexes from 0 to n-1 are written into
                // selected. Example: n=4 with row 1 equal to the scalar gives {0,2,3}, size 3, and
                // turns the selection on.
                int newSize = 0;
                for (int i = 0; i < n; i++) {
                    if (vector[i].compareTo(this.value) != 0) {
                        selected[newSize++] = i;
                    }
                }
                if (newSize < n) {
                    batch.size = newSize;
                    batch.selectedInUse = true;
                }
            }
        } else {
            if (inputColVector.isRepeating) {
                if (!isNull[0]) {
                    if (vector[0].compareTo(this.value) == 0) {
                        batch.size = 0;
                    }
                } else {
                    // A null repeated value fails for every row, so the batch empties.
                    batch.size = 0;
                }
            } else if (batch.selectedInUse) {
                int newSize = 0;
                for (int j = 0; j < n; j++) {
                    int i = selected[j];
                    // Null rows are skipped, which removes them from the selection.
                    if (!isNull[i]) {
                        if (vector[i].compareTo(this.value) != 0) {
                            selected[newSize++] = i;
                        }
                    }
                }
                if (newSize < n) {
                    batch.size = newSize;
                    batch.selectedInUse = true;
                }
            } else {
                int newSize = 0;
                for (int i = 0; i < n; i++) {
                    if (!isNull[i]) {
                        if (vector[i].compareTo(this.value) != 0) {
                            selected[newSize++] = i;
                        }
                    }
                }
                if (newSize < n) {
                    batch.size = newSize;
                    batch.selectedInUse = true;
                }
            }
        }
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
    {
        trace.attribute("columnNo", this.columnNo);
        trace.attribute("value", String.valueOf(this.value));
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode)
    {
        super.capture(env, inputNode);

        // A missing or non-numeric columnNo attribute makes Integer.valueOf throw
        // NumberFormatException.
        this.columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
    }
}

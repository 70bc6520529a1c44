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

/**
 * This is a generated class to evaluate a Filter Less Than or Equal to comparison with a column and
 * scalar.
 */

public class XVectorFilterIntervalColumnLessThanOrEqualsIntervalScalar
    extends XVectorExpression
{
    private static final long serialVersionUID = 1L;

    private int columnNo;
    private IntervalStruct value;

    public XVectorFilterIntervalColumnLessThanOrEqualsIntervalScalar(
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
        // Child expressions run in the base class first, so n reflects any earlier filtering.
        super.evaluate(context, batch);

        int n = batch.size;
        if (n == 0) {
            return;
        }
        int[] selected = batch.selected;
        // The planner must put an interval vector at columnNo; a different type throws
        // ClassCastException.
        IntervalColumnVector inputColVector = (IntervalColumnVector) batch.columns[this.columnNo];
        IntervalStruct[] vector = inputColVector.vector;

        boolean[] isNull = inputColVector.isNull;

        /* Handle case with nulls. We consider two cases here: all rows/entries
         * non-null, or some can be null.
         */

        if (inputColVector.noNulls) {
            // Slot 0 holds the value for all rows, so one less-than-or-equal test decides the
            // whole batch.
            if (inputColVector.isRepeating) {

                // All must be selected otherwise size would be zero
                // Selection array is not changed

                // repeating inputColVector & scalar
                if (!(vector[0].compareTo(this.value) <= 0)) {
                    // No row passes, set size to 0
                    batch.size = 0;
                }
            } else if (batch.selectedInUse) {
                // inputColVector & scalar with selected
                int newSize = 0;
                // Writes to selected trail the reads, so compaction in place loses no indices.
                for (int j = 0; j < n; j++) {
                    int i = selected[j];
                    if (vector[i].compareTo(this.value) <= 0) {
                        selected[newSize++] = i;
                    }
                }
                // The batch keeps its original state when no row was removed.
                if (newSize < n) {
                    batch.size = newSize;
                    batch.selectedInUse = true;
                }
            } else {
                // non-selected inputColVector & scalar
                int newSize = 0;
                // Positions are staged in selected, but they only take effect if some row fails
                // the test.
                for (int i = 0; i < n; i++) {
                    if (vector[i].compareTo(this.value) <= 0) {
                        selected[newSize++] = i;
                    }
                }
                if (newSize < n) {
                    batch.size = newSize;
                    batch.selectedInUse = true;
                }
            }
        } else {
            // there are nulls
            if (inputColVector.isRepeating) {

                // All must be selected otherwise size would be zero
                // Selection array is not changed
                if (!isNull[0]) {
                    // repeating inputColVector & scalar
                    if (!(vector[0].compareTo(this.value) <= 0)) {
                        // No row passes, set size to 0
                        batch.size = 0;
                    }
                } else {
                    // Null never matches, so a repeating null empties the batch.
                    batch.size = 0;
                }

            } else if (batch.selectedInUse) {
                // inputColVector & scalar with selected and nulls
                int newSize = 0;
                // Nulls are skipped, so only non-null rows at or below the scalar survive.
                for (int j = 0; j < n; j++) {
                    int i = selected[j];
                    if (!isNull[i]) {
                        if (vector[i].compareTo(this.value) <= 0) {
                            selected[newSize++] = i;
                        }
                    }
                }
                if (newSize < n) {
                    batch.size = newSize;
                    batch.selectedInUse = true;
                }
            } else {
                // non-selected inputColVector & scalar and nulls
                int newSize = 0;
                for (int i = 0; i < n; i++) {
                    if (!isNull[i]) {
                        if (vector[i].compareTo(value) <= 0) {
                            selected[newSize++] = i;
                        }
                    }
                }
                // For example, with n = 3 and only row 2 passing, size becomes 1 and selected[0]
                // is 2.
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

    /**
     * Only the column number comes from the node; the scalar set in the constructor stays.
     */
    @Override
    public void capture(PlanningEnvironment env, Element inputNode)
    {
        super.capture(env, inputNode);
        this.columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
    }

}

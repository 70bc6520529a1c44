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
 * This is a generated class to evaluate a Filter Less Than comparison with a column and scalar.
 */
public class XVectorFilterIntervalColumnLessThanIntervalScalar
    extends XVectorExpression
{
    private static final long serialVersionUID = 1L;

    private int columnNo;
    private IntervalStruct value;

    public XVectorFilterIntervalColumnLessThanIntervalScalar(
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
        // The base class evaluates any child expressions before this filter reads the batch.
        super.evaluate(context, batch);

        int n = batch.size;
        if (n == 0) {
            return;
        }
        int[] selected = batch.selected;
        // The column at columnNo must be an IntervalColumnVector, or the cast fails.
        IntervalColumnVector inputColVector = (IntervalColumnVector) batch.columns[this.columnNo];
        IntervalStruct[] vector = inputColVector.vector;

        boolean[] isNull = inputColVector.isNull;

        /* Handle case with nulls. We consider two cases here: all rows/entries
         * non-null, or some can be null.
         */

        if (inputColVector.noNulls) {
            // For a repeating vector, slot 0 stands for every row, so one strict less-than test
            // keeps or empties the batch.
            if (inputColVector.isRepeating) {

                // All must be selected otherwise size would be zero
                // Selection array is not changed

                // repeating inputColVector & scalar
                if (!(vector[0].compareTo(this.value) < 0)) {
                    // No row passes, set size to 0
                    batch.size = 0;
                }
            } else if (batch.selectedInUse) {
                // inputColVector & scalar with selected
                int newSize = 0;
                // In-place compaction works because the write index never runs ahead of the read
                // index.
                for (int j = 0; j < n; j++) {
                    int i = selected[j];
                    if (vector[i].compareTo(this.value) < 0) {
                        selected[newSize++] = i;
                    }
                }
                // If every row passed, the batch is left untouched, so an unselected batch stays
                // unselected.
                if (newSize < n) {
                    batch.size = newSize;
                    batch.selectedInUse = true;
                }
            } else {
                // non-selected inputColVector & scalar
                int newSize = 0;
                // Positions 0..n-1 are recorded; selectedInUse is turned on only when at least one
                // row is dropped.
                for (int i = 0; i < n; i++) {
                    if (vector[i].compareTo(this.value) < 0) {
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
                    if (!(vector[0].compareTo(this.value) < 0)) {
                        // No row passes, set size to 0
                        batch.size = 0;
                    }
                } else {
                    // A repeating null never satisfies the comparison, so no rows remain.
                    batch.size = 0;
                }

            } else if (batch.selectedInUse) {
                // inputColVector & scalar with selected and nulls
                int newSize = 0;
                // Null rows fail the filter and are left out of the compacted selection.
                for (int j = 0; j < n; j++) {
                    int i = selected[j];
                    if (!isNull[i]) {
                        if (vector[i].compareTo(this.value) < 0) {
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
                        if (vector[i].compareTo(this.value) < 0) {
                            selected[newSize++] = i;
                        }
                    }
                }
                // For example, with n = 5 and rows 0 and 2 passing, size becomes 2 and selected
                // begins with 0, 2.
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
     * Restores only columnNo from the plan node; value is not reloaded here.
     */
    @Override
    public void capture(PlanningEnvironment env, Element inputNode)
    {
        super.capture(env, inputNode);
        this.columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
    }
}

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
 * This is a generated class to evaluate a Filter Greater Than or equal to comparison with a column
 * and scalar.
 */
public class XVectorFilterIntervalColumnGreaterThanOrEqualsIntervalScalar
    extends XVectorExpression
{
    private static final long serialVersionUID = 1L;

    private int columnNo;
    private IntervalStruct value;

    public XVectorFilterIntervalColumnGreaterThanOrEqualsIntervalScalar(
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
        // The base class evaluates any child expressions first, so the batch size and selection
        // read below already reflect their filtering.
        super.evaluate(context, batch);

        int n = batch.size;
        if (n == 0) {
            return;
        }
        int[] selected = batch.selected;
        // The cast assumes the planner bound an interval column at this index; any other vector
        // type throws ClassCastException.
        IntervalColumnVector inputColVector = (IntervalColumnVector) batch.columns[this.columnNo];
        IntervalStruct[] vector = inputColVector.vector;

        boolean[] isNull = inputColVector.isNull;

        /* Handle case with nulls. We consider two cases here: all rows/entries
         * non-null, or some can be null.
         */

        if (inputColVector.noNulls) {
            // A repeating vector holds its one value in slot 0, so a single comparison decides
            // every row at once.
            if (inputColVector.isRepeating) {

                // All must be selected otherwise size would be zero
                // Selection array is not changed

                // repeating inputColVector & scalar
                if (!(vector[0].compareTo(this.value) >= 0)) {
                    // No row passes, set size to 0
                    batch.size = 0;
                }
            } else if (batch.selectedInUse) {
                // inputColVector & scalar with selected
                int newSize = 0;
                // Compaction in place is safe because newSize never passes j, so each write lands
                // on a slot that has already been read.
                for (int j = 0; j < n; j++) {
                    int i = selected[j];
                    if (vector[i].compareTo(this.value) >= 0) {
                        selected[newSize++] = i;
                    }
                }
                // When every row passes, size and selection stay as they were, which avoids
                // marking a full batch as selected.
                if (newSize < n) {
                    batch.size = newSize;
                    batch.selectedInUse = true;
                }
            } else {
                // non-selected inputColVector & scalar
                int newSize = 0;
                // Without a selection, the row positions 0..n-1 are written into selected; they
                // only take effect if some row fails the test.
                for (int i = 0; i < n; i++) {
                    if (vector[i].compareTo(this.value) >= 0) {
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
                    if (!(vector[0].compareTo(this.value) >= 0)) {
                        // No row passes, set size to 0
                        batch.size = 0;
                    }
                } else {
                    // A null compared with the scalar is never true, so a repeating null drops the
                    // whole batch.
                    batch.size = 0;
                }

            } else if (batch.selectedInUse) {
                // inputColVector & scalar with selected and nulls
                int newSize = 0;
                // Null rows are skipped and never kept in the selection.
                for (int j = 0; j < n; j++) {
                    int i = selected[j];
                    if (!isNull[i]) {
                        if (vector[i].compareTo(this.value) >= 0) {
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
                        if (vector[i].compareTo(this.value) >= 0) {
                            selected[newSize++] = i;
                        }
                    }
                }
                // For example, with n = 4 and rows 1 and 3 passing, selected begins with 1, 3 and
                // size becomes 2.
                if (newSize < n) {
                    batch.size = newSize;
                    batch.selectedInUse = true;
                }
            }
        }
    }

    /**
     * Writes the column index and scalar into the trace for plan dumps; a null scalar is shown as
     * "null".
     */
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
        // Only the column number is read back; the scalar keeps whatever value it already had. A
        // missing or non-numeric attribute throws NumberFormatException.
        this.columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
    }
}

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
 * This is a generated class to evaluate a Filter Greater Than comparison with a scalar and column.
 */
public class XVectorFilterIntervalScalarGreaterThanIntervalColumn
    extends XVectorExpression
{
    private static final long serialVersionUID = 1L;

    private IntervalStruct value;
    private int columnNo;

    public XVectorFilterIntervalScalarGreaterThanIntervalColumn(
        IntervalStruct inValue,
        int inColNum
        )
    {
        this.value = inValue;
        this.columnNo = inColNum;
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException
    {
        // Child expressions are evaluated in the base class first.
        super.evaluate(context, batch);

        int n = batch.size;
        if (n == 0) {
            return;
        }
        int[] selected = batch.selected;
        // The cast requires an interval vector at columnNo; a row is kept when the scalar is
        // strictly greater than the row value.
        IntervalColumnVector inputColVector = (IntervalColumnVector) batch.columns[this.columnNo];
        IntervalStruct[] vector = inputColVector.vector;

        boolean[] isNull = inputColVector.isNull;

        /* Handle case with nulls. We consider two cases here: all rows/entries
         * non-null, or some can be null.
         */

        if (inputColVector.noNulls) {
            // Slot 0 represents every row of a repeating vector, so one test keeps or empties the
            // batch.
            if (inputColVector.isRepeating) {

                // All must be selected otherwise size would be zero
                // Selection array is not changed

                // repeating inputColVector & scalar
                if (!(this.value.compareTo(vector[0]) > 0)) {
                    // No row passes, set size to 0
                    batch.size = 0;
                }
            } else if (batch.selectedInUse) {
                // inputColVector & scalar with selected
                int newSize = 0;
                // Kept indices are written to the front of selected, and the writes never overtake
                // the reads.
                for (int j = 0; j < n; j++) {
                    int i = selected[j];
                    if (this.value.compareTo(vector[i]) > 0) {
                        selected[newSize++] = i;
                    }
                }
                // When every row passes, batch size and selectedInUse stay untouched.
                if (newSize < n) {
                    batch.size = newSize;
                    batch.selectedInUse = true;
                }
            } else {
                // non-selected inputColVector & scalar
                int newSize = 0;
                // Indices are staged here and only become the selection if some row fails.
                for (int i = 0; i < n; i++) {
                    if (this.value.compareTo(vector[i]) > 0) {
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
                    if (!(this.value.compareTo(vector[0]) > 0)) {
                        // No row passes, set size to 0
                        batch.size = 0;
                    }
                } else {
                    // A repeating null cannot be less than the scalar, so no rows remain.
                    batch.size = 0;
                }

            } else if (batch.selectedInUse) {
                // inputColVector & scalar with selected and nulls
                int newSize = 0;
                // Null rows are excluded before the comparison.
                for (int j = 0; j < n; j++) {
                    int i = selected[j];
                    if (!isNull[i]) {
                        if (this.value.compareTo(vector[i]) > 0) {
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
                        if (this.value.compareTo(vector[i]) > 0) {
                            selected[newSize++] = i;
                        }
                    }
                }
                // For example, with n = 4 and rows 0, 1 and 3 below the scalar, size becomes 3 and
                // selected begins with 0, 1, 3.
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
        // Reads only columnNo from the node; a missing attribute throws NumberFormatException.
        this.columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
    }
}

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
 * This is a generated class to evaluate a Filter Equals comparison with a Scalar and Column.
 */
public class XVectorFilterIntervalScalarEqualsIntervalColumn
    extends XVectorExpression
{

    private static final long serialVersionUID = 1L;

    private IntervalStruct value;
    private int columnNo;

    public XVectorFilterIntervalScalarEqualsIntervalColumn(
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
        // The base class runs child expressions before this filter reads the batch.
        super.evaluate(context, batch);

        int n = batch.size;
        if (n == 0) {
            return;
        }
        int[] selected = batch.selected;
        // The column must be an IntervalColumnVector; here the scalar is the left operand of
        // compareTo.
        IntervalColumnVector inputColVector = (IntervalColumnVector) batch.columns[this.columnNo];
        IntervalStruct[] vector = inputColVector.vector;

        boolean[] isNull = inputColVector.isNull;

        /* Handle case with nulls. We consider two cases here: all rows/entries
         * non-null, or some can be null.
         */

        if (inputColVector.noNulls) {
            // The repeating value in slot 0 decides every row, so either all rows stay or the size
            // drops to 0.
            if (inputColVector.isRepeating) {

                // All must be selected otherwise size would be zero
                // Selection array is not changed

                // repeating inputColVector & scalar
                if (!(this.value.compareTo(vector[0]) == 0)) {
                    // No row passes, set size to 0
                    batch.size = 0;
                }
            } else if (batch.selectedInUse) {
                // inputColVector & scalar with selected
                int newSize = 0;
                // Matching indices are compacted into the front of selected, which is safe because
                // newSize never passes j.
                for (int j = 0; j < n; j++) {
                    int i = selected[j];
                    if (this.value.compareTo(vector[i]) == 0) {
                        selected[newSize++] = i;
                    }
                }
                // The selection is only applied when at least one row failed.
                if (newSize < n) {

                    batch.size = newSize;
                    batch.selectedInUse = true;
                }
            } else {
                // non-selected inputColVector & scalar
                int newSize = 0;
                // Row positions 0..n-1 are staged in selected and take effect only if some row is
                // dropped.
                for (int i = 0; i < n; i++) {
                    if (this.value.compareTo(vector[i]) == 0) {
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
                    if (!(this.value.compareTo(vector[0]) == 0)) {
                        // No row passes, set size to 0
                        batch.size = 0;
                    }
                } else {
                    // A null never equals the scalar, so the whole repeating batch is dropped.
                    batch.size = 0;
                }

            } else if (batch.selectedInUse) {
                // inputColVector & scalar with selected and nulls
                int newSize = 0;
                // Nulls are skipped before the comparison, so no null row is kept.
                for (int j = 0; j < n; j++) {
                    int i = selected[j];
                    if (!isNull[i]) {
                        if (this.value.compareTo(vector[i]) == 0) {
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
                        if (this.value.compareTo(vector[i]) == 0) {
                            selected[newSize++] = i;
                        }
                    }
                }
                // For example, with n = 3 and only row 1 equal, size becomes 1 and selected[0] is
                // 1.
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

        // Only the column index is restored; the scalar keeps its value from the constructor.
        this.columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
    }
}

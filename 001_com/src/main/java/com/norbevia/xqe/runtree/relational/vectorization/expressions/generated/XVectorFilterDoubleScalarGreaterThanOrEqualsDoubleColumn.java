/*
 * Filters a row batch in place so that only rows whose double column entry is at most a fixed
 * double remain. evaluate compacts batch.selected and lowers batch.size, and null entries never
 * survive. capture restores the scalar and both column indexes from a plan element under the
 * attribute names that dumpExtraInfo writes. Fields start at zero with the no-argument
 * constructor, so capture must run before evaluate.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorFilterDoubleScalarGreaterThanOrEqualsDoubleColumn extends XVectorExpression {

    private static final long serialVersionUID = 1L;

    /**
     * Position in batch.columns of the tested vector, which evaluate casts to DoubleColumnVector.
     */
    private int columnNo;
    private double value;
    private int outputColumnNo;

    public XVectorFilterDoubleScalarGreaterThanOrEqualsDoubleColumn() {
        super();
    }

    /**
     * The scalar is converted once through doubleValue, so every later comparison is a plain
     * double comparison.
     */
    public XVectorFilterDoubleScalarGreaterThanOrEqualsDoubleColumn(Number inValue,
        int inColumnNo, int inOutputColumnNo) {
        this.columnNo = inColumnNo;
        this.value = inValue.doubleValue();
        this.outputColumnNo = inOutputColumnNo;
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException {
        super.evaluate(context, batch);

        int i;
        int n = batch.size;

        // Leaves an empty batch untouched and avoids reading element 0 of a vector that holds no
        // rows.
        if (n == 0) {
            return;
        }

        DoubleColumnVector inputColVector = (DoubleColumnVector) batch.columns[this.columnNo];
        int[] selected = batch.selected;
        boolean[] isNull = inputColVector.isNull;
        double[] vector = inputColVector.vector;

        if (inputColVector.noNulls) {
            // One stored value stands for all rows, so either the whole batch survives unchanged
            // or its size drops to 0. A NaN scalar or entry makes >= false and empties it.
            if (inputColVector.isRepeating) {
                if (!(this.value >= vector[0])) { // All must be selected otherwise size
                                                  // is 0
                    batch.size = 0;
                }
            } else if (batch.selectedInUse) {
                int newSize = 0;
                // Indexes are compacted in place; since newSize is never larger than j, no unread
                // entry is overwritten. With value 4.0, selected [0, 1, 2, 3] and column [4.0,
                // 2.5, 6.0, NaN], rows 0 and 1 pass, leaving size 2.
                for (int j = 0; j != n; j++) {
                    i = selected[j];
                    if (this.value >= vector[i]) {
                        selected[newSize++] = i;
                    }
                }
                // If all n rows pass, the batch fields keep their old values.
                if (newSize < n) {
                    batch.size = newSize;
                    batch.selectedInUse = true;
                }
            } else {
                int newSize = 0;
                // Builds a selection list from scratch because none is active yet. It only matters
                // if some row fails and selectedInUse becomes true.
                for (i = 0; i != n; i++) {
                    if (this.value >= vector[i]) {
                        selected[newSize++] = i;
                    }
                }
                if (newSize < n) {
                    batch.size = newSize;
                    batch.selectedInUse = true;
                }
            }
        } else {
            // With nulls present, a null repeating entry removes every row.
            if (inputColVector.isRepeating) {
                // All must be selected otherwise size is 0
                if (!isNull[0]) {
                    if (!(this.value >= vector[0])) {
                        batch.size = 0;
                    }
                } else {
                    batch.size = 0; // value is null always
                }

            } else if (batch.selectedInUse) {
                int newSize = 0;
                for (int j = 0; j != n; j++) {
                    i = selected[j];
                    // The null test comes first, so the value stored under a null row is never
                    // compared.
                    if (!isNull[i] && this.value >= vector[i]) {
                        selected[newSize++] = i;
                    }
                }
                if (newSize < n) {
                    batch.size = newSize;
                    batch.selectedInUse = true;
                }
            } else {
                int newSize = 0;
                for (i = 0; i != n; i++) {
                    if (!isNull[i] && this.value >= vector[i]) {
                        selected[newSize++] = i;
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
    public int getColumnNo() {
        // Reports the output column, not columnNo, the input that the filter reads.
        return this.outputColumnNo;
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        // Writes the scalar as text that Double.valueOf in capture can parse back.
        trace.attribute("value", String.valueOf(this.value));
        trace.attribute("columnNo", this.columnNo);
        trace.attribute("outputColumnNo", this.outputColumnNo);
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {
        super.capture(env, inputNode);
        // A missing or malformed attribute makes these parse calls throw. The data type changes
        // only when a dataType attribute exists.
        this.value = Double.valueOf(inputNode.attributeValue("value")).doubleValue();
        this.columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
        this.outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
        String dataType = inputNode.attributeValue("dataType");
        if (dataType != null) {
            this.dataType = DataTypeFactory.getType(dataType);
        }
    }

}

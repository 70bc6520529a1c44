/*
 * Narrows a row batch in place to the rows whose double column entry is strictly greater than a
 * fixed double scalar. evaluate rewrites batch.selected and batch.size, and null entries always
 * drop out. capture loads the scalar and both column indexes from a plan element, and
 * dumpExtraInfo writes them back under the same names. The fields must be filled by the
 * four-argument constructor or capture before the first evaluate call.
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

public class XVectorFilterDoubleScalarLessThanDoubleColumn extends XVectorExpression {

    private static final long serialVersionUID = 1L;

    /**
     * Which entry of batch.columns is tested; evaluate requires it to be a DoubleColumnVector.
     */
    private int columnNo;
    private double value;
    private int outputColumnNo;

    public XVectorFilterDoubleScalarLessThanDoubleColumn() {
        super();
    }

    /**
     * The scalar comes from Number.doubleValue and stays fixed for every batch.
     */
    public XVectorFilterDoubleScalarLessThanDoubleColumn(Number inValue, int inColumnNo,
        int inOutputColumnNo) {
        this.columnNo = inColumnNo;
        this.value = inValue.doubleValue();
        this.outputColumnNo = inOutputColumnNo;
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException {
        super.evaluate(context, batch);

        int i;
        int n = batch.size;

        // Nothing to narrow in an empty batch, and the repeating case below would otherwise read
        // vector[0].
        if (n == 0) {
            return;
        }

        DoubleColumnVector inputColVector = (DoubleColumnVector) batch.columns[this.columnNo];
        int[] selected = batch.selected;
        boolean[] isNull = inputColVector.isNull;
        double[] vector = inputColVector.vector;

        if (inputColVector.noNulls) {
            // Entry 0 represents all rows of a repeating vector, so the batch is kept whole or cut
            // to size 0. A NaN on either side makes < false, so it empties the batch.
            if (inputColVector.isRepeating) {
                if (!(this.value < vector[0])) { // All must be selected otherwise size
                                                 // is 0
                    batch.size = 0;
                }
            } else if (batch.selectedInUse) {
                int newSize = 0;
                // Compacts selected in place, which is possible because newSize never exceeds j.
                // With value 1.5, selected [0, 1, 3] and column [1.5, 2.0, -3.0, 8.0], rows 1 and
                // 3 pass and size becomes 2.
                for (int j = 0; j != n; j++) {
                    i = selected[j];
                    if (this.value < vector[i]) {
                        selected[newSize++] = i;
                    }
                }
                // If nothing was dropped, size and selectedInUse are left as they were.
                if (newSize < n) {
                    batch.size = newSize;
                    batch.selectedInUse = true;
                }
            } else {
                int newSize = 0;
                // No selection list is active, so the loop index is the row index itself.
                for (i = 0; i != n; i++) {
                    if (this.value < vector[i]) {
                        selected[newSize++] = i;
                    }
                }
                if (newSize < n) {
                    batch.size = newSize;
                    batch.selectedInUse = true;
                }
            }
        } else {
            // When nulls may occur, a repeating null entry means every row fails.
            if (inputColVector.isRepeating) {
                // All must be selected otherwise size is 0
                if (!isNull[0]) {
                    if (!(this.value < vector[0])) {
                        batch.size = 0;
                    }
                } else {
                    batch.size = 0; // value is null always
                }

            } else if (batch.selectedInUse) {
                int newSize = 0;
                for (int j = 0; j != n; j++) {
                    i = selected[j];
                    // Checks isNull first, so the value under a null row is never compared.
                    if (!isNull[i] && this.value < vector[i]) {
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
                    if (!isNull[i] && this.value < vector[i]) {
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
        // Returns the output column rather than the input columnNo.
        return this.outputColumnNo;
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        // The scalar is written as text that capture parses back with Double.valueOf.
        trace.attribute("value", String.valueOf(this.value));
        trace.attribute("columnNo", this.columnNo);
        trace.attribute("outputColumnNo", this.outputColumnNo);
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {
        super.capture(env, inputNode);
        // The parse calls throw on a missing or non-numeric attribute. The data type is
        // overwritten only when the element names one.
        this.value = Double.valueOf(inputNode.attributeValue("value")).doubleValue();
        this.columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
        this.outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
        String dataType = inputNode.attributeValue("dataType");
        if (dataType != null) {
            this.dataType = DataTypeFactory.getType(dataType);
        }
    }

}

/*
 * Narrows a row batch in place to the rows whose long column entry is strictly above a fixed
 * double scalar, dropping rows whose entry is null. Each long is widened to double, and evaluate
 * updates only batch.selected, batch.size and batch.selectedInUse. capture reads the scalar and
 * both column indexes from a plan element, and dumpExtraInfo writes them back under the same
 * names. The constructor with arguments or capture must run before evaluate.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorFilterDoubleScalarLessThanLongColumn extends XVectorExpression {

    private static final long serialVersionUID = 1L;

    /**
     * Index of the tested column; evaluate casts batch.columns at this index to LongColumnVector.
     */
    private int columnNo;
    private double value;
    private int outputColumnNo;

    public XVectorFilterDoubleScalarLessThanLongColumn() {
        super();
    }

    /**
     * Converts the Number once with doubleValue, so a fractional scalar such as -0.5 is kept
     * exactly.
     */
    public XVectorFilterDoubleScalarLessThanLongColumn(Number inValue, int inColumnNo,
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

        // Skips all work for a zero-size batch and avoids reading vector[0].
        if (n == 0) {
            return;
        }

        LongColumnVector inputColVector = (LongColumnVector) batch.columns[this.columnNo];
        int[] selected = batch.selected;
        boolean[] isNull = inputColVector.isNull;
        long[] vector = inputColVector.vector;

        if (inputColVector.noNulls) {
            // All rows share entry 0 of a repeating vector, so the outcome is the whole batch or
            // none of it.
            if (inputColVector.isRepeating) {
                if (!(this.value < vector[0])) { // All must be selected otherwise size
                                                 // is 0
                    batch.size = 0;
                }
            } else if (batch.selectedInUse) {
                int newSize = 0;
                // Passing indexes overwrite slots that were already read, since newSize never
                // exceeds j. With value -0.5, selected [0, 1, 2] and column [0, -1, 4], rows 0 and
                // 2 pass and size becomes 2.
                for (int j = 0; j != n; j++) {
                    i = selected[j];
                    if (this.value < vector[i]) {
                        selected[newSize++] = i;
                    }
                }
                // If every row passes, the batch is left exactly as it came in.
                if (newSize < n) {
                    batch.size = newSize;
                    batch.selectedInUse = true;
                }
            } else {
                int newSize = 0;
                // Records passing row positions in selected, which takes effect only if
                // selectedInUse becomes true.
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
            // Null entries always fail, so a repeating vector with a null entry empties the batch.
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
                    // A row passes only when it is non-null and its widened long value is greater
                    // than the scalar.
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
        // Returns the output column index, which evaluate does not use.
        return this.outputColumnNo;
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        // Uses the attribute names that capture expects.
        trace.attribute("value", String.valueOf(this.value));
        trace.attribute("columnNo", this.columnNo);
        trace.attribute("outputColumnNo", this.outputColumnNo);
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {
        super.capture(env, inputNode);
        // Parsing throws if any of the three attributes is absent or malformed. dataType is
        // changed only when the attribute is present.
        this.value = Double.valueOf(inputNode.attributeValue("value")).doubleValue();
        this.columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
        this.outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
        String dataType = inputNode.attributeValue("dataType");
        if (dataType != null) {
            this.dataType = DataTypeFactory.getType(dataType);
        }
    }

}

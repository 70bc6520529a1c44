/*
 * Filters a row batch in place so that only rows whose long column entry is below a fixed double
 * remain, that is, rows where the scalar is greater than the entry. evaluate narrows
 * batch.selected and batch.size and drops null entries. capture and dumpExtraInfo read and write
 * the same three attributes, so a node can be rebuilt from its trace form. The four-argument
 * constructor or capture must fill the fields before evaluate runs.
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

public class XVectorFilterDoubleScalarGreaterThanLongColumn extends XVectorExpression {

    private static final long serialVersionUID = 1L;

    /**
     * Index into batch.columns of the column that is tested; evaluate casts that entry to
     * LongColumnVector, so any other vector type there throws ClassCastException.
     */
    private int columnNo;
    private double value;
    private int outputColumnNo;

    public XVectorFilterDoubleScalarGreaterThanLongColumn() {
        super();
    }

    /**
     * Number.doubleValue fixes the scalar once, so an integer literal 5 becomes 5.0; a null
     * inValue throws NullPointerException.
     */
    public XVectorFilterDoubleScalarGreaterThanLongColumn(Number inValue, int inColumnNo, int inOutputColumnNo) {
        this.columnNo = inColumnNo;
        this.value = inValue.doubleValue();
        this.outputColumnNo = inOutputColumnNo;
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException {
        super.evaluate(context, batch);

        int i;
        int n = batch.size;

        // An empty batch has nothing to filter, and returning here keeps the repeating branch from
        // reading vector[0].
        if (n == 0) {
            return;
        }

        LongColumnVector inputColVector = (LongColumnVector) batch.columns[this.columnNo];
        int[] selected = batch.selected;
        boolean[] isNull = inputColVector.isNull;
        long[] vector = inputColVector.vector;

        if (inputColVector.noNulls) {
            // A repeating vector holds one value for every row, so a single comparison decides the
            // whole batch: it is either kept unchanged or emptied.
            if (inputColVector.isRepeating) {
                if (!(this.value > vector[0])) { // All must be selected otherwise size
                                                 // is 0
                    batch.size = 0;
                }
            } else if (batch.selectedInUse) {
                int newSize = 0;
                // Writing into selected while reading from it works because newSize never passes
                // j. With value 5.5, selected [0, 2, 3] and column [3, 9, 7, 1], rows 0 and 3
                // pass, giving selected [0, 3] and size 2.
                for (int j = 0; j != n; j++) {
                    i = selected[j];
                    if (this.value > vector[i]) {
                        selected[newSize++] = i;
                    }
                }
                // When every row passes, size and selectedInUse stay as they were, so the batch
                // still describes the same rows.
                if (newSize < n) {
                    batch.size = newSize;
                    batch.selectedInUse = true;
                }
            } else {
                int newSize = 0;
                // Here the loop position is the row index. Passing rows are gathered into
                // selected, which only takes effect once selectedInUse is set below.
                for (i = 0; i != n; i++) {
                    if (this.value > vector[i]) {
                        selected[newSize++] = i;
                    }
                }
                if (newSize < n) {
                    batch.size = newSize;
                    batch.selectedInUse = true;
                }
            }
        } else {
            // Null rows never pass, so a repeating vector whose single entry is null empties the
            // batch.
            if (inputColVector.isRepeating) {
                // All must be selected otherwise size is 0
                if (!isNull[0]) {
                    if (!(this.value > vector[0])) {
                        batch.size = 0;
                    }
                } else {
                    batch.size = 0; // value is null always
                }

            } else if (batch.selectedInUse) {
                int newSize = 0;
                for (int j = 0; j != n; j++) {
                    i = selected[j];
                    // Each long is widened to double before the comparison, so longs above 2^53
                    // may be rounded first.
                    if (!isNull[i] && this.value > vector[i]) {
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
                    if (!isNull[i] && this.value > vector[i]) {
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

    /**
     * Returns the output column index, not the tested columnNo.
     */
    @Override
    public int getColumnNo() {
        return outputColumnNo;
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        // These names match the ones capture reads, so a dumped node can be captured again.
        trace.attribute("value", String.valueOf(this.value));
        trace.attribute("columnNo", this.columnNo);
        trace.attribute("outputColumnNo", this.outputColumnNo);
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {
        super.capture(env, inputNode);
        // Double.valueOf throws when the value attribute is absent or malformed. dataType is
        // replaced only when its attribute is present; otherwise whatever super.capture left
        // stays.
        this.value = Double.valueOf(inputNode.attributeValue("value")).doubleValue();
        this.columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
        this.outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
        String dataType = inputNode.attributeValue("dataType");
        if (dataType != null) {
            this.dataType = DataTypeFactory.getType(dataType);
        }
    }

}

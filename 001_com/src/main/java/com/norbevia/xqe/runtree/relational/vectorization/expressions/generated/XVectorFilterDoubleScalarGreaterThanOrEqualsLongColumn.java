/*
 * Keeps, in place, only the rows of a batch whose long column entry is no greater than a fixed
 * double, and drops rows with null entries. evaluate rewrites batch.selected and batch.size and
 * leaves other batch state alone. capture and dumpExtraInfo form a round trip over the value,
 * columnNo and outputColumnNo attributes. The fields must be set by the four-argument constructor
 * or by capture before evaluate is called.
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

public class XVectorFilterDoubleScalarGreaterThanOrEqualsLongColumn
    extends
        XVectorExpression {

    private static final long serialVersionUID = 1L;

    /**
     * Index of the tested column; evaluate casts batch.columns at this index to LongColumnVector.
     */
    private int columnNo;
    private double value;
    private int outputColumnNo;

    public XVectorFilterDoubleScalarGreaterThanOrEqualsLongColumn() {
        super();
    }

    /**
     * The scalar is stored as a double, so a Number such as 2 or 2.0 gives the same filter.
     */
    public XVectorFilterDoubleScalarGreaterThanOrEqualsLongColumn(Number inValue, int inColumnNo,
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

        // Returns before touching the vector, since a zero-size batch has no rows to test.
        if (n == 0) {
            return;
        }

        LongColumnVector inputColVector = (LongColumnVector) batch.columns[this.columnNo];
        int[] selected = batch.selected;
        boolean[] isNull = inputColVector.isNull;
        long[] vector = inputColVector.vector;

        if (inputColVector.noNulls) {
            // A repeating vector's entry 0 is shared by every row, so one test keeps the batch or
            // empties it.
            if (inputColVector.isRepeating) {
                if (!(this.value >= vector[0])) { // All must be selected otherwise size
                                                  // is 0
                    batch.size = 0;
                }
            } else if (batch.selectedInUse) {
                int newSize = 0;
                // The j-th selected index is read before any later slot is written, so in-place
                // compaction is sound. With value 2.0, selected [0, 1, 2] and column [2, 3, -1],
                // rows 0 and 2 pass and size becomes 2.
                for (int j = 0; j != n; j++) {
                    i = selected[j];
                    if (this.value >= vector[i]) {
                        selected[newSize++] = i;
                    }
                }
                // Nothing changes when every row passes, so an unfiltered batch stays unfiltered.
                if (newSize < n) {
                    batch.size = newSize;
                    batch.selectedInUse = true;
                }
            } else {
                int newSize = 0;
                // Scans rows 0 to n-1 directly and records the passing ones in selected.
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
            // A repeating null entry stands for every row, and null never passes, so the batch is
            // emptied.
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
                    // The long is widened to double here. For example, 9007199254740993 rounds to
                    // 9007199254740992.0, so a scalar of 9007199254740992.0 still counts as >=
                    // that entry.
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
                // selectedInUse is turned on only when some row was dropped.
                if (newSize < n) {
                    batch.size = newSize;
                    batch.selectedInUse = true;
                }
            }
        }
    }

    @Override
    public int getColumnNo() {
        // Returns outputColumnNo, which evaluate never reads or writes.
        return this.outputColumnNo;
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        // The attribute names match those read in capture.
        trace.attribute("value", String.valueOf(this.value));
        trace.attribute("columnNo", this.columnNo);
        trace.attribute("outputColumnNo", this.outputColumnNo);
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {
        super.capture(env, inputNode);
        // These parse calls throw when an attribute is missing or not numeric. dataType keeps its
        // prior value unless the element carries one.
        this.value = Double.valueOf(inputNode.attributeValue("value")).doubleValue();
        this.columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
        this.outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
        String dataType = inputNode.attributeValue("dataType");
        if (dataType != null) {
            this.dataType = DataTypeFactory.getType(dataType);
        }
    }

}

/*
 * Evaluates, per row batch, whether a fixed double scalar is less than or equal to each cell of a
 * long input column, writing 1 or 0 into a long output column. The scalar and both column indexes
 * come from the constructor or from capture, and dumpExtraInfo traces the same three values.
 * evaluate copies isRepeating and noNulls from input to output, then runs one of six loops chosen
 * by those flags and batch.selectedInUse.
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

public class XVectorDoubleScalarLessThanOrEqualsLongColumn extends XVectorExpression {

    private static final long serialVersionUID = 1L;

    /**
     * Index into batch.columns of the long column on the right of the <= test.
     */
    private int columnNo;
    /**
     * Left-hand scalar; long cells are widened to double for the test, so longs past 2^53 in
     * magnitude compare after rounding.
     */
    private double value;
    private int outputColumnNo;

    public XVectorDoubleScalarLessThanOrEqualsLongColumn() {
    }

    /**
     * inValue must be non-null because doubleValue is called on it.
     */
    public XVectorDoubleScalarLessThanOrEqualsLongColumn(Number inValue,
                                                         int inColumnNo,
                                                         int inOutputColumnNo) {
        columnNo = inColumnNo;
        value = inValue.doubleValue();
        outputColumnNo = inOutputColumnNo;
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch)
        throws XQERuntimeException {

        super.evaluate(context, batch);

        int n = batch.size;
        // An empty batch returns before any output flag is set.
        if (n == 0) {
            return;
        }

        int[] selected = batch.selected;
        LongColumnVector inputColumnVector =
            (LongColumnVector) batch.columns[columnNo];
        boolean[] isNull = inputColumnVector.isNull;
        long[] vector = inputColumnVector.vector;
        LongColumnVector outputColumnVector =
            (LongColumnVector) batch.columns[outputColumnNo];
        boolean[] outputIsNull = outputColumnVector.isNull;
        long[] outputVector = outputColumnVector.vector;

        // A repeating input marks the output repeating too, so only slot 0 of the output is
        // meaningful.
        outputColumnVector.isRepeating = inputColumnVector.isRepeating;
        outputColumnVector.noNulls = inputColumnVector.noNulls;

        if (inputColumnVector.noNulls) {
            if (inputColumnVector.isRepeating) {
                // Value 2.0 with vector[0] = 2 gives 1; value 2.5 with vector[0] = 2 gives 0.
                if (value <= vector[0])
                  outputVector[0] = 1;
                else
                  outputVector[0] = 0;

            } else if (batch.selectedInUse) {
                // Only slots named in selected are written; the rest of the output vector keeps
                // its old contents.
                for(int j=0; j != n; j++) {
                    int i = selected[j];
                    if (value <= vector[i])
                      outputVector[i] = 1;
                    else
                      outputVector[i] = 0;
                }
            } else {
                for(int i = 0; i != n; i++) {
                    if (value <= vector[i])
                      outputVector[i] = 1;
                    else
                      outputVector[i] = 0;
                }
            }
        } else if (inputColumnVector.isRepeating) {
            // Slot 0's null flag decides both the comparison and the output's null flag at slot 0.
            if (!isNull[0]) {
                if (value <= vector[0])
                  outputVector[0] = 1;
                else
                  outputVector[0] = 0;
                outputIsNull[0] = false;
            } else {
                outputIsNull[0] = true;
            }
        } else if (batch.selectedInUse) {
            // Null rows are only flagged; their output values are not overwritten.
            for(int j=0; j != n; j++) {
                int i = selected[j];
                if (!isNull[i]) {
                    if (value <= vector[i])
                      outputVector[i] = 1;
                    else
                      outputVector[i] = 0;
                    outputIsNull[i] = false;
                } else {
                    outputIsNull[i] = true;
                }
            }
        } else {
            // Null flags for slots 0 to n-1 are bulk-copied before the loop, which then fills only
            // non-null rows; value 3.0 over [3, 1] with no nulls gives [1, 0].
            System.arraycopy(isNull, 0, outputIsNull, 0, n);
            for(int i = 0; i != n; i++) {
                if (!isNull[i]) {
                    if (value <= vector[i])
                      outputVector[i] = 1;
                    else
                      outputVector[i] = 0;
                }
            }
        }
    }


    @Override
    public int getColumnNo() {
        // Returns the output column index, not the input column.
        return outputColumnNo;
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        trace.attribute("columnNo", columnNo);
        // String.valueOf keeps the double in a text form that capture can parse back.
        trace.attribute("value", String.valueOf(value));
        trace.attribute("outputColumnNo", outputColumnNo);
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {
        super.capture(env, inputNode);
        // A missing dataType attribute leaves the field unchanged.
        String dataType = inputNode.attributeValue("dataType");
        if (dataType != null) {
            this.dataType = DataTypeFactory.getType(dataType);
        }
        // A missing columnNo or outputColumnNo throws NumberFormatException and a missing value
        // throws NullPointerException.
        columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
        value = Double.valueOf(inputNode.attributeValue("value"));
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
    }
}

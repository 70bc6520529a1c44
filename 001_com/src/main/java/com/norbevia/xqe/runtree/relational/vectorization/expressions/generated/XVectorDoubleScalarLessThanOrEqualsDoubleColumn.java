/*
 * Evaluates, per row batch, whether a fixed double scalar is less than or equal to each cell of a
 * double input column, writing 1 or 0 into a long output column. The scalar and column indexes
 * come from the constructor or from capture, and dumpExtraInfo traces them. evaluate copies the
 * input's isRepeating and noNulls onto the output, then chooses a loop from those flags and
 * batch.selectedInUse, touching only slot 0, the selected slots, or the first n slots.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorDoubleScalarLessThanOrEqualsDoubleColumn extends XVectorExpression {

    private static final long serialVersionUID = 1L;

    /**
     * Index into batch.columns of the double column on the right of the <= test.
     */
    private int columnNo;
    /**
     * Left-hand scalar compared against every non-null input cell.
     */
    private double value;
    private int outputColumnNo;

    public XVectorDoubleScalarLessThanOrEqualsDoubleColumn() {
    }

    /**
     * inValue must be non-null since doubleValue is called on it; a Long 4 becomes 4.0.
     */
    public XVectorDoubleScalarLessThanOrEqualsDoubleColumn(Number inValue,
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
        // An empty batch returns before the output flags are copied, leaving the output column's
        // flags as they were.
        if (n == 0) {
            return;
        }

        int[] selected = batch.selected;
        DoubleColumnVector inputColumnVector =
            (DoubleColumnVector) batch.columns[columnNo];
        boolean[] isNull = inputColumnVector.isNull;
        double[] vector = inputColumnVector.vector;
        LongColumnVector outputColumnVector =
            (LongColumnVector) batch.columns[outputColumnNo];
        boolean[] outputIsNull = outputColumnVector.isNull;
        long[] outputVector = outputColumnVector.vector;

        // Copying the flags first means a repeating input marks the output repeating, so readers
        // use slot 0 only.
        outputColumnVector.isRepeating = inputColumnVector.isRepeating;
        outputColumnVector.noNulls = inputColumnVector.noNulls;

        // With no nulls in the input, the output null flags are not written.
        if (inputColumnVector.noNulls) {
            if (inputColumnVector.isRepeating) {
                // Equal values count as true: 2.0 <= 2.0 gives 1; a NaN cell makes <= false, so it
                // gives 0.
                if (value <= vector[0])
                  outputVector[0] = 1;
                else
                  outputVector[0] = 0;

            } else if (batch.selectedInUse) {
                // selected[j] names the physical slot of the j-th live row; other slots of the
                // output are not written.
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
            // For a repeating input only slot 0 is read, and its null flag becomes the output's
            // slot 0 null flag.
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
            // Each selected row sets its own output null flag; a null row's output value is left
            // unchanged.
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
            // The first n null flags are copied in one step, so the loop only fills values; value
            // 1.0 over [0.5, 3.0, x] with isNull [F, F, T] gives [0, 1, unchanged].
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
        // Returns the index of the output column that holds the 1/0 results.
        return outputColumnNo;
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        trace.attribute("columnNo", columnNo);
        // The double is traced through String.valueOf, a form Double.valueOf in capture reads
        // back.
        trace.attribute("value", String.valueOf(value));
        trace.attribute("outputColumnNo", outputColumnNo);
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {
        super.capture(env, inputNode);
        // The dataType attribute is optional; when absent the inherited field keeps its value.
        String dataType = inputNode.attributeValue("dataType");
        if (dataType != null) {
            this.dataType = DataTypeFactory.getType(dataType);
        }
        // Integer.valueOf on a missing attribute throws NumberFormatException, and Double.valueOf
        // on one throws NullPointerException, so all three attributes are required.
        columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
        value = Double.valueOf(inputNode.attributeValue("value"));
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
    }
}

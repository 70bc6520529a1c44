/*
 * Evaluates, per row batch, whether a fixed double scalar is less than each cell of a long input
 * column, and writes 1 for true or 0 for false into a long output column. The scalar and both
 * column indexes come from the constructor or from capture, and dumpExtraInfo writes them back as
 * trace attributes. evaluate copies the input's repeating and null-free flags onto the output,
 * then picks one of six loops from those flags and the batch's selectedInUse flag.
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

public class XVectorDoubleScalarLessThanLongColumn extends XVectorExpression {

    private static final long serialVersionUID = 1L;

    /**
     * Index into batch.columns of the long column on the right of the comparison.
     */
    private int columnNo;
    /**
     * Left-hand scalar; each long cell is widened to double before the < test, so longs beyond
     * 2^53 in magnitude are compared after rounding.
     */
    private double value;
    private int outputColumnNo;

    public XVectorDoubleScalarLessThanLongColumn() {
    }

    /**
     * inValue must be non-null because doubleValue is called on it; an Integer 3 is stored as 3.0.
     */
    public XVectorDoubleScalarLessThanLongColumn(Number inValue,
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
        // An empty batch returns before the output flags are set, so the output column keeps its
        // earlier isRepeating and noNulls.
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

        // With isRepeating copied, a repeating input gives a repeating output whose only
        // meaningful slot is 0.
        outputColumnVector.isRepeating = inputColumnVector.isRepeating;
        outputColumnVector.noNulls = inputColumnVector.noNulls;

        if (inputColumnVector.noNulls) {
            if (inputColumnVector.isRepeating) {
                // Only slot 0 is computed; value 2.5 with vector[0] = 3 gives 1, with vector[0] =
                // 2 gives 0.
                if (value < vector[0])
                  outputVector[0] = 1;
                else
                  outputVector[0] = 0;

            } else if (batch.selectedInUse) {
                // selected[j] maps the j-th live row to its slot; output slots not listed in
                // selected are left untouched.
                for(int j=0; j != n; j++) {
                    int i = selected[j];
                    if (value < vector[i])
                      outputVector[i] = 1;
                    else
                      outputVector[i] = 0;
                }
            } else {
                for(int i = 0; i != n; i++) {
                    if (value < vector[i])
                      outputVector[i] = 1;
                    else
                      outputVector[i] = 0;
                }
            }
        } else if (inputColumnVector.isRepeating) {
            // Slot 0's null flag decides both whether the comparison runs and the output's null
            // flag.
            if (!isNull[0]) {
                if (value < vector[0])
                  outputVector[0] = 1;
                else
                  outputVector[0] = 0;
                outputIsNull[0] = false;
            } else {
                outputIsNull[0] = true;
            }
        } else if (batch.selectedInUse) {
            // A null row keeps its old output value and is only marked null.
            for(int j=0; j != n; j++) {
                int i = selected[j];
                if (!isNull[i]) {
                    if (value < vector[i])
                      outputVector[i] = 1;
                    else
                      outputVector[i] = 0;
                    outputIsNull[i] = false;
                } else {
                    outputIsNull[i] = true;
                }
            }
        } else {
            // Null flags for the first n slots are copied in bulk, then only non-null rows are
            // compared; value 2.5 over [1, 5, x] with isNull [F, F, T] gives [0, 1, unchanged].
            System.arraycopy(isNull, 0, outputIsNull, 0, n);
            for(int i = 0; i != n; i++) {
                if (!isNull[i]) {
                    if (value < vector[i])
                      outputVector[i] = 1;
                    else
                      outputVector[i] = 0;
                }
            }
        }
    }


    @Override
    public int getColumnNo() {
        // Returns the output column, where the result of this expression lands.
        return outputColumnNo;
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        trace.attribute("columnNo", columnNo);
        // value is traced as text that Double.valueOf in capture parses back.
        trace.attribute("value", String.valueOf(value));
        trace.attribute("outputColumnNo", outputColumnNo);
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {
        super.capture(env, inputNode);
        // All three numeric attributes must be present; a missing one throws, and columnNo and
        // outputColumnNo must be valid indexes into batch.columns.
        String dataType = inputNode.attributeValue("dataType");
        if (dataType != null) {
            // Without a dataType attribute the dataType field is left as it was.
            this.dataType = DataTypeFactory.getType(dataType);
        }
        columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
        value = Double.valueOf(inputNode.attributeValue("value"));
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
    }
}

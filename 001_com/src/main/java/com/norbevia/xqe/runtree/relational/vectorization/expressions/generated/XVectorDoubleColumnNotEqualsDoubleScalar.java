/*
 * Compares each row of a double input column with one double constant and writes 1 where they
 * differ and 0 where they are equal into a long output column of the same batch. The constant and
 * both column positions come either from the three-argument constructor or from capture, which
 * reads them from a plan element; evaluate then reads only those fields and the batch. evaluate
 * copies the input's repeating and noNulls flags onto the output first. It then takes one of four
 * paths, chosen by the input's repeating flag, its noNulls flag and whether a selection vector is
 * in use.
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

public class XVectorDoubleColumnNotEqualsDoubleScalar extends XVectorExpression {
    private static final long serialVersionUID = 1L;

    /**
     * Positions into batch.columns: columnNo must hold a DoubleColumnVector and outputColumnNo a
     * LongColumnVector, or the casts in evaluate throw ClassCastException.
     */
    private int    columnNo, outputColumnNo;
    private double value;

    public XVectorDoubleColumnNotEqualsDoubleScalar() {
        super();
    }
    /**
     * inValue is narrowed with doubleValue(), so any Number subtype is accepted; a null inValue
     * throws NullPointerException here.
     */
    public XVectorDoubleColumnNotEqualsDoubleScalar(int inColumnNo, Number inValue, int inOutputColumnNo) {
        super();
        this.columnNo = inColumnNo;
        this.value = inValue.doubleValue();
        this.outputColumnNo = inOutputColumnNo;
    }

    public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException {
        super.evaluate(context, batch);

        int     n         = batch.size;
        // An empty batch leaves the output column untouched, including its repeating and noNulls
        // flags.
        if (n == 0) {
            return;
        }
        int[]   selected  = batch.selected;
        DoubleColumnVector DoubleColumnVector = (DoubleColumnVector)batch.columns[this.columnNo];
        LongColumnVector outputColumnVector = (LongColumnVector)batch.columns[this.outputColumnNo];
        boolean[] inputIsNull = DoubleColumnVector.isNull;
        double[]   inputVector   = DoubleColumnVector.vector;
        boolean[] outputIsNull = outputColumnVector.isNull;
        long[]  outputVector  = outputColumnVector.vector;

        // Repeating property will not change.
        outputColumnVector.isRepeating = DoubleColumnVector.isRepeating;
        outputColumnVector.noNulls = DoubleColumnVector.noNulls;

        /* Until we find a NULL, we do not have to copy Is Null array, and conversely.
         * So handle the no nulls case first and the nulls case second.
         */
        if (DoubleColumnVector.isRepeating) {
            // All must be selected otherwise size would be zero.
            // Selection vector is not relevant.
            outputIsNull[0] = inputIsNull[0];
            // Java's != on doubles is true when either side is NaN, so a NaN row or a NaN constant
            // always yields 1; 0.0 and -0.0 compare equal and yield 0.
            if (inputVector[0] != this.value) {
                outputVector[0] = 1;
            } else {
                outputVector[0] = 0;
            }
        } else if (DoubleColumnVector.noNulls) {
            // With a selection in use only the n row indexes listed in selected are written; e.g.
            // n=2, selected={4,7} writes rows 4 and 7 and leaves every other output slot as it
            // was.
            if (batch.selectedInUse) {
                for (int j = 0; j < n; j++) {
                    int i = selected[j];
                    if (inputVector[i] != this.value) {
                        outputVector[i] = 1;
                    } else {
                        outputVector[i] = 0;
                    }
                }
            } else {
                for (int i = 0; i < n; i++) {
                    if (inputVector[i] != this.value) {
                        outputVector[i] = 1;
                    } else {
                        outputVector[i] = 0;
                    }
                }
            }
        } else { // there are nulls in the inputColVector
            // Carefully handle NULLs..

            if (batch.selectedInUse) {
                for (int j = 0; j < n; j++) {
                    int i = selected[j];
                    if (!inputIsNull[i]) {
                        outputIsNull[i] = false;
                        if (inputVector[i] != this.value) {
                            outputVector[i] = 1;
                        } else {
                            outputVector[i] = 0;
                        }
                    } else {
                        outputIsNull[i] = true;
                    }
                }
            } else {
                // Without a selection the first n null flags are copied in one call, so the loop
                // only computes values for non-null rows and leaves the value slots of null rows
                // as they were.
                System.arraycopy(inputIsNull, 0, outputIsNull, 0, n);
                for (int i = 0; i < n; i++) {
                    if (!inputIsNull[i]) {
                        if (inputVector[i] != this.value) {
                            outputVector[i] = 1;
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                }
            }
        }

    }

    @Override
    public int getColumnNo() {
        return this.outputColumnNo;
    }
    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        trace.attribute("columnNo", this.columnNo);
        // value is written with String.valueOf so capture can read it back through Double.valueOf
        // under the same attribute name.
        trace.attribute("value", String.valueOf(this.value));
        trace.attribute("outputColumnNo", this.outputColumnNo);
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {
        super.capture(env, inputNode);
        // Each of these three attributes must be present and numeric, otherwise the parse throws;
        // dataType alone is optional and, when absent, the inherited dataType is not changed here.
        columnNo = Integer.valueOf(inputNode.attributeValue("columnNo")).intValue();
        value = Double.valueOf(inputNode.attributeValue("value")).doubleValue();
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo")).intValue();
        String dataType = inputNode.attributeValue("dataType");
        if (dataType != null) {
            this.dataType = DataTypeFactory.getType(dataType);
        }
    }
}

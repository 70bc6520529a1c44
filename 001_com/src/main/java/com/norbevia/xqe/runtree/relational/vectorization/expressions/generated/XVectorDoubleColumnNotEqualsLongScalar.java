/*
 * Compares each row of a double column with one long constant and writes 1 where they differ and 0
 * where they are equal into a long output column. Column positions and the constant come from the
 * constructor or from capture's attributes, which match the names dumpExtraInfo writes. evaluate
 * copies the input's repeating and noNulls flags to the output and then takes one of four paths. A
 * repeating input computes only slot 0, and a null-free input computes every visited row. An input
 * with nulls also sets output null flags, either per selected row or by one bulk copy.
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

public class XVectorDoubleColumnNotEqualsLongScalar extends XVectorExpression {
    private static final long serialVersionUID = 1L;

    private int    columnNo, outputColumnNo;
    /**
     * The constant is kept as a long and promoted to double at each comparison in evaluate.
     */
    private long value;

    public XVectorDoubleColumnNotEqualsLongScalar() {
        super();
    }
    /**
     * inValue is narrowed with longValue(), so a fractional Number loses its fraction, e.g. a
     * Double 2.7 becomes 2 and the expression then tests != 2.0.
     */
    public XVectorDoubleColumnNotEqualsLongScalar(int inColumnNo, Number inValue, int inOutputColumnNo) {
        super();
        this.columnNo = inColumnNo;
        this.value = inValue.longValue();
        this.outputColumnNo = inOutputColumnNo;
    }

    public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException {
        super.evaluate(context, batch);

        int     n         = batch.size;
        // Zero rows return before any flag is copied, leaving the output column exactly as it was.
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
            // inputVector[0] is compared with the long promoted to double: with value 5, an input
            // of 5.0 gives 0, 5.5 gives 1, and NaN always gives 1.
            if (inputVector[0] != this.value) {
                outputVector[0] = 1;
            } else {
                outputVector[0] = 0;
            }
        } else if (DoubleColumnVector.noNulls) {
            // This path writes no null flags, only values, either for the selected rows or for
            // rows 0 to n-1.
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
                    // With a selection in use, null flags are set only for selected rows;
                    // non-null selected rows have their output null flag cleared.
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
                // The bulk copy sets flags for rows 0 to n-1, so the loop only fills values for
                // rows whose input is non-null; null rows keep their old value slot.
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
        trace.attribute("value", String.valueOf(this.value));
        trace.attribute("outputColumnNo", this.outputColumnNo);
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {
        super.capture(env, inputNode);
        columnNo = Integer.valueOf(inputNode.attributeValue("columnNo")).intValue();
        // Long.valueOf rejects fractional text such as "2.5" with NumberFormatException, so the
        // value attribute must hold a whole number; dataType is optional.
        value = Long.valueOf(inputNode.attributeValue("value")).longValue();
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo")).intValue();
        String dataType = inputNode.attributeValue("dataType");
        if (dataType != null) {
            this.dataType = DataTypeFactory.getType(dataType);
        }
    }
}

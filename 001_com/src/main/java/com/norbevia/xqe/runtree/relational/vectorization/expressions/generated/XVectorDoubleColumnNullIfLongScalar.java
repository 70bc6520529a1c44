/*
 * Implements a null-if against a long constant: copies a double column into a double output column
 * and marks a row null where the input is null or equal to the constant after promotion to double.
 * The constructor or capture supply the columns and the constant. evaluate copies the input's
 * repeating flag and then selects a path by the input's repeating and noNulls flags and by whether
 * a selection vector is in use. Last, it sets noNulls on the output from ArrayUtil.contains over
 * the output null flags.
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
import com.norbevia.xqe.util.ArrayUtil;

import org.dom4j.Element;

public class XVectorDoubleColumnNullIfLongScalar extends XVectorExpression {
    private static final long serialVersionUID = 1L;

    private int     columnNo, outputColumnNo;
    /**
     * Kept as a long; the comparison in isEqual promotes it to double.
     */
    private long  value;

    public XVectorDoubleColumnNullIfLongScalar() {
        super();
    }
    public XVectorDoubleColumnNullIfLongScalar(int inColumnNo, long inValue, int inOutputColumnNo) {
        super();
        this.columnNo = inColumnNo;
        this.value = inValue;
        this.outputColumnNo = inOutputColumnNo;
    }

    public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException {
        super.evaluate(context, batch);

        int     n              = batch.size;
        if (n == 0) {
            return;
        }
        // Both columns must be DoubleColumnVectors, since the output keeps each input value and
        // only adds null flags.
        DoubleColumnVector  inputVector    = (DoubleColumnVector)batch.columns[this.columnNo];
        DoubleColumnVector  outputVector   = (DoubleColumnVector)batch.columns[this.outputColumnNo];
        int[]    selected       = batch.selected;
        boolean[] inputIsNull    = inputVector.isNull;
        boolean[] outputIsNull   = outputVector.isNull;
        double[]   inputElements  = inputVector.vector;
        double[]  outputElements = outputVector.vector;

        // Output column vector takes the repeating property of the input.
        outputVector.isRepeating = inputVector.isRepeating;

        if (inputVector.isRepeating) {
            // With value 7, a repeating input of 7.0 makes the whole output a repeating null,
            // while 7.25 passes through unchanged.
            outputIsNull[0] = inputIsNull[0] || isEqual(inputElements[0], this.value);
            outputElements[0] = inputElements[0];
        } else if (inputVector.noNulls) {
            // The input has no nulls, so each visited output flag depends only on the comparison.
            if (batch.selectedInUse) {
                for(int j = 0; j != n; j++) {
                    int i = selected[j];
                    // set if arg1 equals arg2
                    outputIsNull[i] = isEqual(inputElements[i], this.value);
                    outputElements[i] = inputElements[i];
                }
            } else {
                for (int i = 0; i != n; i++) {
                    // set if arg1 equals arg2
                    outputIsNull[i] = isEqual(inputElements[i], this.value);
                    outputElements[i] = inputElements[i];
                }
            }
        } else { // there are nulls in the inputColVector

            // Carefully handle NULLs..

            if (batch.selectedInUse) {
                for(int j = 0; j != n; j++) {
                    int i = selected[j];
                    outputIsNull[i] =
                        (inputIsNull[i]) || isEqual(inputElements[i], this.value);
                    outputElements[i] = inputElements[i];
                }
            } else {
                for (int i = 0; i != n; i++) {
                    // Every row 0 to n-1 gets both its flag and its value written, including null
                    // input rows, whose stored value is copied as is.
                    outputIsNull[i] = (inputIsNull[i]) || isEqual(inputElements[i], this.value);
                    outputElements[i] = inputElements[i];
                }
            }
        }

        // Set noNulls appropriately
        outputVector.noNulls = !ArrayUtil.contains(outputIsNull, true);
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
        this.columnNo = Integer.valueOf(inputNode.attributeValue("columnNo")).intValue();
        // Long.valueOf accepts only whole-number text, so "7" works but "7.0" throws
        // NumberFormatException.
        this.value = Long.valueOf(inputNode.attributeValue("value")).longValue();
        this.outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo")).intValue();

        String dataType = inputNode.attributeValue("dataType");
        if (dataType != null) {
            this.setDataType(DataTypeFactory.getType(dataType));
        }

        super.capture(env, inputNode);
    }

    /**
     * parm2 is promoted to double for ==, so longs beyond 2^53 in magnitude may round: e.g.
     * 9007199254740993L compares equal to 9007199254740992.0, and a NaN parm1 never matches.
     */
    private boolean isEqual(double parm1, long parm2) {
        if (parm1 == parm2) {
            return true;
        }

        return false;

    }

}

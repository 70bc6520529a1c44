/*
 * Evaluates "double column > long constant" for each active row of a vectorized batch, writing 1
 * or 0 into a long output column. The constant is stored as a long and widened to double in each
 * comparison. The input's null and repeating flags carry over to the output, and evaluate takes a
 * repeating, a no-null or a with-null path, each split on whether batch.selected is in use.
 * capture restores the state from the attribute names that dumpExtraInfo writes.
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

/*
 * This class represents a vectorized expression in the run tree.
 * <p>
 * It compares a double column with a long scalar (greater than) over a batch of rows
 * and writes 1 or 0 per row into the output long column.
 */
public class XVectorDoubleColumnGreaterThanLongScalar extends XVectorExpression {

    private static final long serialVersionUID = 1L;
    private int columnNo;
    /**
     * Constant stored as a long; each comparison widens it to double.
     */
    private long value;
    private int outputColumnNo;

    public XVectorDoubleColumnGreaterThanLongScalar() {
    }

    /**
     * inValue is converted with longValue, which truncates a fractional Number: 4.9 becomes 4, so
     * a column entry of 4.5 then compares greater and yields 1.
     */
    public XVectorDoubleColumnGreaterThanLongScalar(int inColumnNo, Number inValue, int inOutputColumnNo) {
        columnNo = inColumnNo;
        value = inValue.longValue();
        outputColumnNo = inOutputColumnNo;
    }

    @SuppressWarnings("cast")
    public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException {

        super.evaluate(context, batch);

        int n = batch.size;

        // An empty batch returns before the output's values or flags are touched.
        if (n == 0) {
            // nothing to do
            return;
        }

        int[] selected = batch.selected;

        // Casting to DoubleColumnVector throws ClassCastException if the column holds another
        // vector type.
        DoubleColumnVector inputColumnVector = (DoubleColumnVector)batch.columns[columnNo];

        LongColumnVector outputColumnVector = (LongColumnVector)batch.columns[outputColumnNo];

            boolean[] inputIsNull = inputColumnVector.isNull;

            double[] vector = inputColumnVector.vector;

            boolean[] outputIsNull = outputColumnVector.isNull;

            long[] outputVector =  outputColumnVector.vector;

            // the output repeats exactly when the input does; then only the first entry is computed
            outputColumnVector.isRepeating = inputColumnVector.isRepeating;
            // noNulls is copied unchanged, and the no-null path below writes no output isNull
            // entries.
            outputColumnVector.noNulls = inputColumnVector.noNulls;
            if (inputColumnVector.isRepeating) {
                // Entry 0's null flag is copied, and the comparison still runs on its stored
                // value; the flag decides whether the 1/0 counts.
                outputIsNull[0] = inputIsNull[0];
                if (vector[0] > value) {
                    outputVector[0] = 1;
                } else {
                    outputVector[0] = 0;
                }
            } else if (inputColumnVector.noNulls) {
                // Only rows listed in selected[0..n-1] are written; for selected = {1, 3} and n =
                // 2, rows 1 and 3 get results.
                if (batch.selectedInUse) {
                    for(int j = 0; j < n; j++) {
                        int i = selected[j];
                        if (vector[i] > value) {
                            outputVector[i] = 1;
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                } else {
                    // Without a selection, rows 0 to n-1 are processed densely; a NaN entry gives
                    // 0.
                    for(int i = 0; i < n; i++) {
                        if (vector[i] > value) {
                            outputVector[i] = 1;
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                }
            } else {                  // there are nulls
                if (batch.selectedInUse) {
                    for(int j = 0; j < n; j++) {
                        int i = selected[j];
                        // Only selected rows have their null flags written; flags of rows outside
                        // the selection stay as they were.
                        if (!inputIsNull[i]) {
                            outputIsNull[i] = false;
                            if (vector[i] > value) {
                                outputVector[i] = 1;
                            } else {
                                outputVector[i] = 0;
                            }
                        } else {
                            // Null selected rows are flagged here; non-null selected rows are
                            // cleared above.
                            outputIsNull[i] = true;
                        }
                    }
                } else {
                    // The first n null flags are bulk-copied before the loop, so the loop only
                    // fills values for non-null rows and leaves null rows' output values
                    // untouched.
                    System.arraycopy(inputIsNull, 0, outputIsNull, 0, n);
                    for(int i = 0; i < n; i++) {
                        if (!inputIsNull[i]) {
                            if (vector[i] > value) {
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
        // the value of the expression is placed in this column
        return outputColumnNo;
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        // The constant is written with String.valueOf, and capture reads it back with
        // Long.valueOf, so the value survives the round trip unchanged.
        trace.attribute("columnNo", columnNo);
        trace.attribute("value", String.valueOf(value));
        trace.attribute("outputColumnNo", outputColumnNo);
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {
        // super.capture runs before the attributes are parsed. The value attribute must be an
        // integer literal: text such as "4.5" makes Long.valueOf throw NumberFormatException.
        super.capture(env, inputNode);
        columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
        value = Long.valueOf(inputNode.attributeValue("value"));
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
        // When no dataType attribute is present, the field keeps the value it held before this
        // line.
        String dataType = inputNode.attributeValue("dataType");
        if (dataType != null) {
            this.dataType = DataTypeFactory.getType(dataType);
        }
    }
}

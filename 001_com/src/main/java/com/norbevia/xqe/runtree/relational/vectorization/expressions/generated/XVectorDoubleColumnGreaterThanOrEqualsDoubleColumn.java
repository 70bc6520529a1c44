/*
 * Evaluates "double column >= double column" row by row over a vectorized batch, writing 1 or 0
 * into a long output column. Null flags are set first through NullUtil.propagateNulls, after which
 * the comparison runs on every active row regardless of nulls. The work branches on which inputs
 * repeat and then on whether batch.selected lists the active rows. Column positions come from the
 * constructor or from capture, which reads the attribute names that dumpExtraInfo writes.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.NullUtil;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

/*
 * This class represents a vectorized expression in the run tree.
 * <p>
 * It compares two double columns (greater than or equal) over a batch of rows
 * and writes 1 or 0 per row into the output long column.
 */
public class XVectorDoubleColumnGreaterThanOrEqualsDoubleColumn extends XVectorExpression {

    private static final long serialVersionUID = 1L;
    /**
     * Index in batch.columns of the left double input.
     */
    private int colNum1;
    /**
     * Index in batch.columns of the right double input.
     */
    private int colNum2;
    /**
     * Index in batch.columns of the LongColumnVector that receives the 1/0 results; getColumnNo
     * returns it.
     */
    private int outputColumnNo;

    public XVectorDoubleColumnGreaterThanOrEqualsDoubleColumn(int inColNum1, int inColNum2, int inOutputColumnNo) {
        colNum1 = inColNum1;
        colNum2 = inColNum2;
        outputColumnNo = inOutputColumnNo;
    }

    public XVectorDoubleColumnGreaterThanOrEqualsDoubleColumn() {
    }

    @SuppressWarnings("cast")
    public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException {
        super.evaluate(context, batch);

        // An empty batch returns before any cast or flag update, so the output column keeps its
        // previous state.
        int n = batch.size;
        if (n == 0) {
            return;
        }

        int[] selected = batch.selected;

        // Both inputs must be DoubleColumnVector and the output a LongColumnVector, otherwise the
        // casts throw ClassCastException.
        DoubleColumnVector inputColumnVector1 = (DoubleColumnVector)batch.columns[colNum1];
        DoubleColumnVector inputColumnVector2 = (DoubleColumnVector)batch.columns[colNum2];
        LongColumnVector outputColumnVector =  (LongColumnVector)batch.columns[outputColumnNo];

            double[] vector1 = inputColumnVector1.vector;
            double[] vector2 = inputColumnVector2.vector;
            // The output is marked repeating below when both inputs repeat, or when either repeats
            // with a null entry 0, since then every output row is null.
            long[] outputVector = outputColumnVector.vector;

            // handle the case where one or both are repeating
            outputColumnVector.isRepeating = (inputColumnVector1.isRepeating && inputColumnVector2.isRepeating) ||
                                      (inputColumnVector1.isRepeating && !inputColumnVector1.noNulls && inputColumnVector1.isNull[0]) ||
                                      (inputColumnVector2.isRepeating && !inputColumnVector2.noNulls && inputColumnVector2.isNull[0]);

            // handle nulls
            NullUtil.propagateNulls(
                    inputColumnVector1, inputColumnVector2, outputColumnVector, selected, n, batch.selectedInUse);

            /* Disregard nulls for processing. In other words,
             * the comparison is performed even if one or
             * more inputs are null; the null flags were set above.
             */
            if (inputColumnVector1.isRepeating && inputColumnVector2.isRepeating) {
                // Both inputs repeat, so one comparison decides the whole batch. Equal values pass
                // >=, so 2.0 >= 2.0 gives 1, while NaN on either side gives 0.
                if (vector1[0] >= vector2[0]) {
                    outputVector[0] = 1;
                } else {
                    outputVector[0] = 0;
                }
            } else if (inputColumnVector1.isRepeating) {
                // Only the left side repeats, so its entry 0 is compared against each active right
                // row, at selected indices or at 0 to n-1.
                if (batch.selectedInUse) {
                        for(int j = 0; j != n; j++) {
                            int i = selected[j];
                            if (vector1[0] >= vector2[i]) {
                                outputVector[i] = 1;
                            } else {
                                outputVector[i] = 0;
                            }
                        }
                } else {
                        for(int i = 0; i != n; i++) {
                            if (vector1[0] >= vector2[i]) {
                                outputVector[i] = 1;
                            } else {
                                outputVector[i] = 0;
                            }
                        }
                }
            } else if (inputColumnVector2.isRepeating) {
                // Only the right side repeats: left {1.0, 2.0, 3.0} against right entry 2.0 gives
                // {0, 1, 1}.
                if (batch.selectedInUse) {
                    int newSize = 0;
                    for(int j = 0; j != n; j++) {
                        int i = selected[j];
                            if (vector1[i] >= vector2[0]) {
                                outputVector[i] = 1;
                            } else {
                                outputVector[i] = 0;
                            }
                     }
                } else {
                        for(int i = 0; i != n; i++) {
                        if (vector1[i] >= vector2[0]) {
                            outputVector[i] = 1;
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                }
            } else {
                // Neither side repeats, so rows are compared at the same index in both inputs.
                if (batch.selectedInUse) {
                    for(int j = 0; j != n; j++) {
                        int i = selected[j];
                        if (vector1[i] >= vector2[i]) {
                            outputVector[i] = 1;
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                } else {
                    for(int i = 0; i != n; i++) {
                        if (vector1[i] >= vector2[i]) {
                            outputVector[i] = 1;
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                }
            }
    }

    @Override
    public int getColumnNo() {
        return outputColumnNo;
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        // The names written here, leftColumnNo, rightColumnNo and outputColumnNo, are the ones
        // capture reads back.
        trace.attribute("leftColumnNo", colNum1);
        trace.attribute("rightColumnNo", colNum2);
        trace.attribute("outputColumnNo", outputColumnNo);
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {
        // The column attributes are parsed before super.capture runs; a missing or non-numeric
        // attribute makes Integer.valueOf throw NumberFormatException.
        colNum1 = Integer.valueOf(inputNode.attributeValue("leftColumnNo"));
        colNum2 = Integer.valueOf(inputNode.attributeValue("rightColumnNo"));
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
        super.capture(env, inputNode);
    }
}

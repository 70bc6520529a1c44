/*
 * Computes a row-wise "not equal" test between two decimal columns of a row batch and writes 1
 * where they differ and 0 where they compare equal into a long output column. evaluate first runs
 * the child expressions through the superclass. It then calls NullUtil.propagateNulls so the
 * output null flags are set, and only afterwards writes values for rows whose output flag is
 * clear. Four branches cover which inputs repeat, each with a loop for a selection vector and one
 * for a dense batch. Column numbers come from the constructor or from capture, and dumpExtraInfo
 * writes them under the attribute names capture reads.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.NullUtil;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import java.math.BigDecimal;

import org.dom4j.Element;

public class XVectorDecimalColumnNotEqualsDecimalColumn extends XVectorExpression {
    private static final long serialVersionUID = 1L;
    /**
     * Indexes into batch.columns: the two inputs must hold DecimalColumnVector and the output a
     * LongColumnVector, or the casts in evaluate throw ClassCastException.
     */
    private int colNum1;
    private int colNum2;
    private int outputColumnNo;

    /**
     * DEFAULT CONSTRUCTOR -- DO NOT REMOVE
     */
    public XVectorDecimalColumnNotEqualsDecimalColumn() {
    }

    public XVectorDecimalColumnNotEqualsDecimalColumn(int inColNum1, int inColNum2, int inOutputColumnNo) {
        colNum1 = inColNum1;
        colNum2 = inColNum2;
        outputColumnNo = inOutputColumnNo;
    }

    /**
    * Provide the evaluate() method implementation.
    *
    * @param   context     the runtime context of the XVectorExpression
    * @param   batch       the input row batch data associated with the XVectorExpression
    */
    public void evaluate(XDataContext context, XVectorRowBatch batch)
                         throws XQERuntimeException {
        // super.evaluate must run first so that child expressions have filled the input columns
        // before they are read here.
        super.evaluate(context, batch);      //evaluate children expressions
        int n = batch.size;

        // An empty batch returns before any column is touched, so the output column is left
        // exactly as the previous batch left it.
        if (n == 0) {
            //Nothing to do
            return;
        }

        // When batch.selectedInUse is true, only the first n entries of selected are row indexes
        // to process; otherwise rows 0 to n-1 are processed.
        int[] selected = batch.selected;
        DecimalColumnVector inputColVector1 = (DecimalColumnVector) batch.columns[colNum1];
        DecimalColumnVector inputColVector2 = (DecimalColumnVector) batch.columns[colNum2];
        LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[outputColumnNo];

        BigDecimal[] vector1 = inputColVector1.vector;
        BigDecimal[] vector2 = inputColVector2.vector;
        long[] outputVector = outputColumnVector.vector;
        // The output null flags tested in the loops are those set by propagateNulls, so the value
        // loops must stay after that call.
        boolean[] isNull = outputColumnVector.isNull;

        // propagate the nulls of both input columns to the output column
        NullUtil.propagateNulls(inputColVector1, inputColVector2, outputColumnVector,
                                selected, n, batch.selectedInUse);

        if (n == 0) {
            return;
        }

        /* Under repeating value, vectorExpression execute on one row only
         * because otherwise same calculated vector value will result in same output.
         * vectorExpression will set flag isRepeating as true in @ColumnVector
         */
        /* Since we processed only 1 row so the output value is available
         * in only first position of array
         */
        if (inputColVector1.isRepeating && inputColVector2.isRepeating) {
            // Both sides repeat, so one comparison at slot 0 stands for every row; for example
            // 2.50 against 2.5 compares equal and every row reads 0.
            outputColumnVector.isRepeating = true;

            if (!isNull[0]) {
                // compareTo ignores scale, so 1.0 and 1.00 are equal here and give 0, while
                // BigDecimal.equals would treat them as different.
                if (vector1[0].compareTo(vector2[0]) != 0) {
                    outputVector[0] = 1;
                } else {
                    outputVector[0] = 0;
                }
            }
        } else if (inputColVector1.isRepeating) {
            // Only the left input repeats, so its slot 0 is compared against each row of the right
            // input.
            if (batch.selectedInUse) {
                for (int j = 0; j != n; j++) {
                    int i = selected[j];

                    // Rows flagged null keep whatever their output slot held before, so readers
                    // must check isNull before the value.
                    if (!isNull[i]) {
                        if (vector1[0].compareTo(vector2[i]) != 0) {
                            outputVector[i] = 1;
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                }
            } else {
                for (int i = 0; i != n; i++) {
                    if (!isNull[i]) {
                        if (vector1[0].compareTo(vector2[i]) != 0) {
                            outputVector[i] = 1;
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                }
            }
        } else if (inputColVector2.isRepeating) {
            // Only the right input repeats, so each left row is compared against the right input's
            // slot 0.
            if (batch.selectedInUse) {
                for (int j = 0; j != n; j++) {
                    int i = selected[j];

                    if (!isNull[i]) {
                        if (vector1[i].compareTo(vector2[0]) != 0) {
                            outputVector[i] = 1;
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                }
            } else {
                for (int i = 0; i != n; i++) {
                    if (!isNull[i]) {
                        if (vector1[i].compareTo(vector2[0]) != 0) {
                            outputVector[i] = 1;
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                }
            }
        } else {
            // Neither input repeats, so the two columns are compared position by position.
            if (batch.selectedInUse) {
                for (int j = 0; j != n; j++) {
                    int i = selected[j];

                    if (!isNull[i]) {
                        if (vector1[i].compareTo(vector2[i]) != 0) {
                            outputVector[i] = 1;
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                }
            } else {
                for (int i = 0; i != n; i++) {
                    if (!isNull[i]) {
                        if (vector1[i].compareTo(vector2[i]) != 0) {
                            outputVector[i] = 1;
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the index of the output column that evaluate writes.
     */
    public int getColumnNo() {
        return outputColumnNo;
    }

    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        trace.attribute("leftColumnNo", colNum1);
        trace.attribute("rightColumnNo", colNum2);
        trace.attribute("outputColumnNo", outputColumnNo);
    }

    /**
     * Reads the three column numbers from the attributes dumpExtraInfo writes; Integer.valueOf
     * throws NumberFormatException if an attribute is missing or not an integer, and super.capture
     * runs only after the fields are set.
     */
    public void capture (PlanningEnvironment env, Element inputNode) {
        colNum1 = Integer.valueOf(inputNode.attributeValue("leftColumnNo"));
        colNum2 = Integer.valueOf(inputNode.attributeValue("rightColumnNo"));
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
        super.capture(env, inputNode);
    }
}

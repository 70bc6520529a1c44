/*
 * Computes a long column of 0 and 1 for a vectorized row batch, where 1 marks rows in which a long
 * column is greater than or equal to a double column. Java widens each long to double before
 * comparing, so the results follow floating-point rules. evaluate sets the output's repeat flag
 * and null flags before any values, then picks a loop by which input repeats and whether a
 * selection vector is in use. capture reads back the attribute names that dumpExtraInfo writes, so
 * the two must stay in step.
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

/**
 * Compares a long column with a double column row by row: the output is 1 where
 * column1 >= column2, otherwise 0.
 */
public class XVectorLongColumnGreaterThanOrEqualsDoubleColumn extends XVectorExpression {

	private static final long serialVersionUID = 1L;

	/**
	 * The left operand is a long column, the right operand a double column, and the output a long
	 * column. All three indices stay 0 after the no-arg constructor until capture sets them.
	 */
	private int colNum1;
    private int colNum2;
    private int outputColumnNo;

    public XVectorLongColumnGreaterThanOrEqualsDoubleColumn(int inColNum1, int inColNum2, int inOutputColumnNo) {
        super();
        this.colNum1 = inColNum1;
        this.colNum2 = inColNum2;
        this.outputColumnNo = inOutputColumnNo;
    }
    
    public XVectorLongColumnGreaterThanOrEqualsDoubleColumn() {
        super();
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException {

        // Runs before the empty-batch check, so it runs even for a batch of 0 rows.
        super.evaluate(context, batch);

        int n = batch.size;
        if (n == 0) {
            return;
        }

        int[] selected = batch.selected;
        LongColumnVector inputColumnVector1 = (LongColumnVector) batch.columns[colNum1];
        // Only the right input is cast to DoubleColumnVector, so swapping the operand order fails
        // here with ClassCastException.
        DoubleColumnVector inputColumnVector2 = (DoubleColumnVector) batch.columns[colNum2];
        LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[outputColumnNo];
        long[] vector1 = inputColumnVector1.vector;
        double[] vector2 = inputColumnVector2.vector;
        long[] outputVector = outputColumnVector.vector;

        // output repeats if both inputs repeat or if either input is a repeating null
        outputColumnVector.isRepeating = (inputColumnVector1.isRepeating && inputColumnVector2.isRepeating)
                                          || (inputColumnVector1.isRepeating && !inputColumnVector1.noNulls && inputColumnVector1.isNull[0])
                                          || (inputColumnVector2.isRepeating && !inputColumnVector2.noNulls && inputColumnVector2.isNull[0]);

        // handle nulls first
        NullUtil.propagateNulls(inputColumnVector1, inputColumnVector2, outputColumnVector, selected, n, batch.selectedInUse);
        // Carry out the operation.

        if (inputColumnVector1.isRepeating) {
            if (inputColumnVector2.isRepeating) {
                // both inputs repeat -- only need to evaluate position 0
               if (vector1[0] >= vector2[0]) {
                    outputVector[0] = 1;
                } else {
                    outputVector[0] = 0;
                }
            } else if (batch.selectedInUse) {
                 //#DEF vcloop scalar; ; selected

                for (int j = 0; j != n; j++) {
                    int i = selected[j];
                   // vector1[0] is widened to double before the test. A long above 2^53 can round
                   // on widening: 9007199254740993 becomes 9007199254740992.0, so it compares
                   // equal to that double and yields 1.
                   if (vector1[0] >= vector2[i]) {
                        outputVector[i] = 1;
                    } else {
                        outputVector[i] = 0;
                    }
                }
            } else {
                 //#DEF vcloop scalar; ; all

                for (int i = 0; i != n; i++) {
                   // A comparison with NaN is always false, so a NaN in vector2 gives 0 for that
                   // row.
                   if (vector1[0] >= vector2[i]) {
                        outputVector[i] = 1;
                    } else {
                        outputVector[i] = 0;
                    }
                }
            }

        } else if (inputColumnVector2.isRepeating) {
            // The right column repeats here, so vector2[0] is compared against each row's long.
            if (batch.selectedInUse) {
                 //#DEF vcloop scalar2; ; selected
                int newSize = 0;
                for (int j = 0; j != n; j++) {
                    int i = selected[j];
                   if (vector1[i] >= vector2[0]) {
                        outputVector[i] = 1;
                    } else {
                        outputVector[i] = 0;
                    }
                }
            } else {
                 //#DEF vcloop scalar2; ; all
                for (int i = 0; i != n; i++) {
                   if (vector1[i] >= vector2[0]) {
                        outputVector[i] = 1;
                    } else {
                        outputVector[i] = 0;
                    }
                }
            }

       } else {

            if (batch.selectedInUse) {
                 //#DEF vcloop val1; val2; selected
                for (int j = 0; j != n; j++) {
                    int i = selected[j];
                    // Example: 3 against 2.5 tests 3.0 >= 2.5 and writes 1, and 3 against 3.0 also
                    // writes 1.
                    if (vector1[i] >= vector2[i]) {
                        outputVector[i] = 1;
                    } else {
                        outputVector[i] = 0;
                    }
                }
            } else {
                 //#DEF vcloop val1; val2; all
                for (int i = 0; i != n; i++) {
                    // These loops never read null flags, so rows that the NullUtil call marked
                    // null still receive a 0 or 1 value.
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
        // Returns the output column index, not either input.
        return this.outputColumnNo;
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        // These attribute names must match the ones capture reads.
        trace.attribute("leftColumnNo", this.colNum1);
        trace.attribute("rightColumnNo", this.colNum2);
        trace.attribute("outputColumnNo", this.outputColumnNo);
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {
        // If an attribute is absent or not an integer, Integer.valueOf throws
        // NumberFormatException. The fields are set before super.capture runs.
        this.colNum1 = Integer.valueOf(inputNode.attributeValue("leftColumnNo"));
        this.colNum2 = Integer.valueOf(inputNode.attributeValue("rightColumnNo"));
        this.outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));

        super.capture(env, inputNode);
    }

}

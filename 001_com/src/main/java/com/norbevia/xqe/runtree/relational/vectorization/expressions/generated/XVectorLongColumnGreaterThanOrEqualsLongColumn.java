/*
 * Computes a long column of 0 and 1 for a vectorized row batch, where 1 marks rows in which one
 * long column is greater than or equal to another. evaluate sets the output's repeat flag and null
 * flags first, then writes values with a loop chosen by which inputs repeat and whether a
 * selection vector is in use. Only the rows the batch covers are written. Column indices come from
 * the constructor or from capture, which reads the attribute names that dumpExtraInfo writes.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.NullUtil;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

/**
 * Compares two long columns row by row: the output is 1 where column1 >= column2, otherwise 0.
 */
public class XVectorLongColumnGreaterThanOrEqualsLongColumn extends XVectorExpression {

	private static final long serialVersionUID = 1L;

	/**
	 * Index into batch.columns of the left operand; colNum2 is the right operand and
	 * outputColumnNo receives the result.
	 */
	private int colNum1;
    private int colNum2;
    private int outputColumnNo;

    public XVectorLongColumnGreaterThanOrEqualsLongColumn(int inColNum1, int inColNum2, int inOutputColumnNo) {
        super();
        this.colNum1 = inColNum1;
        this.colNum2 = inColNum2;
        this.outputColumnNo = inOutputColumnNo;
    }
    
    /**
     * Leaves all three indices at 0, so capture must run before evaluate or every index points at
     * column 0.
     */
    public XVectorLongColumnGreaterThanOrEqualsLongColumn() {
        super();
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException {

        // Runs before the empty-batch check, so the superclass step happens even when n is 0.
        super.evaluate(context, batch);

        int n = batch.size;
        if (n == 0) {
            return;
        }

        int[] selected = batch.selected;
        // The casts need long vectors at these indices; any other vector type fails here with
        // ClassCastException.
        LongColumnVector inputColumnVector1 = (LongColumnVector) batch.columns[colNum1];
        LongColumnVector inputColumnVector2 = (LongColumnVector) batch.columns[colNum2];
        LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[outputColumnNo];
        long[] vector1 = inputColumnVector1.vector;
        long[] vector2 = inputColumnVector2.vector;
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
                    // selected[j] maps the j-th live row to its slot, and slots not listed keep
                    // their earlier values. Example: selected = {0, 3}, vector1[0] = 4, vector2[0]
                    // = 4 and vector2[3] = 9 write outputVector[0] = 1 and outputVector[3] = 0.
                    int i = selected[j];
                   if (vector1[0] >= vector2[i]) {
                        outputVector[i] = 1;
                    } else {
                        outputVector[i] = 0;
                    }
                }
            } else {
                 //#DEF vcloop scalar; ; all

                for (int i = 0; i != n; i++) {
                   // These loops never read null flags, so rows that the NullUtil call marked null
                   // still receive a 0 or 1 value.
                   if (vector1[0] >= vector2[i]) {
                        outputVector[i] = 1;
                    } else {
                        outputVector[i] = 0;
                    }
                }
            }

        } else if (inputColumnVector2.isRepeating) {
            // The right column repeats here, so vector2[0] is the fixed operand for every row.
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
                    if (vector1[i] >= vector2[i]) {
                        outputVector[i] = 1;
                    } else {
                        outputVector[i] = 0;
                    }
                }
            } else {
                 //#DEF vcloop val1; val2; all
                for (int i = 0; i != n; i++) {
                    // Equal values pass the test, so 5 >= 5 writes 1 and 4 >= 5 writes 0.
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
        // Returns the output column index, where the result lands.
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

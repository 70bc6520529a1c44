/*
 * Computes the base-10 logarithm of each row of a BigDecimal input column into a double output
 * column. Every row goes to DecimalUtil.log10 together with its index and the output vector, so
 * this method itself never writes an output value. The output takes the input's noNulls and
 * isRepeating flags, and its null flags are copied row for row. This expression sets no output
 * format, and capture and dumpExtraInfo handle only the two column indexes, not dataType.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalUtil;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import java.math.BigDecimal;

import org.dom4j.Element;

public class XVectorFunctionLog10Decimal extends XVectorExpression {

    private static final long serialVersionUID = 1L;

    /**
     * Index of the DecimalColumnVector to read in batch.columns.
     */
    private int columnNo;

    /**
     * Index of the DoubleColumnVector in batch.columns that DecimalUtil.log10 writes; getColumnNo
     * returns it.
     */
    private int outputColumnNo;

    public XVectorFunctionLog10Decimal(int inColumnNo, int inOutputColumnNo) {
        columnNo        = inColumnNo;
        outputColumnNo  = inOutputColumnNo;
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch){
        super.evaluate(context, batch);

        final int n = batch.size;
        // An empty batch returns before any column is cast, so a mistyped column goes unnoticed
        // until a batch has rows.
        if (n == 0) {
            return;
        }

        final int[] selected = batch.selected;


        final DecimalColumnVector inputColVector = (DecimalColumnVector) batch.columns[columnNo];
        final DoubleColumnVector outputColVector =
                (DoubleColumnVector) batch.columns[outputColumnNo];

        final boolean[] inputIsNull = inputColVector.isNull;
        final boolean[] outputIsNull = outputColVector.isNull;
        // noNulls is copied before any row is computed, so the null-free branch below leaves
        // outputIsNull as it was.
        outputColVector.noNulls = inputColVector.noNulls;

        // Only the input array is taken here; the output side is reached through outputColVector
        // inside DecimalUtil.log10.
        final BigDecimal[] vector = inputColVector.vector;

        int i = 0;
        outputColVector.isRepeating = inputColVector.isRepeating;
        // A repeating input stands for the whole batch with row 0, so index 0 is passed and only
        // that entry is computed.
        if (inputColVector.isRepeating) {
            DecimalUtil.log10(0, vector[0], outputColVector);

            // Even if there are no nulls, we always copy over entry 0. Simplifies code.
            outputIsNull[0] = inputIsNull[0];
        } else if (inputColVector.noNulls) {
            if (batch.selectedInUse) {

                for (int j = 0; j != n; j++) {
                    i = selected[j];
                    // Example: selected = {1, 4} with n = 2 computes rows 1 and 4 only; other
                    // output rows are untouched.
                    DecimalUtil.log10(i, vector[i], outputColVector);
                }
            } else {
                for (i = 0; i != n; i++) {
                    DecimalUtil.log10(i, vector[i], outputColVector);
                }
            }
        } else { /* there are nulls */

            // Do the operation and copy nulls over, since output is
            // required to have same nulls as input.
            if (batch.selectedInUse) {
                for (int j = 0; j != n; j++) {
                    i = selected[j];
                    // Null rows also go through DecimalUtil.log10 with whatever reference the slot
                    // holds; the copied flag is what marks them null.
                    DecimalUtil.log10(i, vector[i], outputColVector);
                    outputIsNull[i] = inputIsNull[i];
                }
            } else {
                for (i = 0; i != n; i++) {
                    // Every row from 0 to n-1 is computed first, then the null flags for those
                    // same rows are copied in one bulk step.
                    DecimalUtil.log10(i, vector[i], outputColVector);
                }
                System.arraycopy(inputIsNull, 0, outputIsNull, 0, n);
            }
        }
    }

    @Override
    public int getColumnNo() {
        // Reports the output index, the column where this expression's results are placed.
        return outputColumnNo;
    }


    @Override
    public void dumpExtraInfo(final XQETrace trace,
                              final boolean includeRuntimeSpecifics) {
        trace.attribute("columnNo", columnNo);
        trace.attribute("outputColumnNo", outputColumnNo);
    }


    @Override
    public void capture ( final PlanningEnvironment  env ,
                          final Element              inputNode
                                                      ) {
        // Replaces the constructor's indexes; Integer.valueOf throws NumberFormatException when an
        // attribute is absent or not an integer.
        columnNo    = Integer.valueOf(inputNode.attributeValue("columnNo"));
        outputColumnNo
                    = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));

        super.capture (env, inputNode);
    }
}

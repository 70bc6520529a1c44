/*
 * Computes square roots of a decimal column in a row batch into a double output column, delegating
 * each row to DecimalUtil.sqrt. That call receives the row index, the BigDecimal value and the
 * output vector, and is left to write the result into that vector. evaluate only chooses which
 * rows to hand over and how null flags travel, using the same repeating, null and selection
 * branches as the other vector functions. Unlike the double and long variants, no format id is
 * assigned, and only the two column indexes are traced and captured.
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

public class XVectorFunctionSqrtDecimal extends XVectorExpression {
    
    private static final long serialVersionUID = 1L;

    private int               columnNo;

    private int               outputColumnNo;

    public XVectorFunctionSqrtDecimal(int inColumnNo,
                                      int inOutputColumnNo) {
        columnNo = inColumnNo;
        outputColumnNo = inOutputColumnNo;
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) {
        super.evaluate(context, batch);
        int n = batch.size;
        // An empty batch changes nothing in the output.
        if (n == 0) {
            return;
        }
        int[] selected = batch.selected;

        DecimalColumnVector inputColVector = (DecimalColumnVector) batch.columns[columnNo];
        DoubleColumnVector outputColVector = (DoubleColumnVector) batch.columns[outputColumnNo];

        boolean[] inputIsNull = inputColVector.isNull;
        boolean[] outputIsNull = outputColVector.isNull;
        outputColVector.noNulls = inputColVector.noNulls;
        BigDecimal[] vector = inputColVector.vector;

        outputColVector.isRepeating = inputColVector.isRepeating;
        // For a repeating input only row 0 is handed to DecimalUtil.sqrt, and the output inherits
        // the repeating flag along with the null flag of slot 0.
        if (inputColVector.isRepeating) {

            DecimalUtil.sqrt(0, vector[0], outputColVector);
            outputIsNull[0] = inputIsNull[0];
        } else if (inputColVector.noNulls) {
            if (batch.selectedInUse) {
                // Only the first n entries of selected are used as row indexes; selected {1, 4}
                // with n 2 sends rows 1 and 4 and skips the rest.
                for (int j = 0; j != n; j++) {
                    int i = selected[j];
                    DecimalUtil.sqrt(i, vector[i], outputColVector);
                }
            } else {
                for (int i = 0; i != n; i++) {
                    DecimalUtil.sqrt(i, vector[i], outputColVector);
                }
            }
        } else { // there are nulls

            // copy null values from input to output
            if (batch.selectedInUse) {
                for (int j = 0; j != n; j++) {
                    int i = selected[j];
                    // Null rows are still passed to DecimalUtil.sqrt with whatever BigDecimal sits
                    // in their slot; the null flag copied next is what marks the row.
                    DecimalUtil.sqrt(i, vector[i], outputColVector);
                    outputIsNull[i] = inputIsNull[i];
                }
            }
            else {
                for (int i = 0; i != n; i++) {
                    DecimalUtil.sqrt(i, vector[i], outputColVector);
                }
                // Rows 0 to n-1 are contiguous without selection, so the null flags move in one
                // bulk copy after the loop.
                System.arraycopy(inputIsNull, 0, outputIsNull, 0, n);
            }
        }
    }

    @Override
    public int getColumnNo() {
        return outputColumnNo;
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        // No dataType is traced, because capture here does not read one.
        trace.attribute("columnNo", columnNo);
        trace.attribute("outputColumnNo", outputColumnNo);
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {
        // A missing or non-numeric attribute makes Integer.valueOf throw NumberFormatException
        // before super.capture runs.
        columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
        super.capture(env, inputNode);
    }
}

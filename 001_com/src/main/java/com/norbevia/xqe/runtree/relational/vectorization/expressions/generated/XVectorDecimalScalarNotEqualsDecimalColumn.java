/*
 * Compares one fixed decimal with each row of a decimal input column and writes a long into the
 * output column: 1 where the two differ, 0 where they compare equal. evaluate picks a case by
 * nulls, repetition and selection, and writes only the rows that case can be read from. The scalar
 * and column indices come from the constructor or from capture, which reads the attributes that
 * dumpExtraInfo writes.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import java.math.BigDecimal;

import org.dom4j.Element;

/**
 * Generated to vectorize the '!=' operator.
 * (DecimalScalar,DecimalColumn)
 */
public class XVectorDecimalScalarNotEqualsDecimalColumn extends XVectorExpression {

    private static final long serialVersionUID = 1L;

    /**
     * Position of the decimal input in batch.columns.
     */
    private int columnNo;
    /**
     * Position of the long 1/0 output in batch.columns, as reported by getColumnNo.
     */
    private int outputColumnNo;
    private BigDecimal value;

    public XVectorDecimalScalarNotEqualsDecimalColumn(BigDecimal inValue, int inColNum, int inOutputColumnNo) {
        value = inValue;
        columnNo = inColNum;
        outputColumnNo = inOutputColumnNo;
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException {
        super.evaluate(context, batch);

        int n = batch.size;
        if (n == 0) {
            return;
        }
        int[] selected = batch.selected;
        DecimalColumnVector inputColVector = (DecimalColumnVector) batch.columns[columnNo];
        BigDecimal[] vector = inputColVector.vector;
        boolean[] isNull = inputColVector.isNull;
        LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[outputColumnNo];
        long[] outputVector = outputColumnVector.vector;
        boolean[] outputIsNull = outputColumnVector.isNull;

        // We do not need to do a column reset since we are carefully changing the output.
        outputColumnVector.isRepeating = inputColVector.isRepeating;

        // The output's noNulls is changed only in the nullable branch below; this branch writes
        // values only.
        if (inputColVector.noNulls) {
            if (inputColVector.isRepeating) {
                // All must be selected otherwise size would be zero
                // Repeating property will not change.
                if (value.compareTo(vector[0]) != 0) {
                   outputVector[0] = 1;
                } else {
                   outputVector[0] = 0;
                }
            } else if (batch.selectedInUse) {
               for (int j = 0; j < n; j++) {
                       // Rows not listed in selected are not written.
                       int i = selected[j];
                       if (value.compareTo(vector[i]) != 0) {
                           outputVector[i] = 1;
                       } else {
                           outputVector[i] = 0;
                       }
               }
            } else {
                for (int i = 0; i < n; i++) {
                    // Equality is decided by compareTo rather than equals, so scale is ignored:
                    // value 1.0 against a row of 1.00 gives 0 and writes 0, while against 1.01 it
                    // writes 1.
                    if (value.compareTo(vector[i]) != 0) {
                        outputVector[i] = 1;
                    } else {
                        outputVector[i] = 0;
                    }
                }
            }
        } else {
            // A null in the input can reach the output, so the output is marked as possibly
            // holding nulls.
            outputColumnVector.noNulls = false;
            if (inputColVector.isRepeating) {
                // All must be selected otherwise size would be zero
                // Repeating property will not change.
                if ((!isNull[0])) {
                    if (value.compareTo(vector[0]) != 0) {
                        outputVector[0] = 1;
                    } else {
                        outputVector[0] = 0;
                    }
                } else {
                    // A null repeated input makes the single repeated output entry null;
                    // outputVector[0] is not written in that case.
                    outputIsNull[0] = true;
                }
            } else if (batch.selectedInUse) {
                for (int j = 0; j < n; j++) {
                    int i = selected[j];
                    if (!isNull[i]) {
                            if (value.compareTo(vector[i]) != 0) {
                                outputVector[i] = 1;
                            } else {
                                outputVector[i] = 0;
                            }
                    } else {
                            // A null row gets its output flag raised and no 1/0 value.
                            outputIsNull[i] = true;
                    }
                }
            } else {
                for (int i = 0; i < n; i++) {
                    if (!isNull[i]) {
                        if (value.compareTo(vector[i]) != 0) {
                            outputVector[i] = 1;
                        } else {
                            outputVector[i] = 0;
                        }
                    } else {
                        outputIsNull[i] = true;
                    }
                }
            }
        }
    }

    @Override
    public int getColumnNo() {
        // Returns the output column index, not the input one.
        return outputColumnNo;
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        trace.attribute("columnNo", columnNo);
        trace.attribute("value", String.valueOf(value));
        trace.attribute("outputColumnNo", outputColumnNo);
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {
        super.capture(env, inputNode);
        columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
        // Each attribute must be present for the parses to succeed; the value string keeps its
        // scale, though compareTo ignores it.
        value = new BigDecimal(inputNode.attributeValue("value"));
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
    }

}

/*
 * Compares each row of a decimal column with one constant BigDecimal and writes 1 where they
 * differ and 0 where they compare equal into a long output column. The output's isRepeating and
 * noNulls are copied from the input, then one of three paths runs. A repeating input needs a
 * single slot 0 test, an input without nulls uses loops that ignore null flags, and an input with
 * nulls uses loops that also mark null rows in the output. The constant is set by the constructor
 * or parsed in capture, and dumpExtraInfo writes it in the form capture reads back.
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

public class XVectorDecimalColumnNotEqualsDecimalScalar extends XVectorExpression {
    private static final long serialVersionUID = 1L;
    private int columnNo;
    /**
     * Constant right-hand operand; since compareTo is used, its scale does not matter, so 3 and
     * 3.000 compare equal.
     */
    private BigDecimal value;
    private int outputColumnNo;

    /**
     * DEFAULT CONSTRUCTOR -- DO NOT REMOVE
     */
    public XVectorDecimalColumnNotEqualsDecimalScalar() {
    }

    public XVectorDecimalColumnNotEqualsDecimalScalar(int inColNum, BigDecimal inValue, int inOutputColumnNo) {
        super();
        columnNo = inColNum;
        value = inValue;
        outputColumnNo = inOutputColumnNo;
    }

    /**
    * Provide the evaluate() method implementation.
    *
    * @param   context     the runtime context of the XVectorExpression
    * @param   batch       the input row batch data associated with the XVectorExpression
    */
    public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException {
        super.evaluate(context, batch);     //evaluate children expressions
        int n = batch.size;

        if (n == 0) {
            //Nothing to do
            return;
        }

        int[] selected = batch.selected;
        DecimalColumnVector inputColumnVector = (DecimalColumnVector) batch.columns[columnNo];
        LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[outputColumnNo];

        BigDecimal[] vector = inputColumnVector.vector;
        boolean[] inputIsNull = inputColumnVector.isNull;
        long[] outputVector = outputColumnVector.vector;
        boolean[] outputIsNull = outputColumnVector.isNull;

        // Copied before any value is written so the output has the same repeating and null shape
        // as the input.
        outputColumnVector.isRepeating = inputColumnVector.isRepeating;
        outputColumnVector.noNulls = inputColumnVector.noNulls;

        // On the repeating path, a null slot 0 marks the output null and is not compared.
        if (inputColumnVector.isRepeating) {
            // When noNulls is true the isNull array is not consulted, so a stale flag at slot 0
            // cannot make the output null.
            outputIsNull[0] = !inputColumnVector.noNulls && inputIsNull[0];
            if (!outputIsNull[0] && vector[0].compareTo(value) != 0) {
                outputVector[0] = 1;
            } else {
                outputVector[0] = 0;
            }
        } else if (inputColumnVector.noNulls) {
            // With no nulls the output null flags are not written; the copied noNulls tells
            // readers to ignore them.
            if (batch.selectedInUse) {
                for (int j = 0; j < n; j++) {
                    int i = selected[j];

                    if (vector[i].compareTo(value) != 0) {
                        outputVector[i] = 1;
                    } else {
                        outputVector[i] = 0;
                    }
                }
            } else {
                for (int i = 0; i < n; i++) {
                    if (vector[i].compareTo(value) != 0) {
                        outputVector[i] = 1;
                    } else {
                        outputVector[i] = 0;
                    }
                }
            }
       } else {
            if (batch.selectedInUse) {
                for (int j = 0; j < n; j++) {
                    int i = selected[j];

                    // A null input row is only flagged null in the output; its value slot is left
                    // unchanged.
                    if (!inputIsNull[i]) {
                        if (vector[i].compareTo(value) != 0) {
                            outputVector[i] = 1;
                        } else {
                            outputVector[i] = 0;
                        }
                    } else {
                        outputIsNull[i] = true;
                    }
                }
            } else {
                for (int i = 0; i < n; i++) {
                    if (!inputIsNull[i]) {
                        if (vector[i].compareTo(value) != 0) {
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

    public int getColumnNo() {
        return outputColumnNo;
    }

    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        trace.attribute("columnNo", columnNo);
        // BigDecimal.toString may produce exponent notation such as 1E+3, which the BigDecimal
        // string constructor in capture accepts, so the value round-trips.
        trace.attribute("value", String.valueOf(value));
        trace.attribute("outputColumnNo", outputColumnNo);
    }

    public void capture (PlanningEnvironment env, Element inputNode) {
        // Here the attributes are read after super.capture; a missing value attribute reaches new
        // BigDecimal as null, which throws NullPointerException.
        super.capture(env, inputNode);
        columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
        value = new BigDecimal(inputNode.attributeValue("value"));
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
    }
}

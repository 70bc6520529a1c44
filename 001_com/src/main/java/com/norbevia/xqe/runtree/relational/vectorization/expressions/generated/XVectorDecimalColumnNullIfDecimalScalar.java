/*
 * Implements NULLIF for a decimal column against a constant. Every processed row copies the input
 * value to a decimal output column, and the output is marked null when the input is null or
 * compares equal to the constant. Three paths handle a repeating input at slot 0, an input with no
 * nulls, and one with nulls, each loop honouring the selection vector when it is in use. After the
 * loops, the output's noNulls is recomputed from its isNull array. capture restores the fields
 * from the attributes dumpExtraInfo writes, plus an optional dataType.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.ArrayUtil;

import java.math.BigDecimal;

import org.dom4j.Element;

public class XVectorDecimalColumnNullIfDecimalScalar extends XVectorExpression {

    private static final long serialVersionUID = 1L;
    private int columnNo;
    private int outputColumnNo;
    private BigDecimal value;

    /**
     * DEFAULT CONSTRUCTOR -- DO NOT REMOVE
     */
    public XVectorDecimalColumnNullIfDecimalScalar() {
    }

    public XVectorDecimalColumnNullIfDecimalScalar(int inColumnNo, BigDecimal inValue, int inOutputColumnNo) {
        columnNo = inColumnNo;
        value = inValue;
        outputColumnNo = inOutputColumnNo;
    }

    public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException {
        super.evaluate(context, batch);      //evaluate children expressions
        int n = batch.size;

        if (n == 0) {
            //Nothing to do
            return;
        }

        DecimalColumnVector inputColumnVector = (DecimalColumnVector) batch.columns[columnNo];
        DecimalColumnVector outputColumnVector = (DecimalColumnVector) batch.columns[outputColumnNo];
        int [] selected = batch.selected;

        boolean [] inputIsNull = inputColumnVector.isNull;
        boolean [] outputIsNull = outputColumnVector.isNull;

        BigDecimal [] vector1 = inputColumnVector.vector;
        BigDecimal [] vector2 = outputColumnVector.vector;

        outputColumnVector.isRepeating = inputColumnVector.isRepeating;

        if (inputColumnVector.isRepeating) {
            // The || short-circuits, so a null slot 0 is never passed to isEqual; with value 5 and
            // input 5.00 the output is null, yet 5.00 is still copied into slot 0.
            outputIsNull[0] = inputIsNull[0] || isEqual(vector1[0], value);
            // The value is copied even when the output is null, so for every processed row the
            // output vector mirrors the input.
            vector2[0] = vector1[0];
        } else if (inputColumnVector.noNulls) {
            if (batch.selectedInUse) {
                for (int j = 0; j != n; j++) {
                    int i = selected[j];
                    // The input has no nulls, so only equality with the constant can make a row
                    // null.
                    outputIsNull[i] = isEqual(vector1[i], value);
                    vector2[i] = vector1[i];
                }
            } else {
                for (int i = 0; i != n; i++) {
                    outputIsNull[i] = isEqual(vector1[i], value);
                    vector2[i] = vector1[i];
                }
            }
        } else {
            if (batch.selectedInUse) {
                for (int j = 0; j != n; j++) {
                    int i = selected[j];
                    // Short-circuit keeps null input rows out of isEqual, where a missing
                    // BigDecimal would throw.
                    outputIsNull[i] = (inputIsNull[i] || isEqual(vector1[i], value));
                    vector2[i] = vector1[i];
                }
            } else {
                for (int i = 0; i != n; i++) {
                    outputIsNull[i] = (inputIsNull[i] || isEqual(vector1[i], value));
                    vector2[i] = vector1[i];
                }
            }
        }

        // The whole isNull array is passed, not only the n processed rows, so noNulls becomes
        // false if any flag in it is true.
        outputColumnVector.noNulls = !ArrayUtil.contains(outputIsNull, true);
    }

    public int getColumnNo() {
        return outputColumnNo;
    }

    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        trace.attribute("columnNo", columnNo);
        trace.attribute("value", String.valueOf(value));
        trace.attribute("outputColumnNo", outputColumnNo);
    }

    public void capture(PlanningEnvironment env, Element inputNode) {
        columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
        // Parsed with the BigDecimal string constructor, which also accepts the exponent form
        // String.valueOf can write in dumpExtraInfo.
        value = new BigDecimal(inputNode.attributeValue("value"));
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
        // dumpExtraInfo writes no dataType, so a dumped node may lack it.
        String dataType = inputNode.attributeValue("dataType");
        if (dataType != null) {
            setDataType(DataTypeFactory.getType(dataType));
        }
        super.capture(env, inputNode);
    }

    /**
     * Uses compareTo, so scale is ignored and 2.0 equals 2.00; a null in either argument throws
     * NullPointerException.
     */
    private boolean isEqual(BigDecimal parm1, BigDecimal parm2) {
        if (parm1.compareTo(parm2) == 0) {
            return true;
        }
        return false;
    }
}

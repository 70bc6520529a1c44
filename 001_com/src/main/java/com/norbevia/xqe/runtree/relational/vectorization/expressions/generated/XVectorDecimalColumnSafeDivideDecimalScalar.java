/*
 * Divides each row of a decimal column by one constant into a decimal output column, and a zero
 * constant turns the whole output into a single repeating null. Otherwise the input's noNulls and
 * isRepeating are copied to the output, and null flags are copied row by row where the input has
 * nulls. Each non-null row is divided by DecimalUtil.divideChecked, which writes into the output
 * column at that row. The constant is set by the constructor from any Number through
 * DecimalUtil.getDecimalValue, or parsed from the value attribute in capture.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalUtil;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import java.math.BigDecimal;

import org.dom4j.Element;

public class XVectorDecimalColumnSafeDivideDecimalScalar extends XVectorExpression {
    private static final long serialVersionUID = 1L;
    private int columnNo;
    /**
     * Divisor shared by every row of every batch; held as BigDecimal so evaluate needs no per-row
     * conversion.
     */
    private BigDecimal value;
    private int outputColumnNo;

    /**
     * DEFAULT CONSTRUCTOR -- DO NOT REMOVE
     */
    public XVectorDecimalColumnSafeDivideDecimalScalar() {
    }

    public XVectorDecimalColumnSafeDivideDecimalScalar(int inColumnNo, Number inValue, int inOutputColumnNo) {
        columnNo = inColumnNo;
        // The Number argument is converted once here, so evaluate works only with BigDecimal.
        value = DecimalUtil.getDecimalValue(inValue);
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
        super.evaluate(context, batch);
        //evaluate children expressions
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

        BigDecimal [] vector = inputColumnVector.vector;

        // Copied first so that the zero-divisor branch below can override both flags.
        outputColumnVector.noNulls = inputColumnVector.noNulls;
        outputColumnVector.isRepeating = inputColumnVector.isRepeating;

        // compareTo ignores scale, so 0.00 counts as zero too; the output is then marked repeating
        // with slot 0 null, which covers all n rows.
        if (value.compareTo(BigDecimal.ZERO) == 0) { // check if divide by zero exists
            outputColumnVector.noNulls = false;
            outputColumnVector.isRepeating = true;
            outputIsNull[0] = true;
        } else {
            if (inputColumnVector.isRepeating) {
                // Slot 0 null state is copied before divideChecked, so a null input stays null
                // and a flag the division sets is kept.
                outputIsNull[0] = inputIsNull[0];
                if (!inputIsNull[0]) {
                    DecimalUtil.divideChecked(0, vector[0], value, outputColumnVector);
                }
            } else if (inputColumnVector.noNulls) {
                // The input has no nulls, so output null flags are not copied and each row goes
                // straight to divideChecked.
                if (batch.selectedInUse) {
                    for (int j = 0; j != n; j++) {
                        int i = selected[j];
                        DecimalUtil.divideChecked(i, vector[i], value, outputColumnVector);
                    }
                } else {
                    for (int i = 0; i != n; i++) {
                        DecimalUtil.divideChecked(i, vector[i], value, outputColumnVector);
                    }
                }
            } else {
                if (batch.selectedInUse) {
                    for (int j = 0; j != n; j++) {
                        int i = selected[j];
                        // Null flags are copied before divideChecked, so a flag the division
                        // sets is kept.
                        outputIsNull[i] = inputIsNull[i];
                        if (!inputIsNull[i]) {
                            DecimalUtil.divideChecked(i, vector[i], value, outputColumnVector);
                        }
                    }
                } else {
                    // The bulk copy comes before the loop, so divideChecked may still set null
                    // flags for rows 0 to n-1.
                    System.arraycopy(inputIsNull, 0, outputIsNull, 0, n);
                    for (int i = 0; i != n; i++) {
                        if (!inputIsNull[i]) {
                            DecimalUtil.divideChecked(i, vector[i], value, outputColumnVector);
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
        trace.attribute("columnNo", columnNo);
        trace.attribute("value", String.valueOf(value));
        trace.attribute("outputColumnNo", outputColumnNo);
    }

    public void capture(PlanningEnvironment env, Element inputNode) {
        columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
        // The BigDecimal string constructor accepts the exponent form String.valueOf may write in
        // dumpExtraInfo; a missing attribute reaches it as null and throws NullPointerException.
        value = new BigDecimal(inputNode.attributeValue("value"));
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
        String dataType = inputNode.attributeValue("dataType");
        // dataType is optional because dumpExtraInfo does not write it; super.capture runs only
        // after all fields are set.
        if (dataType != null) {
            setDataType(DataTypeFactory.getType(dataType));
        }
        super.capture(env, inputNode);
    }
}

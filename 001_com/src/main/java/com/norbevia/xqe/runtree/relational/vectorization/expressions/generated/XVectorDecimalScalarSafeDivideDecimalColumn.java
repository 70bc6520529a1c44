/*
 * Combines one fixed decimal, passed first, with each row of a decimal input column through
 * DecimalUtil.divideChecked and writes the results into a decimal output column. A scalar that
 * compares equal to zero turns the whole batch into a single repeated null without any division.
 * Otherwise evaluate picks a loop by repetition, nulls and selection, and passes each row index
 * and the output vector to divideChecked. capture restores the scalar and the column indices, plus
 * the data type when that attribute is present.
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

/**
 * Generated to vectorize the @safe-divide operator.
 * (DecimalScalar,DecimalColumn)
 */
public class XVectorDecimalScalarSafeDivideDecimalColumn extends XVectorExpression {

    private static final long serialVersionUID = 1L;

    /**
     * Scalar passed as the first operand to divideChecked for every row.
     */
    private BigDecimal value;
    private int columnNo;
    private int outputColumnNo;

    // Used by serialization
    public XVectorDecimalScalarSafeDivideDecimalColumn() {
    }

    public XVectorDecimalScalarSafeDivideDecimalColumn(BigDecimal inValue, int inColumnNo, int inOutputColumnNo) {
        columnNo = inColumnNo;
        value = inValue;
        outputColumnNo = inOutputColumnNo;
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException {
        super.evaluate(context, batch);
        int n = batch.size;
        if (n == 0) {
            return;
        }

        DecimalColumnVector inputColumnVector = (DecimalColumnVector) batch.columns[columnNo];
        DecimalColumnVector outputColumnVector = (DecimalColumnVector) batch.columns[outputColumnNo];

        int[] selected = batch.selected;
        boolean[] inputIsNull = inputColumnVector.isNull;
        boolean[] outputIsNull = outputColumnVector.isNull;
        BigDecimal[] vector = inputColumnVector.vector;

        // These copies are the defaults; the zero-scalar branch below overrides both.
        outputColumnVector.noNulls = inputColumnVector.noNulls;
        outputColumnVector.isRepeating = inputColumnVector.isRepeating;

        // Because compareTo is used, zero at any scale counts: 0.00 compares equal to
        // BigDecimal.ZERO even though equals would return false, so it also takes this branch.
        if (value.compareTo(BigDecimal.ZERO) == 0) { // value == 0
            // Don't do per-row divide for zero value, just set everything in
            // output to NULL and mark it as repeating the NULL value.
            outputColumnVector.noNulls = false;
            outputColumnVector.isRepeating = true;
            // Only entry 0 needs setting because a repeating vector is read from entry 0; the
            // flags of the other rows are left as they were.
            outputIsNull[0] = true;
        } else {
            // A repeating input needs just one division, at entry 0, whichever rows are selected.
            if (inputColumnVector.isRepeating) {
                DecimalUtil.divideChecked(0, value, vector[0], outputColumnVector);
                // Even if there are no nulls, we always copy over entry 0.
                // Simplifies code.
                outputIsNull[0] = inputIsNull[0];
            } else if (inputColumnVector.noNulls) {
                // With no input nulls, the output's noNulls stays true, so these loops leave
                // outputIsNull alone.
                if (batch.selectedInUse) {
                    for (int j=0; j != n; j++) {
                        int i = selected[j];
                        DecimalUtil.divideChecked(i, value, vector[i], outputColumnVector);
                    }
                } else {
                    for (int i=0; i != n; i++) {
                        DecimalUtil.divideChecked(i, value, vector[i], outputColumnVector);
                    }
                }
            } else {
                if (batch.selectedInUse) {
                    for (int j=0; j != n; j++) {
                        int i = selected[j];
                        // Null flags are copied per selected row, before the divide, so a null
                        // that divideChecked sets for that row is kept.
                        outputIsNull[i] = inputIsNull[i];
                        if (!inputIsNull[i]) {
                            DecimalUtil.divideChecked(i, value, vector[i], outputColumnVector);
                        }
                    }
                } else {
                    // The whole prefix of n flags is copied in one step, before divideChecked
                    // sets any null flags for rows 0 to n-1.
                    System.arraycopy(inputIsNull, 0, outputIsNull, 0, n);
                    for (int i=0; i != n; i++) {
                        if (!inputIsNull[i]) {
                            DecimalUtil.divideChecked(i, value, vector[i], outputColumnVector);
                        }
                    }
                }
            }
        }
    }

    @Override
    public int getColumnNo() {
        // Output column index, where callers find the results.
        return outputColumnNo;
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        trace.attribute("value", String.valueOf(value));
        trace.attribute("columnNo", columnNo);
        trace.attribute("outputColumnNo", outputColumnNo);
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {
        // The value attribute must be present: new BigDecimal(null) throws NullPointerException
        // before any other field is set.
        value = new BigDecimal(inputNode.attributeValue("value"));
        columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
        // dataType is optional here; when the attribute is absent, the inherited type is left as
        // it is.
        String dataType = inputNode.attributeValue("dataType");
        if (dataType != null) {
            this.setDataType(DataTypeFactory.getType(dataType));
        }
        // super.capture runs after this class's fields are set.
        super.capture(env, inputNode);
    }

}

/*
 * Multiplies each row of a decimal input column by one fixed decimal and writes the products into
 * a decimal output column. evaluate first gives the output a format derived from the input's when
 * it has none. It then copies the input's noNulls and isRepeating flags and picks a loop by
 * repetition, nulls and selection. evaluate writes no product values itself; each row is handed to
 * DecimalUtil.multiplyChecked together with its index and the output vector. capture restores the
 * fields and the data type from the plan attributes that dumpExtraInfo emits.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.format.FormatId;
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
 * Generated to vectorize the '*' operator.
 * (DecimalScalar,DecimalColumn)
 */
public class XVectorDecimalScalarMultiplyDecimalColumn extends XVectorExpression {

    private static final long serialVersionUID = 1L;
    
    /**
     * Scalar left operand, the same for every row and every batch.
     */
    private BigDecimal value;
    private int columnNo;
    private int outputColumnNo;

    public XVectorDecimalScalarMultiplyDecimalColumn (BigDecimal inValue, int inColumnNo, int inOutputColumnNo) {
        value = inValue;
        columnNo = inColumnNo;
        outputColumnNo = inOutputColumnNo;
    }

    // Used by serialization
    public XVectorDecimalScalarMultiplyDecimalColumn() {
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) {
        super.evaluate(context, batch);

        int n = batch.size;
        if (n == 0) {
            return;
        }
        DecimalColumnVector inputColumnVector = (DecimalColumnVector) batch.columns[columnNo];
        DecimalColumnVector outputColumnVector = (DecimalColumnVector) batch.columns[outputColumnNo];
        // Output format not set yet: derive it from the input column's format.
        if (outputColumnVector.getFormatId() == FormatId.INVALID_FORMAT_FID) {
            // The format is set only while it is still invalid, so it is derived on the first
            // non-empty batch and kept after that; an empty batch returns before reaching here.
            outputColumnVector.setFormatID("Multiply", inputColumnVector.getFormatId(), FormatId.INVALID_FORMAT_FID);
        }

        int[] selected = batch.selected;
        boolean[] inputIsNull = inputColumnVector.isNull;
        boolean[] outputIsNull = outputColumnVector.isNull;
        outputColumnVector.noNulls = inputColumnVector.noNulls;
        outputColumnVector.isRepeating = inputColumnVector.isRepeating;
        BigDecimal[] vector = inputColumnVector.vector;

        if (inputColumnVector.isRepeating) {
            // All must be selected, otherwise size would be zero.
            // Repeating property remains the same.
            if (batch.selectedInUse) {
                // Every listed row receives value times vector[0], the single repeated input, so a
                // reader that indexes rows directly still sees the product.
                for (int j=0; j != n; j++) {
                    int i = selected[j];
                    DecimalUtil.multiplyChecked(i, value, vector[0], outputColumnVector);
                }
            } else {
                for (int i=0; i != n; i++) {
                    DecimalUtil.multiplyChecked(i, value, vector[0], outputColumnVector);
                }
            }
            // Entry 0 is the one a repeating output is read from, whatever the selection holds.
            outputIsNull[0] = inputIsNull[0];
            // Entry 0 gets a product here only when it is not null; a null repeated input just
            // leaves the flag copied on the line above.
            if (!inputIsNull[0]) {
                DecimalUtil.multiplyChecked(0, value, vector[0], outputColumnVector);
            }
        } else {
            // With no nulls, the output's noNulls is true from the copy above, so these loops
            // write values only and leave outputIsNull alone.
            if (inputColumnVector.noNulls) {
                if (batch.selectedInUse) {
                    for (int j=0; j != n; j++) {
                        int i = selected[j];
                        DecimalUtil.multiplyChecked(i, value, vector[i], outputColumnVector);
                    }
                } else {
                    for (int i=0; i != n; i++) {
                        DecimalUtil.multiplyChecked(i, value, vector[i], outputColumnVector);
                    }
                }
            } else {
                if (batch.selectedInUse) {
                    for (int j=0; j != n; j++) {
                        int i = selected[j];
                        // Flags are copied one selected row at a time, so only listed rows are
                        // touched; null rows get no product.
                        outputIsNull[i] = inputIsNull[i];
                        if (!inputIsNull[i]) {
                            DecimalUtil.multiplyChecked(i, value, vector[i], outputColumnVector);
                        }
                    }
                } else {
                    // Without a selection, the first n flags are copied in one block before the
                    // loop, so rows whose input is null come out null.
                    System.arraycopy(inputIsNull, 0, outputIsNull, 0, n);
                    for (int i=0; i != n; i++) {
                        if (!inputIsNull[i]) {
                            DecimalUtil.multiplyChecked(i, value, vector[i], outputColumnVector);
                        }
                    }
                }
            }
        }
    }

    @Override
    public int getColumnNo() {
        // Reports the output column where the products land.
        return outputColumnNo;
    }

    @Override
    public String getOutputType() {
        // return ReturnType here to indicate that DecimalColumnVector output must not be explicitly
        //  assigned scale and precision yet. Later, may be set during evaluate.
        return "<ReturnType>";
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        trace.attribute("columnNo", columnNo);
        trace.attribute("value", String.valueOf(value));
        trace.attribute("outputColumnNo", outputColumnNo);
        // dataType is the inherited type field that capture fills from the attribute of the same
        // name.
        trace.attribute("dataType", dataType.toString());
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {
        columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
        value = new BigDecimal(inputNode.attributeValue("value"));
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
        // Unlike the divide and modulo expressions, the dataType attribute is read without a null
        // check, so the plan element must carry it; super.capture runs last, after every field is
        // set.
        dataType = DataTypeFactory.getType(inputNode.attribute("dataType").getValue());
        super.capture(env, inputNode);
    }

}

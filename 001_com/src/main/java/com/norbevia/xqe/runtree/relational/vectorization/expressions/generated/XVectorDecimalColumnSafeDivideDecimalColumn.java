/*
 * Divides a decimal column by a second column row by row into a decimal output column. The
 * output's isRepeating is derived from the inputs' repeating and null state.
 * NullUtil.propagateNulls then sets the output's null flags from both inputs. Each row's division
 * is delegated to DecimalUtil.divideChecked, which writes into the output column at the row index
 * it is given. The divisor column is read through DecimalUtil.getDecimalValue rather than cast,
 * and a repeating zero divisor turns the output into a single repeating null.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalUtil;
import com.norbevia.xqe.runtree.relational.vectorization.NullUtil;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import java.math.BigDecimal;

import org.dom4j.Element;

public class XVectorDecimalColumnSafeDivideDecimalColumn extends XVectorExpression {
    private static final long serialVersionUID = 1L;
    private int colNum1;
    private int colNum2;
    private int outputColumnNo;

    /**
     * DEFAULT CONSTRUCTOR -- DO NOT REMOVE
     */
    public XVectorDecimalColumnSafeDivideDecimalColumn() {
    }

    public XVectorDecimalColumnSafeDivideDecimalColumn(int inColNum1, int inColNum2, int inOutputColumnNo) {
        colNum1 = inColNum1;
        colNum2 = inColNum2;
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
        super.evaluate(context, batch);      //evaluate children expressions
        int n = batch.size;

        if (n == 0) {
            //Nothing to do
            return;
        }

        DecimalColumnVector inputColumnVector1 = (DecimalColumnVector) batch.columns[colNum1];
        // The divisor stays a plain ColumnVector; its values are fetched by
        // DecimalUtil.getDecimalValue at each row index, so it is never cast to
        // DecimalColumnVector here.
        ColumnVector inputColumnVector2 = batch.columns[colNum2];
        DecimalColumnVector outputColumnVector = (DecimalColumnVector) batch.columns[outputColumnNo];
        int[] selected = batch.selected;

        BigDecimal[] vector1 = inputColumnVector1.vector;

        // The output repeats when both inputs repeat, or when either input repeats a null at slot
        // 0, since that null covers every row; a repeating left input with noNulls false and
        // isNull[0] true makes the output repeating even if the right input varies.
        outputColumnVector.isRepeating =
            inputColumnVector1.isRepeating && inputColumnVector2.isRepeating
                || (inputColumnVector1.isRepeating && !inputColumnVector1.noNulls && inputColumnVector1.isNull[0])
                || (inputColumnVector2.isRepeating && !inputColumnVector2.noNulls && inputColumnVector2.isNull[0]);

        // propagate the nulls of both input columns to the output column
        NullUtil.propagateNulls(inputColumnVector1, inputColumnVector2,
                                outputColumnVector,
                                selected, n, batch.selectedInUse);

        /* Under repeating value, vectorExpression execute on one row only
         * because otherwise same calculated vector value will result in same output.
         * vectorExpression will set flag isRepeating as true in @ColumnVector
         */
        /* Since we processed only 1 row so the output value is available
         * in only first position of array
         */
        if (inputColumnVector1.isRepeating && inputColumnVector2.isRepeating) {
            // Both sides repeat, so one division at slot 0 covers the batch; the isRepeating flag
            // set above already marks the output as repeating.
            BigDecimal vector2Val = DecimalUtil.getDecimalValue(inputColumnVector2, 0);
            DecimalUtil.divideChecked(0, vector1[0], vector2Val,  outputColumnVector);
        } else if (inputColumnVector1.isRepeating) {
            // Only the left input repeats, so its slot 0 is divided by each row of the right
            // input.
            if (batch.selectedInUse) {
                for (int j = 0; j != n; j++) {
                    int i = selected[j];
                    BigDecimal vector2Val = DecimalUtil.getDecimalValue(inputColumnVector2, i);
                    DecimalUtil.divideChecked(i, vector1[0], vector2Val,  outputColumnVector);
                }
            } else {
                for (int i = 0 ; i != n; i++) {
                    BigDecimal vector2Val = DecimalUtil.getDecimalValue(inputColumnVector2, i);
                    DecimalUtil.divideChecked(i, vector1[0], vector2Val,  outputColumnVector);
                }
            }
        } else if (inputColumnVector2.isRepeating) {
            // The divisor repeats, so it is read once at slot 0 and reused for every row below.
            BigDecimal vector2Val = DecimalUtil.getDecimalValue(inputColumnVector2, 0);
            if (vector2Val.equals(BigDecimal.ZERO)) {
                // A zero divisor makes every row null, so the output becomes one repeating null at
                // slot 0 and no division is attempted.
                outputColumnVector.noNulls = false;
                outputColumnVector.isRepeating = true;
                outputColumnVector.isNull[0] = true;
            } else if (batch.selectedInUse) {
                for (int j = 0; j != n; j++) {
                    int i = selected[j];
                    DecimalUtil.divideChecked(i, vector1[i], vector2Val,  outputColumnVector);
                }
            } else {
                for (int i = 0 ; i != n; i++) {
                    DecimalUtil.divideChecked(i, vector1[i], vector2Val,  outputColumnVector);
                }
            }
        } else {
            // No input repeats, so row i of the left is divided by row i of the right.
            if (batch.selectedInUse) {
                for (int j = 0; j != n; j++) {
                    int i = selected[j];
                    BigDecimal vector2Val = DecimalUtil.getDecimalValue(inputColumnVector2, i);
                    DecimalUtil.divideChecked(i, vector1[i], vector2Val,  outputColumnVector);
                }
            } else {
                for (int i = 0 ; i != n; i++) {
                    BigDecimal vector2Val = DecimalUtil.getDecimalValue(inputColumnVector2, i);
                    DecimalUtil.divideChecked(i, vector1[i], vector2Val,  outputColumnVector);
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
        trace.attribute("leftColumnNo", colNum1);
        trace.attribute("rightColumnNo", colNum2);
        trace.attribute("outputColumnNo", outputColumnNo);
    }

    /**
     * Reads the column numbers written by dumpExtraInfo; dataType is optional and applied only
     * when present, and super.capture runs after the fields are set.
     */
    public void capture (PlanningEnvironment env, Element inputNode) {
        colNum1 = Integer.valueOf(inputNode.attributeValue("leftColumnNo"));
        colNum2 = Integer.valueOf(inputNode.attributeValue("rightColumnNo"));
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
        String dataType = inputNode.attributeValue("dataType");
        if (dataType != null) {
            setDataType(DataTypeFactory.getType(dataType));
        }
        super.capture(env, inputNode);
    }
}

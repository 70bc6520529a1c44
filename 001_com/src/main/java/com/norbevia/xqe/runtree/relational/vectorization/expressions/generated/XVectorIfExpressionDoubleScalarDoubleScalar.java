/*
 * Computes a per-row conditional into a double output column where both outcomes are constants: a
 * row whose long condition is exactly 1 and not null gets thenValue, and any other row gets
 * elseValue. evaluate either fills the whole output at once for a repeating condition, or loops
 * over the rows, split by whether the condition may hold nulls and whether a selection array is in
 * use.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Arrays;

/**
 * XVectorIfExpressionDoubleScalarDoubleScalar Class has then scalar else scalar Then is stored in column always
 */
public class XVectorIfExpressionDoubleScalarDoubleScalar extends XVectorExpression {

    private static final long serialVersionUID = 1L;

    private static final String ATTRIBUTE_THENVALUE  ="thenValue";
    private static final String ATTRIBUTE_ELSEVALUE  ="elseValue";

    /**
     * Index of the long condition column; 1 selects thenValue, while any other value, such as 0 or
     * 2, or a null selects elseValue.
     */
    private int                 columnNo;
    private double              thenValue;
    private double              elseValue;
    private int                 outputColumnNo;

    public XVectorIfExpressionDoubleScalarDoubleScalar(int inColumnNo, double inThenValue, double inElseValue, int theOutputColumn) {
        super();      
        columnNo       = inColumnNo;
        thenValue      = inThenValue;
        elseValue      = inElseValue;

        outputColumnNo = theOutputColumn;
    }

    /**
     * Leaves every field at its Java default: column indexes 0, both values 0.0.
     */
    public XVectorIfExpressionDoubleScalarDoubleScalar() {
        super();
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) {

        super.evaluate(context, batch);
        
        int n     = batch.size;
        
        // An empty batch returns before the output flags are touched.
        if (n == 0) {
            return;
        }
        
        LongColumnVector            conditionColumnVector = (LongColumnVector)            batch.columns[columnNo];
        DoubleColumnVector  outputColVector = (DoubleColumnVector)  batch.columns[outputColumnNo];
        int []                      sel    = batch.selected;
        boolean []                  conditionIsNull  = conditionColumnVector.isNull;
        boolean []                  outputIsNull  = outputColVector.isNull;
        long []                     conditionVector = conditionColumnVector.vector;
        
        // The output's noNulls flag is set to false on every non-empty batch, whichever branch
        // runs below.
        outputColVector.noNulls       = false;
        outputColVector.isRepeating   = false;
        double []                        outputVector  = outputColVector.vector;

        // Element 0 of a repeating condition decides for all rows, so one constant fills the
        // output; a repeating 0 fills every row with elseValue.
        if (conditionColumnVector.isRepeating) {
            if ((conditionColumnVector.noNulls || !conditionIsNull[0]) && conditionVector[0] == 1) {
                outputColVector.fill(thenValue);
            }
            else {
                outputColVector.fill(elseValue);
            }
        }
        // Not Repeating condition Column
        else if (conditionColumnVector.noNulls) {
            // Null-free condition: only the stored value is tested, and with a selection i =
            // sel[j] names the row, so sel {2, 5} with n 2 writes rows 2 and 5 only.
            if (batch.selectedInUse) {
                for (int j = 0;  j != n; j++) {
                    int i = sel[j];
                    if (conditionVector[i] == 1) {
                       outputVector[i] = thenValue;
                    }
                    else {
                       outputVector[i] = elseValue;
                    }
                }
            }
            else {
                for (int i = 0; i != n; i++) {
                    if (conditionVector[i] == 1) {
                       outputVector[i] = thenValue;
                    }
                    else {
                       outputVector[i] = elseValue;
                    }
                }
            }
        }
        else {
            // With condition nulls, a null row takes elseValue; e.g. values {1, 7} with isNull
            // {true, false} give elseValue in both rows.
            if (batch.selectedInUse) {
                for (int j = 0;  j != n; j++) {
                    int i = sel[j];
                    if (!conditionIsNull[i] && conditionVector[i] == 1) {
                       outputVector[i] = thenValue;
                    }
                    else {
                      outputVector[i] = elseValue;
                    }
                    // Both outcomes are constants, so the selected row's output null flag is
                    // cleared.
                    outputIsNull[i] = false;                   
                }
            }
            else {
                for (int i = 0; i != n; i++) {
                    if (!conditionIsNull[i] && conditionVector[i] == 1) {
                       outputVector[i] = thenValue;
                    }
                    else {
                           outputVector[i] = elseValue;
                    }
                    // Clears the output null flags of rows 0 to n-1 with one bulk fill.
                    Arrays.fill(outputIsNull, 0, n, false);               
                }

            }
        }
    }

    /**
     * Returns the output column index, not the condition index held in columnNo.
     */
    @Override
    public int  getColumnNo() {
        return outputColumnNo;
    }

    /**
     * Writes both constants to the trace as doubles, with the data type and both column indexes.
     */
    @Override
    public void dumpExtraInfo(XQETrace trace,boolean includeRuntimeSpecifics) {
        trace.attribute("dataType", dataType.toString());
        trace.attribute("columnNo", columnNo);
        trace.attribute(ATTRIBUTE_THENVALUE, thenValue);
        trace.attribute(ATTRIBUTE_ELSEVALUE, elseValue);
        trace.attribute("outputColumnNo", outputColumnNo);
    }
}

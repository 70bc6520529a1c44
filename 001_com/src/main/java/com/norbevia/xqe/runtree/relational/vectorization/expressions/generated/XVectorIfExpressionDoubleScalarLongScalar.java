/*
 * Computes a per-row conditional into a double output column from two constants, a double
 * thenValue and a long elseValue widened to double on write. A row whose long condition is exactly
 * 1 and not null gets thenValue; any other row gets elseValue. evaluate fills the whole output
 * when the condition repeats. Otherwise it loops over rows, split by whether the condition may
 * hold nulls and whether a selection array is in use.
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
 * XVectorIfExpressionDoubleScalarLongScalar Class has then scalar else scalar Then is stored in column always
 */
public class XVectorIfExpressionDoubleScalarLongScalar extends XVectorExpression {

    private static final long serialVersionUID = 1L;

    private static final String ATTRIBUTE_THENVALUE  ="thenValue";
    private static final String ATTRIBUTE_ELSEVALUE  ="elseValue";

    private int                 columnNo;
    private double              thenValue;
    /**
     * Long constant for rows that do not pick thenValue; it is widened to double when stored,
     * exact only up to 2^53 in magnitude, so 9007199254740993 is stored as 9007199254740992.0.
     */
    private long                elseValue;
    private int                 outputColumnNo;

    public XVectorIfExpressionDoubleScalarLongScalar(int inColumnNo, double inThenValue, long inElseValue, int theOutputColumn) {
        super();      
        columnNo       = inColumnNo;
        thenValue      = inThenValue;
        elseValue      = inElseValue;

        outputColumnNo = theOutputColumn;
    }

    /**
     * Leaves column indexes at 0 and both constants at 0.
     */
    public XVectorIfExpressionDoubleScalarLongScalar() {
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
        
        // noNulls is set to false on every non-empty batch, whichever branch runs.
        outputColVector.noNulls       = false;
        outputColVector.isRepeating   = false;
        double []                        outputVector  = outputColVector.vector;

        if (conditionColumnVector.isRepeating) {
            // Only a non-null condition of exactly 1 picks thenValue.
            if (conditionVector[0] == 1 && (conditionColumnVector.noNulls || !conditionIsNull[0])) {
                outputColVector.fill(thenValue);
            }
            else {
                outputColVector.fill(elseValue);
            }
        }
        // Not Repeating condition Column
        else if (conditionColumnVector.noNulls) {
            // Null-free condition: only values are compared with 1; with a selection, i = sel[j]
            // is the row, so sel {1, 6} and n 2 write rows 1 and 6.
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
                       // Implicit long-to-double widening happens on this assignment.
                       outputVector[i] = elseValue;
                    }
                }
            }
        }
        else {
            // With condition nulls, a null row takes elseValue; e.g. values {1, 1} with isNull
            // {false, true} give thenValue then elseValue.
            if (batch.selectedInUse) {
                for (int j = 0;  j != n; j++) {
                    int i = sel[j];
                    if (!conditionIsNull[i] && conditionVector[i] == 1) {
                       outputVector[i] = thenValue;
                    }
                    else {
                      outputVector[i] = elseValue;
                    }
                    // Either outcome is a constant, so the row's output null flag is cleared.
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
                    // Clears output null flags for rows 0 to n-1 in bulk.
                    Arrays.fill(outputIsNull, 0, n, false);               
                }

            }
        }
    }

    /**
     * Returns the output column index, not the condition index in columnNo.
     */
    @Override
    public int  getColumnNo() {
        return outputColumnNo;
    }

    /**
     * Writes both constants as their own types, a double and a long, with the data type and the
     * column indexes.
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

/*
 * Computes a string IF for each row of a vectorized batch where both branches are fixed strings.
 * Rows whose long condition equals 1 get thenValue; every other row, including rows with a null
 * condition, gets elseValue. evaluate marks the output as non-repeating and possibly null. It then
 * either fills the whole output from a single decision when the condition repeats, or loops over
 * the active rows.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.StringColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Arrays;

public class XVectorIfExpressionStringScalarStringScalar extends XVectorExpression
{

    private static final long serialVersionUID = 1L;

    private static final String ATTRIBUTE_THENVALUE = "thenValue";
    private static final String ATTRIBUTE_ELSEVALUE = "elseValue";

    /**
     * Index of the long condition column; only a non-null 1 counts as true.
     */
    private int columnNo;
    /**
     * String written to rows whose condition is true.
     */
    private String thenValue;
    /**
     * String written to rows whose condition is false or null.
     */
    private String elseValue;
    private int outputColumnNo;

    public XVectorIfExpressionStringScalarStringScalar(
        int inColumnNo,
        String inThenValue,
        String inElseValue,
        int theOutputColumn) {

        columnNo = inColumnNo;
        thenValue = inThenValue;
        elseValue = inElseValue;
        outputColumnNo = theOutputColumn;

    }

    /**
     * Leaves the column indexes at 0 and both scalars null until they are set some other way.
     */
    public XVectorIfExpressionStringScalarStringScalar () {
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) {

        super.evaluate(context, batch);

        final int n = batch.size;

        // An empty batch leaves the output column untouched.
        if (n == 0) {
             return;
        }

        LongColumnVector conditionColumnVector = (LongColumnVector) batch.columns[columnNo];

        // Output is type String.
        StringColumnVector outputColVector = (StringColumnVector) batch.columns[outputColumnNo];

        int[] selected = batch.selected;
        boolean[] conditionIsNull = conditionColumnVector.isNull;
        boolean[] outputIsNull = outputColVector.isNull;

        // noNulls is forced false, and the loops below write outputIsNull only where the condition
        // column may hold nulls.
        outputColVector.noNulls = false;
        outputColVector.isRepeating = false;

        long[] conditionVector = conditionColumnVector.vector;
        String[] outputVector = outputColVector.vector;

        if (conditionColumnVector.isRepeating) {
            // A repeating condition decides the whole batch from index 0. A null there, or any
            // value but 1, selects elseValue.
            if ((conditionColumnVector.noNulls || !conditionIsNull[0]) && conditionVector[0] == 1) {
                outputColVector.fill(thenValue);
            } else {
                outputColVector.fill(elseValue);
            }
            return;
        }

        /*
         * Condition Expression is non-repeating.
         */

        if (conditionColumnVector.noNulls) {
            // With a selection, only the rows listed in selected[0..n-1] are written.
            if (batch.selectedInUse) {
                for(int j = 0; j != n; j++) {
                    int i = selected[j];
                    if (conditionVector[i] == 1) {
                        outputVector[i] = thenValue;
                    }
                    else {
                        outputVector[i] = elseValue;
                    }
                }
            } else {
                for(int i = 0; i != n; i++) {
                    if (conditionVector[i] == 1) {
                        outputVector[i] = thenValue;
                    }
                    else {
                        outputVector[i] = elseValue;
                    }
                }
            }
        } else {
            // A null condition is treated as false and yields elseValue.
            if (batch.selectedInUse) {
                for(int j = 0; j != n; j++) {
                    int i = selected[j];
                    if (!conditionIsNull[i] && conditionVector[i] == 1) {
                        outputVector[i] = thenValue;
                    }
                    else {
                        outputVector[i] = elseValue;
                    }
                    // Each written row is marked non-null, since its value always comes from one
                    // of the scalars.
                    outputIsNull[i] = false;
                }
            } else {
                for(int i = 0; i != n; i++) {
                    if (!conditionIsNull[i] && conditionVector[i] == 1) {
                        outputVector[i] = thenValue;
                    }
                    else {
                        outputVector[i] = elseValue;
                    }
                    Arrays.fill(outputIsNull, 0, n, false);
                }
            }
        }
    }

    @Override
    public int getColumnNo() {
        // Returns the output column index, not the condition column.
        return outputColumnNo;
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {

        trace.attribute ("dataType", dataType.toString()); // A Little extra string work (not always used)...

        // Records the condition and output indexes and both scalars as trace attributes.
        trace.attribute("columnNo", columnNo);
        trace.attribute("thenValue", thenValue);
        trace.attribute("elseValue", elseValue);
        trace.attribute("outputColumnNo", outputColumnNo);
    }

}

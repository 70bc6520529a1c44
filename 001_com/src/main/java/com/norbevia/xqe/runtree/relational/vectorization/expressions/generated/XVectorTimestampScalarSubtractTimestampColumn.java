/*
 * Subtracts each timestamp of an input column from one fixed timestamp and writes the differences
 * into an interval output column of the batch. The scalar is the left operand and the row value
 * the right, so each result is scalar minus row. evaluate copies the input's noNulls and
 * isRepeating flags onto the output. It then runs one of five paths, chosen by repetition,
 * presence of nulls and whether a selection vector is in use.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.IntervalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampUtil;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Compute subtract of a scalar and a timestamp column.
 */
public class XVectorTimestampScalarSubtractTimestampColumn extends XVectorExpression
{
    private static final long serialVersionUID = 1;

    /**
     * The value each row is subtracted from, fixed at construction.
     */
    private TimestampColumnVector.UnixTimestamp value;
    private int columnNo;
    private int outputColumnNo;

    private TimestampUtil tsUtil = new TimestampUtil();

    public XVectorTimestampScalarSubtractTimestampColumn(TimestampColumnVector.UnixTimestamp inValue, int inColumnNo, int inOutputColumnNo)
    {
        this.value = inValue;
        this.columnNo = inColumnNo;
        this.outputColumnNo = inOutputColumnNo;
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch)
    {
        super.evaluate(context, batch);

        final int n = batch.size;
        if (n == 0) {
            return;
        }

        final TimestampColumnVector inputColumnVector = (TimestampColumnVector) batch.columns[columnNo];
        // Results go to an interval vector; the cast throws ClassCastException if outputColumnNo
        // names a column of another vector type.
        final IntervalColumnVector outputColumnVector = (IntervalColumnVector) batch.columns[outputColumnNo];
        final int[] selected = batch.selected;
        TimestampColumnVector.UnixTimestamp[] vector = inputColumnVector.vector; 

        outputColumnVector.noNulls = inputColumnVector.noNulls;
        outputColumnVector.isRepeating = inputColumnVector.isRepeating;
        boolean[] inputIsNull = inputColumnVector.isNull;
        boolean[] outputIsNull = outputColumnVector.isNull;

        // subtract runs on slot 0 even when that slot is flagged null; the copied isNull[0] then
        // marks the result null for every row.
        if (inputColumnVector.isRepeating) {
            tsUtil.subtract(0, value, vector[0], outputColumnVector);
            outputIsNull[0] = inputIsNull[0];
        }
        else if (inputColumnVector.noNulls) {
            if (batch.selectedInUse) {
                // With n = 2 and selected = {1, 4}, only rows 1 and 4 of the output are written;
                // rows outside the selection keep their earlier contents.
                for (int j = 0; j != n; j++) {
                    int i = selected[j];
                    tsUtil.subtract(i, value, vector[i], outputColumnVector);
                }
            }
            else {
                for (int i = 0; i != n; i++) {
                    tsUtil.subtract(i, value, vector[i], outputColumnVector);
                }
            }
        }
        else {
            if (batch.selectedInUse) {
                for (int j = 0; j != n; j++) {
                    int i = selected[j];
                    if (!inputIsNull[i]) {
                        tsUtil.subtract(i, value, vector[i], outputColumnVector);
                    }
                    // The flag is copied for every visited row, not just null ones, so null marks
                    // left from earlier use of the column are cleared.
                    outputIsNull[i] = inputIsNull[i];                    
                }
            }
            else {
                for (int i = 0; i != n; i++) {
                    if(!inputIsNull[i]) {
                        tsUtil.subtract(i, value, vector[i], outputColumnVector);
                    }
                    outputIsNull[i] = inputIsNull[i];
                }
            }
        }

    }

    @Override
    public int getColumnNo() {
        // Reports the output column, where the interval results land.
        return outputColumnNo;
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
    {
        // String.valueOf prints "null" instead of throwing when no scalar was supplied.
        trace.attribute("value", String.valueOf(value));
        trace.attribute("columnNo", columnNo);
        trace.attribute("outputColumnNo", outputColumnNo);
        trace.attribute("dataType", dataType.toString());
    }
}

/*
 * Subtracts one fixed interval from every timestamp of an input column in a row batch and writes
 * the resulting timestamps into a separate output column. evaluate copies the input's null and
 * repeating flags onto the output. It then takes one of five paths, chosen by whether the input
 * repeats, whether it has no nulls, and whether a selection vector is active. Each row's
 * arithmetic goes to a TimestampUtil held by the expression, with the column value on the left and
 * the interval on the right.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.IntervalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampUtil;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

public class XVectorTimestampColumnSubtractIntervalScalar extends XVectorExpression
{
    private static final long serialVersionUID = 1;

    private int columnNo;
    private IntervalColumnVector.IntervalStruct value;
    private int outputColumnNo;
    
    /**
     * One helper per expression instance, reused for every row of every batch that evaluate
     * processes.
     */
    private TimestampUtil tsUtil = new TimestampUtil();

    public XVectorTimestampColumnSubtractIntervalScalar(int inColumnNo, IntervalColumnVector.IntervalStruct inValue, int inOutputColumnNo)
    {
        this.columnNo = inColumnNo;
        this.value = inValue;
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
        final TimestampColumnVector outputColumnVector = (TimestampColumnVector) batch.columns[outputColumnNo];
        final int[] selected = batch.selected;
        final TimestampColumnVector.UnixTimestamp[] vector = inputColumnVector.vector;

        // The flags are copied first so the output describes the input's shape: if isRepeating is
        // set, only entry 0 is read, and if noNulls is set, isNull is ignored, which is why the
        // no-null loops never write it.
        outputColumnVector.noNulls = inputColumnVector.noNulls;
        outputColumnVector.isRepeating = inputColumnVector.isRepeating;
        boolean[] inpIsNull = inputColumnVector.isNull;
        boolean[] outIsNull = outputColumnVector.isNull;

        // A repeating input keeps its value in slot 0, so one subtraction fills output slot 0
        // whatever the batch size or selection.
        if (inputColumnVector.isRepeating) {
            tsUtil.subtract(0, vector[0], value, outputColumnVector);
            outIsNull[0] = inpIsNull[0];
        }
        else if (inputColumnVector.noNulls) {
            // selected[0..n-1] lists the live row indexes; with n = 2 and selected = {3, 7}, only
            // rows 3 and 7 are computed and other output slots keep their contents.
            if (batch.selectedInUse) {
                for (int j = 0; j != n; j++) {
                    int i = selected[j];
                    tsUtil.subtract(i, vector[i], value, outputColumnVector);
                }
            }
            else {
                for (int i = 0; i != n; i++) {
                    tsUtil.subtract(i, vector[i], value, outputColumnVector);
                }
            }
        }
        else {
            if (batch.selectedInUse) {
                for (int j = 0; j != n; j++) {
                    int i = selected[j];
                    // Null rows skip the arithmetic, so their output slot keeps old contents; the
                    // null flag copied on the next step marks them.
                    if (!inpIsNull[i]) {
                        tsUtil.subtract(i, vector[i], value, outputColumnVector);
                    }
                    outIsNull[i] = inpIsNull[i];
                }
            }
            else {
                for (int i = 0; i != n; i++) {
                    if(!inpIsNull[i]) {
                        tsUtil.subtract(i, vector[i], value, outputColumnVector);
                    }
                    outIsNull[i] = inpIsNull[i];
                }
            }
        }
    }

    @Override
    public int getColumnNo() {
        return this.outputColumnNo;
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
    {
        trace.attribute("columnNo", columnNo);
        trace.attribute("value", String.valueOf(value));
        trace.attribute("outputColumnNo", outputColumnNo);
        trace.attribute("dataType", dataType.toString());
    }
}

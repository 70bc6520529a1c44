/*
 * Subtracts each interval of an input column from one fixed timestamp and stores the resulting
 * timestamps in an output timestamp column of the same batch. The scalar is the left operand of
 * every TimestampUtil.subtract call and the row's interval is the right, so each output is the
 * scalar moved back by that row's interval. evaluate first mirrors the input's null and repeating
 * flags onto the output. It then chooses among the repeating, no-null and mixed paths, the last
 * two each with and without a selection vector.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.IntervalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampUtil;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

public class XVectorTimestampScalarSubtractIntervalColumn extends XVectorExpression
{
    private static final long serialVersionUID = 1;

    private TimestampColumnVector.UnixTimestamp value;
    private int columnNo;
    private int outputColumnNo;

    /**
     * A helper owned by this expression and reused across rows and batches.
     */
    private TimestampUtil tsUtil = new TimestampUtil();

    public XVectorTimestampScalarSubtractIntervalColumn(TimestampColumnVector.UnixTimestamp inValue, int inColumnNo, int inOutputColumnNo)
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
        // With no rows nothing is computed, and the output flags are left as they were.
        if (n == 0) {
            return;
        }

        final IntervalColumnVector inputColumnVector = (IntervalColumnVector) batch.columns[columnNo];
        final TimestampColumnVector outputColumnVector = (TimestampColumnVector) batch.columns[outputColumnNo];
        final int[] selected = batch.selected;
        final IntervalColumnVector.IntervalStruct[] vector = inputColumnVector.vector; 

        // When noNulls is set, the loops below never fill the output isNull array, so readers
        // depend on this copied flag to ignore it.
        outputColumnVector.noNulls = inputColumnVector.noNulls;
        outputColumnVector.isRepeating = inputColumnVector.isRepeating;
        boolean[] inputIsNull = inputColumnVector.isNull;
        boolean[] outputIsNull = outputColumnVector.isNull;

        if (inputColumnVector.isRepeating) {
            tsUtil.subtract(0, value, vector[0], outputColumnVector);
            outputIsNull[0] = inputIsNull[0];
        }
        else if (inputColumnVector.noNulls) {
            if (batch.selectedInUse) {
                for (int j = 0; j != n; j++) {
                    int i = selected[j];
                    tsUtil.subtract(i, value, vector[i], outputColumnVector);
                }
            }
            else {
                // When no selection is active, rows 0 to n-1 are processed in order; a batch of
                // size 3 touches rows 0, 1 and 2.
                for (int i = 0; i != n; i++) {
                    tsUtil.subtract(i, value, vector[i], outputColumnVector);
                }
            }
        }
        else {
            if (batch.selectedInUse) {
                for (int j = 0; j != n; j++) {
                    int i = selected[j];
                    // Null interval rows skip subtract, which leaves old output data in place; the
                    // null flag copied on the next step masks it.
                    if (!inputIsNull[i]) {
                        tsUtil.subtract(i, value, vector[i], outputColumnVector);
                    }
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
        return outputColumnNo;
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
    {
        trace.attribute("value", String.valueOf(value));
        trace.attribute("columnNo", columnNo);
        trace.attribute("outputColumnNo", outputColumnNo);
        trace.attribute("dataType", dataType.toString());
    }
}

/*
 * Adds each interval of an input column to one fixed timestamp and writes the resulting timestamps
 * into a timestamp output column of the batch. evaluate mirrors the input's noNulls and
 * isRepeating flags onto the output. A repeating input takes one call. Inputs with no nulls take
 * plain loops over selected or consecutive rows. The mixed case computes only non-null rows while
 * copying every visited row's null flag. TimestampUtil.add receives the scalar first and the
 * interval second.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.IntervalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampUtil;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

public class XVectorTimestampScalarAddIntervalColumn extends XVectorExpression
{
    private static final long serialVersionUID = 1;

    /**
     * The base timestamp for every row; the interval column varies from row to row, this does not.
     */
    private TimestampColumnVector.UnixTimestamp value;
    private int columnNo;
    private int outputColumnNo;

    private TimestampUtil tsUtil = new TimestampUtil();

    public XVectorTimestampScalarAddIntervalColumn(TimestampColumnVector.UnixTimestamp inValue, int inColumnNo, int inOutputColumnNo)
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

        final IntervalColumnVector inputColumnVector = (IntervalColumnVector) batch.columns[columnNo];
        final TimestampColumnVector outputColumnVector = (TimestampColumnVector) batch.columns[outputColumnNo];
        final int[] selected = batch.selected;
        // The input elements are interval structs, passed one per row as the right-hand operand of
        // add.
        final IntervalColumnVector.IntervalStruct[] vector = inputColumnVector.vector; 

        outputColumnVector.noNulls = inputColumnVector.noNulls;
        outputColumnVector.isRepeating = inputColumnVector.isRepeating;
        boolean[] inputIsNull = inputColumnVector.isNull;
        boolean[] outputIsNull = outputColumnVector.isNull;

        if (inputColumnVector.isRepeating) {
            // For a repeating input only slot 0 is computed and flagged; the copied isRepeating
            // flag tells readers to use slot 0 for every row.
            tsUtil.add(0, value, vector[0], outputColumnVector);
            outputIsNull[0] = inputIsNull[0];
        }
        else if (inputColumnVector.noNulls) {
            if (batch.selectedInUse) {
                for (int j = 0; j != n; j++) {
                    // Indexes come from selected, so each output row lines up with the same input
                    // row; rows absent from selected are left untouched.
                    int i = selected[j];
                    tsUtil.add(i, value, vector[i], outputColumnVector);
                }
            }
            else {
                for (int i = 0; i != n; i++) {
                    tsUtil.add(i, value, vector[i], outputColumnVector);
                }
            }
        }
        else {
            if (batch.selectedInUse) {
                for (int j = 0; j != n; j++) {
                    int i = selected[j];
                    if (!inputIsNull[i]) {
                        tsUtil.add(i, value, vector[i], outputColumnVector);
                    }
                    // Written whether or not the row was null, so a slot flagged null before this
                    // call is cleared when its input now holds a value.
                    outputIsNull[i] = inputIsNull[i];                    
                }
            }
            else {
                for (int i = 0; i != n; i++) {
                    if(!inputIsNull[i]) {
                        tsUtil.add(i, value, vector[i], outputColumnVector);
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

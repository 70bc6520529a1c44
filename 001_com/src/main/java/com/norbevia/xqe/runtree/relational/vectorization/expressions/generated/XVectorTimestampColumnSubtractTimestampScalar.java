/*
 * Subtracts one fixed timestamp from every timestamp of an input column and writes the differences
 * into an interval output column of the same batch. The constructor fixes the input index, the
 * timestamp operand and the output index. evaluate copies the input's noNulls and isRepeating
 * flags to the output and then walks the rows by one of five paths. In every TimestampUtil call
 * the row value is the left operand and the scalar the right, so each result is row minus scalar.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.IntervalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampUtil;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

public class XVectorTimestampColumnSubtractTimestampScalar extends XVectorExpression
{
    private static final long serialVersionUID = 1;

    private int columnNo;
    /**
     * The timestamp taken away from every row; this class never reassigns it after construction.
     */
    private TimestampColumnVector.UnixTimestamp value;
    private int outputColumnNo;
    
    private TimestampUtil tsUtil = new TimestampUtil();

    public XVectorTimestampColumnSubtractTimestampScalar(int inColumnNo, TimestampColumnVector.UnixTimestamp inValue, int inOutputColumnNo)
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
            // An empty batch returns before the output flags are touched, so they keep whatever
            // values they held before.
            return;
        }

        final TimestampColumnVector inputColumnVector = (TimestampColumnVector) batch.columns[columnNo];
        // The output column is an interval vector, unlike the timestamp input; if outputColumnNo
        // names a column of another vector type, this cast throws ClassCastException.
        final IntervalColumnVector outputColumnVector = (IntervalColumnVector) batch.columns[outputColumnNo];
        final int[] selected = batch.selected;
        final TimestampColumnVector.UnixTimestamp[] vector = inputColumnVector.vector;

        outputColumnVector.noNulls = inputColumnVector.noNulls;
        outputColumnVector.isRepeating = inputColumnVector.isRepeating;
        boolean[] inpIsNull = inputColumnVector.isNull;
        boolean[] outIsNull = outputColumnVector.isNull;

        if (inputColumnVector.isRepeating) {
            tsUtil.subtract(0, vector[0], value, outputColumnVector);
            outIsNull[0] = inpIsNull[0];
        }
        else if (inputColumnVector.noNulls) {
            if (batch.selectedInUse) {
                for (int j = 0; j != n; j++) {
                    int i = selected[j];
                    tsUtil.subtract(i, vector[i], value, outputColumnVector);
                }
            }
            else {
                // Without a selection vector, rows 0 to n-1 are all live; n = 4 computes rows 0,
                // 1, 2 and 3.
                for (int i = 0; i != n; i++) {
                    tsUtil.subtract(i, vector[i], value, outputColumnVector);
                }
            }
        }
        else {
            if (batch.selectedInUse) {
                for (int j = 0; j != n; j++) {
                    int i = selected[j];
                    if (!inpIsNull[i]) {
                        tsUtil.subtract(i, vector[i], value, outputColumnVector);
                    }
                    // The flag is copied for null and non-null rows alike, so a slot flagged null
                    // before this call is cleared when its input now holds a value.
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
        // Returns the output column index, the column evaluate writes to, not the input column.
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

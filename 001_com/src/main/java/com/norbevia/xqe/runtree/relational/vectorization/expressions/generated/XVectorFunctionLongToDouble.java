/*
 * Template for per-row functions that turn a long column into a double column. evaluate chooses
 * among repeating, selected and contiguous walks and calls the subclass's getResult once for each
 * row that needs a value. Rows the input flags as null are skipped, and their output null flag is
 * set instead. The output copies the input's isRepeating and noNulls. The constructor or the
 * setters fix the column indexes, and evaluate resolves them against batch.columns on each call.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

public abstract class XVectorFunctionLongToDouble extends XVectorExpression {

    private static final long serialVersionUID = 1L;
    /**
     * Index of the LongColumnVector read in batch.columns; setInputColumn can change it.
     */
    private int inputColumnNo;
    /**
     * Index of the DoubleColumnVector written in batch.columns, reported by getColumnNo.
     */
    private int outputColumnNo;

    public XVectorFunctionLongToDouble(int inColumnNo, int outColumn) {
        inputColumnNo = inColumnNo;
        outputColumnNo = outColumn;
    }

    /**
     * Given the row index and both vectors, so it works on one row at a time; when the input's
     * noNulls is false, rows whose input null flag is set never reach it.
     */
    protected abstract void getResult(
            DoubleColumnVector outputColumnVector,
            LongColumnVector inputColumnVector,
            int row);

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch){
        super.evaluate (context, batch);
        final int n = batch.size;
        // A zero-size batch returns before any cast or flag change, so the output keeps its
        // previous state.
        if (n == 0) {
            return;
        }

        final LongColumnVector inputColumnVector =
                (LongColumnVector) batch.columns[inputColumnNo];

        final DoubleColumnVector outputColumnVector =
                (DoubleColumnVector) batch.columns[outputColumnNo];

// This section needs to be replace by a more intelligent check
        if (outputColumnVector.getFormatId() == FormatId.INVALID_FORMAT_FID) {
            // The input's format id is copied only while the output has no valid format.
            outputColumnVector.setFormatID(inputColumnVector.getFormatId());
        }

        final boolean[] inputIsNull = inputColumnVector.isNull;
        final boolean[] outputIsNull = outputColumnVector.isNull;
        final int[] selected = batch.selected;

        // Copied first, so with a repeating input, output entry 0 stands for all rows in both
        // branches below.
        outputColumnVector.isRepeating  = inputColumnVector.isRepeating;

        int i;
        // The noNulls test comes before isRepeating, so getResult can be guarded by the null flags
        // in the else branch.
        if (inputColumnVector.noNulls) {
            // Setting noNulls true means this branch leaves outputIsNull unchanged.
            outputColumnVector.noNulls = true;
            if (inputColumnVector.isRepeating) {
                // A repeating null-free input is computed once, at row 0.
                getResult(outputColumnVector, inputColumnVector, 0);
            } else if (batch.selectedInUse) {
                for (int j = 0; j != n; j++) {
                    i = selected[j];
                    getResult(outputColumnVector, inputColumnVector, i);
                }
            } else {
                for (i = 0; i != n; i++) {
                    getResult(outputColumnVector, inputColumnVector, i);
                }
            }
        } else {
            outputColumnVector.noNulls = false;
            if (inputColumnVector.isRepeating) {
                // A repeating null input copies only its flag, and getResult is not called, so
                // output value 0 is left as it was.
                outputIsNull[0] = inputIsNull[0];
                if (!inputIsNull[0]) {
                    getResult(outputColumnVector, inputColumnVector, 0);
                }
            } else if (batch.selectedInUse) {
                for (int j = 0; j != n; j++) {
                    i = selected[j];
                    // The flag is written whether or not the row is computed, so null rows are
                    // marked in the output.
                    outputIsNull[i] = inputIsNull[i];
                    if (!inputIsNull[i]) {
                        getResult(outputColumnVector, inputColumnVector, i);
                    }
                }
            } else {
                // Bulk-copying the first n flags up front means the loop only needs to decide
                // which rows to compute; e.g. flags {true, false} compute row 1 only.
                System.arraycopy(inputIsNull, 0, outputIsNull, 0, n);
                for (i = 0; i != n; i++) {
                    if (!inputIsNull[i]) {
                        getResult(outputColumnVector, inputColumnVector, i);
                    }
                }
            }
        }
    }

    @Override
    public int getColumnNo()
    {
        // Returns outputColumnNo, the column evaluate fills.
        return outputColumnNo;
    }

    public void setOutputColumn(int outputColumn)
    {
        // Used on the next evaluate; nothing here checks the index against the batch.
        outputColumnNo = outputColumn;
    }

    public int getInputColumn()
    {
        return inputColumnNo;
    }

    public void setInputColumn(int inputColumn)
    {
        // Changes the column that the next evaluate reads, without any range check.
        inputColumnNo = inputColumn;
    }

    @Override
    public void dumpExtraInfo(XQETrace trace,
                              boolean includeRuntimeSpecifics)
    {
        // The two indexes and dataType are traced first, then super.dumpExtraInfo adds to the same
        // trace.
        trace.attribute("columnNo", String.valueOf(inputColumnNo));
        trace.attribute("outputColumnNo", String.valueOf(outputColumnNo));
        trace.attribute("dataType", dataType.toString());
        super.dumpExtraInfo(trace,includeRuntimeSpecifics);
    }
}

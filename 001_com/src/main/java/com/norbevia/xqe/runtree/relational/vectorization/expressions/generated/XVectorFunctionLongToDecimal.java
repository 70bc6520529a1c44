/*
 * Template for per-row functions that turn a long column into a DecimalColumnVector. evaluate
 * walks the batch and calls the subclass's getResult with both vectors and a row index for each
 * row that needs a value, so subclasses supply only the per-row work. Null rows are skipped rather
 * than computed, a repeating input is computed at row 0 only, and the output's isRepeating,
 * noNulls and null flags follow the input. Column indexes come from the constructor or the
 * setters; this class defines no capture of its own.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

public abstract class XVectorFunctionLongToDecimal extends XVectorExpression {

    private static final long serialVersionUID = 1L;
    /**
     * Index of the LongColumnVector read in batch.columns; setInputColumn can change it between
     * batches.
     */
    private int inputColumnNo;
    /**
     * Index of the DecimalColumnVector written in batch.columns; getColumnNo and setOutputColumn
     * use it.
     */
    private int outputColumnNo;

    public XVectorFunctionLongToDecimal(int inColumnNo, int outColumn) {
        inputColumnNo = inColumnNo;
        outputColumnNo = outColumn;
    }

    /**
     * Receives the row index, so it can read and write that same row in the two vectors; when the
     * input's noNulls is false, it is not called for rows whose input null flag is set.
     */
    protected abstract void getResult(
            DecimalColumnVector outputColumnVector,
            LongColumnVector inputColumnVector,
            int row);

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch){
        super.evaluate (context, batch);
        final int n = batch.size;
        if (n == 0) {
            return;
        }

        final LongColumnVector inputColumnVector =
                (LongColumnVector) batch.columns[inputColumnNo];

        final DecimalColumnVector outputColumnVector =
                (DecimalColumnVector) batch.columns[outputColumnNo];

// This section needs to be replace by a more intelligent check
        if (outputColumnVector.getFormatId() == FormatId.INVALID_FORMAT_FID) {
            // Only an output without a valid format is tagged, and it takes the input's format id
            // unchanged.
            outputColumnVector.setFormatID(inputColumnVector.getFormatId());
        }

        final boolean[] inputIsNull = inputColumnVector.isNull;
        final boolean[] outputIsNull = outputColumnVector.isNull;
        final int[] selected = batch.selected;

        // isRepeating is copied before branching, so a repeating input leads to one computed entry
        // standing for every output row.
        outputColumnVector.isRepeating  = inputColumnVector.isRepeating;

        int i;
        // Unlike the log expressions, this one tests noNulls first, so null rows can be kept away
        // from getResult.
        if (inputColumnVector.noNulls) {
            // With noNulls explicitly true, this branch leaves outputIsNull as it was.
            outputColumnVector.noNulls = true;
            if (inputColumnVector.isRepeating) {
                // A repeating null-free input needs only row 0.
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
                // If a repeating input is null, only the flag is copied and output entry 0 keeps
                // its previous value.
                outputIsNull[0] = inputIsNull[0];
                if (!inputIsNull[0]) {
                    getResult(outputColumnVector, inputColumnVector, 0);
                }
            } else if (batch.selectedInUse) {
                for (int j = 0; j != n; j++) {
                    i = selected[j];
                    // Each flag is copied before the test, so skipped null rows still end up
                    // flagged null in the output.
                    outputIsNull[i] = inputIsNull[i];
                    if (!inputIsNull[i]) {
                        getResult(outputColumnVector, inputColumnVector, i);
                    }
                }
            } else {
                // Copying flags 0 to n-1 first lets the loop read only inputIsNull; e.g. flags
                // {false, true, false} call getResult for rows 0 and 2 only.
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
        // Reports the output index used by evaluate.
        return outputColumnNo;
    }

    public void setOutputColumn(int outputColumn)
    {
        // Takes effect on the next evaluate; the index is not checked against the batch there
        // until batch.columns is indexed.
        outputColumnNo = outputColumn;
    }

    public int getInputColumn()
    {
        return inputColumnNo;
    }

    public void setInputColumn(int inputColumn)
    {
        // Changes which column the next evaluate reads; no range check is made here.
        inputColumnNo = inputColumn;
    }

    @Override
    public void dumpExtraInfo(XQETrace trace,
                              boolean includeRuntimeSpecifics)
    {
        // The indexes are written as strings and dataType through toString, then
        // super.dumpExtraInfo runs with the same trace.
        trace.attribute("columnNo", String.valueOf(inputColumnNo));
        trace.attribute("outputColumnNo", String.valueOf(outputColumnNo));
        trace.attribute("dataType", dataType.toString());
        super.dumpExtraInfo(trace,includeRuntimeSpecifics);
    }
}

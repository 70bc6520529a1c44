/*
 * Converts a string column in a row batch into a double output column, leaving the per-row
 * conversion to subclasses through getResult. evaluate handles all batch bookkeeping: repeating
 * input, null flags and the selection vector. It calls getResult once for each live, non-null row,
 * so subclasses never see a null row. The setters let the input and output columns be remapped
 * after construction, and getColumnNo reports the output. Tracing records both indexes and the
 * inherited dataType before passing on to the base class.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.StringColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

public abstract class XVectorFunctionStringToDouble extends XVectorExpression {

    private static final long     serialVersionUID                   = 1L;

    private int                   inputColumnNo;

    private int                   outputColumnNo;

    public XVectorFunctionStringToDouble(int inColumnNo, int outColumnNo) {
        inputColumnNo = inColumnNo;
        outputColumnNo = outColumnNo;
    }

    /**
     * Subclasses compute one row: they read entry index of the input and store the double into the
     * same index of the output. evaluate passes index 0 for a repeating input and never passes a
     * null row.
     */
    protected abstract void getResult(DoubleColumnVector outputColumnVector,
                                      StringColumnVector inputColumnVector,
                                      int index);

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) {

        super.evaluate(context, batch);

        int n = batch.size;
        // With zero rows nothing is converted and no flag changes.
        if (n == 0) {
            return;
        }

        StringColumnVector inputColumnVector = (StringColumnVector) batch.columns[inputColumnNo];
        DoubleColumnVector outputColumnVector = (DoubleColumnVector) batch.columns[outputColumnNo];

        // Only an output still lacking a format id takes over the input's id, so the first
        // non-empty batch decides it.
        if (outputColumnVector.getFormatId() == FormatId.INVALID_FORMAT_FID) {
            outputColumnVector.setFormatID(inputColumnVector.getFormatId());
        }

        boolean[] inputIsNull = inputColumnVector.isNull;
        boolean[] outputIsNull = outputColumnVector.isNull;
        int[] selected = batch.selected;

        outputColumnVector.isRepeating = inputColumnVector.isRepeating;

        // When the input has no nulls, the output is marked null-free and every live row is
        // converted. A repeating input converts only row 0.
        if (inputColumnVector.noNulls) {
            outputColumnVector.noNulls = true;
            if (inputColumnVector.isRepeating) {
                getResult(outputColumnVector, inputColumnVector, 0);
            } else if (batch.selectedInUse) {
                for (int j = 0; j != n; j++) {
                    int i = selected[j];
                    getResult(outputColumnVector, inputColumnVector, i);
                }
            } else {
                for (int i = 0; i != n; i++) {
                    getResult(outputColumnVector, inputColumnVector, i);
                }
            }
        } else {
            outputColumnVector.noNulls = false;
            // A repeating input with nulls copies slot 0's flag and converts slot 0 only if it
            // holds a value.
            if (inputColumnVector.isRepeating) {
                outputIsNull[0] = inputIsNull[0];
                if (!inputIsNull[0]) {
                    getResult(outputColumnVector, inputColumnVector, 0);
                }
            } else if (batch.selectedInUse) {
                // Each selected row takes its null flag from the input and is converted only when
                // not null. For example, selected {1, 4} with row 4 null converts row 1 alone.
                for (int j = 0; j != n; j++) {
                    int i = selected[j];
                    outputIsNull[i] = inputIsNull[i];
                    if (!inputIsNull[i]) {
                       getResult(outputColumnVector, inputColumnVector, i);
                    }
                }
            } else {
                // copy the null flags, then compute only the non-null entries
                System.arraycopy(inputIsNull, 0, outputIsNull, 0, n);

                // The loop converts only rows whose flag, already copied in bulk, says they hold a
                // value.
                for (int i = 0; i != n; i++) {
                    if (!inputIsNull[i]) {
                        getResult(outputColumnVector, inputColumnVector, i);
                    }
                }
            }
        }
    }

    @Override
    public int getColumnNo() {
        return outputColumnNo;
    }

    /**
     * Setting the output column also changes what getColumnNo returns, so downstream readers
     * follow the new index.
     */
    public void setOutputColumn(int outputColumn) {
        outputColumnNo = outputColumn;
    }

    public int getInputColumn() {
        return inputColumnNo;
    }

    public void setInputColumn(int inputColumn) {
        inputColumnNo = inputColumn;
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        // Indexes are written as strings here, and the base class then adds its own attributes
        // after these.
        trace.attribute("columnNo", String.valueOf(inputColumnNo));
        trace.attribute("outputColumnNo", String.valueOf(outputColumnNo));
        trace.attribute("dataType", dataType.toString());

        super.dumpExtraInfo(trace, includeRuntimeSpecifics);
    }
}

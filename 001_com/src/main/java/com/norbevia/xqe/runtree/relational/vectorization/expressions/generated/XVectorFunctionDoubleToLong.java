/*
 * Converts a double column of a vectorized row batch into a long column, leaving the per-row
 * conversion to the subclass's getResult. evaluate handles the batch shape: empty batches,
 * repeating inputs, a selection vector, and the input's null flags, which it copies to the output
 * for the rows it visits. Column numbers into batch.columns come from the constructor or the
 * setters, and getColumnNo names the output column.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

public abstract class XVectorFunctionDoubleToLong extends XVectorExpression
{
    private static final long serialVersionUID = 1L;

    /**
     * Position of the double source in batch.columns; getInputColumn and setInputColumn read and
     * change it.
     */
    private int inputColumnNo;

    private int outputColumnNo;

    public XVectorFunctionDoubleToLong(int inColumnNo, int outColumnNo)
    {
        inputColumnNo = inColumnNo;
        outputColumnNo = outColumnNo;
    }

    /**
     * Fills the given row of the long output from the same row of the input; evaluate never
     * reaches it for a null input row.
     */
    protected abstract void getResult(LongColumnVector outputColumnVector,
                                      DoubleColumnVector inputColumnVector,
                                      int row);

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch)
    {
        super.evaluate(context, batch);

        int n = batch.size;
        if (n == 0)
        {
            return;
        }

        DoubleColumnVector inputColumnVector = (DoubleColumnVector) batch
                                                                         .columns[inputColumnNo];
        // A slot that does not hold a LongColumnVector fails this cast with ClassCastException.
        LongColumnVector outputColumnVector = (LongColumnVector) batch
                                                                     .columns[outputColumnNo];
        // The output inherits the input's format only when its own is still INVALID_FORMAT_FID.
        if (outputColumnVector.getFormatId() == FormatId.INVALID_FORMAT_FID)
        {
            outputColumnVector.setFormatID(inputColumnVector.getFormatId());
        }

        boolean[] inputIsNull = inputColumnVector.isNull;
        boolean[] outputIsNull = outputColumnVector.isNull;
        int[] selected = batch.selected;

        // the output repeats exactly when the input does
        outputColumnVector.isRepeating = inputColumnVector.isRepeating;

        // batches with no null values
        if (inputColumnVector.noNulls)
        {
            outputColumnVector.noNulls = true;

            if (inputColumnVector.isRepeating)
            {
                // For a repeating input entry 0 stands for every row, so only it is converted; the
                // output was marked repeating above, so readers also use entry 0.
                getResult(outputColumnVector, inputColumnVector, 0);
            }
            else if (batch.selectedInUse)
            {
                for (int j = 0; j != n; j++)
                {
                    int i = selected[j];
                    getResult(outputColumnVector, inputColumnVector, i);
                }
            }
            else
            {
                // With no selection rows 0 to n-1 are all live; n = 5 converts rows 0, 1, 2, 3 and
                // 4.
                for (int i = 0; i != n; i++)
                {
                    getResult(outputColumnVector, inputColumnVector, i);
                }
            }
        }
        else
        {
            // -- batches with probable Null Values
            outputColumnVector.noNulls = false;
            if (inputColumnVector.isRepeating)
            {
                // The single null flag of a repeating input decides whether entry 0 gets a value
                // at all.
                outputIsNull[0] = inputIsNull[0];
                if (!inputIsNull[0])
                {
                    getResult(outputColumnVector, inputColumnVector, 0);
                }
            }
            else if (batch.selectedInUse)
            {
                for (int j = 0; j != n; j++)
                {
                    int i = selected[j];
                    // Each selected row takes its input's null flag first, and only a non-null row
                    // gets a converted value.
                    outputIsNull[i] = inputIsNull[i];
                    if (!inputIsNull[i])
                    {
                        getResult(outputColumnVector, inputColumnVector, i);
                    }
                }
            }
            else
            {
                // One block copy sets flags for rows 0 to n-1 before the loop fills the non-null
                // ones.
                System.arraycopy(inputIsNull, 0, outputIsNull, 0, n);
                for (int i = 0; i != n; i++)
                {
                    if (!inputIsNull[i])
                    {
                        getResult(outputColumnVector, inputColumnVector, i);
                    }
                }
            }
        }
    }

    @Override
    public int getColumnNo()
    {
        return outputColumnNo;
    }

    public void setOutputColumn(int outputColumn)
    {
        // A new output column takes effect on the next evaluate, which looks the column up in
        // batch.columns at that index.
        this.outputColumnNo = outputColumn;
    }

    public int getInputColumn()
    {
        return inputColumnNo;
    }

    public void setInputColumn(int inputColumn)
    {
        this.inputColumnNo = inputColumn;
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
    {
        trace.attribute("columnNo", String.valueOf(inputColumnNo));
        trace.attribute("outputColumnNo", String.valueOf(outputColumnNo));
        trace.attribute("dataType", dataType.toString());

        super.dumpExtraInfo(trace, includeRuntimeSpecifics);
    }
}

/*
 * Assigns each double in an input column a bucket number in a long output column, splitting the
 * range between min and max into nBuckets equal widths; operands before the range get 0 and those
 * at or past its far end get nBuckets + 1. evaluate calls widthBucket for each row it writes,
 * carrying null flags over from the input, and the range runs downward when min is above max.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.numeric;

import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

public class XVectorWidthBucketDouble extends XVectorExpression
{
    private static final long serialVersionUID = 1L;
    /**
     * The bounds are stored as doubles, so fractional limits such as 1.5 are kept.
     */
    private final double min;
    private final double max;
    private long nBuckets;
    private int columnNo;
    private int outputColumnNo;

    public XVectorWidthBucketDouble(int inColumnNo, Number inMin, Number inMax, Number inNumBuckets, int inOutputColumnNo)
    {
        columnNo = inColumnNo;
        outputColumnNo = inOutputColumnNo;
        min = inMin.doubleValue();
        max = inMax.doubleValue();
        // Cut to a whole count through longValue; widthBucket multiplies the operand's fraction of
        // the range by it.
        nBuckets = inNumBuckets.longValue();
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch)
    {
        super.evaluate(context, batch);

        final int n = batch.size;

        if (n == 0)
        {
            return;
        }

        int[] selected = batch.selected;

        DoubleColumnVector  inputColVector = (DoubleColumnVector) batch.columns[columnNo];

        LongColumnVector outputColVector = (LongColumnVector) batch.columns[outputColumnNo];

        boolean[] inputIsNull = inputColVector.isNull;

        boolean[] outputIsNull = outputColVector.isNull;

        outputColVector.noNulls = inputColVector.noNulls;

        double[] vector = inputColVector.vector;

        long[] outputVector = outputColVector.vector;

        int i = 0;

        // Only slot 0 is meaningful in a repeating input, so one bucket and its null flag are
        // written and the output is marked repeating.
        if (inputColVector.isRepeating)
        {
            outputVector[0] = widthBucket(vector[0]);
            outputIsNull[0] = inputIsNull[0];
            outputColVector.isRepeating = true;
        }

        else if (inputColVector.noNulls)
        {
            // Output null flags are not written in this branch, since noNulls was copied as true;
            // with a selection only the rows named in selected change.
            if (batch.selectedInUse)
            {
                i = 0;
                for(int j = 0; j != n; j++)
                {
                    i = selected[j];
                    outputVector[i] = widthBucket(vector[i]);
                }
            }
            else
            {
                for(i = 0; i != n; i++)
                {
                    outputVector[i] = widthBucket(vector[i]);
                }
            }
            outputColVector.isRepeating = false;
        }

        else // there are nulls in the inputColVector
        {
            if (batch.selectedInUse)
            {
                i = 0;
                for(int j = 0; j != n; j++)
                {
                    i = selected[j];
                    outputVector[i] = widthBucket(vector[i]);
                    outputIsNull[i] = inputIsNull[i];
                }
            }
            else
            {
                for(i = 0; i != n; i++)
                {
                    outputVector[i] = widthBucket(vector[i]);
                }
                // Without a selection, the first n null flags are copied in one block after the
                // buckets are filled.
                System.arraycopy(inputIsNull, 0, outputIsNull, 0, n);
            }

            outputColVector.isRepeating = false;

        }
    }

    /**
     * A NaN operand fails every comparison and reaches the formula, and the cast turns the NaN
     * result into 0. When min equals max every other operand is caught by the descending checks,
     * so the division by a zero width is not reached.
     */
    public long widthBucket(double operand)
    {

            if  (min < max)
            {
                if (operand < min)
                {
                    return 0;
                }

                if (operand >= max)
                {
                    return nBuckets + 1;
                }

                // Example: min 0, max 100, 4 buckets, operand 30 gives 120 / 100 = 1.2, which
                // floors to 1, so bucket 2.
                return (long) (Math.floor(nBuckets * (operand - min) / (max - min)) + 1.0);
            }

            // Descending range: min is the upper bound, so operands above it lie before the range
            // and those at or below max lie past its end.
            if (operand > min)
            {
                return 0;
            }

            if (operand <= max)
            {
                return nBuckets + 1;
            }

            // Here the one is added before the floor, which gives the same result since floor(x +
            // 1) equals floor(x) + 1. Example: min 10, max 0, 5 buckets, operand 7 gives 1.5 + 1,
            // so bucket 2.
            return (long) Math.floor(nBuckets * (min - operand) / (min - max) + 1.0);

    }

    @Override
    public int getColumnNo()
    {
        return outputColumnNo;
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
    {
        trace.attribute("dataType", this.dataType.toString());
        trace.attribute("columnNo", columnNo);
        trace.attribute("outputColumnNo", outputColumnNo);

    }

}

/*
 * Assigns each long in an input column a bucket number in a long output column, splitting the
 * range between two double bounds into equal-width buckets, with 0 before the range and the bucket
 * count plus one at or past its far end. evaluate calls widthBucket for each row it writes and
 * carries null flags over from the input; min above max makes the range run downward.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.numeric;

import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

public class XVectorWidthBucketLong extends XVectorExpression
{
    private static final long serialVersionUID = 1L;

    /**
     * Each long operand is widened to double when compared with these bounds or subtracted from
     * them, so operands beyond 2^53 in magnitude are rounded first.
     */
    private final double min;
    private final double max;
    private long nBuckets;
    private int columnNo;
    private int outputColumnNo;

    public XVectorWidthBucketLong(int inColumnNo, Number inMin, Number inMax, Number inNumBuckets, int inOutputColumnNo)
    {
        columnNo = inColumnNo;
        outputColumnNo = inOutputColumnNo;
        min = inMin.doubleValue();
        max = inMax.doubleValue();
        nBuckets = inNumBuckets.longValue();

    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch)
    {
        super.evaluate(context, batch);

        final int n = batch.size;

        // An empty batch returns at once and leaves the output vector and its flags as they were.
        if (n == 0)
        {
            return;
        }

        int[] selected = batch.selected;

        LongColumnVector  inputColVector = (LongColumnVector) batch.columns[columnNo];

        LongColumnVector outputColVector = (LongColumnVector) batch.columns[outputColumnNo];

        boolean[] inputIsNull = inputColVector.isNull;

        boolean[] outputIsNull = outputColVector.isNull;

        outputColVector.noNulls = inputColVector.noNulls;

        long[] vector = inputColVector.vector;

        long[] outputVector = outputColVector.vector;

        int i = 0;

        // A repeating input holds its value in slot 0, so one bucket and one null flag are written
        // and the output is flagged repeating.
        if (inputColVector.isRepeating)
        {
            outputVector[0] = widthBucket(vector[0]);
            outputIsNull[0] = inputIsNull[0];
            outputColVector.isRepeating = true;
        }

        else if (inputColVector.noNulls)
        {
            // No output null flags are set here, as noNulls was copied as true; with a selection
            // only the rows listed in selected are written.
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
            // Buckets are also computed for rows flagged null; the copied flag marks them null in
            // the output.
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
                // The first n input null flags are copied in one block.
                System.arraycopy(inputIsNull, 0, outputIsNull, 0, n);
            }

            outputColVector.isRepeating = false;

        }
    }

    /**
     * With min equal to max the descending checks catch every operand, so the division by a zero
     * width is never reached.
     */
    public long widthBucket(long operand)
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

                // The bounds may be fractional, so the bucket is formed in double. Example: min 0,
                // max 10, 3 buckets, operand 7 gives floor(2.1) + 1 = 3.
                return (long) (Math.floor(nBuckets * (operand - min) / (max - min)) + 1.0);
            }

            // Descending range: an operand above min, the upper bound, lies before the range.
            if (operand > min)
            {
                return 0;
            }

            // At or below max, the lower bound, the operand falls past the end.
            if (operand <= max)
            {
                return nBuckets + 1;
            }

            // The mirror of the ascending case: the distance is measured down from min, the upper
            // bound, with the same floor.
            return (long) Math.floor(nBuckets * (min - operand) / (min - max) + 1.0);

    }

    @Override
    public int getColumnNo()
    {
        return outputColumnNo;
    }

    /**
     * Only the inherited data type and both column numbers are traced; the bounds and bucket count
     * are not.
     */
    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
    {
        trace.attribute("dataType", this.dataType.toString());
        trace.attribute("columnNo", columnNo);
        trace.attribute("outputColumnNo", outputColumnNo);
    }

}

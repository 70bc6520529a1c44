/*
 * Assigns each decimal in an input column a bucket number in a long output column by splitting the
 * range between two bounds into equal-width buckets, with 0 before the range and the bucket count
 * plus one at or past its far end. The constructor fixes bounds, count, width and direction once;
 * evaluate calls widthBucket for each row it writes, and the range runs downward when min is above
 * max.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.numeric;

import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class XVectorWidthBucketDecimal extends XVectorExpression
{
    private static final long serialVersionUID = 1L;

    private static final BigDecimal ONE = new BigDecimal(1);
    private final BigDecimal min;
    private final BigDecimal max;
    private BigDecimal nBuckets;
    private int columnNo;
    private int outputColumnNo;
    /**
     * Always the absolute width of the range, so it is zero when min equals max.
     */
    private BigDecimal divisor;
    /**
     * False covers min above max and min equal to max alike.
     */
    private boolean minLessThanMax;


    /**
     * Parsing toString rather than going through double keeps a Double bound such as 0.1 as its
     * printed decimal.
     */
    public XVectorWidthBucketDecimal(int inColumnNo, Number inMin, Number inMax, Number inNumBuckets, int inOutputColumnNo)
    {
        columnNo = inColumnNo;
        outputColumnNo = inOutputColumnNo;
        // The bounds keep their fractional part, so a min such as 1.5 stays 1.5. The bucket count
        // is cut to a whole number through longValue.
        min = new BigDecimal(inMin.toString());
        max = new BigDecimal(inMax.toString());
        nBuckets = new BigDecimal(inNumBuckets.longValue());
        if (min.compareTo(max) < 0)
        {
            this.divisor = max.subtract(min);
            minLessThanMax = true;
        }
        else
        {
            this.divisor = min.subtract(max);
            minLessThanMax = false;
        }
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

        DecimalColumnVector  inputColVector = (DecimalColumnVector) batch.columns[columnNo];

        LongColumnVector outputColVector = (LongColumnVector) batch.columns[outputColumnNo];

        boolean[] inputIsNull = inputColVector.isNull;

        boolean[] outputIsNull = outputColVector.isNull;

        outputColVector.noNulls = inputColVector.noNulls;

        BigDecimal[] vector = inputColVector.vector;

        long[] outputVector = outputColVector.vector;

        int i = 0;

        if (inputColVector.isRepeating)
        {
            // A repeating input keeps its value in slot 0 only, so one bucket and one null flag
            // are computed and the output is marked repeating too.
            outputVector[0] = widthBucket(vector[0]);
            outputIsNull[0] = inputIsNull[0];
            outputColVector.isRepeating = true;
        }

        else if (inputColVector.noNulls)
        {
            // Output null flags are not written in this branch, as noNulls was copied as true;
            // with a selection only the rows listed in selected are written.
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
            // Buckets are computed for null rows as well; the copied null flag is what marks them
            // null in the output.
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
                System.arraycopy(inputIsNull, 0, outputIsNull, 0, n);
            }

            outputColVector.isRepeating = false;

        }
    }

    /**
     * When min equals max the descending checks catch every operand, so the zero divisor is never
     * divided by; inside the range the floored quotient stays below nBuckets, giving buckets 1 to
     * nBuckets.
     */
    public long widthBucket(BigDecimal operand)
    {

            if  (minLessThanMax)
            {
                if (operand.compareTo(min) < 0)
                {
                    return 0;
                }

                if (operand.compareTo(max) >= 0)
                {
                    return nBuckets.longValue() + 1;
                }

                // Example: min 1.5, max 4.5, 3 buckets, operand 2.7 gives scaled 3.6; 3.6 / 3.0
                // floors to 1.2 at scale 1, plus one is 2.2, and the final setScale floors it to
                // bucket 2. A negative scale on the scaled value is raised to 0 for the division.
                BigDecimal scaled = operand.subtract(min).multiply(nBuckets);
                // floor at the dividend's scale so non-terminating quotients don't throw
                return scaled.divide(this.divisor, Math.max(scaled.scale(), 0), RoundingMode.FLOOR).add(ONE).setScale(0, RoundingMode.FLOOR).longValue();
            }

            // Descending range: min is the upper bound, so operands above it come before the range
            // and those at or below max fall past its end.
            if (operand.compareTo(min) > 0)
            {
                return 0;
            }

            if (operand.compareTo(max) <= 0)
            {
                return nBuckets.longValue() + 1;
            }

            // Example: min 10, max 0, 5 buckets, operand 7 gives scaled 15, which divided by 10
            // floors to 1, giving bucket 2.
            BigDecimal scaled = min.subtract(operand).multiply(nBuckets);
            return scaled.divide(this.divisor, Math.max(scaled.scale(), 0), RoundingMode.FLOOR).add(ONE).setScale(0, RoundingMode.FLOOR).longValue();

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

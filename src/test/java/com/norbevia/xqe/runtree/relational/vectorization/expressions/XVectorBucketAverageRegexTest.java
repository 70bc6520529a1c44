/*
 * Checks three vectorized expressions on hand-built batches: width buckets over decimal, double
 * and long inputs with fractional bounds, an average aggregate state reused after a reset, and a
 * regex substring asked for occurrence zero. Each test fills input columns directly, then calls
 * evaluate or the aggregate state's methods. It reads the results straight from the output
 * column's arrays. The batch helper places the columns in argument order, so the column numbers
 * passed to each expression match those positions.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.StringColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorSetFunction.AggregateState;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.numeric.XVectorWidthBucketDecimal;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.numeric.XVectorWidthBucketDouble;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.numeric.XVectorWidthBucketLong;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.regex.XVectorSubstringRegex;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.set.XVectorAggregateAvgDecimal;

/**
 * Width buckets, a grouped average and a regex substring of the vectorized engine on one batch.
 */
class XVectorBucketAverageRegexTest
{
    /**
     * Column i of the batch is the i-th argument, and size sets how many rows the expression
     * processes; slots beyond size are left as the vector was built.
     */
    private static XVectorRowBatch batch(int size, ColumnVector... columns)
    {
        XVectorRowBatch batch = new XVectorRowBatch(columns.length);
        System.arraycopy(columns, 0, batch.columns, 0, columns.length);
        batch.size = size;
        return batch;
    }

    /**
     * With bounds 1.5 and 3.5 and two buckets, each bucket is 1.0 wide. So 1.2 and 1 are below 1.5
     * and get 0, while 2.4 and 2 fall in [1.5, 2.5) and get 1. If the bounds were cut to 1 and 3,
     * the same rows would give 1 and 2 instead.
     */
    @Test
    void widthBucketKeepsFractionalBounds()
    {
        // Bounds 1.5 and 3.5 with two buckets: 1.2 (1 for longs) lies below the range, 2.4 (2) in
        // the first bucket.
        DecimalColumnVector decimals = new DecimalColumnVector(DataTypeFactory.getDecimalType(5, 1), false, 4);
        decimals.vector[0] = new BigDecimal("1.2");
        decimals.vector[1] = new BigDecimal("2.4");
        LongColumnVector decimalBuckets = new LongColumnVector(DataTypeFactory.getIntegerType(), false, 4);
        // The last constructor argument, 1, matches the position of decimalBuckets in the batch,
        // where the bucket numbers are read back.
        new XVectorWidthBucketDecimal(0, new BigDecimal("1.5"), new BigDecimal("3.5"), 2, 1)
                .evaluate(null, batch(2, decimals, decimalBuckets));

        DoubleColumnVector doubles = new DoubleColumnVector(DataTypeFactory.getDoubleType(), false, 4);
        doubles.vector[0] = 1.2;
        doubles.vector[1] = 2.4;
        LongColumnVector doubleBuckets = new LongColumnVector(DataTypeFactory.getIntegerType(), false, 4);
        new XVectorWidthBucketDouble(0, 1.5, 3.5, 2, 1).evaluate(null, batch(2, doubles, doubleBuckets));

        LongColumnVector longs = new LongColumnVector(DataTypeFactory.getIntegerType(), false, 4);
        longs.vector[0] = 1;
        longs.vector[1] = 2;
        LongColumnVector longBuckets = new LongColumnVector(DataTypeFactory.getIntegerType(), false, 4);
        new XVectorWidthBucketLong(0, 1.5, 3.5, 2, 1).evaluate(null, batch(2, longs, longBuckets));

        assertArrayEquals(new long[] { 0, 1 }, new long[] { decimalBuckets.vector[0], decimalBuckets.vector[1] });
        assertArrayEquals(new long[] { 0, 1 }, new long[] { doubleBuckets.vector[0], doubleBuckets.vector[1] });
        assertArrayEquals(new long[] { 0, 1 }, new long[] { longBuckets.vector[0], longBuckets.vector[1] });
    }

    /**
     * The state sees 10 and 20, is reset, then sees 6. Only 6 is correct. Keeping the old sum and
     * count would give 36 / 3 = 12, and keeping only the old count would give 6 / 3 = 2.
     */
    @Test
    void averageOfAReusedGroupStateCountsOnlyItsOwnRows()
    {
        DecimalColumnVector input = new DecimalColumnVector(DataTypeFactory.getDecimalType(5, 0), false, 4);
        input.vector[0] = new BigDecimal("10");
        input.vector[1] = new BigDecimal("20");
        input.vector[2] = new BigDecimal("6");
        DecimalColumnVector output = new DecimalColumnVector(DataTypeFactory.getDecimalType(5, 0), false, 4);
        AggregateState state = new XVectorAggregateAvgDecimal(0).getAggregateState();
        // The third argument is the row index read from input, so rows 0 and 1 feed the first
        // group.
        state.iterateNoNulls(null, input, 0);
        state.iterateNoNulls(null, input, 1);
        // The grouping reuses the state for the next group after a reset.
        state.reset();
        state.iterateNoNulls(null, input, 2);
        // The batch only carries output at column 0, and the result is written at entry 0, the
        // index passed last.
        state.getResult(null, batch(0, output), 0);

        assertEquals(new BigDecimal("6"), output.vector[0]);
    }

    @Test
    void substringRegexOfOccurrenceZeroIsNull()
    {
        StringColumnVector input = new StringColumnVector(null, false, 4, null);
        input.vector[0] = "abc";
        StringColumnVector output = new StringColumnVector(null, false, 4, null);
        // The pattern "b" does occur in "abc", so a null in row 0 cannot come from a missing
        // match.
        new XVectorSubstringRegex("b", 0, 1, 0, 1).evaluate(null, batch(1, input, output));

        assertTrue(output.isNull[0]);
    }
}

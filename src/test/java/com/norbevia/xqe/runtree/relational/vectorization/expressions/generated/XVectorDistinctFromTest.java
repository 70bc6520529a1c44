/*
 * Checks IS DISTINCT FROM and IS NOT DISTINCT FROM over double and long columns when rows, or
 * whole repeating columns, are null. Nulls on both sides must count as equal, and a null against a
 * value as different. Helpers build 4-slot vectors from leading values and copy the first rows of
 * the long output. In the output, 1 means the predicate holds and 0 means it does not. Values left
 * in null slots are chosen so that a result read from them would differ from the expected one.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;

import org.junit.jupiter.api.Test;

class XVectorDistinctFromTest {

    private static XVectorRowBatch batch(int size, ColumnVector... columns) {
        XVectorRowBatch batch = new XVectorRowBatch(columns.length, 1);
        System.arraycopy(columns, 0, batch.columns, 0, columns.length);
        batch.size = size;
        return batch;
    }

    /**
     * Copies the values into the start of a 4-slot vector, so at most four values fit; any more
     * make System.arraycopy throw.
     */
    private static DoubleColumnVector doubles(double... values) {
        DoubleColumnVector column = new DoubleColumnVector(null, false, 4);
        System.arraycopy(values, 0, column.vector, 0, values.length);
        return column;
    }

    private static LongColumnVector longs(long... values) {
        LongColumnVector column = new LongColumnVector(null, false, 4);
        System.arraycopy(values, 0, column.vector, 0, values.length);
        return column;
    }

    /**
     * Returns output entries 0 to size - 1, so expected arrays must have exactly size elements.
     */
    private static long[] rows(LongColumnVector output, int size) {
        long[] result = new long[size];
        System.arraycopy(output.vector, 0, result, 0, size);
        return result;
    }

    @Test
    void distinctFromDoublesTakesTwoNullRowsAsNotDistinct() {
        // Row 0 is null on both sides, so not distinct (0); row 1 is null against 3.0, so distinct
        // (1); row 2 is 4.0 against 4.0 (0). The slots 1.0 and 2.0 in row 0 differ, so reading
        // them would wrongly give 1.
        DoubleColumnVector left = doubles(1.0, 6.0, 4.0);
        left.setNull(0);
        left.setNull(1);
        DoubleColumnVector right = doubles(2.0, 3.0, 4.0);
        right.setNull(0);
        LongColumnVector output = longs();
        new XVectorIsDistinctFromDoubleColumnDoubleColumn(0, 1, 2).evaluate(null, batch(3, left, right, output));
        assertArrayEquals(new long[] {0, 1, 0}, rows(output, 3));
    }

    @Test
    void distinctFromDoubleLongTakesARepeatingNullAgainstNullRowsAsNotDistinct() {
        // The repeating null covers every row. Row 0 meets a null (0), and row 1 meets 7 (1), even
        // though the hidden slot also holds 7.0.
        DoubleColumnVector left = doubles(7.0);
        left.isRepeating = true;
        left.setNull(0);
        LongColumnVector right = longs(5, 7);
        right.setNull(0);
        LongColumnVector output = longs();
        new XVectorIsDistinctFromDoubleColumnLongColumn(0, 1, 2).evaluate(null, batch(2, left, right, output));
        assertArrayEquals(new long[] {0, 1}, rows(output, 2));
    }

    @Test
    void notDistinctFromDoublesMatchesNullRowsAgainstARepeatingNull() {
        // Rows 0 and 1 are null against the repeating null, so 1, although row 0 holds NaN and row
        // 1 holds 2.0 like the right slot. Row 2 is 8.0 against null, so 0.
        DoubleColumnVector left = doubles(Double.NaN, 2.0, 8.0);
        left.setNull(0);
        left.setNull(1);
        DoubleColumnVector right = doubles(2.0);
        right.isRepeating = true;
        right.setNull(0);
        LongColumnVector output = longs();
        new XVectorIsNotDistinctFromDoubleColumnDoubleColumn(0, 1, 2).evaluate(null, batch(3, left, right, output));
        assertArrayEquals(new long[] {1, 1, 0}, rows(output, 3));
    }

    @Test
    void notDistinctFromDoubleLongMatchesTwoRepeatingNulls() {
        // With both inputs repeating and null, the output is expected to repeat too, so only entry
        // 0 is checked, though the batch has three rows.
        DoubleColumnVector left = doubles(1.0);
        left.isRepeating = true;
        left.setNull(0);
        LongColumnVector right = longs(2);
        right.isRepeating = true;
        right.setNull(0);
        LongColumnVector output = longs();
        new XVectorIsNotDistinctFromDoubleColumnLongColumn(0, 1, 2).evaluate(null, batch(3, left, right, output));
        assertTrue(output.isRepeating);
        assertEquals(1, output.vector[0]);
    }

    @Test
    void notDistinctFromLongDoubleMatchesTwoNullRows() {
        // Row 0 is null on both sides and row 1 compares 3 with 3.0 across types, so both give 1.
        LongColumnVector left = longs(1, 3);
        left.setNull(0);
        DoubleColumnVector right = doubles(2.0, 3.0);
        right.setNull(0);
        LongColumnVector output = longs();
        new XVectorIsNotDistinctFromLongColumnDoubleColumn(0, 1, 2).evaluate(null, batch(2, left, right, output));
        assertArrayEquals(new long[] {1, 1}, rows(output, 2));
    }

    @Test
    void notDistinctFromLongsMatchesTwoNullRows() {
        // Row 0 matches as a null pair, row 1 as 3 = 3, and row 2 fails with 4 against 5.
        LongColumnVector left = longs(1, 3, 4);
        left.setNull(0);
        LongColumnVector right = longs(2, 3, 5);
        right.setNull(0);
        LongColumnVector output = longs();
        new XVectorIsNotDistinctFromLongColumnLongColumn(0, 1, 2).evaluate(null, batch(3, left, right, output));
        assertArrayEquals(new long[] {1, 1, 0}, rows(output, 3));
    }
}

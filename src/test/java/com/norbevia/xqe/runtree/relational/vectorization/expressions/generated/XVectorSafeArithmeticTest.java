/*
 * Runs vectorized safe mod and divide expressions over small hand-built row batches. Each test
 * checks output values or null flags when one input column is repeating or holds nulls. The
 * helpers put columns into the batch in the order they are passed. The constructor arguments 0, 1
 * and 2 therefore name the dividend, divisor and output columns.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.norbevia.xqe.data.types.IntervalYearMonthType;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.IntervalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;

import org.junit.jupiter.api.Test;

class XVectorSafeArithmeticTest {

    /**
     * Copies the given columns into batch.columns in order, so column i of the batch is the i-th
     * argument. It then sets size, which bounds how many rows an expression visits.
     */
    private static XVectorRowBatch batch(int size, ColumnVector... columns) {
        XVectorRowBatch batch = new XVectorRowBatch(columns.length, 1);
        System.arraycopy(columns, 0, batch.columns, 0, columns.length);
        batch.size = size;
        return batch;
    }

    private static DoubleColumnVector doubles(double... values) {
        DoubleColumnVector vector = new DoubleColumnVector(null, false, 4);
        // Values fill the leading slots. Passing more values than the vector holds makes arraycopy
        // throw.
        System.arraycopy(values, 0, vector.vector, 0, values.length);
        vector.setFormatID(FormatId.NUMBER_FORMAT_FID);
        return vector;
    }

    private static LongColumnVector longs(long... values) {
        LongColumnVector vector = new LongColumnVector(null, false, 4);
        System.arraycopy(values, 0, vector.vector, 0, values.length);
        return vector;
    }

    private static IntervalColumnVector months(int... values) {
        IntervalColumnVector vector = new IntervalColumnVector(IntervalYearMonthType.DEFAULT_INTERVALYEARMONTHTYPE, false, 4);
        for (int i = 0; i < values.length; i++) {
            // Splits a month count with integer division and remainder. For example, 14 gives 1
            // and 2, and 24 gives 2 and 0.
            vector.vector[i].set(1, values[i] / 12, values[i] % 12);
        }
        return vector;
    }

    @Test
    void repeatingDividendModsEveryRow() {
        DoubleColumnVector dividend = doubles(10.0, 0.0);
        // Row 0 now stands for every row, so the 0.0 in slot 1 is ignored: 10 mod 3 gives 1.0 and
        // 10 mod 4 gives 2.0.
        dividend.isRepeating = true;
        DoubleColumnVector output = doubles();
        new XVectorDoubleColumnSafeModDoubleColumn(0, 1, 2).evaluate(null, batch(2, dividend, doubles(3.0, 4.0), output));
        assertArrayEquals(new double[] {1.0, 2.0}, new double[] {output.vector[0], output.vector[1]});
    }

    @Test
    void repeatingDivisorBesideNullsModsEveryRow() {
        DoubleColumnVector dividend = doubles(7.0, 0.0, 9.0);
        dividend.setNull(1);
        LongColumnVector divisor = longs(4L);
        // The single divisor 4 serves all three rows, so row 2 gets 9 mod 4 = 1.0 even though row
        // 1 is null.
        divisor.isRepeating = true;
        DoubleColumnVector output = doubles();
        new XVectorDoubleColumnSafeModLongColumn(0, 1, 2).evaluate(null, batch(3, dividend, divisor, output));
        // Row 2 lies past the null row and must still be computed and left non-null.
        assertFalse(output.isNull[2]);
        assertEquals(1.0, output.vector[2]);
    }

    @Test
    void intervalBesideNullsIsDivided() {
        IntervalColumnVector dividend = months(12, 0);
        // Row 1 is null, so only row 0 is checked: 12 months divided by 2 is 6 months, stored as
        // fields {0, 6}.
        dividend.setNull(1);
        IntervalColumnVector output = months();
        new XVectorIntervalColumnSafeDivideLongColumn(0, 1, 2).evaluate(null, batch(2, dividend, longs(2L, 3L), output));
        assertFalse(output.isNull[0]);
        assertArrayEquals(new int[] {0, 6}, output.vector[0].fields);
    }

    @Test
    void repeatingIntervalIsDividedOnEveryRow() {
        IntervalColumnVector dividend = months(24, 0);
        // The 24 months in row 0 serve both rows. Row 1 divides by 4.0 to give 6 months, {0, 6};
        // row 0 is not checked.
        dividend.isRepeating = true;
        IntervalColumnVector output = months();
        new XVectorIntervalColumnSafeDivideDoubleColumn(0, 1, 2).evaluate(null, batch(2, dividend, doubles(2.0, 4.0), output));
        assertArrayEquals(new int[] {0, 6}, output.vector[1].fields);
    }
}

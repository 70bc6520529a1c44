/*
 * Runs scalar comparison and between-filter expressions over hand-built row batches. It checks how
 * nulls, repeating inputs and NaN carry through to the output vector or to the filtered batch
 * size. Each test builds its own vectors, and the batch helper places them at column indexes in
 * argument order.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;

import org.junit.jupiter.api.Test;

class XVectorScalarComparisonTest {

    /**
     * Copies the columns into the batch in argument order and sets the number of rows to evaluate.
     */
    private static XVectorRowBatch batch(int size, ColumnVector... columns) {
        XVectorRowBatch batch = new XVectorRowBatch(columns.length, 1);
        System.arraycopy(columns, 0, batch.columns, 0, columns.length);
        batch.size = size;
        return batch;
    }

    @Test
    void scalarEqualsColumnKeepsTheNullsOfItsInput() {
        DoubleColumnVector input = new DoubleColumnVector(null, false, 4);
        input.vector[0] = 2.0;
        input.setNull(1);
        LongColumnVector output = new LongColumnVector(null, false, 4);
        // Compares the scalar 2.0 with column 0 and writes to column 1. Row 0 matches and gives 1,
        // while null row 1 must stay null with noNulls cleared.
        new XVectorDoubleScalarEqualsDoubleColumn(2.0, 0, 1).evaluate(null, batch(2, input, output));
        assertFalse(output.noNulls);
        assertTrue(output.isNull[1]);
        assertEquals(1, output.vector[0]);
    }

    @Test
    void longColumnEqualsScalarGivesNullForARepeatingNull() {
        LongColumnVector input = new LongColumnVector(null, false, 4);
        // isRepeating is set before the null, so the null in slot 0 stands for all three rows of
        // the batch.
        input.isRepeating = true;
        input.setNull(0);
        LongColumnVector output = new LongColumnVector(null, false, 4);
        new XVectorLongColumnEqualsDoubleScalar(0, 0.0, 1).evaluate(null, batch(3, input, output));
        // The output must itself be repeating, so its result sits only in slot 0.
        assertTrue(output.isRepeating);
        assertFalse(output.noNulls);
        assertTrue(output.isNull[0]);
    }

    @Test
    void decimalColumnEqualsScalarGivesNullForARepeatingNull() {
        DecimalColumnVector input = new DecimalColumnVector(null, false, 4);
        input.isRepeating = true;
        input.setNull(0);
        LongColumnVector output = new LongColumnVector(null, false, 4);
        // The scalar's value does not matter here, because the only input value is null.
        new XVectorDecimalColumnEqualsDecimalScalar(0, BigDecimal.ONE, 1).evaluate(null, batch(3, input, output));
        assertFalse(output.noNulls);
        assertTrue(output.isNull[0]);
    }

    @Test
    void notBetweenKeepsARepeatingNaNAsItKeepsOneInAPlainColumn() {
        DoubleColumnVector repeating = new DoubleColumnVector(null, false, 4);
        // A repeating NaN in slot 0 stands for all three rows, which matches the plain column
        // below row for row.
        repeating.isRepeating = true;
        repeating.vector[0] = Double.NaN;
        XVectorRowBatch repeatingBatch = batch(3, repeating);
        // The filter reports the rows it keeps through batch.size, which is why the two sizes are
        // compared afterwards.
        new XVectorFilterDoubleColumnNotBetween(0, 1.0, 5.0).evaluate(null, repeatingBatch);

        DoubleColumnVector plain = new DoubleColumnVector(null, false, 4);
        plain.vector[0] = Double.NaN;
        plain.vector[1] = Double.NaN;
        plain.vector[2] = Double.NaN;
        XVectorRowBatch plainBatch = batch(3, plain);
        new XVectorFilterDoubleColumnNotBetween(0, 1.0, 5.0).evaluate(null, plainBatch);

        // Only equal sizes are required, whatever number of rows the filter keeps for NaN.
        assertEquals(plainBatch.size, repeatingBatch.size);
    }
}

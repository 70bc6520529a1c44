/*
 * Checks how double-column expressions treat a repeating input: a comparison against a null
 * repeating column must mark its output null, and a division with a repeating numerator must use
 * entry 0 for every row.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;

import org.junit.jupiter.api.Test;

class XVectorDoubleColumnExpressionTest {

    private static XVectorRowBatch batch(int size, ColumnVector... columns) {
        // Columns are placed in argument order, so the column numbers passed to each expression
        // refer to these positions.
        XVectorRowBatch batch = new XVectorRowBatch(columns.length, 1);
        System.arraycopy(columns, 0, batch.columns, 0, columns.length);
        batch.size = size;
        return batch;
    }

    @Test
    void comparingRepeatingNullGivesNull() {
        DoubleColumnVector input = new DoubleColumnVector(null, false, 4);
        input.isRepeating = true;
        input.setNull(0);
        LongColumnVector output = new LongColumnVector(null, false, 4);
        new XVectorDoubleColumnLessThanLongScalar(0, 5L, 1).evaluate(null, batch(3, input, output));
        assertFalse(output.noNulls);
        assertTrue(output.isNull[0]);
    }

    @Test
    void repeatingNumeratorDividesEveryRow() {
        DoubleColumnVector numerator = new DoubleColumnVector(null, false, 4);
        numerator.isRepeating = true;
        numerator.vector[0] = 10.0;
        // Entry 1 holds 99 so that a per-row read would give 99 / 5 = 19.8 instead of the expected
        // 10 / 5 = 2.0 for row 1.
        numerator.vector[1] = 99.0;
        DoubleColumnVector denominator = new DoubleColumnVector(null, false, 4);
        denominator.vector[0] = 2.0;
        denominator.vector[1] = 5.0;
        DoubleColumnVector output = new DoubleColumnVector(null, false, 4);
        output.setFormatID(FormatId.NUMBER_FORMAT_FID);
        new XVectorDoubleColumnSafeDivideDoubleColumn(0, 1, 2).evaluate(null, batch(2, numerator, denominator, output));
        assertArrayEquals(new double[] {5.0, 2.0}, new double[] {output.vector[0], output.vector[1]});
    }
}

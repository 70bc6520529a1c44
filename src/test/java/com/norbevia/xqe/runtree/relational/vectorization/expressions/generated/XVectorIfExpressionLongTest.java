/*
 * Checks IF expressions on long-typed branches when the condition is a repeating null whose slot
 * holds 1: two long columns must yield the else column, and a long then with a double else scalar
 * must yield that double.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;

import org.junit.jupiter.api.Test;

class XVectorIfExpressionLongTest {

    private static XVectorRowBatch batch(int size, ColumnVector... columns) {
        XVectorRowBatch batch = new XVectorRowBatch(columns.length, 1);
        System.arraycopy(columns, 0, batch.columns, 0, columns.length);
        batch.size = size;
        return batch;
    }

    /**
     * The slot is set after setNull, so it holds 1 whatever setNull leaves there, and only the
     * null flag can steer evaluation to else.
     */
    private static LongColumnVector repeatingNullHoldingOne() {
        LongColumnVector condition = new LongColumnVector(null, false, 4);
        condition.isRepeating = true;
        condition.setNull(0);
        condition.vector[0] = 1L;
        return condition;
    }

    @Test
    void repeatingNullConditionTakesElseColumn() {
        LongColumnVector thenColumn = new LongColumnVector(null, false, 4);
        thenColumn.vector[0] = 10L;
        thenColumn.vector[1] = 11L;
        LongColumnVector elseColumn = new LongColumnVector(null, false, 4);
        elseColumn.vector[0] = 20L;
        elseColumn.vector[1] = 21L;
        LongColumnVector output = new LongColumnVector(null, false, 4);
        // Columns 0 to 3 are the condition, then, else and output, so rows must read 20 and 21
        // rather than 10 and 11.
        new XVectorIfExpressionLongColumnLongColumn(0, 1, 2, 3)
                .evaluate(null, batch(2, repeatingNullHoldingOne(), thenColumn, elseColumn, output));
        assertArrayEquals(new long[] {20L, 21L}, new long[] {output.vector[0], output.vector[1]});
    }

    @Test
    void repeatingNullConditionTakesElseConstant() {
        DoubleColumnVector output = new DoubleColumnVector(null, false, 4);
        // Then is the long 7 and else the double 2.5 into a double output; 2.5 can only come from
        // the else branch.
        new XVectorIfExpressionLongScalarDoubleScalar(0, 7L, 2.5, 1)
                .evaluate(null, batch(2, repeatingNullHoldingOne(), output));
        assertEquals(2.5, output.vector[0]);
    }
}

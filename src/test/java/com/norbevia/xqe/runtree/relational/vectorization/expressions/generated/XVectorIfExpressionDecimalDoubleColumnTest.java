/*
 * Checks that IF expressions with decimal and double branches take the else branch when the
 * condition is a repeating null. This holds even though the condition's value slot holds 1. The
 * cases cover a decimal column then with a scalar else, scalar then and else, and double columns
 * for both branches. Each case builds a fresh condition and reads the result from the output
 * column given last to the constructor.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;

import org.junit.jupiter.api.Test;

class XVectorIfExpressionDecimalDoubleColumnTest {

    private static XVectorRowBatch batch(int size, ColumnVector... columns) {
        XVectorRowBatch batch = new XVectorRowBatch(columns.length, 1);
        System.arraycopy(columns, 0, batch.columns, 0, columns.length);
        batch.size = size;
        return batch;
    }

    // A repeating null condition whose value slot holds 1 (LongColumnVector.NULL_VALUE).
    private static LongColumnVector nullCondition() {
        // A fresh vector per call keeps one test's evaluation from changing another test's
        // condition.
        LongColumnVector condition = new LongColumnVector(null, false, 4);
        condition.isRepeating = true;
        // Holding 1 means an evaluator that read the slot without checking the null flag would
        // take the then branch and fail these tests.
        condition.vector[0] = 1;
        condition.setNull(0);
        return condition;
    }

    @Test
    void repeatingNullConditionTakesDecimalElseConstant() {
        // Condition at column 0, then column at 1 and output at 2, matching the constructor's 0, 1
        // and 2. The else value 9 must appear instead of 1.5.
        DecimalColumnVector then = new DecimalColumnVector(null, false, 4);
        then.vector[0] = new BigDecimal("1.5");
        then.vector[1] = new BigDecimal("2.5");
        DecimalColumnVector output = new DecimalColumnVector(null, false, 4);
        new XVectorIfExpressionDecimalColumnDecimalScalar(0, 1, new BigDecimal("9"), 2)
            .evaluate(null, batch(2, nullCondition(), then, output));
        assertEquals(new BigDecimal("9"), output.vector[0]);
    }

    @Test
    void repeatingNullConditionTakesDecimalElseScalar() {
        DecimalColumnVector output = new DecimalColumnVector(null, false, 4);
        // Both branches are scalars, so the output is expected to hold the else value 2 at entry
        // 0.
        new XVectorIfExpressionDecimalScalarDecimalScalar(0, new BigDecimal("1"), new BigDecimal("2"), 1)
            .evaluate(null, batch(2, nullCondition(), output));
        assertEquals(new BigDecimal("2"), output.vector[0]);
    }

    @Test
    void repeatingNullConditionCopiesDoubleElseColumn() {
        DoubleColumnVector then = new DoubleColumnVector(null, false, 4);
        then.vector[0] = 1.0;
        then.vector[1] = 2.0;
        DoubleColumnVector otherwise = new DoubleColumnVector(null, false, 4);
        otherwise.vector[0] = 7.0;
        otherwise.vector[1] = 8.0;
        DoubleColumnVector output = new DoubleColumnVector(null, false, 4);
        // The else column is copied row by row, so row 1 must be 8.0 and not the then value 2.0 or
        // a repeat of 7.0.
        new XVectorIfExpressionDoubleColumnDoubleColumn(0, 1, 2, 3)
            .evaluate(null, batch(2, nullCondition(), then, otherwise, output));
        assertArrayEquals(new double[] {7.0, 8.0}, new double[] {output.vector[0], output.vector[1]});
    }
}

/*
 * Checks IF expressions whose condition is a repeating null, with a value slot of 1. Each case
 * must yield the else branch. The branches are a double scalar against a double column, a double
 * scalar against a long scalar, and two interval columns. Every case builds its own batch with the
 * condition at column 0 and reads the output column given last to the constructor.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.IntervalQualifier;
import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.IntervalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;

import org.junit.jupiter.api.Test;

class XVectorIfExpressionDoubleScalarIntervalTest {

    private static XVectorRowBatch batch(int size, ColumnVector... columns) {
        XVectorRowBatch batch = new XVectorRowBatch(columns.length, 1);
        System.arraycopy(columns, 0, batch.columns, 0, columns.length);
        batch.size = size;
        return batch;
    }

    /** A repeating null condition whose slot still holds 1. */
    private static LongColumnVector nullCondition() {
        // A new vector per call, so each test gets an unshared condition.
        LongColumnVector condition = new LongColumnVector(null, false, 4);
        condition.isRepeating = true;
        // The slot is 1 on purpose: only a check of the null flag steers evaluation away from the
        // then branch.
        condition.vector[0] = 1;
        condition.setNull(0);
        return condition;
    }

    @Test
    void repeatingNullConditionTakesTheElseColumn() {
        DoubleColumnVector elseColumn = new DoubleColumnVector(null, false, 4);
        elseColumn.vector[0] = 3.0;
        elseColumn.vector[1] = 4.0;
        DoubleColumnVector output = new DoubleColumnVector(null, false, 4);
        // Then is the scalar 9.0 and else is column 1, so both rows must come from the else
        // column, giving 3.0 and 4.0.
        new XVectorIfExpressionDoubleScalarDoubleColumn(0, 9.0, 1, 2).evaluate(null, batch(2, nullCondition(), elseColumn, output));
        assertArrayEquals(new double[] {3.0, 4.0}, new double[] {output.vector[0], output.vector[1]});
    }

    @Test
    void repeatingNullConditionTakesTheElseScalar() {
        DoubleColumnVector output = new DoubleColumnVector(null, false, 4);
        // The long else value 5 lands in a double output, so it is compared as 5.0.
        new XVectorIfExpressionDoubleScalarLongScalar(0, 9.0, 5L, 1).evaluate(null, batch(2, nullCondition(), output));
        assertEquals(5.0, output.vector[0]);
    }

    @Test
    void repeatingNullConditionTakesTheElseIntervals() {
        IDataType type = DataTypeFactory.getIntervalDayTimeType(IntervalQualifier.INTERVAL_DAY_TO_SECOND);
        IntervalColumnVector thenColumn = new IntervalColumnVector(type, false, 4);
        IntervalColumnVector elseColumn = new IntervalColumnVector(type, false, 4);
        // Only the else column's row 1 carries sign -1, so this row shows which input was copied,
        // and checking row 1 rather than 0 shows the copy goes past entry 0.
        elseColumn.vector[1].sign = -1;
        IntervalColumnVector output = new IntervalColumnVector(type, false, 4);
        new XVectorIfExpressionIntervalColumnIntervalColumn(0, 1, 2, 3)
                .evaluate(null, batch(2, nullCondition(), thenColumn, elseColumn, output));
        assertEquals(-1, output.vector[1].sign);
    }
}

/*
 * Checks IF expressions over strings and timestamps with a repeating null condition whose slot
 * holds 1. The else column must be copied row by row, and the else timestamp constant must be
 * stored in the output. A string helper fills 4-slot vectors with leading values, and a timestamp
 * case builds two distinct constants.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.StringColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampColumnVector.UnixTimestamp;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;

import org.junit.jupiter.api.Test;

class XVectorIfExpressionStringTimestampTest {

    private static XVectorRowBatch batch(int size, ColumnVector... columns) {
        XVectorRowBatch batch = new XVectorRowBatch(columns.length, 1);
        System.arraycopy(columns, 0, batch.columns, 0, columns.length);
        batch.size = size;
        return batch;
    }

    /** A repeating NULL condition whose value slot still holds 1. */
    private static LongColumnVector nullCondition() {
        // A new condition per call, so no test shares state with another through it.
        LongColumnVector condition = new LongColumnVector(null, false, 4);
        condition.isRepeating = true;
        condition.vector[0] = 1;
        condition.setNull(0);
        return condition;
    }

    private static StringColumnVector strings(String... values) {
        // Copies the strings into the first slots of a 4-slot vector, so at most four fit;
        // strings() with no arguments gives an untouched vector used as an output.
        StringColumnVector vector = new StringColumnVector(null, false, 4, null);
        System.arraycopy(values, 0, vector.vector, 0, values.length);
        return vector;
    }

    @Test
    void repeatingNullConditionCopiesTheElseColumn() {
        StringColumnVector output = strings();
        // Columns 0 to 3 are the condition, then, else and output, so the output must read "e0"
        // and "e1".
        new XVectorIfExpressionStringColumnStringColumn(0, 1, 2, 3)
                .evaluate(null, batch(2, nullCondition(), strings("t0", "t1"), strings("e0", "e1"), output));
        assertArrayEquals(new String[] {"e0", "e1"}, new String[] {output.vector[0], output.vector[1]});
    }

    @Test
    void repeatingNullConditionFillsTheElseConstant() {
        UnixTimestamp thenValue = new UnixTimestamp((byte) 0, 1000L, 0);
        UnixTimestamp elseValue = new UnixTimestamp((byte) 0, 2000L, 0);
        TimestampColumnVector output = new TimestampColumnVector(DataTypeFactory.getTimestampType(), false, 4);
        new XVectorIfExpressionTimestampScalarTimestampScalar(0, thenValue, elseValue, 1)
                .evaluate(null, batch(2, nullCondition(), output));
        // assertSame requires the output slot to hold the very else object; an equal copy would
        // not pass.
        assertSame(elseValue, output.vector[0]);
    }
}
